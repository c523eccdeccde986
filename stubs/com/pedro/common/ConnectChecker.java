/*
 * Stand-in for the streaming library (RootEncoder), which no registry here serves: what the stream
 * tells its owner about the connection. Only the callbacks Youtube implements.
 */
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}

/*
 * Stand-in for the streaming library (RootEncoder): the stream's retry budget. reTry schedules
 * another connection after the delay while retries are left.
 */
package com.pedro.library.generic;

import com.pedro.library.base.StreamBase;

public class GenericStreamClient {
    private final StreamBase stream;
    private int reintentos;

    public GenericStreamClient(StreamBase stream) { this.stream = stream; }

    public void setReTries(int reTries) { reintentos = reTries; }

    public boolean reTry(long delay, String reason) {
        if (reintentos <= 0 || !stream.isStreaming()) return false;
        reintentos--;
        return true;
    }
}

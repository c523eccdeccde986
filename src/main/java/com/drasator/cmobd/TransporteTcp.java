/*
 * A Wi-Fi ELM327 reader over TCP. When the phone is on a Wi-Fi network, the socket is opened on
 * that network and the network is registered with Red as the OBD Wi-Fi, so internet traffic keeps
 * going out through mobile data; cerrar releases it.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.net.Network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Lector OBD por WiFi (TCP).
 */
final class TransporteTcp extends TransporteFlujo {

    private final Context ctx;
    private final String host;
    private final int puerto;
    private volatile boolean conWifi;

    public TransporteTcp(Context ctx, String host, int puerto) {
        this.ctx = ctx.getApplicationContext();
        this.host = host;
        this.puerto = puerto;
    }

    @Override
    public void conectar() throws IOException {
        Network wifi = Red.wifiActual(ctx);
        Socket s = wifi != null ? wifi.getSocketFactory().createSocket() : new Socket();
        enlace = s;
        if (wifi != null) {
            Red.obdWifi(ctx, wifi);
            conWifi = true;
        }
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, puerto), 5000);
        entrada = s.getInputStream();
        salida = s.getOutputStream();
    }

    @Override
    public synchronized void cerrar() {
        boolean ya = cerrado;
        super.cerrar();
        if (!ya && conWifi) Red.obdWifi(ctx, null);
    }
}

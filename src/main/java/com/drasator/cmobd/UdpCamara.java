/*
 * A media3 DataSource for the camera's video over UDP (the GoPro's MPEG-TS): it listens on the
 * URI's port with a socket tied to the camera's Wi-Fi through Red before the port is bound, and
 * hands on each datagram as it arrives. A camera that stays silent for TIEMPO ends the read in a
 * timeout error, which the player reports and Camara retries.
 */
package com.drasator.cmobd;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Vídeo de la cámara por UDP, atado a su wifi.
 */
final class UdpCamara extends BaseDataSource {

    /** Sin un paquete en este tiempo, la cámara se da por callada. */
    static final int TIEMPO = 5000;

    private final byte[] buffer = new byte[2048];
    private final DatagramPacket paquete = new DatagramPacket(buffer, buffer.length);
    private DatagramSocket socket;
    private Uri uri;
    private int leido, quedan;
    private boolean abierto;

    public UdpCamara() {
        super(true);
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        transferInitializing(spec);
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            Red.atarACamara(socket);
            socket.setSoTimeout(TIEMPO);
            socket.bind(new InetSocketAddress(uri.getPort()));
        } catch (IOException | SecurityException e) {
            throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        abierto = true;
        transferStarted(spec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] destino, int desde, int cuantos) throws IOException {
        if (cuantos == 0) return 0;
        if (quedan == 0) {
            try {
                socket.receive(paquete);
            } catch (SocketTimeoutException e) {
                throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            } catch (IOException e) {
                throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
            leido = 0;
            quedan = paquete.getLength();
            bytesTransferred(quedan);
        }
        int n = Math.min(quedan, cuantos);
        System.arraycopy(buffer, leido, destino, desde, n);
        leido += n;
        quedan -= n;
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
        if (socket != null) socket.close();
        socket = null;
        quedan = 0;
        if (abierto) {
            abierto = false;
            transferEnded();
        }
    }
}

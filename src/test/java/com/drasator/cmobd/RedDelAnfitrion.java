package com.drasator.cmobd;

import android.net.Network;

import java.io.FileDescriptor;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * La parte del anfitrión que Robolectric no trae: una red concreta (la del wifi de la cámara) abre
 * conexiones y ata sockets en el único interfaz que tiene este ordenador.
 */
@Implements(Network.class)
public class RedDelAnfitrion {

    @Implementation
    protected URLConnection openConnection(URL url) throws java.io.IOException {
        return url.openConnection();
    }

    @Implementation
    protected void bindSocket(DatagramSocket socket) {}

    @Implementation
    protected void bindSocket(Socket socket) {}

    @Implementation
    protected void bindSocket(FileDescriptor fd) {}
}

/*
 * The part TransporteTcp and TransporteSpp share: a link that gives an input and an output
 * stream. escribir sends the text as given; leerHastaPrompt gathers bytes until the ELM327's '>'
 * prompt and returns what came before it, or null when the time runs out; vaciar drops whatever
 * is waiting; cerrar closes the link once. Reads poll available(), because a Bluetooth stream has no timeout, and stop with an
 * IOException once the link is closed or the other end hangs up.
 */
package com.drasator.cmobd;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Transporte sobre un par de flujos de bytes.
 */
abstract class TransporteFlujo implements Transporte {

    protected volatile InputStream entrada;
    protected volatile OutputStream salida;
    /** El enlace que da los flujos; cerrarlo corta una lectura que espera. */
    protected volatile Closeable enlace;
    protected volatile boolean cerrado;

    /** Lo leído tras el último prompt, para la siguiente lectura. */
    private final StringBuilder resto = new StringBuilder();

    @Override
    public void escribir(String s) throws IOException {
        if (cerrado || salida == null) throw new IOException("Conexión cerrada");
        salida.write(s.getBytes(StandardCharsets.ISO_8859_1));
        salida.flush();
    }

    @Override
    public String leerHastaPrompt(int timeoutMs) throws IOException {
        long fin = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[512];
        while (true) {
            int p = resto.indexOf(">");
            if (p >= 0) {
                String r = resto.substring(0, p);
                resto.delete(0, p + 1);
                return r;
            }
            if (cerrado || entrada == null) throw new IOException("Conexión cerrada");
            int hay = entrada.available();
            if (hay > 0) {
                int n = entrada.read(buf, 0, Math.min(hay, buf.length));
                if (n < 0) throw new IOException("El adaptador cerró la conexión");
                resto.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            } else if (System.currentTimeMillis() >= fin) {
                return null;
            } else {
                try { Thread.sleep(5); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Lectura interrumpida"); }
            }
        }
    }

    /** Se puede llamar dos veces y desde otro hilo. */
    @Override
    public synchronized void cerrar() {
        if (cerrado) return;
        cerrado = true;
        try { if (enlace != null) enlace.close(); } catch (IOException ignorada) {}
    }

    @Override
    public void vaciar() {
        resto.setLength(0);
        try {
            while (!cerrado && entrada != null && entrada.available() > 0) entrada.skip(entrada.available());
        } catch (IOException ignorada) {}
    }
}

/*
 * Stand-in for a device: the car camera, on HTTP at 127.0.0.1. /mjpeg streams MJPEG (multipart
 * JPEG frames, five a second, each one drawn anew: a colour that shifts and a bar that sweeps
 * across), and the GoPro's HTTP commands (stream start and stop, keep-alive, and the classic
 * models' gpControl) are answered and kept in the order they came.
 */
package com.drasator.cmobd.simulador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * La cámara del coche: MJPEG por HTTP y las órdenes de la GoPro.
 */
public final class CamaraSim implements AutoCloseable {

    private final HttpServer http;
    /** Las órdenes recibidas, por su ruta. */
    public final List<String> ordenes = new CopyOnWriteArrayList<>();
    private volatile int fotogramas;

    public CamaraSim(int puerto) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 8);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camara-sim");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::atender);
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    @Override
    public void close() { http.stop(0); }

    private void atender(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        if (ruta.equals("/mjpeg")) { mjpeg(x); return; }
        int codigo = 404;
        if (ruta.startsWith("/gopro/camera/") || ruta.startsWith("/gp/gpControl/")) {
            ordenes.add(ruta);
            codigo = 200;
        }
        byte[] r = "{}".getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(codigo, r.length);
        try (OutputStream o = x.getResponseBody()) { o.write(r); }
    }

    private void mjpeg(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=marco");
        x.sendResponseHeaders(200, 0);
        try (OutputStream o = x.getResponseBody()) {
            while (true) {
                byte[] jpg = fotograma(fotogramas++);
                o.write(("--marco\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                o.write(jpg);
                o.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                o.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException fin) {
            // El móvil dejó de mirar.
        }
    }

    /** Un fotograma de 320 × 180: fondo que cambia de color y una barra que cruza. */
    static byte[] fotograma(int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % 50) / 50f, 0.6f, 0.5f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillRect((n * 12) % 320, 70, 40, 40);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    /** Sola: {@code CamaraSim [puerto]}, 8192 si no se da. */
    public static void main(String[] args) throws Exception {
        CamaraSim c = new CamaraSim(args.length > 0 ? Integer.parseInt(args[0]) : 8192);
        System.out.println("Cámara en " + c.base() + "mjpeg · órdenes GoPro en " + c.base() + "gopro/camera/stream/start");
        Thread.currentThread().join();
    }
}

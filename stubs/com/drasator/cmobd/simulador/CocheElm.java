/*
 * Stand-in for a device: an ELM327 OBD reader with a running car behind it, on TCP at 127.0.0.1,
 * as a Wi-Fi reader is. It answers the AT commands Elm sends, the supported-PID masks, single PIDs
 * and group requests on one line, the VIN in CAN frames and the stored fault codes (03, cleared by
 * 04), and "NO DATA" for what the car doesn't have. The car drives in a loop: speed goes up and
 * down through the gears, with rpm, throttle, load and pressures following, the engine warming up
 * and the battery charging.
 */
package com.drasator.cmobd.simulador;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lector ELM327 con un coche detrás, por TCP en 127.0.0.1.
 */
public final class CocheElm implements AutoCloseable {

    /** Cifra rpm / km/h de cada marcha, de 1.ª a 6.ª. */
    static final double[] CIFRAS = {120, 70, 50, 40, 33, 28};
    /** Una vuelta: de parado a 140 km/h y vuelta a parar, en segundos. */
    static final double VUELTA = 80;

    public final String vin;
    private final List<String> averias = new ArrayList<>();
    private final ServerSocket servidor;
    private final long inicio = System.currentTimeMillis();
    private volatile boolean fin;

    /** Escucha en 127.0.0.1 y el puerto dado (0: uno libre). */
    public CocheElm(int puerto, String vin, String... averias) throws IOException {
        this.vin = vin;
        this.averias.addAll(Arrays.asList(averias));
        servidor = new ServerSocket(puerto, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::aceptar, "coche-elm");
        t.setDaemon(true);
        t.start();
    }

    public int puerto() { return servidor.getLocalPort(); }

    public synchronized List<String> averias() { return new ArrayList<>(averias); }

    @Override
    public void close() throws IOException {
        fin = true;
        servidor.close();
    }

    private void aceptar() {
        while (!fin) {
            try {
                Socket s = servidor.accept();
                Thread t = new Thread(() -> atender(s), "coche-elm-cliente");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (fin) return;
            }
        }
    }

    private void atender(Socket s) {
        boolean eco = true, espacios = true;
        try (Socket cerrar = s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder linea = new StringBuilder();
            for (int b; (b = in.read()) >= 0; ) {
                if (b != '\r') { if (b != '\n') linea.append((char) b); continue; }
                String cmd = linea.toString().replace(" ", "").toUpperCase(Locale.ROOT);
                linea.setLength(0);
                if (cmd.isEmpty()) continue;
                String r;
                if (cmd.equals("ATZ")) { eco = true; espacios = true; r = "\r\rELM327 v1.5"; }
                else if (cmd.equals("ATE0")) { eco = false; r = "OK"; }
                else if (cmd.equals("ATE1")) { eco = true; r = "OK"; }
                else if (cmd.equals("ATS0")) { espacios = false; r = "OK"; }
                else if (cmd.equals("ATS1")) { espacios = true; r = "OK"; }
                else r = responder(cmd, espacios);
                String todo = (eco ? cmd + "\r" : "") + r + "\r\r>";
                out.write(todo.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException ignorada) {
            // El cliente se fue.
        }
    }

    /** La respuesta a un comando (sin eco ni prompt). */
    synchronized String responder(String cmd, boolean espacios) {
        switch (cmd) {
            case "ATL0": case "ATL1": case "ATH0": case "ATH1": case "ATAT1": case "ATAT2": case "ATLP":
                return "OK";
            case "ATDPN": return "A6";
            case "ATDP": return "AUTO, ISO 15765-4 (CAN 11/500)";
            case "ATRV": return String.format(Locale.ROOT, "%.1fV", bateria(segundos()));
            case "0902": return vinEnTramas(espacios);
            case "03": return averiasEnTramas(espacios);
            case "04": averias.clear(); return "44";
        }
        if (cmd.startsWith("ATSP")) return "OK";
        if (cmd.startsWith("AT")) return "?";
        if (cmd.startsWith("01") && cmd.length() >= 4 && cmd.length() % 2 == 0 && cmd.length() <= 14) {
            double t = segundos();
            StringBuilder r = new StringBuilder("41");
            for (int i = 2; i < cmd.length(); i += 2) {
                int pid;
                try { pid = Integer.parseInt(cmd.substring(i, i + 2), 16); }
                catch (NumberFormatException e) { return "?"; }
                int[] d = pid % 0x20 == 0 ? mascara(pid) : dato(pid, t);
                if (d == null) continue;
                r.append(String.format("%02X", pid));
                for (int x : d) r.append(String.format("%02X", x));
            }
            return r.length() > 2 ? espaciar(r.toString(), espacios) : "NO DATA";
        }
        return "NO DATA";
    }

    /** Segundos de marcha; el coche ya va rodando cuando se conecta el lector. */
    private double segundos() { return 12 + (System.currentTimeMillis() - inicio) / 1000.0; }

    /** Velocidad en km/h: sube de 0 a 140 y vuelve a 0 en cada vuelta. */
    static double velocidad(double t) {
        double f = (t % VUELTA) / VUELTA;
        return 140 * (f < 0.5 ? f * 2 : (1 - f) * 2);
    }

    static int marcha(double kmh) { return Math.min(6, 1 + (int) (kmh / 25)); }

    static double rpm(double kmh, double t) { return Math.max(800 + 40 * Math.sin(t), kmh * CIFRAS[marcha(kmh) - 1]); }

    private static double bateria(double t) { return 14.1 + 0.1 * Math.sin(t / 7); }

    /** Bytes de datos de un PID del coche, o null si no lo tiene. */
    private static int[] dato(int pid, double t) {
        double v = velocidad(t);
        boolean sube = (t % VUELTA) < VUELTA / 2;
        double motor = Math.min(90, 35 + t / 2);
        switch (pid) {
            case 0x04: return new int[]{(int) Math.round((sube ? 70 : 20) * 2.55)};
            case 0x05: return new int[]{(int) Math.round(motor + 40)};
            case 0x0B: return new int[]{sube ? 150 : 95};
            case 0x0C: { int x = (int) Math.round(rpm(v, t) * 4); return new int[]{x >> 8, x & 0xFF}; }
            case 0x0D: return new int[]{(int) Math.round(v)};
            case 0x0F: return new int[]{25 + 40};
            case 0x11: return new int[]{(int) Math.round((sube ? 65 : 12) * 2.55)};
            case 0x2F: return new int[]{(int) Math.round(Math.max(5, 80 - t / 60) * 2.55)};
            case 0x33: return new int[]{101};
            case 0x42: { int x = (int) Math.round(bateria(t) * 1000); return new int[]{x >> 8, x & 0xFF}; }
            case 0x46: return new int[]{20 + 40};
            case 0x5C: return new int[]{(int) Math.round(motor + 45)};
            default: return null;
        }
    }

    private static final int[] SOPORTADOS = {0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x11, 0x2F, 0x33, 0x42, 0x46, 0x5C};

    /** Máscara de PIDs soportados desde base+1, con el bit del bloque siguiente si lo hay. */
    private static int[] mascara(int base) {
        long m = 0;
        int ultimo = SOPORTADOS[SOPORTADOS.length - 1];
        for (int p : SOPORTADOS) if (p > base && p <= base + 0x20) m |= 1L << (32 - (p - base));
        if (ultimo > base + 0x20) m |= 1;
        if (m == 0 && base > 0) return null;
        return new int[]{(int) (m >> 24) & 0xFF, (int) (m >> 16) & 0xFF, (int) (m >> 8) & 0xFF, (int) m & 0xFF};
    }

    private String vinEnTramas(boolean espacios) {
        List<Integer> b = new ArrayList<>(Arrays.asList(0x49, 0x02, 0x01));
        for (char c : vin.toCharArray()) b.add((int) c);
        return enTramas(b, espacios);
    }

    private String averiasEnTramas(boolean espacios) {
        List<Integer> b = new ArrayList<>(Arrays.asList(0x43, averias.size()));
        for (String a : averias) {
            int n = "PCBU".indexOf(a.charAt(0)) << 14 | Integer.parseInt(a.substring(1), 16);
            b.add(n >> 8);
            b.add(n & 0xFF);
        }
        if (averias.size() <= 2) {
            StringBuilder s = new StringBuilder();
            for (int x : b) s.append(String.format("%02X", x));
            return espaciar(s.toString(), espacios);
        }
        return enTramas(b, espacios);
    }

    /** Respuesta CAN de varias tramas: longitud, luego "0:" con 6 bytes y "n:" con 7 cada una. */
    private static String enTramas(List<Integer> b, boolean espacios) {
        StringBuilder s = new StringBuilder(String.format("%03X", b.size()));
        int n = 0;
        for (int i = 0; i < b.size(); n++) {
            int hasta = Math.min(b.size(), i + (n == 0 ? 6 : 7));
            StringBuilder h = new StringBuilder();
            for (; i < hasta; i++) h.append(String.format("%02X", b.get(i)));
            s.append('\r').append(Integer.toHexString(n % 16).toUpperCase(Locale.ROOT)).append(':')
                    .append(espacios ? " " : "").append(espaciar(h.toString(), espacios));
        }
        return s.toString();
    }

    private static String espaciar(String hex, boolean espacios) {
        if (!espacios) return hex;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) s.append(i > 0 ? " " : "").append(hex, i, i + 2);
        return s.toString();
    }

    /** Solo: {@code CocheElm [puerto]}, 35000 si no se da. */
    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 35000;
        CocheElm c = new CocheElm(puerto, "VSSZZZ6JZ9R123456", "P0133", "P0301", "C0035");
        System.out.println("Lector OBD en 127.0.0.1:" + c.puerto() + " · VIN " + c.vin);
        Thread.currentThread().join();
    }
}

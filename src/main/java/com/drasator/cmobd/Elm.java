/*
 * Drives an ELM327 adapter over a Transporte. Every exchange goes through cmd, which sends one
 * line and waits for the prompt, or throws SinRespuesta when none comes. iniciar has to run first:
 * it sets up the adapter, detects the car's protocol and sets can, which averias uses to pick the
 * DTC layout. despierto, aDormir, soportados, pid, varios and vin are built on cmd. The static
 * helpers split, clean and decode the raw text, including answers split over several numbered
 * frames.
 */
package com.drasator.cmobd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Motor ELM327 sobre Transporte: comandos AT/OBD y parseo de respuestas.
 */
class Elm {

    /**
     * Thrown by cmd when no prompt arrives in time; iniciar and despierto retry ATZ once when they
     * get it.
     */
    public static class SinRespuesta extends IOException {
        public SinRespuesta(String cmd) { super(cmd); }
    }

    private final Transporte t;
    /**
     * Filled by iniciar; they stay empty or false until it has succeeded.
     */
    String version = "", protocolo = "", protocoloNum = "";
    boolean can;

    public Elm(Transporte t) { this.t = t; }

    /**
     * vaciar runs first so leftover bytes from an earlier exchange are not read as this answer;
     * the carriage return ends the ELM command.
     */
    public String cmd(String c, int timeoutMs) throws IOException {
        t.vaciar();
        t.escribir(c + "\r");
        String r = t.leerHastaPrompt(timeoutMs);
        if (r == null) throw new SinRespuesta(c);
        return r;
    }

    public boolean iniciar() throws IOException {
        // The last line of the ATZ reply is kept as the version, so an echoed command before it is
        // skipped.
        try { version = lineaTexto(cmd("ATZ", 4000)); }
        catch (SinRespuesta e) { version = lineaTexto(cmd("ATZ", 4000)); } // un reintento si el primer ATZ no contesta
        // Turns off echo, linefeeds, spaces and headers, so answers come back as bare hex lines.
        cmd("ATE0", 1500);
        cmd("ATL0", 1500);
        cmd("ATS0", 1500);
        cmd("ATH0", 1500);
        // Adaptive timing is optional: an adapter that does not answer it does not stop the
        // start-up.
        try { cmd("ATAT1", 1500); } catch (SinRespuesta e) { /* aceptable */ }
        // Protocol 0 is automatic, so the car's protocol is searched for by the 0100 below.
        cmd("ATSP0", 1500);
        // El primer 0100 lanza la detección de protocolo del coche.
        if (datos(cmd("0100", 12000), "4100") == null) return false;
        // The A marker the adapter puts before an automatic protocol number is removed, so "A6"
        // becomes "6".
        protocoloNum = lineaTexto(cmd("ATDPN", 1500)).replace("A", "");
        protocolo = lineaTexto(cmd("ATDP", 1500)).replace("AUTO, ", "");
        try {
            int n = Integer.parseInt(protocoloNum, 16);
            // Protocol numbers 6 to 9 count as CAN; for example, 6 gives true and 3 gives false. A
            // number that does not parse falls back to looking for "CAN" in the description.
            can = n >= 6 && n <= 9;
        } catch (NumberFormatException e) {
            can = protocolo.contains("CAN");
        }
        return true;
    }

    /** Tensión leída con ATRV; null si no hay lectura válida. */
    public Double bateria() {
        // "12.6V" and "12,6V" both give 12.6; anything that does not parse, or a command failure,
        // gives null.
        try { return Double.parseDouble(lineaTexto(cmd("ATRV", 1500)).replace("V", "").replace(",", ".").trim()); }
        catch (Exception e) { return null; }
    }

    /**
     * Fully resets the adapter; if the second ATZ also gets no answer, SinRespuesta reaches the
     * caller.
     */
    public boolean despierto(int id) throws IOException {
        try {
            cmd("ATZ", 4000);
        } catch (SinRespuesta e) {
            cmd("ATZ", 4000);
        }
        cmd("ATE0", 1500);
        Double v = bateria();
        // Con 13,2 V o más se da el coche por despierto sin preguntar a la ECU.
        if (v != null && v >= 13.2) return true;
        try {
            // A known protocol id is sent in hex, so 10 becomes "ATSPA", and the probe waits only
            // 4000 ms because no search is needed; id 0 or less searches again with 12000 ms.
            cmd(id > 0 ? "ATSP" + Integer.toHexString(id).toUpperCase() : "ATSP0", 1500);
            return datos(cmd("0100", id > 0 ? 4000 : 12000), "4100") != null;
        } catch (SinRespuesta e) {
            return false; // el adaptador vive pero el coche no responde
        }
    }

    public boolean aDormir() {
        // True as soon as any line of the ATLP answer contains OK; any failure gives false.
        try { for (String l : lineas(cmd("ATLP", 1500))) if (l.toUpperCase().contains("OK")) return true; }
        catch (Exception ignored) {}
        return false;
    }

    public List<Integer> soportados() throws IOException {
        List<Integer> out = new ArrayList<>();
        // Asks the support PIDs 00, 20, …, C0 in turn, stopping at the first one that gives no
        // answer or fewer than 4 bytes.
        for (int base = 0; base <= 0xC0; base += 0x20) {
            String p = String.format("%02X", base);
            int[] d = datos(cmd("01" + p, 3000), "41" + p);
            if (d == null || d.length < 4) break;
            // The four bytes form a 32-bit mask whose highest bit is PID base+1; for example, at
            // base 00, BE 1F A8 13 starts with 0xBE, 10111110, giving PIDs 1, 3, 4, 5, 6 and 7.
            long mask = ((long) d[0] << 24) | ((long) d[1] << 16) | ((long) d[2] << 8) | d[3];
            for (int bit = 0; bit < 32; bit++)
                if ((mask & (1L << (31 - bit))) != 0) out.add(base + bit + 1);
            // The lowest bit stands for the next support PID, base+0x20.
            if ((mask & 1) == 0) break; // el siguiente bloque no está anunciado
        }
        return out;
    }

    public int[] pid(int pid) throws IOException {
        // The HEX2 table gives two uppercase hex digits without formatting on every call; the &
        // 0xFF keeps the index in range.
        String h = HEX2[pid & 0xFF];
        return datos(cmd("01" + h, 2000), "41" + h);
    }

    public Map<Integer, int[]> varios(List<Integer> pids) throws IOException {
        StringBuilder req = new StringBuilder("01");
        for (int pid : pids) req.append(HEX2[pid & 0xFF]);
        String resp = cmd(req.toString(), 2000);
        Map<Integer, int[]> out = new HashMap<>();
        for (String ln : lineas(resp)) {
            String h = hex(ln);
            if (h == null || !h.startsWith("41")) continue;
            int i = 2;
            while (i + 2 <= h.length()) {
                int pid = Integer.parseInt(h.substring(i, i + 2), 16), n = Pids.bytes(pid);
                // An unknown length or a PID that was not asked for means the reading position
                // can't be trusted, so parsing of that line stops.
                if (n <= 0 || !pids.contains(pid)) break;
                if (i + 2 + n * 2 > h.length()) break;
                // When several control units answer the same PID, the first answer is kept.
                if (!out.containsKey(pid)) out.put(pid, bytes(h.substring(i + 2, i + 2 + n * 2)));
                i += 2 + n * 2;
            }
        }
        // Null when nothing was decoded, as datos does.
        return out.isEmpty() ? null : out;
    }

    public List<String> averias() {
        // Depends on can from iniciar; any failure gives an empty list instead of an exception.
        try { return averiasDe(cmd("03", 5000), can); }
        catch (Exception e) { return new ArrayList<>(); }
    }

    public String vin() {
        // Any failure gives "" rather than an exception.
        try { return vinDe(cmd("0902", 5000)); }
        catch (Exception e) { return ""; }
    }

    // ---------- parseo ----------

    private static final Pattern LINEAS = Pattern.compile("[\\r\\n]+");
    /**
     * Uppercase two-digit hex text for every byte value 0 to 255, filled once.
     */
    private static final String[] HEX2 = new String[256];
    static { for (int i = 0; i < 256; i++) HEX2[i] = String.format("%02X", i); }

    /**
     * Splits on any run of CR and LF, trims each part and drops empty lines and SEARCHING progress
     * lines.
     */
    public static List<String> lineas(String raw) {
        List<String> out = new ArrayList<>();
        for (String p : LINEAS.split(raw)) {
            String l = p.trim();
            if (!l.isEmpty() && !l.startsWith("SEARCHING")) out.add(l);
        }
        return out;
    }

    /**
     * Last useful line, or "" when there is none.
     */
    private static String lineaTexto(String raw) {
        List<String> l = lineas(raw);
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    /**
     * Returns the line as uppercase hex with spaces removed, or null when anything else remains,
     * such as in "NO DATA" or "OK".
     */
    public static String hex(String linea) {
        String h = linea.replace(" ", "");
        int c = h.indexOf(':');
        // A frame number of up to two characters before the colon is removed, so "1: 49 02 01"
        // gives "490201".
        if (c >= 0 && c <= 2) h = h.substring(c + 1);
        if (h.isEmpty()) return null;
        for (int i = 0; i < h.length(); i++) {
            char ch = h.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))) return null;
        }
        return h.toUpperCase();
    }

    /**
     * Two hex digits per byte; an odd last character is ignored.
     */
    public static int[] bytes(String h) {
        int[] b = new int[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    /**
     * Finds the first hex line that starts with the prefix and decodes what follows it; an answer
     * made only of the prefix gives an empty array, and no match gives null.
     */
    public static int[] datos(String raw, String prefijo) {
        for (String ln : lineas(raw)) {
            String h = hex(ln);
            if (h != null && h.indexOf(prefijo) == 0) return bytes(h.substring(prefijo.length()));
        }
        return null;
    }

    /** Códigos de avería (P/C/B/U + 4 dígitos) de una respuesta al modo 03, sin repetir. */
    public static List<String> averiasDe(String raw, boolean can) {
        List<String> out = new ArrayList<>();
        // Se concatenan datos, no líneas: una respuesta multi-frame viene como varias
        // líneas numeradas (0:, 1:, 2:) y cada línea por sí sola no cuadra con el DTC.
        StringBuilder bruto = new StringBuilder();
        // A colon anywhere means numbered frames; the length header line has none and is not
        // added.
        boolean concatenados = raw.contains(":");
        for (String ln : lineas(raw)) {
            String h = hex(ln);
            if (h == null) continue;
            if (concatenados) {
                // Solo se juntan las líneas numeradas; la cabecera de longitud se descarta.
                if (ln.contains(":")) bruto.append(h);
                continue;
            }
            if (!h.startsWith("43")) continue;
            // On CAN the byte after 43 is a count of codes, so 4 hex characters are skipped
            // instead of 2.
            bruto.append(h.substring(Math.min(h.length(), can ? 4 : 2)));
        }
        String d = bruto.toString();
        if (concatenados) {
            int i = d.indexOf("43");
            if (i < 0) return out;
            // Skips the 43 and the count byte that follows it in the joined frames.
            d = d.substring(Math.min(d.length(), i + 4));
        }
        for (int i = 0; i + 4 <= d.length(); i += 4) {
            String b = d.substring(i, i + 4);
            if (b.equals("0000")) continue;
            int b0 = Integer.parseInt(b.substring(0, 1), 16);
            // The top two bits of the first digit choose P, C, B or U and the low two bits give
            // the first digit: "0133" gives P0133 and "C123" gives U0123; "0000" padding is
            // skipped above.
            String dtc = "PCBU".charAt(b0 >> 2) + Integer.toString(b0 & 3) + b.substring(1);
            // The same code reported twice, for example by two control units, is listed once.
            if (!out.contains(dtc)) out.add(dtc);
        }
        return out;
    }

    /** VIN de una respuesta al 0902: solo caracteres 0-9/A-Z, como mucho los 17 últimos. */
    public static String vinDe(String raw) {
        StringBuilder bruto = new StringBuilder();
        // Same frame handling as averiasDe; after 4902 one more byte is skipped, 6 hex characters
        // in all.
        boolean concatenados = raw.contains(":");
        for (String ln : lineas(raw)) {
            String h = hex(ln);
            if (h == null) continue;
            if (concatenados) {
                if (ln.contains(":")) bruto.append(h);
                continue;
            }
            if (!h.startsWith("4902")) continue;
            bruto.append(h.substring(Math.min(h.length(), 6)));
        }
        String d = bruto.toString();
        if (concatenados) {
            int i = d.indexOf("4902");
            if (i < 0) return "";
            d = d.substring(Math.min(d.length(), i + 6));
        }
        StringBuilder v = new StringBuilder();
        for (int i = 0; i + 2 <= d.length(); i += 2) {
            int b = Integer.parseInt(d.substring(i, i + 2), 16);
            // Keeps only bytes that are ASCII digits or uppercase letters, so filler bytes drop
            // out; 0x31 becomes '1'.
            if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z')) v.append((char) b);
        }
        String s = v.toString();
        // When filler leaves more than 17 valid characters, the last 17 are kept.
        return s.length() > 17 ? s.substring(s.length() - 17) : s;
    }
}

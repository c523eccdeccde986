/*
 * Checks Elm's command handling against Guion, a Transporte stub that returns a fixed reply for
 * each command, so no adapter or car is needed. Each test scripts the replies, calls one Elm
 * method and compares the parsed result. The cases cover startup and protocol detection, chained
 * supported-PID masks, grouped reads, fault codes in one or several frames, the VIN, and replies
 * that never come.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Elm a través de un Transporte que contesta como un adaptador. */
public class ElmTest {

    /** Contesta cada comando con el texto que se le dio; sin entrada, no llega el prompt. */
    static final class Guion implements Transporte {
        /**
         * Keyed by the trimmed command text; a command with no entry makes leerHastaPrompt return
         * null.
         */
        final Map<String, String> respuestas = new HashMap<>();
        /**
         * The last command written, trimmed, so line endings on the command do not break the
         * lookup.
         */
        String pendiente;

        /**
         * Returns this, so a whole script can be chained in one expression.
         */
        Guion con(String cmd, String resp) { respuestas.put(cmd, resp); return this; }

        @Override public void conectar() {}
        @Override public void escribir(String s) { pendiente = s.trim(); }
        /**
         * The timeout is ignored; the result is whatever was scripted for the last written
         * command, or null.
         */
        @Override public String leerHastaPrompt(int ms) { return respuestas.get(pendiente); }
        @Override public void cerrar() {}
        @Override public void vaciar() {}
    }

    /**
     * Startup script of a CAN adapter: a version banner after reset, the echo of ATE0, OK for the
     * setup commands, SEARCHING before the first 0100 reply, A6 for ATDPN and a protocol name
     * prefixed with AUTO.
     */
    private static Guion adaptadorCan() {
        return new Guion().con("ATZ", "\r\rELM327 v1.5").con("ATE0", "ATE0\rOK").con("ATL0", "OK")
                .con("ATS0", "OK").con("ATH0", "OK").con("ATAT1", "OK").con("ATSP0", "OK")
                .con("0100", "SEARCHING...\r4100BE1FA813").con("ATDPN", "A6")
                .con("ATDP", "AUTO, ISO 15765-4 (CAN 11/500)");
    }

    @Test
    public void iniciarDetectaProtocoloCan() throws Exception {
        Elm elm = new Elm(adaptadorCan());
        assertTrue(elm.iniciar());
        assertEquals("ELM327 v1.5", elm.version);
        // The A in the A6 reply is dropped, leaving 6.
        assertEquals("6", elm.protocoloNum);
        // The AUTO, prefix of the ATDP reply is dropped.
        assertEquals("ISO 15765-4 (CAN 11/500)", elm.protocolo);
        assertTrue(elm.can);
    }

    @Test
    public void soportadosSigueLasMascarasEncadenadas() throws Exception {
        // Each reply is 41 and the requested range, then four mask bytes whose lowest bit flags
        // the next range. 0100 gives PID 0x01 and the flag 0x20; 0120 gives 0x22 and 0x40; 0140
        // ends the chain, so the all-ones 0160 reply is never read.
        Guion g = new Guion().con("0100", "41 00 80 00 00 01").con("0120", "41 20 40 00 00 01")
                .con("0140", "41 40 00 00 00 00").con("0160", "41 60 FF FF FF FF");
        assertEquals(Arrays.asList(0x01, 0x20, 0x22, 0x40), new Elm(g).soportados());
    }

    @Test
    public void variosLeeUnGrupoEnUnaLinea() throws Exception {
        // One request for three PIDs; the reply names each PID before its own bytes: 0C with 1A
        // F8, 0D with 32, 11 with 4C.
        Guion g = new Guion().con("010C0D11", "41CC1BCEF77C4ADA");
        Map<Integer, int[]> r = new Elm(g).varios(Arrays.asList(0x0C, 0x0D, 0x11));
        assertEquals(3, r.size());
        // 1A F8 is 6904, and a quarter of it gives 1726.
        assertEquals(1726.0, Pids.valor(0x0C, r.get(0x0C)), 0.001);
        assertEquals(50.0, Pids.valor(0x0D, r.get(0x0D)), 0.001);
        // A NO DATA reply makes varios return null rather than an empty map.
        assertNull(new Elm(new Guion().con("010C0D", "NO DATA")).varios(Arrays.asList(0x0C, 0x0D)));
    }

    @Test
    public void averiasDeUnaYVariasTramas() throws Exception {
        // In CAN mode a count byte follows 43, here 02, then 0133 and C123; C123 reads as U0123
        // because its top two bits select the letter U.
        Elm can = new Elm(adaptadorCan().con("03", "43020133C123"));
        can.iniciar();
        assertEquals(Arrays.asList("P0133", "U0123"), can.averias());
        // 00A is the byte count, and each frame line starts with its index. The four codes run on
        // across frames, and the trailing 00 00 padding gives no code.
        String multi = "00A\r0: 43 04 01 33 02 44\r1: 03 55 04 66 00 00\r";
        assertEquals(Arrays.asList("P0133", "P0244", "P0355", "P0466"), Elm.averiasDe(multi, true));
        // Without CAN there is no count byte: three codes follow 43, and only the non-zero 0300 is
        // kept.
        assertEquals(Arrays.asList("P0300"), Elm.averiasDe("43 03 00 00 00 00 00", false));
    }

    @Test
    public void vinDeVariasTramas() {
        // 014 is the byte count; after 49 02 01 the remaining seventeen bytes, spread over three
        // frames, are taken as ASCII characters.
        Guion g = new Guion().con("0902", "014\r0: 49 02 01 56 46 31\r1: 52 4A 41 30 30 36 35\r2: 34 31 32 33 34 35 36\r");
        assertEquals("VF1RJA00654123456", new Elm(g).vin());
    }

    @Test
    public void sinPromptEsSinRespuesta() throws Exception {
        Elm elm = new Elm(new Guion());
        try {
            // With nothing scripted the read returns null, which cmd turns into SinRespuesta
            // carrying the command text.
            elm.cmd("0100", 100);
            fail();
        } catch (Elm.SinRespuesta e) {
            assertEquals("0100", e.getMessage());
        }
        // Sin respuesta al 0100 el coche no está: iniciar no sigue.
        assertEquals(false, new Elm(adaptadorCan().con("0100", "UNABLE TO CONNECT")).iniciar());
        // With no reply at all, averias gives an empty list rather than an exception.
        List<String> vacia = new Elm(new Guion()).averias();
        assertTrue(vacia.isEmpty());
    }
}

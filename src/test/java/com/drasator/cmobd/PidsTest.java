/*
 * Unit checks of Pids: decoding response bytes into values, null results for short, missing or
 * unknown input, names of unknown PIDs, and display ranges.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Fórmulas, respuestas cortas y rangos de Pids. */
public class PidsTest {

    @Test
    public void formulas() {
        // Standard OBD-II formulas: RPM is (0x1A·256 + 0xF8)/4 = 6904/4 = 1726, coolant is 130 −
        // 40 = 90, and PID 0x32 is signed 0xFFFC = −4, divided by 4 = −1.
        assertEquals(1726.0, Pids.valor(0x0C, new int[]{0x1A, 0xF8}), 0.001);
        assertEquals(90.0, Pids.valor(0x05, new int[]{130}), 0.001);
        assertEquals(1003.0, Pids.valor(0x01, new int[]{0x83, 0, 0, 0}), 0.001);
        assertEquals(-1.0, Pids.valor(0x32, new int[]{0xFF, 0xFC}), 0.001);
        // Marcha A4 solo con el bit de dato válido.
        assertEquals(3.0, Pids.valor(0xA4, new int[]{0x02, 0x30, 0, 0}), 0.001);
        assertNull(Pids.valor(0xA4, new int[]{0x00, 0x30, 0, 0}));
    }

    @Test
    public void faltanBytesODesconocido() {
        // Too few bytes, a null array or an unknown PID all give null; an unknown PID is named by
        // its hex code.
        assertNull(Pids.valor(0x0C, new int[]{0x1A}));
        assertNull(Pids.valor(0x0C, null));
        assertNull(Pids.valor(0x9F, new int[]{1, 2}));
        assertNull(Pids.valor(Pids.BATERIA, new int[]{12}));
        assertEquals("PID 9F", Pids.nombre(0x9F));
    }

    @Test
    public void rangos() {
        // Each range is three numbers compared exactly, and an unknown PID gets {0, 0, 999}.
        assertArrayEquals(new double[]{0, 8000, 6500}, Pids.rango(0x0C), 0);
        assertArrayEquals(new double[]{0, 100, 999}, Pids.rango(0x2C), 0);
        assertArrayEquals(new double[]{0, 2, 999}, Pids.rango(0x24), 0);
        assertArrayEquals(new double[]{0, 1.2, 999}, Pids.rango(0x14), 0);
        assertArrayEquals(new double[]{0, 0, 999}, Pids.rango(0x9F), 0);
    }
}

/*
 * Unit checks of Pedales. Acceleration, throttle and brake are estimated from speed samples fed
 * through muestra in 100 ms steps. The throttle can also come from the car's own pedal reading
 * when a PID and a value are passed.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Aceleración, acelerador y freno estimados de Pedales. */
public class PedalesTest {

    @Test
    public void aceleraYFrenaEstimado() {
        Pedales p = new Pedales();
        // A single sample with no speed is not enough, so muestra returns false.
        assertFalse(p.muestra(0, null, 2000.0, 0));
        // 0 → 18 km/h en un segundo: 5 m/s².
        boolean listo = false;
        // +1.8 km/h every 100 ms is 18 km/h per second, or 5 m/s²; listo keeps the result of the
        // last call.
        for (int i = 0; i <= 10; i++) listo = p.muestra(i * 100L, 50.0 + i * 1.8, null, 0);
        assertTrue(listo);
        assertEquals(5.0, p.a, 0.01);
        assertTrue(p.acel > 90);
        assertEquals(0.0, p.freno, 0.001);
        // Frenada fuerte: −30 km/h por segundo.
        Pedales f = new Pedales();
        // −3 km/h every 100 ms is −30 km/h per second, about −8.3 m/s².
        for (int i = 0; i <= 10; i++) f.muestra(i * 100L, 100.0 - i * 3.0, null, 0);
        assertEquals(0.0, f.acel, 0.001);
        assertTrue(f.freno > 50);
        // Parado: ni acelerador ni freno.
        Pedales q = new Pedales();
        for (int i = 0; i <= 10; i++) q.muestra(i * 100L, 0.0, null, 0);
        assertEquals(0.0, q.acel + q.freno, 0.001);
    }

    @Test
    public void pedalRealDelCoche() {
        Pedales p = new Pedales();
        // Passing a PID and a pedal value sets the static Pedales.real and takes the throttle from
        // that value.
        for (int i = 0; i <= 5; i++) p.muestra(i * 100L, 60.0, 2500.0, 0, 4, 52.0);
        assertTrue(Pedales.real);
        assertEquals(50.0, p.acel, 0.001);
        Pedales q = new Pedales();
        for (int i = 0; i <= 5; i++) q.muestra(i * 100L, 60.0, 2500.0, 0, 0x49, i < 5 ? 10.0 : 28.0);
        // Rango aprendido de 10 a 10 + 35: 28 da 16,5 / 33,5.
        assertEquals(16.5 / 33.5 * 100, q.acel, 0.001);
    }
}

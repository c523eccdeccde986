/*
 * Runs Elm over TransporteTcp against two loopback servers. The first is the CocheElm simulator,
 * which answers AT commands, PIDs, VIN and fault codes. The second is a silent ServerSocket that
 * accepts but never replies, used to check the no-prompt timeout and closing from another thread.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.drasator.cmobd.simulador.CocheElm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Elm sobre TransporteTcp contra el lector simulado. */
@RunWith(RobolectricTestRunner.class)
public class TransporteTcpTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void leeElCocheSimulado() throws Exception {
        // Port 0 lets the simulator pick a free port; with three fault codes, more than two, its
        // 03 reply comes in multi-frame CAN form.
        try (CocheElm coche = new CocheElm(0, "VSSZZZ6JZ9R123456", "P0133", "P0301", "C0035")) {
            TransporteTcp t = new TransporteTcp(ctx, "127.0.0.1", coche.puerto());
            t.conectar();
            Elm elm = new Elm(t);
            assertTrue(elm.iniciar());
            assertTrue(elm.can);
            List<Integer> pids = elm.soportados();
            assertTrue(pids.containsAll(Arrays.asList(0x0C, 0x0D, 0x2F, 0x5C)));
            assertEquals("VSSZZZ6JZ9R123456", elm.vin());
            assertEquals(Arrays.asList("P0133", "P0301", "C0035"), elm.averias());
            // 04 clears the simulator's list, so the next 03 reports a count of 0.
            elm.cmd("04", 5000);
            assertTrue(elm.averias().isEmpty());
            assertNotNull(Pids.valor(0x05, elm.pid(0x05)));
            // 0x0A isn't among the simulator's PIDs, so it answers NO DATA and pid gives null.
            assertEquals(null, elm.pid(0x0A));
            Map<Integer, int[]> g = elm.varios(Arrays.asList(0x0C, 0x0D));
            double rpm1 = Pids.valor(0x0C, g.get(0x0C));
            assertTrue(rpm1 >= 800);
            // Simulated rpm depends on elapsed time through speed and a sine term, so 1.5 s later
            // the value differs.
            Thread.sleep(1500);
            assertNotEquals(rpm1, Pids.valor(0x0C, elm.pid(0x0C)), 0.001);
            // The simulated battery stays between 14.0 and 14.2 V.
            assertTrue(elm.bateria() > 13);
            t.cerrar();
            // A second cerrar must not throw.
            t.cerrar();
        }
    }

    @Test
    public void sinPromptYCerrarDesdeOtroHilo() throws Exception {
        try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TransporteTcp t = new TransporteTcp(ctx, "127.0.0.1", mudo.getLocalPort());
            t.conectar();
            try (Socket s = mudo.accept()) {
                try {
                    // The silent server never sends ">", so the 300 ms command ends in
                    // SinRespuesta.
                    new Elm(t).cmd("ATZ", 300);
                    fail();
                } catch (Elm.SinRespuesta esperada) {
                    // Sin prompt no hay respuesta.
                }
                // Closing after 200 ms must unblock the 10 s read with an IOException well within
                // the 5 s bound.
                new Thread(() -> { try { Thread.sleep(200); } catch (InterruptedException e) {} t.cerrar(); }).start();
                long antes = System.currentTimeMillis();
                try {
                    t.leerHastaPrompt(10_000);
                    fail();
                } catch (IOException esperada) {
                    assertTrue(System.currentTimeMillis() - antes < 5_000);
                }
            }
        }
    }
}

/*
 * Drives the data, faults and graph tabs with the simulated car from ConCoche. leyendo opens the
 * activity already reading, while the faults test first checks the screen with no connection and
 * then reads. That test also covers pull-to-refresh on Estirar and clearing the faults, checked
 * against ServicioObd.estado and coche.averias().
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Las pestañas de datos, averías y gráfica leyendo el coche simulado. */
@RunWith(RobolectricTestRunner.class)
public class PestanasTest extends ConCoche {

    /**
     * Needs a view whose text is exactly this one, found within 5 s.
     */
    private boolean ve(MainActivity m, String texto) throws Exception {
        return host.hasta(() -> Anfitrion.conTexto(m.getWindow().getDecorView(), texto) != null, 5_000);
    }

    @Test
    public void losDatosMuestranSusValores() throws Exception {
        MainActivity m = leyendo();
        host.tocar("Datos");
        host.esperar(300);
        View raiz = m.getWindow().getDecorView();
        List<String> t = Anfitrion.textos(raiz);
        // The second text is the header with the VIN, protocol and adapter version; on failure the
        // message prints every text.
        assertTrue(t.toString(), t.get(1).startsWith("VIN " + VIN + "\nProtocolo ISO 15765-4 (CAN 11/500)\nELM327 v1.5"));
        // The two texts after the "RPM" label are its PID line with the raw response and the value
        // with its unit.
        int i = t.indexOf("RPM");
        assertTrue(t.get(i + 1).startsWith("PID 0C · 41 0C "));
        assertTrue(t.get(i + 2).endsWith(" rpm"));
        assertTrue(t.contains("Batería"));
        assertTrue(t.contains("Temp. refrigerante"));
    }

    @Test
    public void averiasLeidasReleidasYBorradas() throws Exception {
        MainActivity m = abrir();
        host.tocar("Averías");
        // Without a connection the tab shows a hint; after reading from the panel, the simulated
        // car's fault codes appear.
        assertTrue(ve(m, "Sin conexión con el coche. Pulsa INICIAR en el panel para leer sus averías."));
        host.tocar("Panel");
        leer(host, m);
        host.tocar("No grabar");
        host.tocar("Averías");
        assertTrue(ve(m, "C0035"));
        assertNotNull(Anfitrion.conTexto(m.getWindow().getDecorView(), "P0133"));
        // Tirar hacia abajo relee las averías; al terminar, el círculo se va.
        Estirar e = Arranque.buscar(m.getWindow().getDecorView(), Estirar.class);
        host.esperar(200);
        long t0 = SystemClock.uptimeMillis();
        // A synthetic drag at x=100, from y=20 through 200 to 600, all with one timestamp, long
        // enough to start a refresh.
        for (float[] p : new float[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
            e.dispatchTouchEvent(MotionEvent.obtain(t0, t0, (int) p[0], 100, p[1], 0));
        // The refresh sets leyendoAverias at once; the test then waits until actualizando is false
        // and the read time has moved forward.
        assertTrue(ServicioObd.estado.leyendoAverias);
        long antes = ServicioObd.estado.averiasT;
        assertTrue(host.hasta(() -> !(boolean) valor(e, "actualizando"), 10_000));
        assertTrue(ServicioObd.estado.averiasT > antes);
        // The clear button opens a confirmation, which the second tap accepts.
        host.tocar("Borrar las averías");
        host.tocar("Borrar");
        assertTrue(host.hasta(() -> texto(m).startsWith("Sin averías guardadas · leídas a las "), 10_000));
        assertTrue(coche.averias().isEmpty());
        assertFalse(Anfitrion.textos(m.getWindow().getDecorView()).contains("P0133"));
    }

    private static String texto(MainActivity m) {
        return ((TextView) valor(m, "resumenAverias")).getText().toString();
    }

    private static Object valor(Object o, String nombre) {
        // Wraps campo's checked exception in an AssertionError so it can be called inside the
        // polling lambdas.
        try { return campo(o, nombre); } catch (Exception ex) { throw new AssertionError(ex); }
    }

    @Test
    public void laGraficaSigueAlDatoElegido() throws Exception {
        MainActivity m = leyendo();
        host.tocar("Gráfica");
        Grafica g = Arranque.buscar(m.getWindow().getDecorView(), Grafica.class);
        Reloj r = Arranque.buscar(m.getWindow().getDecorView(), Reloj.class);
        // The graph starts on RPM; choosing Velocidad switches both the graph and the gauge to PID
        // 0x0D.
        assertEquals(0x0C, g.pid);
        host.tocar("RPM  ›");
        host.tocar("Velocidad");
        assertEquals(0x0D, g.pid);
        assertEquals(0x0D, r.pid);
        host.esperar(500);
        // El reloj sigue a la velocidad que lee el servicio (a lo sumo un ciclo por detrás).
        assertEquals(ServicioObd.estado.valores.get(0x0D), r.valor, 4.0);
        assertTrue(Arrays.asList(Anfitrion.textos(m.getWindow().getDecorView()).toArray()).contains("Velocidad  ›"));
    }
}

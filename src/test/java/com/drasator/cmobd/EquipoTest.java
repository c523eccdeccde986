/*
 * Drives the team screens against the simulated server and car from ConCoche: the live CM Manager
 * view and the CM Anota stage notes. Each test opens the activity and picks a menu entry with
 * equipo, then polls the view tree with ve or esta until a text fragment appears or 8 s pass.
 * Messages the app sends are checked on the server side through cm.rally.textos(). Speech input is
 * simulated by dicho, which answers the last intent the activity launched.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** CM Manager en directo y las notas de CM Anota contra el servidor simulado. */
@RunWith(RobolectricTestRunner.class)
public class EquipoTest extends ConCoche {

    /**
     * The menu must be open before its entry can be tapped, since tocar finds targets by their
     * visible text.
     */
    private MainActivity equipo(String cual) throws Exception {
        MainActivity m = abrir();
        host.tocar("Menú");
        host.tocar(cual);
        return m;
    }

    private boolean ve(MainActivity m, String trozo) throws Exception {
        // Passes as soon as any text on screen contains the fragment; an exact match is not
        // needed.
        return host.hasta(() -> Anfitrion.textos(m.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(trozo)), 8_000);
    }

    /** Lo que hay en la pantalla, se vea o no (los mensajes con la hoja recogida). */
    private boolean esta(MainActivity m, String trozo) throws Exception {
        return host.hasta(() -> !Anfitrion.cuyoTexto(m.getWindow().getDecorView(), t -> t.contains(trozo)).isEmpty(), 8_000);
    }

    /** Toca la cabecera de la hoja de mensajes del equipo, que la abre o la recoge. */
    private void hojaDelEquipo(MainActivity m) throws Exception {
        // The "EQUIPO" label sits two levels below the view that takes the touch, so this fixed
        // getParent chain depends on that nesting.
        View hoja = (View) Anfitrion.conTexto(m.getWindow().getDecorView(), "EQUIPO").getParent().getParent();
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP at the same instant and the same point (20, 20) act as a tap; the 500
        // ms wait lets the sheet finish opening or collapsing.
        for (int a : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            hoja.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, a, 20, 20, 0));
        host.esperar(500);
    }

    /** Lo que el reconocedor de voz devuelve a la app. */
    private void dicho(MainActivity m, String... frases) {
        // Uses the most recent launched intent, so this must run right after the mic click; the
        // assertion fails if anything else was launched in between.
        Intent pedido = host.fuera.get(host.fuera.size() - 1);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.getAction());
        // With no phrases the result is still RESULT_OK, with an empty list, which is the case the
        // second test uses to check that nothing is sent.
        shadowOf(m).receiveResult(pedido, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(frases))));
    }

    @Test
    public void elDirectoPintaElRallyYLosMensajes() throws Exception {
        MainActivity m = equipo("CM Manager · el equipo en directo");
        assertTrue(ve(m, "Rally de Prueba · Etapa 1"));
        assertTrue(esta(m, "Buenos días. Salida del TC1 en hora."));
        assertTrue(ve(m, "próximo control · TC3"));
        assertTrue(ve(m, "Las Cumbres"));
        assertTrue(ve(m, "Nubes y claros"));
        assertTrue(ve(m, "Cambiar ruedas"));
    }

    @Test
    public void respuestaRapidaYMensajeDichoLleganYVuelven() throws Exception {
        MainActivity m = equipo("CM Manager · el equipo en directo");
        assertTrue(ve(m, "Rally de Prueba"));
        hojaDelEquipo(m);
        host.tocar("Problemas ▾");
        host.tocar("Pinchazo");
        // The quick reply must reach the simulated server within 5 s.
        assertTrue(host.hasta(() -> cm.rally.textos().contains("Pinchazo"), 5_000));
        View mic = Anfitrion.conDescripcion(m.getWindow().getDecorView(), "Hablar");
        // The click should launch the recognizer intent that dicho answers; the 100 ms wait lets
        // it land in host.fuera.
        mic.performClick();
        host.esperar(100);
        dicho(m, "Llegamos en cinco minutos");
        assertTrue(host.hasta(() -> cm.rally.textos().contains("Llegamos en cinco minutos"), 5_000));
        // Lo mandado vuelve en el directo como mensaje propio, ya no provisional.
        assertTrue(host.hasta(() -> Anfitrion.cuyoTexto(m.getWindow().getDecorView(),
                t -> t.startsWith("PILOTO") && t.endsWith("\nLlegamos en cinco minutos")).stream().anyMatch(v -> v.getTag() == null), 8_000));
        // Sin nada reconocido no se manda nada.
        int antes = cm.rally.textos().size();
        // A second round with no recognized phrases; after 1.5 s the server's message count must
        // be unchanged.
        mic.performClick();
        host.esperar(100);
        dicho(m);
        host.esperar(1500);
        assertEquals(antes, cm.rally.textos().size());
    }

    @Test
    public void laHoraDelCarnetMovidaLlega() throws Exception {
        MainActivity m = equipo("CM Manager · el equipo en directo");
        assertTrue(ve(m, "próximo control · TC3"));
        TextView hora = campo(Arranque.buscar(m.getWindow().getDecorView(), PanelCm.class), "carnetHora");
        String antes = hora.getText().toString();
        host.tocar("+1");
        host.tocar("+1");
        host.tocar("−1");
        // Reads "HH:MM" by fixed positions and adds the net +1 minute from two +1 and one −1 taps;
        // for example "23:59" becomes 1440 minutes, which formats as "00:00" through the % 24.
        int min = Integer.parseInt(antes.substring(0, 2)) * 60 + Integer.parseInt(antes.substring(3)) + 1;
        String despues = String.format("%02d:%02d", min / 60 % 24, min % 60);
        assertEquals(despues, hora.getText().toString());
        // The moved time must also reach the server as a message naming control TC3.
        assertTrue(host.hasta(() -> cm.rally.textos().contains("Hora del carnet TC3: " + despues), 5_000));
    }

    @Test
    public void notasConTramoElegidoAvanceYSalida() throws Exception {
        MainActivity m = equipo("CM Anota · notas del tramo");
        assertTrue(ve(m, "L 3"));
        assertTrue(ve(m, "0,00 / 1,20 km"));
        host.tocar("Tramo ▾");
        // Picks the first dialog option starting with "El Valle · ", which switches to a 2,00 km
        // stage.
        Anfitrion.pulsar(Anfitrion.cuyoTexto(Anfitrion.dialogo().getWindow().getDecorView(), t -> t.startsWith("El Valle · ")).get(0));
        assertTrue(ve(m, "/ 2,00 km"));
        assertTrue(ve(m, "km 0,20"));
        // Con el coche leyendo, el avance sigue a su velocidad.
        host.tocar("Panel");
        // leer starts reading the simulated car, and "No grabar" dismisses the recording consent
        // prompt that appears on the first read.
        leer(host, m);
        host.tocar("No grabar");
        host.tocar("Menú");
        host.tocar("CM Anota · notas del tramo");
        TextView km = campo(Arranque.buscar(m.getWindow().getDecorView(), PanelAnota.class), "km");
        // With the car moving, the distance must leave 0,00 within 5 s.
        assertTrue(host.hasta(() -> !km.getText().toString().startsWith("0,00"), 5_000));
        // The start button resets the distance to zero but keeps the manually chosen 2,00 km
        // stage.
        host.tocar("Salida · km 0");
        assertEquals("0,00 / 2,00 km", km.getText().toString());
        // Con otro rally activo, el tramo vuelve a seguir al reloj, también en las recargas siguientes.
        cm.rally.idAnota = 8;
        host.tocar("Panel");
        host.tocar("Menú");
        host.tocar("CM Anota · notas del tramo");
        assertTrue(ve(m, "/ 1,20 km"));
        assertEquals(false, campo(Arranque.buscar(m.getWindow().getDecorView(), PanelAnota.class), "tramoManual"));
    }

    @Test
    public void laAlarmaDeVelocidadSuenaSoloPasandoElLimite() throws Exception {
        MainActivity m = equipo("CM Anota · notas del tramo");
        assertTrue(ve(m, "L 3"));
        PanelAnota anota = Arranque.buscar(m.getWindow().getDecorView(), PanelAnota.class);
        // Clears tones recorded earlier so that only these calls are counted.
        ShadowToneGenerator.reset();
        anota.velocidad(79.0);
        anota.velocidad(null);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        // 79 and null play nothing, while 92 plays exactly one tone, so the limit lies above 79
        // and at or below 92.
        anota.velocidad(92.0);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}

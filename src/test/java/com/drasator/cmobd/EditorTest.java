/*
 * Drives the screen editor and the alarm editor of the main screen while it reads the simulated
 * car. Each test then checks what ended up in the per-car profile and in the panels. Every test
 * starts from leyendo. Buttons are tapped by their visible text through the host, and dialog
 * contents are searched in the current dialog's window. Results are read back through Perfiles,
 * Avisos and private fields of PanelRejilla and PanelRally taken with campo.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El editor de pantallas y el de avisos, desde el panel leyendo el coche simulado. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends ConCoche {

    /**
     * Joins the names of the car's screens, in stored order and separated by commas, for example
     * Salida,Enlace,Rally marcha; it assumes the profile has a pantallas array.
     */
    private String nombres() {
        JSONArray p = Perfiles.perfil(host.app, VIN).optJSONArray("pantallas");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.length(); i++) s.append(i > 0 ? "," : "").append(p.optJSONObject(i).optString("nombre"));
        return s.toString();
    }

    /**
     * Writes into the first EditText of the open dialog, where the editor asks for a name.
     */
    private void escribir(String texto) {
        ((android.widget.EditText) Arranque.buscar(Anfitrion.dialogo().getWindow().getDecorView(), android.widget.EditText.class)).setText(texto);
    }

    /** Dibuja una vista para que sepa dónde queda cada cosa, y la toca ahí. */
    private void tocarEn(View v, float x, float y, boolean largo) throws Exception {
        // The bitmap has the view's own size, so the view must already be laid out; a zero width
        // or height makes createBitmap throw.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // Every event of the gesture carries this same time, as both down time and event time.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A long press calls performLongClick directly and then sends CANCEL rather than UP, so no
        // ordinary click follows the long click.
        if (largo) { v.performLongClick(); v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0)); }
        else v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Lets posted work, such as opening a sheet, run before the caller looks at the screen.
        host.esperar(100);
    }

    @Test
    public void pantallasRenombradasAnadidasMovidasYQuitadasSeGuardan() throws Exception {
        leyendo();
        // Choosing own screens copies them into a profile for this VIN, so the edits below change
        // only this car.
        host.tocar("✎");
        host.tocar("Hacer unas propias para este coche");
        assertTrue(Perfiles.propio(host.app, VIN));
        // Renombrar la primera.
        List<View> lapices = Anfitrion.todos(Anfitrion.dialogo().getWindow().getDecorView(), "✎");
        // The first pencil belongs to the first screen in the list.
        lapices.get(0).performClick();
        escribir("Salida");
        host.tocar("Guardar");
        // The list starts with five screens, and only the first name has changed.
        assertEquals("Salida,Rally marcha,Rally velocidad,Motor,Relojes", nombres());
        // Añadir un rally tras ella y subir «Motor».
        host.tocar("✎");
        // The new rally screen is placed right after Salida, as the next assertion shows.
        host.tocar("+ Rally");
        escribir("Enlace");
        host.tocar("Añadir");
        assertEquals("Salida,Enlace,Rally marcha,Rally velocidad,Motor,Relojes", nombres());
        host.tocar("✎");
        // Index 3 moves Motor, fifth in the list, one place up, above Rally velocidad.
        Anfitrion.todos(Anfitrion.dialogo().getWindow().getDecorView(), "↑").get(3).performClick();
        assertEquals("Salida,Enlace,Rally marcha,Motor,Rally velocidad,Relojes", nombres());
        // El editor sigue abierto tras mover.
        Anfitrion.todos(Anfitrion.dialogo().getWindow().getDecorView(), "✕").get(5).performClick();
        // The sixth ✕ removed Relojes in the same dialog, without tapping ✎ again.
        assertEquals("Salida,Enlace,Rally marcha,Motor,Rally velocidad", nombres());
        // Tras reiniciar la app siguen así.
        Pruebas.estatico(Perfiles.class, "todo", null);
        assertEquals("Salida,Enlace,Rally marcha,Motor,Rally velocidad", nombres());
        // Going back to the general screens leaves the VIN without a profile of its own.
        host.tocar("Usar las generales");
        assertFalse(Perfiles.propio(host.app, VIN));
    }

    @Test
    public void celdaAnadidaConOtroEstiloSeVeEnElPanel() throws Exception {
        MainActivity m = leyendo();
        // Three taps on › move the panel to the page that holds the PanelRejilla, which is edited
        // next.
        for (int i = 0; i < 3; i++) host.tocar("›");
        host.esperar(300);
        host.tocar("✎");
        host.tocar("+ Dato");
        host.tocar("Velocidad");
        host.esperar(300);
        PanelRejilla r = Arranque.buscar(m.getWindow().getDecorView(), PanelRejilla.class);
        List<PanelRejilla.Celda> celdas = campo(r, "celdas");
        // Eight cells were there before; the new one is last and reads PID 0x0D.
        assertEquals(9, celdas.size());
        assertEquals(0x0D, celdas.get(8).pid);
        // Tocar la celda en el panel abre su hoja.
        tocarEn(r, celdas.get(8).posX + 5, celdas.get(8).posY + 5, false);
        // Tapping 5 px past the new cell's posX and posY opened that cell's sheet, where Reloj
        // changes its style.
        host.tocar("Reloj");
        host.esperar(300);
        // Looked up again, not reused from before, so the check sees the panel now on screen.
        r = Arranque.buscar(m.getWindow().getDecorView(), PanelRejilla.class);
        celdas = campo(r, "celdas");
        assertEquals("reloj", celdas.get(8).estilo);
        // The restyled cell still has a value, so it keeps being read.
        assertTrue(celdas.get(8).valor != null);
    }

    @Test
    public void cajaDeRallyCambiada() throws Exception {
        MainActivity m = leyendo();
        host.tocar("✎");
        // Empties the box of Temp. aire admisión with Ninguno, then adds a box with Agua / aceite.
        host.tocar("Temp. aire admisión");
        host.tocar("Ninguno");
        host.tocar("+ Caja");
        host.tocar("Agua / aceite");
        host.esperar(300);
        PanelRally r = Arranque.buscar(m.getWindow().getDecorView(), PanelRally.class);
        int[] cajas = campo(r, "cajas");
        // Compared as text, so the whole box array, order included, is checked in one step.
        assertEquals("[5, 92, -1, -100]", java.util.Arrays.toString(cajas));
    }

    @Test
    public void avisoPuestoConLosPasosSaltaYSeQuita() throws Exception {
        MainActivity m = leyendo();
        host.esperar(300);
        PanelRally r = Arranque.buscar(m.getWindow().getDecorView(), PanelRally.class);
        // Rectangles of the boxes on the panel; the first one is long-pressed below to open its
        // alarm sheet.
        android.graphics.RectF[] sitios = campo(r, "sitios");
        r.draw(new Canvas(Bitmap.createBitmap(r.getWidth(), r.getHeight(), Bitmap.Config.ARGB_8888)));
        // A long press, not a tap, opens the alarm sheet of the box.
        tocarEn(r, sitios[0].centerX(), sitios[0].centerY(), true);
        // «Por debajo de» empieza en 40 °C: diez pasos arriba, 50, y el agua del coche va por debajo.
        View hoja = Anfitrion.dialogo().getWindow().getDecorView();
        // Index 1 picks the plus button whose ten presses give the single 50 °C label checked
        // below.
        for (int i = 0; i < 10; i++) Anfitrion.todos(hoja, "+").get(1).performClick();
        Switch abajo = Anfitrion.conTexto(hoja, "Por debajo de");
        // The switch is checked without this test ever clicking it.
        assertTrue(abajo.isChecked());
        assertTrue(Anfitrion.todos(hoja, "50 °C").size() == 1);
        host.tocar("Guardar");
        // Polls for up to 5 s until Avisos marks key 5 as bajo, since the simulated car's value
        // lies under the new threshold.
        assertTrue(host.hasta(() -> "bajo".equals(Avisos.fuera.get(5)), 5_000));
        assertEquals("↓", Avisos.icono(5));
        // Reopens the same sheet; turning the switch off and saving removes the alarm.
        tocarEn(r, sitios[0].centerX(), sitios[0].centerY(), true);
        hoja = Anfitrion.dialogo().getWindow().getDecorView();
        ((Switch) Anfitrion.conTexto(hoja, "Por debajo de")).setChecked(false);
        host.tocar("Guardar");
        // The stored alarms for this VIN no longer have key 5.
        assertNull(Perfiles.avisos(host.app, VIN).optJSONObject("5"));
        // Waits long enough for the alarm check to run again and clear key 5 from Avisos.fuera.
        host.esperar(1500);
        assertNull(Avisos.fuera.get(5));
    }
}

/*
 * Runs the app end to end without assertions, against a simulated team server, OBD reader and
 * MJPEG camera whose addresses are written into the app's preferences. It launches EntrarActivity
 * and polls every 250 ms through Anfitrion, which advances the main looper and plays the system's
 * part. Whenever the visible text changes, it saves a PNG of the screen plus any open sheet and
 * prints the text. With the usuario property set, usar performs at most one user action per tick.
 * foto, buscar and pulsar are static so other tests can reuse them, as CamaraTest does with
 * buscar.
 */
package com.drasator.cmobd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.drasator.cmobd.simulador.CamaraSim;
import com.drasator.cmobd.simulador.CocheElm;
import com.drasator.cmobd.simulador.ServidorCm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * El arranque de la app en su anfitrión (Robolectric): levanta el servidor del equipo, el lector
 * OBD y la cámara (MJPEG) simulados en puertos de 127.0.0.1, apunta los ajustes de la app a ellos, abre EntrarActivity
 * como el lanzador y hace la parte del sistema durante {@code -Dsegundos} (30), guardando en
 * target/pantallas una captura de cada pantalla que se ve e imprimiendo su texto. Con
 * {@code -Dusuario=… -Dclave=…} alguien usa la app: entra, salta el tutorial, elige el lector WiFi,
 * pulsa INICIAR y deja grabar el coche.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = RedDelAnfitrion.class)
public class Arranque {

    /**
     * The account created on the simulated server and printed at start; usar types the usuario and
     * clave system properties instead, and they are not compared with these here.
     */
    static final String USUARIO = "piloto@equipo.example", CLAVE = "rally2026";

    @Test
    public void arrancar() throws Exception {
        // Both properties have defaults, so with nothing set the run lasts 30 s and nobody uses
        // the app.
        int segundos = Integer.getInteger("segundos", 30);
        String usuario = System.getProperty("usuario", ""), clave = System.getProperty("clave", "");
        Anfitrion host = new Anfitrion();
        // Each simulator gets port 0 and reports its real address through puerto() or base();
        // try-with-resources closes all three before the finally block stops the services.
        try (ServidorCm cm = new ServidorCm(0);
             CocheElm coche = new CocheElm(0, "VSSZZZ6JZ9R123456", "P0133", "P0301", "C0035");
             CamaraSim camara = new CamaraSim(0)) {
            cm.usuario("Piloto", "De Pruebas", USUARIO, "600111222", CLAVE);
            System.out.println("Servidor del equipo en " + cm.base() + " (usuario " + USUARIO + ", clave " + CLAVE
                    + ") · lector OBD en 127.0.0.1:" + coche.puerto() + " · cámara en " + camara.base() + "mjpeg");
            // Endpoints, the WiFi reader address and an MJPEG camera (tipo 3, as the settings
            // sheet in CamaraTest shows) are stored before the first activity is created.
            Prefs.ponTxt(host.app, "api", cm.base() + "app_api.php");
            Prefs.ponTxt(host.app, "url", cm.base() + "obd_api.php");
            Prefs.wifi(host.app, "127.0.0.1", coche.puerto());
            Prefs.ponNum(host.app, "cam_tipo", 3);
            Prefs.ponTxt(host.app, "cam_url", camara.base() + "mjpeg");
            // Granted up front so the app's permission checks already find these permissions held.
            shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
            // Opened with the MAIN/LAUNCHER intent, as tapping the app icon would.
            host.abrir(EntrarActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, EntrarActivity.class.getName()));

            File dir = new File("target/pantallas");
            dir.mkdirs();
            String vista = "";
            int n = 0;
            long fin = System.currentTimeMillis() + segundos * 1000L;
            while (System.currentTimeMillis() < fin) {
                host.esperar(250);
                Activity a = host.actual();
                // Ends early once no activity is left alive, for example after the app finishes
                // its last one.
                if (a == null) break;
                Dialog d = Anfitrion.dialogo();
                List<String> t = Anfitrion.textos(a.getWindow().getDecorView());
                if (d != null) t.addAll(Anfitrion.textos(d.getWindow().getDecorView()));
                // Digits are masked so screens that differ only in numbers count as one: [12 km/h]
                // and [13 km/h] both become [## km/h], and no new capture is taken.
                String firma = a.getClass().getSimpleName() + t.toString().replaceAll("[0-9]", "#");
                if (!firma.equals(vista)) {
                    vista = firma;
                    // Captures are numbered in order of appearance, e.g. 01-EntrarActivity.png
                    // then 02-MainActivity.png.
                    String nombre = String.format("%02d-%s.png", ++n, a.getClass().getSimpleName());
                    foto(a, d, new File(dir, nombre));
                    System.out.println("── " + nombre + "\n" + String.join("\n", t));
                }
                // usar runs after the capture, so each capture shows the screen before that tick's
                // action.
                if (!usuario.isEmpty()) usar(host, a, usuario, clave);
            }
            // One last capture of whatever is on screen when time runs out, even if its text
            // matched the previous one.
            if (host.actual() != null) foto(host.actual(), Anfitrion.dialogo(), new File(dir, String.format("%02d-final.png", ++n)));
        } finally {
            // Destroys services still running, also when the run fails.
            host.cerrar();
        }
    }

    /** Lo que haría alguien con la app delante. */
    private static void usar(Anfitrion host, Activity a, String usuario, String clave) {
        View raiz = a.getWindow().getDecorView();
        // Fills the login form only while Un momento… is absent, so a login already in progress is
        // not sent again; each branch returns after one action and leaves the next for a later
        // tick.
        if (a instanceof EntrarActivity && Anfitrion.conTexto(raiz, "Entra en tu cuenta") != null
                && Anfitrion.conTexto(raiz, "Un momento…") == null) {
            ((android.widget.EditText) Anfitrion.conTexto(raiz, "Teléfono móvil o email")).setText(usuario);
            ((android.widget.EditText) Anfitrion.conTexto(raiz, "Contraseña")).setText(clave);
            host.tocar("Entrar");
            return;
        }
        // The || chain stops at the first button that was found and clicked, so at most one of
        // these is tapped per tick.
        if (host.tocar("Saltar") || host.tocar("Lector OBD WiFi (IP y puerto)") || host.tocar("Guardar")
                || host.tocar("Sí, grabar")) return;
        Espera e = buscar(raiz, Espera.class);
        // INICIAR is pressed only when Espera is on screen, no sheet covers it and ServicioObd is
        // not already running, so a recording in progress is not started twice.
        if (e != null && e.isShown() && Anfitrion.dialogo() == null && !ServicioObd.estado.corriendo) pulsar(e);
    }

    /** Pulsa el botón INICIAR, que Espera pinta en su parte de abajo. */
    static void pulsar(Espera e) {
        // Espera is drawn into a throwaway bitmap of at least 1×1, since createBitmap rejects a
        // zero size. Only then is its private boton rectangle read by reflection, and a down event
        // then an up event are sent to its centre.
        e.draw(new Canvas(Bitmap.createBitmap(Math.max(1, e.getWidth()), Math.max(1, e.getHeight()), Bitmap.Config.ARGB_8888)));
        try {
            java.lang.reflect.Field f = Espera.class.getDeclaredField("boton");
            f.setAccessible(true);
            android.graphics.RectF r = (android.graphics.RectF) f.get(e);
            for (int accion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                e.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, r.centerX(), r.centerY(), 0));
        } catch (ReflectiveOperationException ex) {
            // A missing or inaccessible boton field fails the run instead of silently skipping the
            // press.
            throw new AssertionError(ex);
        }
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order, or null.
     */
    static <T extends View> T buscar(View v, Class<T> clase) {
        if (clase.isInstance(v)) return clase.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T r = buscar(((android.view.ViewGroup) v).getChildAt(i), clase);
                if (r != null) return r;
            }
        return null;
    }

    /** La pantalla y, encima, la hoja abierta. */
    static void foto(Activity a, Dialog d, File f) throws Exception {
        View raiz = a.getWindow().getDecorView();
        int w = raiz.getWidth(), h = raiz.getHeight();
        // The screen is drawn at the decor's current laid-out size; any open sheet is measured to
        // that full width and at most that height.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        raiz.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, w, dv.getMeasuredHeight());
            // 0x8C000000 is black at alpha 140 of 255, dimming the screen by about 55% behind the
            // sheet.
            c.drawColor(0x8C000000);
            // Shifts the sheet so its bottom meets the screen's: a 600 px sheet on a 1520 px
            // screen is drawn from y = 920.
            c.translate(0, h - dv.getMeasuredHeight());
            dv.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

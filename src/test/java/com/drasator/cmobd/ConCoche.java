/*
 * Sets up every main-screen test. A ServidorCm and a CocheElm are built, and the app's preferences
 * are pointed at them. Location, Bluetooth and notification permissions are granted, and a session
 * is opened with the same account call the entry screen makes. Subclasses then reach a
 * MainActivity through abrir, or through leyendo, which also starts reading and waits for live
 * data. campo lets assertions read private fields of the app's objects.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.drasator.cmobd.simulador.CocheElm;
import com.drasator.cmobd.simulador.ServidorCm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Base de las pruebas de la pantalla principal: servidor y lector simulados, y la sesión iniciada. */
abstract class ConCoche {

    /**
     * VIN given to the CocheElm; subclasses also use it as the key of the per-car profile and
     * alarms.
     */
    static final String VIN = "VSSZZZ6JZ9R123456";
    Anfitrion host;
    ServidorCm cm;
    CocheElm coche;

    @Before
    public void antes() throws Exception {
        host = new Anfitrion();
        cm = new ServidorCm(0);
        coche = new CocheElm(0, VIN, "P0133", "P0301", "C0035");
        // The account has to exist on the server before entrar, at the end of antes, logs in with
        // this same email and password.
        cm.usuario("Piloto", "De Pruebas", "piloto@equipo.example", "600111222", "rally2026");
        // Both endpoints are built from ServidorCm.base(), so every account and data call of the
        // app goes to this simulated server.
        Prefs.ponTxt(host.app, "api", cm.base() + "app_api.php");
        Prefs.ponTxt(host.app, "url", cm.base() + "obd_api.php");
        // The app reaches the car over Wi-Fi at the loopback address, on the port the CocheElm
        // reports.
        Prefs.wifi(host.app, "127.0.0.1", coche.puerto());
        Prefs.ponNum(host.app, "ayudante_visto", 1);
        // Granted up front, so no permission prompt interrupts the screens under test.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        // Runs last, because the login call needs the api preference written above.
        entrar(host, "piloto@equipo.example", "rally2026");
    }

    @After
    public void despues() throws Exception {
        // The host is closed before the car and the server that it may still be using.
        host.cerrar();
        coche.close();
        cm.close();
    }

    /** Entra como lo hace EntrarActivity: llama a «entrar» y guarda la respuesta. */
    static void entrar(Anfitrion host, String usuario, String clave) throws Exception {
        JSONObject r = Cuenta.llamar(host.app, "entrar", new JSONObject().put("usuario", usuario).put("clave", clave), false);
        // Fails the test, with the whole reply as its message, unless the reply carries ok true;
        // only then is the reply stored as the app's session.
        assertTrue(r.toString(), r.optBoolean("ok"));
        Cuenta.guardar(host.app, r);
    }

    MainActivity abrir() {
        return host.abrir(MainActivity.class, new Intent(host.app, MainActivity.class));
    }

    /** INICIAR y esperar a que el panel tenga datos del coche. */
    static void leer(Anfitrion host, MainActivity m) throws Exception {
        // A short wait so the screen is laid out; then the first Espera view in the tree is
        // clicked, which is the start control.
        host.esperar(200);
        Arranque.pulsar(Arranque.buscar(m.getWindow().getDecorView(), Espera.class));
        // Polls for up to 20 seconds until ServicioObd's shared state holds values for both 0x0C
        // and 0x05; the extra 300 ms lets the panel redraw with them.
        assertTrue(host.hasta(() -> ServicioObd.estado.valores.containsKey(0x0C)
                && ServicioObd.estado.valores.containsKey(0x05), 20_000));
        host.esperar(300);
    }

    /** La pantalla principal leyendo el coche, sin grabarlo. */
    MainActivity leyendo() throws Exception {
        MainActivity m = abrir();
        leer(host, m);
        // Answers the prompt that appears after starting, so the car is read without being
        // recorded.
        host.tocar("No grabar");
        return m;
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object o, String nombre) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones; a wrong
        // name throws NoSuchFieldException, and a wrong T shows up as a ClassCastException where
        // the result is used.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return (T) f.get(o);
    }

}

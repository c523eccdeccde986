/*
 * Tests MainActivity against the simulated server and OBD reader from ConCoche. The tests cover
 * starting and stopping reads, cycling the five screens, choosing a Bluetooth or WiFi adapter, the
 * tutorial, the recording consent and the account notices. Results are checked through private
 * fields read with campo, the shared ServicioObd.estado, and what Prefs, Telemetria and Cuenta
 * have stored.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** La pantalla principal contra el servidor y el lector simulados. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConCoche {

    /**
     * Reads the private label that shows the screen name and its position, such as "Rally  1/5".
     */
    private static TextView nombrePantalla(MainActivity m) throws Exception { return campo(m, "nombrePantalla"); }

    @Test
    public void iniciarLeeElCocheEnLasPantallasRallyYRejilla() throws Exception {
        MainActivity m = abrir();
        View raiz = m.getWindow().getDecorView();
        // Before any reading, the waiting view is the one shown.
        assertTrue(Arranque.buscar(raiz, Espera.class).isShown());
        leer(host, m);
        assertEquals(VIN, ServicioObd.estado.vin);
        PanelRally rally = Arranque.buscar(raiz, PanelRally.class);
        assertTrue(rally.isShown());
        Map<Integer, Double> vistos = campo(rally, "valores");
        // The rally panel must show the same RPM (PID 0x0C) the service read; for PID 0x05 it only
        // needs some value.
        assertEquals(ServicioObd.estado.valores.get(0x0C), vistos.get(0x0C));
        assertNotNull(vistos.get(0x05));
        // La cuarta pantalla, «Motor», es una rejilla.
        for (int i = 0; i < 3; i++) host.tocar("›");
        host.esperar(300);
        assertTrue(nombrePantalla(m).getText().toString().startsWith("Motor"));
        PanelRejilla rejilla = Arranque.buscar(raiz, PanelRejilla.class);
        List<PanelRejilla.Celda> celdas = campo(rejilla, "celdas");
        assertEquals(0x0C, celdas.get(0).pid);
        assertNotNull(celdas.get(0).valor);
        // The first cell is RPM, and the simulated engine reads at least 800.
        assertTrue(celdas.get(0).valor >= 800);
    }

    @Test
    public void pantallaAnteriorYSiguienteDanLaVuelta() throws Exception {
        MainActivity m = abrir();
        leer(host, m);
        assertTrue(nombrePantalla(m).getText().toString().startsWith("Rally  1/5"));
        // Going back from 1/5 wraps to 5/5; two forward taps from there give 1/5 and then 2/5.
        host.tocar("‹");
        assertTrue(nombrePantalla(m).getText().toString().startsWith("Relojes  5/5"));
        host.tocar("›");
        host.tocar("›");
        assertTrue(nombrePantalla(m).getText().toString().startsWith("Rally marcha  2/5"));
    }

    @Test
    public void detenerVuelveAEspera() throws Exception {
        MainActivity m = abrir();
        leer(host, m);
        host.tocar("■");
        // Stopping ends the service asynchronously, so the test polls corriendo before it checks
        // the saved active flag and which views are visible.
        assertTrue(host.hasta(() -> !ServicioObd.estado.corriendo, 5_000));
        host.esperar(200);
        assertFalse(Prefs.activo(host.app));
        assertTrue(Arranque.buscar(m.getWindow().getDecorView(), Espera.class).isShown());
        assertFalse(Arranque.buscar(m.getWindow().getDecorView(), PanelRally.class).isShown());
    }

    @Test
    public void siLeiaAlCerrarseVuelveALeer() throws Exception {
        // Saving the active flag before opening makes the activity start reading by itself; 20 s
        // allows for connecting and the first RPM value.
        Prefs.activo(host.app, true);
        abrir();
        assertTrue(host.hasta(() -> ServicioObd.estado.valores.containsKey(0x0C), 20_000));
    }

    @Test
    public void elAdaptadorElegidoSeGuarda() throws Exception {
        // A bonded BLE device with the adapter enabled, listed in the chooser as "name · BLE".
        BluetoothDevice ble = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(ble).setName("OBDII BLE");
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(ble));
        abrir();
        assertTrue(host.tocar("Adaptador"));
        assertTrue(host.tocar("OBDII BLE · BLE"));
        assertEquals("00:11:22:33:44:55", Prefs.adaptador(host.app));
        assertTrue(Prefs.adaptadorBle(host.app));

        assertTrue(host.tocar("Adaptador"));
        assertTrue(host.tocar("Lector OBD WiFi (IP y puerto)"));
        View hoja = Anfitrion.dialogo().getWindow().getDecorView();
        ((EditText) Anfitrion.conTexto(hoja, "127.0.0.1")).setText("localhost");
        ((EditText) Anfitrion.conTexto(hoja, String.valueOf(coche.puerto()))).setText("35001");
        assertTrue(host.tocar("Guardar"));
        // Saving a WiFi adapter also clears the BLE flag.
        assertTrue(Prefs.adaptadorWifi(host.app));
        assertFalse(Prefs.adaptadorBle(host.app));
        assertEquals("localhost", Prefs.wifiHost(host.app));
        assertEquals(35001, Prefs.wifiPuerto(host.app));
    }

    @Test
    public void elTutorialLlevaAElegirElAdaptador() throws Exception {
        // Zeroing the seen flag makes the tutorial show; two steps and the search button lead to
        // the adapter dialog and mark it seen.
        Prefs.ponNum(host.app, "ayudante_visto", 0);
        abrir();
        assertTrue(host.tocar("Hecho, siguiente"));
        assertTrue(host.tocar("Hecho, siguiente"));
        assertTrue(host.tocar("Buscar el adaptador"));
        assertNotNull(Anfitrion.conTexto(Anfitrion.dialogo().getWindow().getDecorView(), "Adaptador OBD"));
        assertTrue(Ayudante.visto(host.actual()));
    }

    @Test
    public void elConsentimientoSePideUnaVez() throws Exception {
        MainActivity m = abrir();
        leer(host, m);
        // The state is −1 before the question is asked for this VIN and 0 after declining; a
        // second session on the same VIN opens no dialog.
        assertEquals(-1, Telemetria.estado(host.app, VIN));
        assertTrue(host.tocar("No grabar"));
        assertEquals(0, Telemetria.estado(host.app, VIN));
        host.tocar("■");
        host.hasta(() -> !ServicioObd.estado.corriendo, 5_000);
        MainActivity otra = abrir();
        leer(host, otra);
        assertNull(Anfitrion.dialogo());
    }

    @Test
    public void avisosDeBloqueoYSinCuenta() throws Exception {
        MainActivity m = abrir();
        TextView aviso = campo(m, "aviso");
        // El servidor simulado no cobra: la cuenta llega con el OBD sin pagar.
        assertTrue(aviso.isShown());
        // The simulated server returns an account without the paid OBD feature, so the paid notice
        // is shown.
        assertTrue(aviso.getText().toString().contains("de pago"));
        Cuenta.desactivado(host.app, true);
        // onResume is called directly so the notice is refreshed after the flag changes.
        m.onResume();
        assertTrue(aviso.getText().toString().contains("desactivado"));
        Cuenta.salirLocal(host.app);
        // After a local sign-out, a newly opened activity finishes at once, and after 100 ms the
        // sign-in activity is the current one.
        MainActivity fuera = abrir();
        assertTrue(fuera.isFinishing());
        host.esperar(100);
        assertTrue(host.actual() instanceof EntrarActivity);
    }
}

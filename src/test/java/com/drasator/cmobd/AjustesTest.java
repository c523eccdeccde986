package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.drasator.cmobd.simulador.ServidorCm;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Ajustes, marchas y actualizaciones, tal como los usa alguien desde la app. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest extends ConCoche {

    /** ¿Sigue pagada la cuenta? */
    private volatile boolean pago = true;

    /** El servidor con la cuenta pagada: solo una prueba puede hacerlo. */
    private void pagado() throws Exception {
        cm.close();
        cm = new ServidorCm(0) {
            @Override protected boolean activa(JSONObject usuario) { return pago; }
        };
        cm.usuario("Piloto", "De Pruebas", "piloto@equipo.example", "600111222", "rally2026");
        Prefs.ponTxt(host.app, "api", cm.base() + "app_api.php");
        Prefs.ponTxt(host.app, "url", cm.base() + "obd_api.php");
        entrar(host, "piloto@equipo.example", "rally2026");
    }

    private MainActivity ajustes() throws Exception {
        MainActivity m = abrir();
        host.tocar("Más");
        host.tocar("Ajustes");
        host.esperar(100);
        return m;
    }

    private Switch interruptor(MainActivity m, String texto) {
        return Anfitrion.conTexto(m.getWindow().getDecorView(), texto);
    }

    /** Vuelve al panel, pulsa INICIAR y contesta al permiso de grabar. */
    private void leerYGrabar(MainActivity m, boolean grabar) throws Exception {
        host.tocar("Panel");
        leer(host, m);
        host.tocar(grabar ? "Sí, grabar" : "No grabar");
    }

    @Test
    public void elIntervaloDeEnvioLoUsaElServicio() throws Exception {
        pagado();
        MainActivity m = ajustes();
        EditText segundos = Anfitrion.campo(m.getWindow().getDecorView(), "Segundos");
        assertEquals("5", segundos.getText().toString());
        segundos.setText("2");
        host.tocar("Guardar el envío");
        assertEquals(2, Prefs.envio(host.app));
        assertEquals(cm.base() + "obd_api.php", Prefs.url(host.app));
        leerYGrabar(m, true);
        assertTrue(host.hasta(() -> ServicioObd.estado.fase.contains("envío cada 2 s"), 5_000));
        assertTrue(host.hasta(() -> cm.envios.size() >= 2, 25_000));
        assertTrue(cm.envios.get(1).optJSONArray("lecturas").length() <= 30);
        assertEquals(VIN, cm.envios.get(0).optJSONObject("sesion").optString("vin"));
        // En tramo, la línea de estado lo dice una vez.
        cm.modo = new JSONObject().put("en_tramo", true).put("tramo", "TC3").put("grabar", true).put("envio", 2);
        TextView estado = campo(m, "estadoTxt");
        assertTrue(host.hasta(() -> estado.getText().toString().startsWith("En tramo TC3 · "), 10_000));
        assertEquals(estado.getText().toString().indexOf("En tramo"), estado.getText().toString().lastIndexOf("En tramo"));
    }

    @Test
    public void unEnvioRechazadoPorCobroBloqueaYLasLecturasSeQuedan() throws Exception {
        pagado();
        MainActivity m = abrir();
        TextView aviso = campo(m, "aviso");
        assertFalse(aviso.isShown());
        leerYGrabar(m, true);
        assertTrue(host.hasta(() -> !cm.envios.isEmpty(), 25_000));
        // Se acaba el pago: el siguiente envío lo rechaza CM con 402.
        pago = false;
        assertTrue(host.hasta(() -> Cuenta.bloqueada(host.app) && aviso.isShown(), 15_000));
        assertTrue(aviso.getText().toString().contains("de pago"));
        host.tocar("Panel");
        host.tocar("■");
        assertTrue(host.hasta(() -> !ServicioObd.estado.corriendo, 5_000));
        host.esperar(1000);
        long quedan = Almacen.de(host.app).pendientes();
        assertTrue(quedan > 0);
        host.esperar(1000);
        assertEquals(quedan, Almacen.de(host.app).pendientes());
    }

    @Test
    public void sinGpsNoHayVelocidadGps() throws Exception {
        MainActivity m = ajustes();
        interruptor(m, "GPS (posición y velocidad)").setChecked(false);
        host.tocar("Guardar el envío");
        assertFalse(Prefs.gps(host.app));
        leerYGrabar(m, false);
        assertFalse(ServicioObd.estado.pids.contains(Pids.VEL_GPS));
        host.tocar("■");
        host.hasta(() -> !ServicioObd.estado.corriendo, 5_000);
        Prefs.ajustes(host.app, 5, Prefs.url(host.app), "", false, true);
        leer(host, m);
        assertTrue(ServicioObd.estado.pids.contains(Pids.VEL_GPS));
    }

    @Test
    public void unCanalApagadoCallaSuAviso() throws Exception {
        MainActivity m = ajustes();
        interruptor(m, "Pitido").setChecked(false);
        interruptor(m, "Vibración").setChecked(false);
        assertFalse(Avisos.como(host.app, "pit"));
        Avisos.poner(host.app, VIN, 0x05, false, 0, true, 200);
        ShadowToneGenerator.reset();
        leerYGrabar(m, false);
        assertTrue(host.hasta(() -> "bajo".equals(Avisos.fuera.get(5)), 5_000));
        host.esperar(500);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
        host.tocar("Más");
        host.tocar("Ajustes");
        interruptor(m, "Pitido").setChecked(true);
        assertTrue(host.hasta(() -> ShadowToneGenerator.getPlayedTones().size() > 0, 5_000));
    }

    @Test
    public void elModoTabletCambiaElInicio() throws Exception {
        MainActivity m = ajustes();
        ComponentName inicio = new ComponentName(host.app, "com.drasator.cmobd.InicioCoche");
        interruptor(m, "Modo tablet del coche (la app como inicio)").setChecked(true);
        assertTrue(TabletCoche.activa(host.app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(inicio));
        host.esperar(100);
        assertEquals(Settings.ACTION_HOME_SETTINGS, host.fuera.get(host.fuera.size() - 1).getAction());
        interruptor(m, "Modo tablet del coche (la app como inicio)").setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager().getComponentEnabledSetting(inicio));
    }

    @Test
    public void sinGrabarNoSeGuardaNada() throws Exception {
        pagado();
        MainActivity m = ajustes();
        leerYGrabar(m, true);
        assertTrue(host.hasta(() -> ServicioObd.estado.lecturas > 0, 10_000));
        host.tocar("Más");
        host.tocar("Ajustes");
        Switch graba = interruptor(m, "Grabar este coche · " + VIN);
        assertTrue(graba.isChecked());
        graba.setChecked(false);
        assertEquals(0, Telemetria.estado(host.app, VIN));
        host.esperar(1500);
        assertFalse(ServicioObd.estado.grabando);
        long lecturas = ServicioObd.estado.lecturas;
        host.esperar(1000);
        assertEquals(lecturas, ServicioObd.estado.lecturas);
    }

    @Test
    public void laMarchaCorregidaYFijadaSigueAlReconectar() throws Exception {
        MainActivity m = abrir();
        leer(host, m);
        host.tocar("No grabar");
        host.esperar(1500);
        host.tocar("Más");
        host.tocar("Ajustes");
        host.tocar("Marchas del coche  ›");
        host.tocar("Una más");
        assertTrue(host.hasta(() -> { host.tocar("3.ª"); return Marchas.actual.usaFijas(); }, 5_000));
        assertTrue(Perfiles.marchas(host.app, VIN).contains("|3="));
        double fijada = Marchas.actual.marchas().get(3);
        host.tocar("Cerrar");
        host.tocar("Panel");
        host.tocar("■");
        assertTrue(host.hasta(() -> !ServicioObd.estado.corriendo, 5_000));
        leer(host, m);
        assertTrue(Marchas.actual.usaFijas());
        assertEquals(fijada, Marchas.actual.marchas().get(3), 0.01);
    }

    @Test
    public void lasVueltasFueraDeRangoNoSeGuardan() throws Exception {
        MainActivity m = ajustes();
        host.tocar("Marchas del coche  ›");
        Anfitrion.campo(Anfitrion.dialogo().getWindow().getDecorView(), "rpm").setText("50");
        host.tocar("Guardar las vueltas");
        assertEquals("Escribe las vueltas en rpm", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Perfiles.rpmMax(host.app, m.vin()));
        host.tocar("Marchas del coche  ›");
        Anfitrion.campo(Anfitrion.dialogo().getWindow().getDecorView(), "rpm").setText("7200");
        host.tocar("Guardar las vueltas");
        assertEquals(7200, Perfiles.rpmMax(host.app, m.vin()));
    }

    @Test
    public void actualizacionEncontradaDescargadaYAlInstalador() throws Exception {
        cm.ultima = "2.6.0";
        Robolectric.setupContentProvider(ApkProvider.class, "com.drasator.cmobd.apk");
        MainActivity m = abrir();
        host.tocar("Más");
        host.tocar("Actualizar");
        assertTrue(host.hasta(() -> Anfitrion.conTexto(m.getWindow().getDecorView(), "Descargar e instalar") != null, 5_000));
        host.tocar("Descargar e instalar");
        assertTrue(host.hasta(() -> !host.fuera.isEmpty(), 5_000));
        Intent i = host.fuera.get(0);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = host.app.getContentResolver().openInputStream(i.getData())) {
            assertEquals("APK de CM OBD (simulado)", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void laVersionObligatoriaBloqueaYParaLaLectura() throws Exception {
        MainActivity m = abrir();
        leerYGrabar(m, false);
        cm.obligatoria = "2.6.0";
        // La app se abre otra vez: pregunta la versión y se bloquea.
        abrir();
        assertTrue(host.hasta(() -> Anfitrion.dialogo() != null
                && Anfitrion.conTexto(Anfitrion.dialogo().getWindow().getDecorView(), "Hay que actualizar CM OBD") != null, 5_000));
        assertTrue(host.hasta(() -> !ServicioObd.estado.corriendo, 5_000));
        assertFalse(Prefs.activo(host.app));
        android.app.Dialog bloqueo = Anfitrion.dialogo();
        bloqueo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        bloqueo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(bloqueo.isShowing());
        // Al girar la pantalla, la actividad nueva sigue bloqueada.
        host.girar();
        assertTrue(host.hasta(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo() != bloqueo, 5_000));
        // Otra pantalla principal encima, también bloqueada; al quitar la obligatoria no queda ninguna.
        MainActivity otra = abrir();
        assertTrue(host.hasta(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo().getOwnerActivity() == otra, 5_000));
        cm.obligatoria = "";
        host.tocar("Actualizar ahora");
        assertTrue(host.hasta(() -> !Obligatoria.bloqueada(host.app), 5_000));
        abrir();
        host.esperar(300);
        assertNull(Anfitrion.dialogo());
    }

    @Test
    public void laIncidenciaDeUnAvisoLlegaAlEquipo() throws Exception {
        pagado();
        Avisos.poner(host.app, VIN, 0x05, false, 0, true, 200);
        leerYGrabar(abrir(), false);
        assertTrue(host.hasta(() -> !cm.incidencias.isEmpty(), 10_000));
        JSONObject inc = cm.incidencias.get(0);
        assertEquals(5, inc.optInt("sensor"));
        assertEquals(ServicioObd.estado.valores.get(0x05), inc.optDouble("valor"), 15);
        assertEquals(200, inc.optDouble("limite"), 0);
    }

    @Test
    public void sinVersionNuevaLoDice() throws Exception {
        MainActivity m = abrir();
        host.tocar("Más");
        host.tocar("Actualizar");
        assertTrue(host.hasta(() -> Anfitrion.conTexto(m.getWindow().getDecorView(), "Tienes la última versión (2.5.30).") != null, 5_000));
        assertFalse(Actualizador.hayNueva(host.app));
    }
}

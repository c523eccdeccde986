/*
 * Tests the camera tab of MainActivity against CamaraSim and the simulated team server inherited
 * from ConCoche. Each test sets preferences, opens Más then Cámara through pestana, and taps
 * buttons by their text. It then waits with host.hasta for the state of the Camara object read
 * from the activity, or for what the simulators recorded. A fresh CamaraSim runs around each test.
 * cam_nombre is Cámara 7, the name the server's photos and YouTube entries are checked under.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import com.drasator.cmobd.simulador.CamaraSim;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** La cámara del coche simulada: su imagen, la emisión a CM, la GoPro y YouTube. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RedDelAnfitrion.class)
public class CamaraTest extends ConCoche {

    CamaraSim sim;

    @Before
    public void camara() throws Exception {
        // Port 0; every URL is built from sim.base(), so the port it ends up on never matters.
        sim = new CamaraSim(0);
        Prefs.ponTxt(host.app, "url", cm.base() + "obd_api.php");
        Prefs.ponTxt(host.app, "cam_nombre", "Cámara 7");
    }

    @After
    public void sinCamara() {
        sim.close();
    }

    /**
     * Opens the main screen and taps Más then Cámara; the camera buttons can be tapped only once
     * that tab is showing.
     */
    private MainActivity pestana() throws Exception {
        MainActivity m = abrir();
        host.tocar("Más");
        host.tocar("Cámara");
        return m;
    }

    /**
     * Reads MainActivity's camara field through ConCoche's campo helper, anew on each call.
     */
    private Camara camara(MainActivity m) throws Exception { return campo(m, "camara"); }

    /**
     * Type 3 is the MJPEG source, pointed at the simulator's mjpeg path.
     */
    private void mjpeg() {
        Prefs.ponNum(host.app, "cam_tipo", 3);
        Prefs.ponTxt(host.app, "cam_url", sim.base() + "mjpeg");
    }

    @Test
    public void laImagenMjpegSeVeYSeEmiteACm() throws Exception {
        mjpeg();
        MainActivity m = pestana();
        host.tocar("Conectar la cámara");
        ImageView iv = Arranque.buscar(m.getWindow().getDecorView(), ImageView.class);
        // The stream counts as seen once the first ImageView in the layout holds a drawable,
        // within 8 s.
        assertTrue(host.hasta(() -> iv.getDrawable() != null, 8_000));
        host.tocar("Emitir a CM");
        // At least two frames must reach the server, and the first must carry the camera name.
        assertTrue(host.hasta(() -> cm.fotos.size() >= 2, 8_000));
        assertEquals("Cámara 7", cm.fotos.get(0).optString("cam"));
        assertTrue(camara(m).enviadas >= 2);
        // With nobody watching on the server, the app must clear mirando and its status must say
        // so.
        cm.mirando = false;
        assertTrue(host.hasta(() -> !valor(m).mirando, 8_000));
        assertTrue(camara(m).estado.contains("nadie mirando"));
        host.tocar("Desconectar la cámara");
        assertFalse(camara(m).conectada);
        // Desconectar y volver a conectar enseguida arranca un solo lector del vídeo.
        java.util.Set<Thread> antes = Thread.getAllStackTraces().keySet();
        // tocar returns false while the button is missing, so hasta retries until Conectar la
        // cámara is back and clicked; the snapshot above leaves out any reader thread from the
        // first connection.
        assertTrue(host.hasta(() -> host.tocar("Conectar la cámara"), 2_000));
        assertTrue(host.hasta(() -> valor(m).conectada, 1_000));
        host.tocar("Desconectar la cámara");
        assertTrue(host.hasta(() -> host.tocar("Conectar la cámara"), 1_000));
        host.esperar(2_500);
        // Two quick connections after the snapshot must leave exactly one new thread named mjpeg
        // alive 2.5 s later.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("mjpeg") && !antes.contains(t)).count());
    }

    /**
     * Wraps camara for the lambdas given to hasta, which cannot throw checked exceptions.
     */
    private Camara valor(MainActivity m) {
        try { return camara(m); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void laGoProRecibeSusOrdenes() throws Exception {
        int puerto;
        // The UDP socket is opened and closed only to learn a free port, so no video arrives at
        // the URL built from it.
        try (DatagramSocket libre = new DatagramSocket(0)) { puerto = libre.getLocalPort(); }
        // Type 0 sends HTTP orders to the cam_cmd address, here the simulator, which records each
        // path in ordenes.
        Prefs.ponNum(host.app, "cam_tipo", 0);
        Prefs.ponTxt(host.app, "cam_cmd", sim.base() + "gopro/camera/stream/start");
        Prefs.ponTxt(host.app, "cam_url", "udp://0.0.0.0:" + puerto);
        MainActivity m = pestana();
        host.tocar("Conectar la cámara");
        // Once keep_alive has arrived, the first two orders must be stop and then start.
        assertTrue(host.hasta(() -> sim.ordenes.contains("/gopro/camera/keep_alive"), 8_000));
        assertEquals("/gopro/camera/stream/stop", sim.ordenes.get(0));
        assertEquals("/gopro/camera/stream/start", sim.ordenes.get(1));
        // Sin vídeo por UDP, la cámara se da por callada (tras los reintentos del reproductor) y se reintenta.
        assertTrue(host.hasta(() -> valor(m).estado.startsWith("Sin imagen"), 45_000));
        // The recorded error is a network connection timeout.
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT", camara(m).ultimoError);
        host.tocar("Desconectar la cámara");
        // Disconnecting must end with a stream stop as the last order received.
        assertTrue(host.hasta(() -> sim.ordenes.get(sim.ordenes.size() - 1).equals("/gopro/camera/stream/stop"), 5_000));
    }

    @Test
    public void youtubeAvisaAlEquipoYLoRetira() throws Exception {
        mjpeg();
        MainActivity m = pestana();
        host.tocar("Conectar la cámara");
        assertTrue(host.hasta(() -> valor(m).conectada, 5_000));
        host.tocar("YouTube en directo");
        assertEquals("Falta la clave de emisión de YouTube (Configurar cámara)", ShadowToast.getTextOfLatestToast());
        Prefs.ponTxt(host.app, "yt_clave", "abcd-1234");
        // Key and link go straight into preferences, without the settings sheet.
        Prefs.ponTxt(host.app, "yt_enlace", "https://youtu.be/rally");
        host.tocar("YouTube en directo");
        assertTrue(host.hasta(() -> valor(m).youtube.enDirecto, 5_000));
        assertEquals("● En directo en YouTube", camara(m).youtube.estado);
        // The server keeps one entry per camera name, checked for activo and then for the link.
        assertTrue(host.hasta(() -> cm.youtube.containsKey("Cámara 7") && cm.youtube.get("Cámara 7").optBoolean("activo"), 5_000));
        assertEquals("https://youtu.be/rally", cm.youtube.get("Cámara 7").optString("enlace"));
        host.tocar("Parar YouTube");
        // Stopping clears activo at once, while the server's entry is awaited.
        assertFalse(camara(m).youtube.activo);
        assertTrue(host.hasta(() -> !cm.youtube.get("Cámara 7").optBoolean("activo"), 5_000));
        // Si YouTube rechaza la clave, se para y queda dicho por qué.
        host.tocar("YouTube en directo");
        assertTrue(host.hasta(() -> valor(m).youtube.enDirecto, 5_000));
        // onAuthError is called directly, standing for YouTube rejecting the key.
        camara(m).youtube.onAuthError();
        assertTrue(host.hasta(() -> !valor(m).youtube.activo, 5_000));
        // A short wait of the main thread before the status text is read, after activo has already
        // turned false.
        host.esperar(300);
        assertEquals("YouTube rechazó la clave de emisión", camara(m).youtube.estado);
    }

    @Test
    public void losAjustesSeGuardanYSeLeen() throws Exception {
        MainActivity m = pestana();
        host.tocar("Configurar la cámara");
        android.view.View hoja = Anfitrion.dialogo().getWindow().getDecorView();
        // With no cam_tipo set, the sheet opens showing URL_DEF[0].
        assertEquals(Camara.URL_DEF[0], Anfitrion.campo(hoja, "Dirección del vídeo").getText().toString());
        host.tocar("MJPEG por HTTP");
        EditText url = Anfitrion.campo(hoja, "Dirección del vídeo");
        // Choosing MJPEG swaps the URL field to URL_DEF[3] and leaves the start command empty.
        assertEquals(Camara.URL_DEF[3], url.getText().toString());
        assertEquals("", Anfitrion.campo(hoja, "Orden de arranque").getText().toString());
        Anfitrion.campo(hoja, "Nombre del wifi de la cámara (vacío: el wifi actual)").setText("Coche7-Cam");
        Anfitrion.campo(hoja, "Clave de emisión de YouTube").setText("clave-yt");
        // Labels map to stored values: Alta to calidad 2, 3 to fps 3, and 720p to YouTube calidad
        // 1.
        host.tocar("Alta (960 px, ~60 KB)");
        host.tocar("3");
        host.tocar("720p (≈2,5 Mbps · ~1,1 GB/h)");
        host.tocar("Guardar");
        // Every choice above is checked through the static readers only after Guardar.
        assertEquals(3, Camara.tipo(host.app));
        assertEquals("Coche7-Cam", Camara.ssid(host.app));
        assertEquals(Camara.URL_DEF[3], Camara.url(host.app));
        assertEquals(2, Camara.calidad(host.app));
        assertEquals(3, Camara.fps(host.app));
        assertEquals("clave-yt", Youtube.clave(host.app));
        assertEquals(1, Youtube.calidad(host.app));
        host.tocar("Configurar la cámara");
        hoja = Anfitrion.dialogo().getWindow().getDecorView();
        // Reopening shows the saved values again, including the camera name set in preferences by
        // camara().
        assertEquals("Coche7-Cam", Anfitrion.campo(hoja, "Nombre del wifi de la cámara (vacío: el wifi actual)").getText().toString());
        assertEquals("Cámara 7", Anfitrion.campo(hoja, "Nombre de la cámara").getText().toString());
    }
}

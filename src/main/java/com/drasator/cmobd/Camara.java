/*
 * Connects to a car camera and uploads its picture. conectar asks Red for the camera's wifi, and
 * its callback on the main thread starts the camera commands on the tareas executor, schedules
 * arrancarVideo and starts the capturar loop. Video arrives in one of two ways: an ExoPlayer draws
 * into the TextureView or the YouTube surface, or the mjpeg thread decodes frames into
 * ultimoMjpeg. Every 150 ms capturar takes at most one frame, guarded by subiendo, and hands it to
 * the single-thread subida executor, where enviar posts it as JPEG and sets mirando from the
 * reply. The volatile status fields are written from several threads, and every change reaches the
 * Oyente on the main thread through avisar.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Vídeo de la cámara del coche: vista previa, emisión a CM y YouTube en directo
class Camara {
    private final Context ctx;
    /**
     * Main-looper handler: player creation and release, view updates, the capturar loop and
     * listener notifications all go through it, so the player is only touched from the thread it
     * was built on.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    final TextureView tv;
    private final ImageView iv;
    Oyente oyente;

    // Estado visible
    volatile boolean conectando, conectada, emitiendo, mirando = true;
    volatile String estado = "Sin conectar";
    volatile String ultimoError = "";
    /**
     * Counters written only by enviar on the subida thread. ultimoEnvio is the time in ms at which
     * capturar last queued a frame.
     */
    volatile long bytesEnviados, enviadas, ultimoEnvio;
    /**
     * Camera type read once at connect time, so changing the preference mid-session does not
     * switch modes. It is an index into TIPOS, URL_DEF and CMD_DEF.
     */
    private int tipo;

    // Reproducción: ExoPlayer
    private ExoPlayer player;
    private volatile android.view.Surface salidaYt;     // superficie de la emisión a YouTube, si la hay

    // Captura: fotograma del vídeo o último JPEG del MJPEG, cada 150 ms, sin acumular
    private ScheduledExecutorService tareas;
    private final ExecutorService subida = Executors.newSingleThreadExecutor();
    /**
     * Set by capturar before queuing and cleared in enviar's finally, so even a failed upload lets
     * the next frame through.
     */
    private final AtomicBoolean subiendo = new AtomicBoolean();
    private volatile Bitmap ultimoMjpeg;                // último JPEG entero recibido en modo "mjpeg"
    private Thread hiloMjpeg;
    /** arrancarVideo as one object, so desconectar can take back a start still waiting. */
    private final Runnable video = this::arrancarVideo;

    private final Runnable capturar = new Runnable() {
        public void run() {
            // Returning without reposting is what ends the loop once desconectar clears conectada.
            if (!conectada) return;
            long ahoraMs = System.currentTimeMillis();
            // fps 2 while someone watches gives 500 ms, so with 150 ms ticks a frame goes out
            // every fourth tick (600 ms). With nobody watching, one goes out about every 10 s.
            long intervalo = mirando ? 1000 / fps(ctx) : 10000;
            // si la conexión va lenta y todavía se está subiendo algo, se salta el fotograma (sin cola)
            if (emitiendo && ahoraMs - ultimoEnvio >= intervalo && !subiendo.get()) {
                // The video path keeps 16:9: calidad 1 gives 640 × 360.
                int an = ANCHO[calidad(ctx)], al = an * 9 / 16;
                android.graphics.Bitmap b = null;
                if (tipo == 3) {
                    android.graphics.Bitmap m = ultimoMjpeg;            // se escala al ancho pedido
                    if (m != null) {
                        // The MJPEG path keeps the source aspect: a 1280 × 720 JPEG at width 480
                        // becomes 480 × 270. max(1, …) avoids dividing by zero.
                        b = android.graphics.Bitmap.createScaledBitmap(m, an,
                                m.getHeight() * an / Math.max(1, m.getWidth()), true);
                        if (b == m) b = m.copy(m.getConfig(), false);   // enviar() recicla lo que recibe
                    }
                } else if (tv.isAvailable() && player != null &&
                        player.getPlaybackState() == Player.STATE_READY)
                    b = tv.getBitmap(an, al);                           // fotograma del vídeo en vivo
                if (b != null) {
                    // Stamped when the frame is queued, not when the upload ends, so the interval
                    // counts from capture.
                    ultimoEnvio = ahoraMs;
                    subiendo.set(true);
                    final android.graphics.Bitmap fin = b;
                    subida.execute(() -> enviar(fin));
                }
            }
            h.postDelayed(this, 150);   // bucle único que se vuelve a programar: se para solo al desconectar
        }
    };

    public Camara(Context ctx, TextureView tv, ImageView iv) {
        this.ctx = ctx;
        this.tv = tv;
        this.iv = iv;
        // Youtube receives this instance; desconectar stops it before anything else.
        youtube = new Youtube(ctx, this);
    }

    final Youtube youtube;
    static final String[] TIPOS = {"GoPro HERO 9 o posterior", "GoPro HERO 5 a 8",
            "RTSP (SJCAM, Akaso, Apeman, Yi…)", "MJPEG por HTTP"};
    /**
     * Default video address per type. arrancarVideo sends type 3 to the MJPEG reader and treats
     * any other address not starting with rtsp as a UDP source read by UdpCamara.
     */
    static final String[] URL_DEF = {
            "udp://0.0.0.0:8554",
            "udp://0.0.0.0:8554",
            "rtsp://192.168.1.254/xxxx.mov",
            "http://192.168.1.254:8192" };
    /**
     * An empty command means ordenInicial sends nothing.
     */
    static final String[] CMD_DEF = {
            "http://10.5.5.9:8080/gopro/camera/stream/start",   // GoPro nueva
            "http://10.5.5.9/gp/gpControl/execute?p1=gpStream&a1=proto_v2&c1=restart",  // GoPro clásica
            "",                                                 // RTSP: sin orden
            "" };

    public static int tipo(Context c) { return Prefs.num(c, "cam_tipo", 0); }
    /** Una ruta de la GoPro en la dirección de su orden de arranque (10.5.5.9 por defecto). */
    private String gopro(String ruta) {
        android.net.Uri u = android.net.Uri.parse(cmd(ctx));
        return u.getScheme() + "://" + u.getEncodedAuthority() + ruta;
    }
    public static String ssid(Context c) { return Prefs.txt(c, "cam_ssid", ""); }
    public static String clave(Context c) { return Prefs.txt(c, "cam_pass", ""); }
    /**
     * Stored values override the defaults, and the default follows the type currently saved.
     */
    public static String url(Context c) { return Prefs.txt(c, "cam_url", URL_DEF[tipo(c)]); }
    public static String cmd(Context c) { return Prefs.txt(c, "cam_cmd", CMD_DEF[tipo(c)]); }
    public static String nombre(Context c) { return Prefs.txt(c, "cam_nombre", "Cámara coche"); }
    public static int calidad(Context c) { return Prefs.num(c, "cam_calidad", 1); }  // 0-2
    /**
     * Clamped to 1–4, so 1000 / fps always lies between 250 and 1000 ms.
     */
    public static int fps(Context c) { return Math.max(1, Math.min(4, Prefs.num(c, "cam_fps", 1))); }
    static final String[] CALIDADES = {"Baja (480 px, ~15 KB)", "Media (640 px, ~30 KB)", "Alta (960 px, ~60 KB)"};
    /**
     * ANCHO and JPEG_Q are indexed by calidad and line up with CALIDADES.
     */
    private static final int[] ANCHO = {480, 640, 960};
    private static final int[] JPEG_Q = {50, 60, 70};

    public static String urlCam(Context c) {
        String u = Prefs.url(c);
        int i = u.lastIndexOf('/');
        return (i > 8 ? u.substring(0, i + 1) : "https://servidor.example/CManager/") + "cam_api.php";
    }

    public interface Oyente { void cambio(); }

    /**
     * Callable from any thread. oyente is read once on the main looper, so a listener cleared in
     * between is not called.
     */
    public void avisar() { h.post(() -> { Oyente o = oyente; if (o != null) o.cambio(); }); }
    private void estado(String e) { estado = e; avisar(); }

    // Conectar: pide la red de la cámara; la respuesta llega por callback
    public void conectar() {
        // A second call while connecting or connected is ignored.
        if (conectada || conectando) return;
        conectando = true;
        tipo = tipo(ctx);
        estado("Conectando al wifi de la cámara…");
        // The result is moved to the main thread. The checks below let a later failure tear down a
        // live session and make a repeated success do nothing.
        Red.conectarCamara(ctx, ssid(ctx), clave(ctx), (okRed, msg) -> h.post(() -> {
            if (!okRed) {
                boolean podia = conectada;
                conectando = false;
                if (podia) desconectar();
                estado(msg);
                return;
            }
            if (conectada) return;                  // solo se arranca una vez
            conectada = true;
            conectando = false;
            estado(msg + ". Arrancando el vídeo…");
            // A fresh executor for each session, because desconectar shuts the previous one down.
            tareas = Executors.newSingleThreadScheduledExecutor();
            tareas.execute(this::ordenInicial);     // la orden de arrancar fuera del hilo de pantalla
            mantenerViva();
            // The video waits 1200 ms after the start command is queued, and capturar begins 300
            // ms after that.
            h.postDelayed(video, 1200);
            h.postDelayed(capturar, 1500);          // el bucle solo empieza al conectar
        }));
    }

    public void desconectar() {
        youtube.parar();
        conectada = conectando = emitiendo = false; // el marcador va primero: capturar se para
        h.removeCallbacks(capturar);
        h.removeCallbacks(video);
        soltarPlayer();
        if (hiloMjpeg != null) { hiloMjpeg.interrupt(); hiloMjpeg = null; }
        if (tareas != null) {                       // orden de parada con la red todavía abierta
            ScheduledExecutorService t = tareas;
            tareas = null;
            // tareas has one thread, so the network release waits for this stop request to finish,
            // even past 500 ms. shutdown lets these queued one-off tasks run but cancels the
            // periodic keep-alives.
            if (tipo == 0) t.execute(() -> get(gopro("/gopro/camera/stream/stop")));
            t.schedule(() -> Red.soltarCamara(ctx), 500, java.util.concurrent.TimeUnit.MILLISECONDS);
            t.shutdown();
        } else Red.soltarCamara(ctx);
        ultimoMjpeg = null;
        estado("Sin conectar");
    }

    /**
     * Only flips the flag that capturar reads. Frames are still looked at, but nothing is uploaded
     * while it is false.
     */
    public void emitir(boolean quiere) {
        emitiendo = quiere;
        estado(quiere ? "Emitiendo a CM…" : "Vídeo en directo (sin emitir)");
    }

    // Con emisión a YouTube el vídeo va a su superficie; sin ella, a la vista de la app
    public void salidaVideo(android.view.Surface s) {
        // Stored first so that an arrancarVideo running later starts on the same target. The
        // switch itself is posted because the player lives on the main thread.
        salidaYt = s;
        h.post(() -> {
            if (player == null) return;
            if (s != null) { player.clearVideoTextureView(tv); player.setVideoSurface(s); }
            else { player.clearVideoSurface(); player.setVideoTextureView(tv); }
        });
    }

    public int tipo() { return tipo; }

    /**
     * Also the retry path after player errors; the conectada check stops retries after
     * desconectar.
     */
    private void arrancarVideo() {
        if (!conectada) return;
        String url = url(ctx);
        if (tipo == 3) { arrancarMjpeg(url); return; }
        iv.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        // Buffer corto para vídeo en vivo: el primer fotograma sale antes.
        player = new ExoPlayer.Builder(ctx)
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(300, 1500, 100, 100).build())
                .build();
        if (salidaYt != null) player.setVideoSurface(salidaYt);   // si hay emisión a YouTube, a su superficie
        else player.setVideoTextureView(tv);
        // Any audio is muted; only images are used.
        player.setVolume(0);
        // UDP: fuente propia (UdpCamara). RTSP: RtspMediaSource.
        androidx.media3.exoplayer.source.BaseMediaSource fuente = url.startsWith("rtsp")
                ? new RtspMediaSource.Factory().setTimeoutMs(8000)
                        .setSocketFactory(Red.socketsCamara()).createMediaSource(MediaItem.fromUri(url))
                : new androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(UdpCamara::new)
                        .createMediaSource(MediaItem.fromUri(url));
        player.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int s) {
                // The text reflects emitiendo only at the moment of the state change.
                if (s == Player.STATE_READY) estado("Vídeo en directo" + (emitiendo ? " · emitiendo a CM" : ""));
                else if (s == Player.STATE_BUFFERING) estado("Esperando imagen de la cámara…");
            }
            public void onPlayerError(@androidx.annotation.NonNull PlaybackException e) {
                ultimoError = e.getErrorCodeName();
                estado("Sin imagen (" + e.getErrorCodeName() + "). Reintentando…");
                // The failed player is thrown away and arrancarVideo builds a new one three
                // seconds later.
                soltarPlayer();
                h.postDelayed(video, 3000);   // reintento a los 3 s
            }
        });
        // Output and listener are set before prepare, so the first state change is seen.
        player.setMediaSource(fuente);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private void soltarPlayer() {
        // player is nulled, so repeated calls from the error path and from desconectar release it
        // only once.
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
    }

    // Manda la orden de arrancar el vídeo (en la GoPro nueva, antes la de parar)
    private void ordenInicial() {
        String orden = cmd(ctx);
        if (tipo == 0) get(gopro("/gopro/camera/stream/stop"));
        // Null means the request threw. An HTTP error status still counts as an answer here.
        if (!orden.isEmpty() && get(orden) == null)
            ultimoError = "La cámara no contestó a la orden de vídeo";
    }

    // Avisos periódicos a la GoPro: se la mantiene despierta
    private void mantenerViva() {
        // Both keep-alives are periodic tasks on tareas, so desconectar's shutdown ends them.
        // Types 2 and 3 get none.
        if (tipo == 0)
            tareas.scheduleWithFixedDelay(
                    () -> get(gopro("/gopro/camera/keep_alive")), 3, 3, TimeUnit.SECONDS);
        if (tipo == 1)  // las GoPro clásicas: paquete UDP cada 2,5 s para mantener el vídeo
            tareas.scheduleWithFixedDelay(() -> {
                // A new socket for each packet, handed to Red.atarACamara before sending and
                // closed by try-with-resources. Any failure is dropped and the next run tries
                // again.
                try (java.net.DatagramSocket ds = new java.net.DatagramSocket()) {
                    Red.atarACamara(ds);
                    byte[] d = "_GPHD_:0:0:2:0.000000\n".getBytes(StandardCharsets.US_ASCII);
                    ds.send(new java.net.DatagramPacket(d, d.length, java.net.InetAddress.getByName(android.net.Uri.parse(cmd(ctx)).getHost()), 8554));
                } catch (Exception ignorar) {}
            }, 0, 2500, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the status code and body joined by a space, such as "200 {}", or null on any
     * exception.
     */
    private String get(String url) {
        try {
            java.net.HttpURLConnection con = Red.abrirCamara(url);
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);
            int c = con.getResponseCode();
            java.io.InputStream is = c >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The size check runs after each read, so the kept body stops just past 64 KB.
            if (is != null) try (is) { byte[] b = new byte[2048]; int n; while ((n = is.read(b)) > 0 && o.size() < 65536) o.write(b, 0, n); }
            return c + " " + o.toString("UTF-8");
        } catch (Exception e) { return null; }
    }

    // MJPEG por HTTP: se trocea el flujo en JPEG (FFD8 … FFD9)
    private void arrancarMjpeg(String url) {
        tv.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
        // Reconnects 2 s after any end of stream or error until conectada is false or the thread
        // is interrupted. An interrupt during the sleep ends the thread at once.
        hiloMjpeg = new Thread(() -> {
            while (conectada && !Thread.currentThread().isInterrupted()) {
                try {
                    java.net.HttpURLConnection con = Red.abrirCamara(url);
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(8000);
                    try (java.io.InputStream is = con.getInputStream()) {
                        // Reported as soon as the stream opens, before any frame is decoded.
                        estado("Vídeo en directo (MJPEG)" + (emitiendo ? " · emitiendo a CM" : ""));
                        ByteArrayOutputStream img = new ByteArrayOutputStream();
                        // prev keeps the previous byte so that two-byte markers match one byte at
                        // a time. en says whether a JPEG is being collected.
                        int prev = -1;
                        boolean en = false;
                        while (conectada) {
                            int b = is.read();
                            if (b < 0) break;
                            if (!en) {                  // se busca la cabecera JPEG (FFD8)
                                // Both marker bytes are written here because the 0xFF was read
                                // before en became true.
                                if (prev == 0xFF && b == 0xD8) { en = true; img.reset(); img.write(0xFF); img.write(0xD8); }
                            } else {
                                img.write(b);
                                if (prev == 0xFF && b == 0xD9) {        // fin (FFD9): fotograma entero
                                    byte[] jpg = img.toByteArray();
                                    // A frame that fails to decode gives null and is skipped, and
                                    // ultimoMjpeg keeps the previous one.
                                    android.graphics.Bitmap fr = android.graphics.BitmapFactory.decodeByteArray(
                                            jpg, 0, jpg.length);
                                    if (fr != null) {
                                        // Replaced, never recycled here: the ImageView still shows
                                        // it, and capturar copies or scales it before upload.
                                        ultimoMjpeg = fr;
                                        h.post(() -> iv.setImageBitmap(fr));    // vista previa en el móvil
                                        pintarEnYoutube(fr);                    // y en vivo en YouTube
                                    }
                                    en = false;
                                }
                                // More than 4,000,000 bytes without an end marker drops the
                                // collection and starts the search for FFD8 again.
                                if (img.size() > 4_000_000) en = false;     // basura: se reengancha en el siguiente
                            }
                            prev = b;
                        }
                    }
                } catch (Exception e) {
                    ultimoError = e.getMessage();
                    estado("Sin imagen MJPEG. Reintentando…");
                }
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            }
        }, "mjpeg");
        hiloMjpeg.start();
    }

    // Pinta el fotograma centrado en la superficie de la emisión a YouTube
    private void pintarEnYoutube(android.graphics.Bitmap fr) {
        // Runs on the mjpeg thread. The surface is read once, so a concurrent salidaVideo call
        // cannot swap it during the draw.
        android.view.Surface s = salidaYt;
        if (s == null || !s.isValid()) return;
        try {
            android.graphics.Canvas c = s.lockCanvas(null);
            try {
                c.drawColor(0xFF000000);
                // k fits the frame inside the canvas and keeps its aspect: a 640 × 480 frame on a
                // 1280 × 720 canvas gets k = 1.5 and is drawn 960 × 720 starting at x = 160.
                float k = Math.min((float) c.getWidth() / fr.getWidth(), (float) c.getHeight() / fr.getHeight());
                float an = fr.getWidth() * k, al = fr.getHeight() * k;
                c.drawBitmap(fr, null, new android.graphics.RectF((c.getWidth() - an) / 2f,
                        (c.getHeight() - al) / 2f, (c.getWidth() + an) / 2f, (c.getHeight() + al) / 2f), null);
            } finally {
                // Posting in finally keeps the surface from staying locked if drawing throws.
                s.unlockCanvasAndPost(c);
            }
        } catch (Exception ignorar) {}      // la superficie puede morir en cualquier momento
    }

    // Envía un fotograma a CM y anota si alguien está mirando
    private void enviar(android.graphics.Bitmap fr) {
        // Runs on subida and owns fr, which it recycles at the end whatever happens. Callers must
        // pass a bitmap that nothing else still uses.
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            fr.compress(android.graphics.Bitmap.CompressFormat.JPEG, JPEG_Q[calidad(ctx)], o);
            byte[] jpg = o.toByteArray();
            // The camera name is URL-encoded as the cam parameter.
            java.net.HttpURLConnection con = Red.abrirInternet(urlCam(ctx) +
                    "?cam=" + java.net.URLEncoder.encode(nombre(ctx), "UTF-8"));
            con.setConnectTimeout(8000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // The JPEG size is known in advance, so the body streams with a fixed length.
            con.setFixedLengthStreamingMode(jpg.length);
            con.setRequestProperty("Content-Type", "image/jpeg");
            con.setRequestProperty("X-CM-Clave", Prefs.token(ctx));
            con.setRequestProperty("X-CM-T", String.valueOf(System.currentTimeMillis()));
            try (java.io.OutputStream sal = con.getOutputStream()) { sal.write(jpg); }
            int cod = con.getResponseCode();
            java.io.InputStream is = cod >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream o2 = new ByteArrayOutputStream();
            if (is != null) try (is) { byte[] b = new byte[1024]; int n; while ((n = is.read(b)) > 0) o2.write(b, 0, n); }
            // The reply must be a JSON object, even on an error status. Anything else throws and
            // is reported as no coverage.
            org.json.JSONObject r = new org.json.JSONObject(o2.toString("UTF-8"));
            if (r.optBoolean("ok")) {
                // A missing mirando counts as true, which keeps the fast rate. false slows
                // capturar to one image every 10 s.
                mirando = r.optBoolean("mirando", true);
                enviadas++;
                bytesEnviados += jpg.length;
                ultimoError = "";
                estado("Emitiendo a CM · " + (mirando ? "alguien está mirando" :
                        "nadie mirando (1 imagen cada 10 s)"));
            } else {
                // Without an error field the status is shown instead, for example "HTTP 500".
                ultimoError = r.optString("error", "HTTP " + cod);
                estado("CM no acepta la imagen: " + ultimoError);
            }
        } catch (Exception e) {
            ultimoError = String.valueOf(e.getMessage());
            estado("Sin cobertura para emitir: " + ultimoError);
        } finally {
            fr.recycle();
            // Cleared last, after recycle, so capturar queues nothing new while this frame is
            // still alive.
            subiendo.set(false);
        }
    }
}

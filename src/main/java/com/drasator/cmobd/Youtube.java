/*
 * Streams the camera video, with generated silent audio, to the RTMP server using the generic
 * stream from the streaming library. empezar builds the stream from FuenteCamara and
 * AudioSilencio, starts it and schedules avisarCm every 30 s. The ConnectChecker callbacks update
 * estado, retry, or post parar. parar and soltar tear the stream down and send one last notice
 * that withdraws the link. activo, enDirecto and estado are volatile because stream callbacks, the
 * heartbeat thread and the UI all read them.
 */
package com.drasator.cmobd;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.base.StreamBase;
import com.pedro.library.generic.GenericStream;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * YouTube Live: el vídeo de la cámara, codificado y emitido desde el
 * móvil por RTMP con RootEncoder, a 480p o 720p. Audio: silencio.
 * Mientras emite avisa a CM cada 30 s con el enlace del directo.
 */
class Youtube implements ConnectChecker {
    static final String SERVIDOR = "rtmp://a.rtmp.youtube.com/live2";
    /**
     * The index stored under yt_calidad selects the entry: 0 is 480p and 1 is 720p.
     */
    static final String[] CALIDADES = {
        "480p (≈1,2 Mbps · ~550 MB/h)", "720p (≈2,5 Mbps · ~1,1 GB/h)"};

    private final Context ctx;
    private final Camara cam;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Set while a stream exists; soltar resets it to null.
     */
    private GenericStream st;
    private ScheduledExecutorService latido;
    /**
     * activo means the user asked to broadcast, and enDirecto means the server connection is
     * actually up.
     */
    volatile boolean activo, enDirecto;
    /** Último mensaje de estado, para el panel de la cámara. */
    volatile String estado = "";

    public Youtube(Context ctx, Camara cam) {
        this.ctx = ctx.getApplicationContext();
        this.cam = cam;
    }

    // ── CONFIGURACIÓN ───────────────────────────────────────────────────

    /** Clave de emisión, calidad y enlace del directo, guardados en Prefs. */
    public static String clave(Context c) { return Prefs.txt(c, "yt_clave", ""); }
    public static int calidad(Context c) { return Prefs.num(c, "yt_calidad", 0); }
    public static String enlace(Context c) { return Prefs.txt(c, "yt_enlace", ""); }

    // ── EMISIÓN ─────────────────────────────────────────────────────────

    /** @return null si empezó, o el motivo de no hacerlo. */
    public String empezar() {
        String clave = clave(ctx).trim();
        if (clave.isEmpty()) return "Falta la clave de emisión de YouTube (Configurar cámara)";
        if (!cam.conectada) return "Primero conecta con la cámara";
        boolean hd = calidad(ctx) == 1;
        try {
            st = new GenericStream(ctx, this, new FuenteCamara(cam), new AudioSilencio());
            // A very large retry budget leaves reTry in onConnectionFailed almost always allowed
            // to schedule another attempt.
            st.getStreamClient().setReTries(100000);
            // HD gives 1280x720 at 2,500,000 bps; otherwise 854x480 at 1,200,000 bps. Both run at
            // 30 fps, with 2 and 0 as the last two arguments.
            boolean videoOk = st.prepareVideo(hd ? 1280 : 854, hd ? 720 : 480,
                hd ? 2500 * 1000 : 1200 * 1000, 30, 2, 0);
            // Audio is prepared only when video succeeded, at 44.1 kHz with the true flag and 64
            // kbps, matching the pacing AudioSilencio assumes.
            boolean audioOk = videoOk && st.prepareAudio(44100, true, 64 * 1000);
            if (!videoOk || !audioOk) {
                soltar();
                return "Este móvil no puede codificar el vídeo a esa calidad";
            }
            // Con el tipo de cámara 3 no se dibuja la vista previa
            if (cam.tv.isAvailable() && cam.tipo() != 3) st.startPreview(cam.tv);
            // The stream key is appended to the server path to form the publish URL.
            st.startStream(SERVIDOR + "/" + clave);
            activo = true;
            estado("Conectando con YouTube…");
            latido = Executors.newSingleThreadScheduledExecutor();
            // The first notice goes out immediately; later ones come 30 s after each previous one
            // finishes.
            latido.scheduleWithFixedDelay(() -> avisarCm(true), 0, 30, TimeUnit.SECONDS);
            return null;
        } catch (Exception e) {
            soltar();
            return "No se pudo empezar: " + e.getMessage();
        }
    }

    public void parar() {
        // Makes repeated calls harmless, including the ones posted by the error callbacks.
        if (!activo) return;
        activo = false;
        enDirecto = false;
        soltar();
        // Último aviso a CM para retirar el enlace, en el hilo del latido
        // antes de cerrarlo.
        ScheduledExecutorService l = latido;
        latido = null;
        if (l != null) {
            // Because activo is already false, this notice sends activo false. Queued on the
            // heartbeat thread, it runs after any notice in progress, and shutdown still lets it
            // run.
            l.execute(() -> avisarCm(false));
            l.shutdown();
        }
        estado("");
    }

    /** Suelta encoder y superficie. */
    private void soltar() {
        // Taking and clearing st first means a second call finds null and returns at once.
        StreamBase s = st;
        st = null;
        if (s == null) return;
        try { if (s.isStreaming()) s.stopStream(); } catch (Exception ignored) {}
        try { if (s.isOnPreview()) s.stopPreview(); } catch (Exception ignored) {}
        try { s.release(); } catch (Exception ignored) {}
        // Detaches the camera from the encoder surface even when the video source's stop did not.
        cam.salidaVideo(null);
    }

    private void estado(String e) {
        estado = e;
        // Each state change calls cam.avisar so the camera panel can refresh with the new text.
        cam.avisar();
    }

    @Override public void onConnectionStarted(String url) { estado("Conectando con YouTube…"); }
    @Override public void onConnectionSuccess() {
        enDirecto = true;
        estado("● En directo en YouTube");
    }
    @Override public void onDisconnect() {
        enDirecto = false;
        if (activo) estado("YouTube desconectado");
    }
    @Override public void onAuthError() {
        // The stop is posted to the main handler rather than run inside the callback. parar
        // clears the state, so the reason is set after it and stays on screen.
        h.post(() -> { parar(); estado("YouTube rechazó la clave de emisión"); });
    }
    @Override public void onAuthSuccess() {}

    @Override public void onConnectionFailed(String reason) {
        // Mientras siga activa, reintenta a los 5 s; si no puede, se para.
        enDirecto = false;
        GenericStream s = st;
        // Retries only while the user still wants to broadcast and a stream exists. If reTry
        // refuses, the stream is stopped.
        if (activo && s != null && s.getStreamClient().reTry(5000, reason)) {
            estado("Sin cobertura para YouTube, reintentando…");
        } else {
            h.post(() -> { parar(); estado("YouTube: " + reason); });
        }
    }

    /** Aviso a CM que publica o retira el enlace del directo de esta cámara. */
    private void avisarCm(boolean publicar) {
        try {
            JSONObject j = new JSONObject();
            j.put("enlace", enlace(ctx));
            // During or after parar, activo is false, so even a late heartbeat reports the link as
            // withdrawn.
            j.put("activo", publicar && activo);
            byte[] cuerpo = j.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection con = Red.abrirInternet(
                Camara.urlCam(ctx) + "?a=youtube&cam=" + URLEncoder.encode(
                    Camara.nombre(ctx), "UTF-8"));
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-CM-Clave", Prefs.token(ctx));
            try (OutputStream o = con.getOutputStream()) { o.write(cuerpo); }
            // Reading the response code forces the request to complete; the code itself is
            // ignored.
            con.getResponseCode();
            con.disconnect();
        } catch (Exception ignored) {}
    }

    // ── FUENTE DE VÍDEO ─────────────────────────────────────────────────

    /** La cámara dibuja en la superficie que da el encoder, que lo
     *  codifica y sube. */
    public static class FuenteCamara extends VideoSource {
        private final Camara cam;
        private Surface sup;
        private volatile boolean enMarcha;

        public FuenteCamara(Camara cam) { this.cam = cam; }

        /**
         * Nothing to prepare here; the surface is only created once the encoder hands over its
         * texture in start.
         */
        @Override public boolean create(int w, int hRes, int fps, int br) { return true; }
        @Override public boolean isRunning() { return enMarcha; }
        @Override public void release() {}

        @Override
        public void start(SurfaceTexture textura) {
            // The texture buffer is sized to the encoder's resolution so the camera draws at the
            // size being encoded.
            textura.setDefaultBufferSize(getWidth(), getHeight());
            sup = new Surface(textura);
            enMarcha = true;
            cam.salidaVideo(sup);
        }

        @Override
        public void stop() {
            enMarcha = false;
            // The camera is detached before the surface is released, so it never draws into a
            // released surface.
            cam.salidaVideo(null);
            if (sup != null) {
                sup.release();
                sup = null;
            }
        }
    }

    // ── FUENTE DE AUDIO (silencio) ──────────────────────────────────────

    /** Audio en silencio al ritmo de la velocidad de muestreo. */
    public static class AudioSilencio extends AudioSource {
        private Thread hilo;
        private volatile boolean enMarcha;

        @Override public boolean create(int sr, boolean eco, boolean ruido, boolean agc) { return true; }
        @Override public boolean isRunning() { return enMarcha; }
        @Override public void release() {}

        @Override
        public void start(GetMicrophoneData out) {
            enMarcha = true;
            // 4096 bytes are 1024 stereo 16-bit frames, which at 44,100 Hz last 23,219 µs.
            final int bytes = 4096; // ~23 ms de 44,1 kHz estéreo 16 bits
            hilo = new Thread(() -> {
                byte[] silencio = new byte[bytes];
                // Timestamps are in microseconds and advance by a fixed step, so they don't drift
                // with how long sleeps really take.
                long siguiente = System.nanoTime() / 1000;
                while (enMarcha) {
                    out.inputPCMData(new Frame(silencio, 0, bytes, siguiente));
                    siguiente += 23219L;
                    long espera = siguiente - System.nanoTime() / 1000;
                    if (espera > 0) {
                        try {
                            // The remaining microseconds are split into milliseconds and
                            // nanoseconds; 23,219 µs becomes 23 ms plus 219,000 ns. No sleep is
                            // done when the loop is already late.
                            Thread.sleep(espera / 1000, (int) (espera % 1000) * 1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }, "silencio");
            hilo.start();
        }

        @Override
        public void stop() {
            enMarcha = false;
            // The interrupt wakes the thread from its sleep so it exits without waiting out the
            // rest of the 23 ms.
            if (hilo != null) hilo.interrupt();
        }
    }
}

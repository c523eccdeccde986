/*
 * Stand-in for the streaming library (RootEncoder), which no registry here serves. A plain
 * stand-in, since an RTMP encoder would outgrow its callers: it prepares and runs the video and
 * audio sources it is given, "connects" to the URL it is given, tells the owner through
 * ConnectChecker, and sends nothing anywhere.
 */
package com.pedro.library.base;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.generic.GenericStreamClient;

public abstract class StreamBase {
    private final ConnectChecker checker;
    private final VideoSource video;
    private final AudioSource audio;
    private final GenericStreamClient cliente;
    private SurfaceTexture textura;
    private volatile boolean streaming, preview;
    private int ancho, alto;

    protected StreamBase(ConnectChecker checker, VideoSource video, AudioSource audio) {
        this.checker = checker;
        this.video = video;
        this.audio = audio;
        this.cliente = new GenericStreamClient(this);
    }

    public GenericStreamClient getStreamClient() { return cliente; }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false;
        ancho = width;
        alto = height;
        return video.init(width, height, fps, rotation);
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        return sampleRate > 0 && bitrate > 0 && audio.create(sampleRate, isStereo, false, false);
    }

    public void startPreview(TextureView view) { preview = true; }

    public void stopPreview() { preview = false; }

    public boolean isOnPreview() { return preview; }

    public boolean isStreaming() { return streaming; }

    public void startStream(String url) {
        streaming = true;
        textura = new SurfaceTexture(false);
        textura.setDefaultBufferSize(ancho, alto);
        video.start(textura);
        audio.start(frame -> { });
        conectar(url);
    }

    /** La conexión se cuenta desde otro hilo, tras lo que tardaría el saludo con el servidor. */
    void conectar(String url) {
        new Thread(() -> {
            checker.onConnectionStarted(url);
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            if (!streaming) return;
            if (url == null || !url.startsWith("rtmp://") || url.endsWith("/")) checker.onConnectionFailed("Endpoint malformed");
            else checker.onConnectionSuccess();
        }, "rtmp").start();
    }

    public void stopStream() {
        if (!streaming) return;
        streaming = false;
        video.stop();
        audio.stop();
        checker.onDisconnect();
    }

    public void release() {
        video.release();
        audio.release();
        if (textura != null) textura.release();
        textura = null;
    }
}

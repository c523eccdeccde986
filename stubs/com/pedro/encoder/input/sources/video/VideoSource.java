/*
 * Stand-in for the streaming library (RootEncoder): a video source that draws into the surface
 * texture the encoder gives it, at the size the stream was prepared with.
 */
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;

public abstract class VideoSource {
    private int width, height;

    /** Lo fija el stream al preparar el vídeo, antes de create. */
    public final boolean init(int width, int height, int fps, int rotation) {
        this.width = width;
        this.height = height;
        return create(width, height, fps, rotation);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public abstract boolean create(int width, int height, int fps, int rotation);
    public abstract void start(SurfaceTexture surfaceTexture);
    public abstract void stop();
    public abstract boolean isRunning();
    public abstract void release();
}

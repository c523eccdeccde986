/*
 * Stand-in for media3's RTSP source (media3-exoplayer-rtsp), which no registry here serves. A
 * plain stand-in: the Factory takes the settings Camara gives it, and the source it builds fails
 * to prepare with an error that says RTSP isn't in this build, which the player reports and
 * Camara retries.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

import javax.net.SocketFactory;

public final class RtspMediaSource extends BaseMediaSource {

    public static final class Factory {
        private long timeoutMs = 8000;
        private SocketFactory sockets = SocketFactory.getDefault();

        public Factory setTimeoutMs(long timeoutMs) { this.timeoutMs = timeoutMs; return this; }

        public Factory setSocketFactory(SocketFactory socketFactory) { this.sockets = socketFactory; return this; }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) { return new RtspMediaSource(mediaItem); }
    }

    private final MediaItem item;

    private RtspMediaSource(MediaItem item) { this.item = item; }

    @Override public MediaItem getMediaItem() { return item; }

    @Override protected void prepareSourceInternal(TransferListener mediaTransferListener) {}

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP no disponible en esta versión");
    }

    @Override public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new UnsupportedOperationException("RTSP no disponible en esta versión");
    }

    @Override public void releasePeriod(MediaPeriod mediaPeriod) {}

    @Override protected void releaseSourceInternal() {}
}

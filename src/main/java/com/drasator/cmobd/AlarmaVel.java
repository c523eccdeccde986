/*
 * The over-speed warning of the pace-notes screen. velocidad is fed every reading: while the speed
 * is at or over the limit it beeps, at most once every BEEP_MS, so a stream of readings does not
 * turn into a continuous tone; below the limit it stays quiet. callar cuts a beep at once.
 */
package com.drasator.cmobd;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Alarma de exceso de velocidad.
 */
final class AlarmaVel {

    /** Entre pitido y pitido mientras se siga por encima. */
    static final long BEEP_MS = 1500;

    private ToneGenerator tono;
    /** Cuándo sonó el último pitido; 0 = callada. */
    private long ultimo;

    /** Una lectura de velocidad frente al máximo permitido (0 o menos: sin máximo). */
    public void velocidad(int kmh, int max) {
        if (max <= 0 || kmh < max) {
            ultimo = 0;
            return;
        }
        long ahora = System.currentTimeMillis();
        if (ultimo != 0 && ahora - ultimo < BEEP_MS) return;
        ultimo = ahora;
        try {
            if (tono == null) tono = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tono.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400);
        } catch (Exception ignorada) {
            // Sin audio no hay alarma, pero la pantalla sigue.
        }
    }

    public void callar() {
        ultimo = 0;
        if (tono != null) tono.stopTone();
    }
}

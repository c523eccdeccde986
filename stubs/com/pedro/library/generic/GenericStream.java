/*
 * Stand-in for the streaming library (RootEncoder): the generic stream Youtube builds from a video
 * and an audio source (see StreamBase).
 */
package com.pedro.library.generic;

import android.content.Context;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.base.StreamBase;

public class GenericStream extends StreamBase {
    public GenericStream(Context context, ConnectChecker connectChecker, VideoSource videoSource, AudioSource audioSource) {
        super(connectChecker, videoSource, audioSource);
    }
}

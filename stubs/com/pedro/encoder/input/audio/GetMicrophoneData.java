/*
 * Stand-in for the streaming library (RootEncoder): where an audio source delivers its PCM frames.
 */
package com.pedro.encoder.input.audio;

import com.pedro.encoder.Frame;

public interface GetMicrophoneData {
    void inputPCMData(Frame frame);
}

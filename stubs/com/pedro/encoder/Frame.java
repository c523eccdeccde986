/*
 * Stand-in for the streaming library (RootEncoder): a chunk of raw media with its timestamp in
 * microseconds, as an audio source hands it to the encoder.
 */
package com.pedro.encoder;

public class Frame {
    private final byte[] buffer;
    private final int offset, size;
    private final long timeStamp;

    public Frame(byte[] buffer, int offset, int size, long timeStamp) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
        this.timeStamp = timeStamp;
    }

    public int getSize() { return size; }

    public long getTimeStamp() { return timeStamp; }
}

package com.tutk.libSLC;

/**
 * Stand-in for the vendor's native acoustic echo canceller: a pass-through that leaves the
 * captured and played PCM unchanged.
 */
public class AcousticEchoCanceler {

    public void Open(int sampleRate, int bits) {
    }

    public void Capture(byte[] pcm, int length) {
    }

    public void Play(byte[] pcm, int length) {
    }

    public void close() {
    }
}

package com.tutk.webrtc;

/**
 * Stand-in for the vendor's native noise suppressor (obfuscated member names kept). It supports
 * no sample rate, so the talk thread sends every captured frame.
 */
public class NoiseSuppressor {

    /** Opens the suppressor for a sample rate; false: not supported. */
    public boolean a(int sampleRate) {
        return false;
    }

    /** Whether a frame carries voice and should be sent. */
    public boolean c(byte[] pcm) {
        return true;
    }

    /** Releases the suppressor. */
    public void b() {
    }
}

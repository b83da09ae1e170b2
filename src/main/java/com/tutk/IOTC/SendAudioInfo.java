package com.tutk.IOTC;

/** PCM queued for the echo-cancelled talk thread. */
public class SendAudioInfo {
    public byte[] pcmBytes;
    public int length;
}

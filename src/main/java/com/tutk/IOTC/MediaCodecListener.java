package com.tutk.IOTC;

/** Events of a hardware-decoding monitor view. */
public interface MediaCodecListener {
    void Unavailable();

    void monitorIsReady();

    void zoomSurface(float scale);
}

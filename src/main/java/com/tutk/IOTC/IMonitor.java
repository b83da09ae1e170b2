package com.tutk.IOTC;

/** A video view that a screen attaches to a camera channel and listens to. */
public interface IMonitor {
    void enableDither(boolean enable);

    void attachCamera(Camera camera, int avChannel);

    void deattachCamera();

    void setMediaCodecListener(MediaCodecListener listener);
}

package com.tutk.IOTC;

/** Told when a snapshot asked with TK_setSnapshot has been written. */
public interface CameraListener {
    void OnSnapshotComplete();
}

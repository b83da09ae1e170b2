package com.tutk.kalay;

import android.graphics.Bitmap;

/** Receives the picture DewarpView captured on request, and whether it is for the device-list thumbnail. */
public interface ActivityCallbacks {
    void onFrameCaptured(Bitmap bitmap, boolean forThumbnail);
}

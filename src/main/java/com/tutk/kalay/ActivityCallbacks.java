package com.tutk.kalay;

import android.graphics.Bitmap;

/** Receives the picture DewarpView captured on request, and whether it was flipped. */
public interface ActivityCallbacks {
    void onFrameCaptured(Bitmap bitmap, boolean flipped);
}

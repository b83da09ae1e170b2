package com.tutk.kalay;

import android.graphics.Bitmap;

/**
 * DewarpView hands the activity that shows it the frame captured at the next draw after
 * requestCapture(flag), with that flag.
 */
public interface ActivityCallbacks {
    void onFrameCaptured(Bitmap bitmap, boolean flipped);
}

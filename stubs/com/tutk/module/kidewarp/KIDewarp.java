package com.tutk.module.kidewarp;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the vendor's native fisheye dewarp library. It does not dewarp: KIRender shows the
 * latest frame flat, zoomed by the scale and moved by the offset; the mode is kept but every mode
 * draws alike. Called on the GL thread, like the library.
 */
public class KIDewarp {

    /** Stored by ordinal in the app's preferences: keep the order. */
    public enum KIDewarpMode {
        KIDewarp_Sphere, KIDewarp_Pano, KIDewarp_Flat, KIDewarp_Orig
    }

    static final float MIN_SCALE = 1f;
    static final float MAX_SCALE = 5f;

    static Bitmap frame = null;
    static boolean frameChanged = false;
    static CamProfile profile = null;
    static int mode = 0;
    static float scale = 1f;
    static float offsetX = 0f;
    static float offsetY = 0f;

    /** Finds the lit fisheye circle in a frame: the box around its bright pixels gives centre and radius. */
    public static void adjustCenter(Bitmap bitmap, CamProfile camProfile) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 32) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            left = 0;
            top = 0;
            right = width - 1;
            bottom = height - 1;
        }
        camProfile.X0 = (left + right) / 2f;
        camProfile.Y0 = (top + bottom) / 2f;
        camProfile.Radius = Math.max(right - left, bottom - top) / 2;
        camProfile.VisualAngle = 180f;
    }

    public static void setCamProfile(CamProfile camProfile) {
        profile = camProfile;
    }

    public static void updateFrame(Bitmap bitmap) {
        frame = bitmap;
        frameChanged = true;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /** Returns the scale taken, kept within 1 to 5. */
    public static float setScale(float newScale) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        clampOffset();
        return scale;
    }

    /** Returns the offset taken (fractions of the picture), kept so the picture covers the view. */
    public static float[] offsetFrame(float x, float y) {
        offsetX = x;
        offsetY = y;
        clampOffset();
        return new float[]{offsetX, offsetY};
    }

    private static void clampOffset() {
        float limit = (1f - 1f / scale) / 2f;
        offsetX = Math.max(-limit, Math.min(limit, offsetX));
        offsetY = Math.max(-limit, Math.min(limit, offsetY));
    }
}

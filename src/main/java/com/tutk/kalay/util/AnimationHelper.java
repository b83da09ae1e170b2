package com.tutk.kalay.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.clarecontrols.clarevisionplustutk.R;

/**
 * The connecting spinner: a frame animation shown in a screen's loading ImageView.
 */
public class AnimationHelper {

    /**
     * Puts the frame animation into the view and returns it, not yet running.
     */
    public static AnimationDrawable setupConnectingAnimation(Context context, ImageView imageView) {
        imageView.setImageResource(R.drawable.anim_connecting);
        return (AnimationDrawable) imageView.getDrawable();
    }

    public static void startAnimation(AnimationDrawable animation) {
        if (animation != null)
            animation.start();
    }

    public static void stopAnimation(AnimationDrawable animation) {
        if (animation != null)
            animation.stop();
    }
}

package com.tutk.kalay.xunfei;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The voice-level line of the live view's speech panel; nothing feeds it a level.
 */
public class VoiceLineView extends View {

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

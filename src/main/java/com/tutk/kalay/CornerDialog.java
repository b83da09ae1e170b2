package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Shows a view the caller has built, in the given dialog style.
 */
public class CornerDialog extends Dialog {

    public CornerDialog(Context context, View content, int theme) {
        super(context, theme);
        setContentView(content);
    }
}

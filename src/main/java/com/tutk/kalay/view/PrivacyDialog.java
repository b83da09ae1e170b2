package com.tutk.kalay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.clarecontrols.clarevisionplustutk.R;

/**
 * The privacy notice: the text view tv_privacy_tips, which the caller fills, and the Exit and
 * Enter buttons, whose clicks the caller handles. It stays until one of them is pressed.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}

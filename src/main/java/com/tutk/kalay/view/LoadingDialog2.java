package com.tutk.kalay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.clarecontrols.clarevisionplustutk.R;

/**
 * A spinner shown while a screen waits; the screen dismisses it when the wait ends.
 */
public class LoadingDialog2 extends Dialog {

    public LoadingDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
    }
}

package com.tutk.kalay.view;

import android.app.Activity;

/**
 * Made before there is a window to show in: show(Activity) opens the spinner over that activity,
 * dismiss() closes it if it is open.
 */
public class LoadingDialog {

    private LoadingDialog2 dialog;

    public void show(Activity activity) {
        dismiss();
        dialog = new LoadingDialog2(activity);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}

/*
 * Builds a dialog that cannot be cancelled from the upgrade-progress layout and looks up its bar
 * and two text views once, in the constructor. The screen then updates each view through its own
 * setter while the upgrade runs.
 */
package com.tutk.kalay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;

/**
 * Firmware upgrade progress: a bar with its text, then the countdown while the device restarts.
 * It cannot be cancelled; the screen dismisses it.
 */
public class UpgradeProgressDialog extends Dialog {

    private final ProgressBar progressBar;
    private final TextView progressText;
    private final TextView countdownText;

    public UpgradeProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade_progress);
        setCancelable(false);
        // These lookups must come after setContentView; before it they would find nothing and
        // every setter would fail.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_auto);
        progressText = (TextView) findViewById(R.id.progress_txt_auto);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
    }

    /**
     * The value is read against the bar's maximum from the layout, which is 100 unless the layout
     * sets another.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }

    public void setCountdownText(String text) {
        countdownText.setText(text);
    }
}

/*
 * A full-screen dialog offering five image buttons, four device types and cancel. All their clicks
 * go to one shared click listener, which maps the view id to the matching DeviceTypeListener
 * callback. The caller registers that listener with setListener; until then, clicks are ignored.
 * Clicks don't close the dialog, so dismissing it is up to the listener. The back key's cancel
 * goes through Dialog's own handling rather than onCancel.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.clarecontrols.clarevisionplustutk.R;

public class DeviceTypeDialog extends Dialog {

    public interface DeviceTypeListener {
        void onIpcSelected();

        void onBellSelected();

        void onFisheyeSelected();

        void onDvrSelected();

        void onCancel();
    }

    private DeviceTypeListener listener = null;

    public DeviceTypeDialog(Context context) {
        super(context, R.style.ThemeDialogCustomFullScreen);
        setContentView(R.layout.select_devicetype_dialog);

        // This runs after setContentView so the window fills the screen in both directions instead
        // of wrapping the layout.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ImageButton ipcBtn     = (ImageButton) this.findViewById(R.id.btn_devicetype_ipc);
        ImageButton bellBtn   = (ImageButton) this.findViewById(R.id.btn_devicetype_bell);
        ImageButton fisheyeBtn = (ImageButton) this.findViewById(R.id.btn_devicetype_fisheye);
        ImageButton dvrBtn     = (ImageButton) this.findViewById(R.id.btn_devicetype_dvr);
        ImageButton cancelBtn = (ImageButton) this.findViewById(R.id.btn_devicetype_cancel);

        ipcBtn.setOnClickListener(clickListener);
        bellBtn.setOnClickListener(clickListener);
        fisheyeBtn.setOnClickListener(clickListener);
        dvrBtn.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);

    }

    /**
     * Field initializers run before the constructor body, so clickListener is already set when the
     * constructor attaches it to the buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case checks listener for null separately, since setListener may not have been
            // called or may have been given null.
            switch (v.getId()) {
                case R.id.btn_devicetype_ipc:
                    if (listener != null) {
                        listener.onIpcSelected();
                    }
                    break;
                case R.id.btn_devicetype_bell:
                    if (listener != null) {
                        listener.onBellSelected();
                    }
                    break;
                case R.id.btn_devicetype_fisheye:
                    if (listener != null) {
                        listener.onFisheyeSelected();
                    }
                    break;
                case R.id.btn_devicetype_dvr:
                    if (listener != null) {
                        listener.onDvrSelected();
                    }
                    break;
                case R.id.btn_devicetype_cancel:
                    if (listener != null) {
                        listener.onCancel();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void setListener(DeviceTypeListener listener) {
        this.listener = listener;
    }
}

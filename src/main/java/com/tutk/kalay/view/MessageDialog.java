package com.tutk.kalay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;

/**
 * A message with an OK button (btn_dialog_ok) and, on request, a Cancel button. OK dismisses the
 * dialog and then calls the callback; Cancel only dismisses. The views are there from the
 * constructor on, so callers may look up btn_dialog_ok and set their own click listener.
 */
public class MessageDialog extends Dialog {

    private DialogCallback callback;

    public MessageDialog(Context context, String text, String button) {
        this(context, text, button, true);
    }

    /**
     * @param cancelable false keeps the dialog open on Back and outside touches
     */
    public MessageDialog(Context context, String text, String button, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(cancelable);
        ((TextView) findViewById(R.id.tv_dialog_text)).setText(text);
        Button okButton = (Button) findViewById(R.id.btn_dialog_ok);
        okButton.setText(button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onConfirmed();
                    callback.onButtonClick();
                    callback.onConfirm();
                    callback.onYesCallback();
                }
            }
        });
        findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * @param needCancel shows the Cancel button beside OK
     * @param textColor  colour of the message
     */
    public MessageDialog(Context context, String text, String button, boolean cancelable, boolean needCancel, int textColor) {
        this(context, text, button, cancelable);
        findViewById(R.id.btn_dialog_cancel).setVisibility(needCancel ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_dialog_text)).setTextColor(textColor);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setMessageDialogListener(DialogCallback callback) {
        this.callback = callback;
    }

    public void setListener(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Screens implement the OK answer under one of these names; all of them are called on OK.
     */
    public interface DialogCallback {
        default void onConfirmed() {
        }

        default void onButtonClick() {
        }

        default void onConfirm() {
        }

        default void onYesCallback() {
        }
    }
}

package com.tutk.kalay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;

/**
 * A question with a Cancel and an OK button. Either button dismisses the dialog and then tells
 * the listener: OK through every confirm name, Cancel through cancel().
 */
public class ConfirmDialog extends Dialog {

    private ConfirmDialogListener listener;

    public ConfirmDialog(Context context, String text) {
        this(context, text, context.getString(R.string.dialog_cancel), context.getString(R.string.dialog_ok));
    }

    public ConfirmDialog(Context context, String text, String cancelText, String okText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.tv_dialog_text)).setText(text);
        Button cancelButton = (Button) findViewById(R.id.btn_dialog_cancel);
        cancelButton.setText(cancelText);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.cancel();
            }
        });
        Button okButton = (Button) findViewById(R.id.btn_dialog_ok);
        okButton.setText(okText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                    listener.onApConfirmed();
                    listener.onDismissed();
                }
            }
        });
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Screens implement the OK answer under one of three names, all called on OK, and the
     * Cancel answer as cancel().
     */
    public interface ConfirmDialogListener {
        default void onConfirm() {
        }

        default void onApConfirmed() {
        }

        default void onDismissed() {
        }

        default void cancel() {
        }
    }
}

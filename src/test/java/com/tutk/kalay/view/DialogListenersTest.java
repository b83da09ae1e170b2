/*
 * Builds MessageDialog and ConfirmDialog on a bare Activity and clicks their buttons through
 * findViewById, checking which listener methods each click reaches and that the dialog closes.
 * Each anonymous DialogCallback overrides just one of its four confirm names, which compiles only
 * because the others have bodies. One ConfirmDialog listener implements every name, so a single
 * click shows all the methods it reaches.
 */
package com.tutk.kalay.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.clarecontrols.clarevisionplustutk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs as the screens use them: each screen implements the answer under its own name and
 * sets it through its own setter.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogListenersTest {

    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so the dialogs have a live
        // window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void messageDialogOkDismissesAndReachesEveryCallbackNameThroughEverySetter() {
        // The six-argument form shows the cancel button, as the second test checks; the four- and
        // two-argument forms below are the other screens' forms.
        MessageDialog addDevice = new MessageDialog(activity, "upgrade?", "Upgrade", false, true, Color.BLACK);
        addDevice.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onConfirmed() {
                calls.add("onConfirmed");
            }
        });
        MessageDialog channelView = new MessageDialog(activity, "timeout", "Reconnect");
        channelView.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onButtonClick() {
                calls.add("onButtonClick");
            }
        });
        MessageDialog liveView = new MessageDialog(activity, "weak password", "Change", false);
        liveView.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                calls.add("onConfirm");
            }
        });
        MessageDialog liveView6 = new MessageDialog(activity, "weak password", "Change", false);
        // setMessageDialogListener is a second setter; the callback set through it is reached the
        // same way as through setCallback.
        liveView6.setMessageDialogListener(new MessageDialog.DialogCallback() {
            @Override
            public void onYesCallback() {
                calls.add("onYesCallback");
            }
        });
        // Each dialog is shown, OK clicked and closed in turn, so calls collects one name per
        // dialog in array order.
        for (MessageDialog dialog : new MessageDialog[]{addDevice, channelView, liveView, liveView6}) {
            dialog.show();
            dialog.findViewById(R.id.btn_dialog_ok).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("onConfirmed", "onButtonClick", "onConfirm", "onYesCallback"), calls);
    }

    @Test
    public void messageDialogCancelShowsOnlyWhenAskedAndDismissesWithoutAnswer() {
        MessageDialog plain = new MessageDialog(activity, "text", "OK");
        // The two-argument form hides the cancel button, already before show.
        assertEquals(View.GONE, plain.findViewById(R.id.btn_dialog_cancel).getVisibility());

        MessageDialog offer = new MessageDialog(activity, "upgrade?", "Upgrade", false, true, Color.BLACK);
        offer.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onConfirmed() {
                calls.add("onConfirmed");
            }
        });
        offer.show();
        View cancel = offer.findViewById(R.id.btn_dialog_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancel closes the dialog without calling onConfirmed, leaving calls empty.
        cancel.performClick();
        assertFalse(offer.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void messageDialogWithListenerClearedStillClosesOnOk() {
        MessageDialog debugLog = new MessageDialog(activity, "log", "OK");
        // With the listener set to null, OK must still close the dialog without throwing.
        debugLog.setListener(null);
        debugLog.show();
        debugLog.findViewById(R.id.btn_dialog_ok).performClick();
        assertFalse(debugLog.isShowing());
    }

    /**
     * AddDeviceActivity answers the router prompt as onApConfirmed/cancel, SetWiFiActivity as
     * onDismissed/cancel, the others as onConfirm/cancel.
     */
    @Test
    public void confirmDialogOkReachesEveryConfirmNameAndCancelReachesCancel() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                calls.add("onConfirm");
            }

            @Override
            public void onApConfirmed() {
                calls.add("onApConfirmed");
            }

            @Override
            public void onDismissed() {
                calls.add("onDismissed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        ConfirmDialog router = new ConfirmDialog(activity, "connect to router?", "Cancel", "Yes");
        router.setListener(listener);
        router.show();
        router.findViewById(R.id.btn_dialog_ok).performClick();
        assertFalse(router.isShowing());
        // One OK click reaches all three confirm names, in the order onConfirm, onApConfirmed,
        // onDismissed, and never cancel.
        assertEquals(List.of("onConfirm", "onApConfirmed", "onDismissed"), calls);

        calls.clear();
        // The one-argument form still has a working cancel button.
        ConfirmDialog logout = new ConfirmDialog(activity, "log out?");
        logout.setListener(listener);
        logout.show();
        logout.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(logout.isShowing());
        // Cancel reaches only cancel, none of the confirm names.
        assertEquals(List.of("cancel"), calls);
    }
}

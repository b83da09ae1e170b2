/*
 * Robolectric tests follow push from registration with the push server held by ServerScreenTest,
 * through a device's mapping, to the screen a tapped notification opens. FCM messages are fed
 * straight into FCMService.onMessageReceived, and the posted notification's content intent is
 * opened as a tap would open it. Screens are started by hand from the intents the shadows record,
 * and results travel back through receiveResult, because Robolectric does not start the next
 * activity itself. Asynchronous steps are awaited with AppStart.waitFor for up to 10000 ms.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.clarecontrols.clarevisionplustutk.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.StandInP2P;
import com.tutk.tutkpush.fcm.FCMService;
import com.tutk.tutkpush.tutk.TutkNotificationActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Push from the main screen: registration, a device's mapping, and a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerScreenTest {
    private static final String PORCH = "PORCH000000000000001";

    @Test
    public void theMainScreenRegistersThePhoneWithThePushServer() throws Exception {
        AppStart.mainScreen();

        AppStart.waitFor(() -> !servers.push.tokens().isEmpty(), 10000);
        // The server must hold exactly one token, and it must be the one FirebaseMessaging hands
        // out.
        assertEquals(Collections.singletonList(FirebaseMessaging.getInstance().getToken().getResult()), servers.push.tokens());
    }

    @Test
    public void anEventNotificationShownBeforePushIsSetUpHasAnIcon() {
        Bundle data = new Bundle();
        data.putString("uid", PORCH);
        data.putString("alert", "Motion detected");
        // No main screen is opened first, so the message arrives before any push setup has run.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The first posted notification must carry a small icon even in this early state.
        assertNotNull(shown.get(0).getSmallIcon());
    }

    @Test
    public void aTappedNotificationOpensTheLiveViewOfItsDeviceAndNothingForAnUnknownOne() throws Exception {
        new DeviceDatabase(app).addDevice("Porch", PORCH, "", "", "admin", "pass", 3, 0, 0, 0);
        AppStart.mainScreen();

        // A UID that is not stored still leads to the main screen, but that screen starts nothing.
        NewMultiViewActivity unknown = (NewMultiViewActivity) AppStart.open(tapNotification("UNKNOWN0000000000009"));
        assertNull(shadowOf(unknown).getNextStartedActivity());

        NewMultiViewActivity main = (NewMultiViewActivity) AppStart.open(tapNotification(PORCH));
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewNewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(PORCH, live.getStringExtra("dev_uid"));
    }

    @Test
    public void aTappedMiPushNotificationWithoutTimeOrChannelOpensTheLiveViewOfItsDevice() throws Exception {
        new DeviceDatabase(app).addDevice("Porch", PORCH, "", "", "admin", "pass", 3, 0, 0, 0);
        AppStart.mainScreen();
        MiPushMessage message = new MiPushMessage();
        @SuppressWarnings("unchecked")
        Map<String, String> extra = (Map<String, String>) message.toBundle().getSerializable("extra");
        // Only the UID, event type and message are put in the extras; the event time and channel
        // are left out, which is the case under test.
        extra.put("uid", PORCH);
        extra.put("event_type", "1");
        extra.put("msg", "Motion detected");

        // TutkNotificationActivity is opened directly, with the message passed under key_message.
        AppStart.open(new Intent(app, TutkNotificationActivity.class).putExtra("key_message", message));
        Intent[] next = new Intent[1];
        // The next screen is started from the application context, so the app's shadow records it.
        // The one-element array lets the lambda hand the intent out.
        AppStart.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        NewMultiViewActivity main = (NewMultiViewActivity) AppStart.open(next[0]);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewNewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(PORCH, live.getStringExtra("dev_uid"));
    }

    @Test
    public void aDeviceAddedThenConnectedIsStillMappedAfterARestart() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        // The device is set up to answer IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ with four zero bytes.
        StandInP2P.addDevice(PORCH, "admin", "pass")
                .reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ, 32779, new byte[4]);
        // Registration has to finish before the camera is added.
        AppStart.waitFor(() -> !servers.push.tokens().isEmpty(), 10000);

        addCamera(main, "Porch", PORCH);
        AppStart.waitFor(() -> servers.push.mappedUids().contains(PORCH), 10000);
        // the user opens its live view, which connects it
        AppStart.open(AppStart.tapTile(main, 0));
        // The first entry of InitCamActivity.deviceInfos turning online shows the live view
        // connected.
        AppStart.waitFor(() -> InitCamActivity.deviceInfos.get(0).online, 10000);

        // Broadcasts of type 107 are counted before the restart. A higher count afterward shows
        // the restarted screen has run that step, so the mapping is checked only after it.
        int syncs = broadcasts(107);
        AppStart.mainScreen();
        AppStart.waitFor(() -> broadcasts(107) > syncs, 10000);
        // Exactly one UID is mapped, so the restart neither dropped nor duplicated the device.
        assertEquals(Collections.singleton(PORCH), servers.push.mappedUids());
    }

    /**
     * Add, camera, "by LAN", then the manual entry: the user types the UID, password and name and
     * taps Done; the add screen's result goes back through the search screen to the main screen.
     */
    private static void addCamera(NewMultiViewActivity main, String name, String uid) throws Exception {
        main.findViewById(R.id.btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_devicetype_ipc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Bcttr).performClick();
        Intent toSearch = shadowOf(main).getNextStartedActivity();
        Activity search = AppStart.open(toSearch);
        search.findViewById(R.id.btn_manual).performClick();
        Intent toAdd = shadowOf(search).getNextStartedActivity();
        Activity add = AppStart.open(toAdd);
        ((EditText) add.findViewById(R.id.edtUID)).setText(uid);
        ((EditText) add.findViewById(R.id.edtSecurityCode)).setText("pass");
        ((EditText) add.findViewById(R.id.edtNickName)).setText(name);
        add.findViewById(R.id.btn_done).performClick();
        // Done saves and finishes the add screen asynchronously, so the wait ends once it is
        // finishing.
        AppStart.waitFor(add::isFinishing, 10000);

        // Each result is delivered one level up: the add screen's result to the search screen,
        // then the search screen's to the main screen.
        shadowOf(search).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        shadowOf(main).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /**
     * An FCM message about the device arrives and the user taps its notification; gives the screen
     * the app then starts.
     */
    private Intent tapNotification(String uid) throws Exception {
        Bundle data = new Bundle();
        data.putString("uid", uid);
        data.putString("alert", "Motion detected");
        data.putString("event_type", "1");
        data.putString("event_time", "1700000000");
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();

        // The last posted notification is the one for this message, and its saved intent is what a
        // tap would send.
        Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        AppStart.open(tap);
        Intent[] next = new Intent[1];
        AppStart.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private int broadcasts(int type) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Intents without the extra read as 0, so they never match a real type.
            if (intent.getIntExtra("bundle_broadcast", 0) == type) {
                count++;
            }
        }
        return count;
    }
}

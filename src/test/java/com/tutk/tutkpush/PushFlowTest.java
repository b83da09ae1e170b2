/*
 * Runs the app's push flow under Robolectric against a local TpnsServer. Before each test,
 * startPush starts the server and points PushManager at its url through a system property. It then
 * gives the device an ANDROID_ID, creates TutkPushProvider and registers with the application;
 * stopServer clears the property and stops the server afterwards. Tests check what the server
 * recorded (tokens, mapped uids) and the result broadcasts the app sent, which lastBroadcast picks
 * out by their "bundle_broadcast" extra. The last test follows one FCM message from notification
 * through tap screen and receiver to the started activity.
 */
package com.tutk.tutkpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.ArrayMap;

import com.clarecontrols.clarevisionplustutk.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.melvirex.PushUtils;
import com.melvirex.TutkReceiver;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.tutkpush.fcm.FCMService;
import com.tutk.tutkpush.tutk.PushPreferences;
import com.tutk.tutkpush.tutk.TutkNotificationActivity;
import com.tutk.tutkpush.tutk.TutkPushProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import tpns.TpnsServer;

@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {
    private TpnsServer server;
    private Application app;

    @Before
    public void startPush() throws Exception {
        server = TpnsServer.start(0);
        // Set before the provider and registration below run, and cleared in stopServer, so each
        // test's push code finds only its own server's url under HOST_SETTING.
        System.setProperty(PushManager.HOST_SETTING, server.url());
        app = RuntimeEnvironment.getApplication();
        // a device has one (the udid sent to the server is made from it); Robolectric's is unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // as the host does at start: the manifest's provider initializes push
        Robolectric.setupContentProvider(TutkPushProvider.class);
        // the screens' start (InitCamActivity.registerPushIfNeeded)
        com.melvirex.PushManager.register(app);
    }

    @After
    public void stopServer() {
        System.clearProperty(PushManager.HOST_SETTING);
        server.stop();
    }

    @Test
    public void startingPushRegistersTheClientWithItsToken() {
        // what TutkReceiver runs once the token is in, on the first start
        PushUtils.registerPush(PushUtils.DEFAULT_TYPE);

        // The server must hold exactly this one token: a singleton list means a single
        // registration that carried FirebaseMessaging's current token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(Collections.singletonList(token), server.tokens());
        // lastResult returns the extras of the last broadcast of type 104; its kpns_result must
        // contain "200".
        assertTrue(lastResult(104).getString("kpns_result").contains("200"));
    }

    @Test
    public void addingADeviceMapsItsUidAndRemovingItUnmapsIt() {
        PushUtils.registerPush(PushUtils.DEFAULT_TYPE);
        // a device was added: once the token is in again, TutkReceiver syncs the devices with
        // notifications on
        ArrayMap<String, String> added = new ArrayMap<>();
        added.put("uid", "UID-FRONT");
        added.put("title", "Front door");
        // syncMappings takes a list of maps holding "uid" and "title"; after it the server's
        // mapped set is exactly that one uid.
        PushManager.INSTANCE.syncMappings(new ArrayList<>(Collections.singletonList(added)));
        assertEquals(Collections.singleton("UID-FRONT"), server.mappedUids());
        // the stored title names the device in its notifications
        assertEquals("Front door", PushPreferences.INSTANCE.getValue("title_UID-FRONT", ""));

        // a device's notifications switched on (EditDeviceActivity)
        com.melvirex.PushManager.addMapping("UID-GATE", "Gate");
        // addMapping adds to the existing mappings rather than replacing them, so both uids are
        // now mapped.
        assertEquals(new HashSet<>(Arrays.asList("UID-FRONT", "UID-GATE")), server.mappedUids());
        // The last broadcast of type 105 answers the addMapping call: it names the uid and carries
        // kpns_result.
        Bundle bound = lastResult(105);
        assertEquals("UID-GATE", bound.getString("uid"));
        // EditDeviceActivity takes the switch as changed only on both words
        assertTrue(bound.getString("kpns_result").contains("200"));
        assertTrue(bound.getString("kpns_result").contains("Success"));

        com.melvirex.PushManager.removeMapping("UID-FRONT");
        // Only the removed uid leaves the server's set; the gate mapping stays.
        assertEquals(Collections.singleton("UID-GATE"), server.mappedUids());
        // device removal waits for this answer
        Bundle unbound = lastResult(106);
        assertEquals("UID-FRONT", unbound.getString("uid"));
        assertTrue(unbound.getString("kpns_result").contains("200"));
    }

    @Test
    public void mappingBeforeRegistrationIsRefusedWithoutCallingTheServer() {
        // With an empty app_id the client counts as unregistered, although startPush registered
        // it.
        PushPreferences.INSTANCE.putValue("app_id", "");

        com.melvirex.PushManager.addMapping("UID-FRONT", "Front door");
        com.melvirex.PushManager.removeMapping("UID-FRONT");

        // Neither call reached the server: nothing got mapped.
        assertTrue(server.mappedUids().isEmpty());
        // A refused call still broadcasts its result, with kpns_code -1, and kpns_result lacks
        // "200".
        assertEquals(-1, lastResult(105).getInt("kpns_code"));
        Bundle unbound = lastResult(106);
        assertEquals(-1, unbound.getInt("kpns_code"));
        assertFalse(unbound.getString("kpns_result").contains("200"));
    }

    @Test
    public void loggingOutStopsPush() {
        com.melvirex.PushManager.logout();

        // logout announces itself with a broadcast of type 102 whose push_type is "fcm".
        assertEquals("fcm", lastResult(102).getString("push_type"));
    }

    @Test
    public void incomingMessageBecomesANotificationWhoseTapOpensTheMainScreen() {
        // The notification takes its title from the preference "title_" plus the message's uid
        // (checked below), not from the message.
        PushPreferences.INSTANCE.putValue("title_UID-GARAGE", "Garage");
        Bundle data = new Bundle();
        data.putString("uid", "UID-GARAGE");
        data.putString("alert", "Motion detected");
        data.putString("event_type", "1");
        data.putString("event_time", "1700000000");
        data.putString("channel", "2");

        // The message is delivered by calling onMessageReceived on a service Robolectric created;
        // all data values are strings.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification was posted for the one message.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Garage", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Motion detected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.push_notification_icon, notification.getSmallIcon().getResId());

        // the tap: the notification's screen parses the extras and broadcasts them to the app
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TutkNotificationActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(TutkNotificationActivity.class, tap).create();
        // Creating that activity with the tap intent sends a broadcast of type 1000, addressed by
        // component to com.melvirex.TutkReceiver.
        Intent broadcast = lastBroadcast(1000);
        assertEquals("com.melvirex.TutkReceiver", broadcast.getComponent().getClassName());

        // the app's receiver opens the main screen on the device's event
        new TutkReceiver().onReceive(app, broadcast);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NewMultiViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("UID-GARAGE", opened.getStringExtra("dev_uid"));
        // The string values of the message arrive as numbers: "1" as int 1, "1700000000" as long,
        // "2" as int 2.
        assertEquals(1, opened.getIntExtra("event_type", -1));
        assertEquals(1700000000L, opened.getLongExtra("event_time", 0));
        assertEquals(2, opened.getIntExtra("channel", -1));
        assertEquals(1, opened.getIntExtra("live", -1));
    }

    private Bundle lastResult(int type) {
        return lastBroadcast(type).getExtras();
    }

    /**
     * Scans every broadcast the application sent in this test and keeps the last one whose
     * bundle_broadcast equals type. A broadcast without that extra reads as 0, so it never matches
     * a nonzero type. The test fails with "no broadcast" and the type when nothing matches.
     */
    private Intent lastBroadcast(int type) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getIntExtra("bundle_broadcast", 0) == type) {
                found = intent;
            }
        }
        assertNotNull("no broadcast " + type, found);
        return found;
    }
}

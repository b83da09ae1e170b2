/*
 * Robolectric tests drive the device list screen through its views. Each test stores devices with
 * store, opens the screen through AppStart, clicks views, and reads back tiles, dialogs, started
 * intents, toasts and the push server's mapped UIDs. The app and the push server under servers
 * come from ServerScreenTest, so a removal can be checked against what the server holds. tile
 * forces a measure and layout of the list before each lookup, so that a view holder exists for the
 * asked position. removeFirstTile and addRoute replay the click order a user would follow.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.clarecontrols.clarevisionplustutk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tutk.kalay.push.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The device list: tiles, taps, sharing, reordering, removing, the add entry and About. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerScreenTest {
    private static final String PORCH = "PORCH000000000000001";

    @Test
    public void tilesShowTheDevicesAndATapOpensTheScreenOfItsType() throws Exception {
        // The assertions below expect types 0, 2 and 3 to open LiveViewNewActivity,
        // ChannelViewActivity and FisheyeLiveViewActivity, and the tiles to keep insertion order.
        store("Porch", PORCH, 0);
        store("Recorder", "RECORDER000000000002", 2);
        store("Hall", "HALL0000000000000003", 3);
        NewMultiViewActivity main = AppStart.mainScreen();

        assertEquals(Arrays.asList("Porch", "Recorder", "Hall"), tileNames(main));
        // The empty-state layout must be hidden once at least one device is stored.
        assertFalse(main.findViewById(R.id.layout_no_device).isShown());
        Intent live = AppStart.tapTile(main, 0);
        assertEquals(LiveViewNewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(PORCH, live.getStringExtra("dev_uid"));
        assertEquals(ChannelViewActivity.class.getName(), AppStart.tapTile(main, 1).getComponent().getClassName());
        assertEquals(FisheyeLiveViewActivity.class.getName(), AppStart.tapTile(main, 2).getComponent().getClassName());
    }

    @Test
    public void shareShowsTheUidAsAQrCode() throws Exception {
        store("Porch", PORCH, 0);
        NewMultiViewActivity main = AppStart.mainScreen();

        tile(main, 0).findViewById(R.id.img_dev_share).performClick();
        // The share dialog's ImageView holds the QR code as a BitmapDrawable, so its bitmap can be
        // scanned directly.
        Bitmap code = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgView)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing reads a luminance source built from the ARGB ints, and HybridBinarizer turns it
        // black and white before decoding. The check is therefore on the encoded text, not on
        // exact pixels.
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals(PORCH, new QRCodeReader().decode(scanned).getText());
    }

    @Test
    public void aNewOrderIsKeptAfterARestart() throws Exception {
        store("Porch", PORCH, 0);
        store("Garden", "GARDEN00000000000002", 0);
        NewMultiViewActivity main = AppStart.mainScreen();

        // Edit mode has to be on before the list accepts a drag.
        main.findViewById(R.id.layout_edit_device).performClick();
        // the drag of the first tile onto the second, as the list's touch helper reports it
        Field field = NewMultiViewActivity.class.getDeclaredField("itemTouchCallback");
        // The callback is a private field, so reflection is how the test reaches it without a real
        // touch gesture.
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(main);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder first = list.getChildViewHolder(tile(main, 0));
        // onMove swaps the two tiles in the list. clearView then ends the drag, and the test
        // relies on that step before the restart.
        drag.onMove(list, first, list.getChildViewHolder(tile(main, 1)));
        drag.clearView(list, first);

        // A fresh main screen reads the order back from storage, so Garden coming first shows the
        // swap was persisted.
        assertEquals(Arrays.asList("Garden", "Porch"), tileNames(AppStart.mainScreen()));
    }

    @Test
    public void removingASelectedDeviceUnmapsItAndEmptiesTheList() throws Exception {
        NewMultiViewActivity main = mappedDeviceOnScreen();

        removeFirstTile(main);

        // Removal waits on the push server, so the test polls up to 10000 ms for the empty-state
        // layout to appear.
        AppStart.waitFor(() -> main.findViewById(R.id.layout_no_device).isShown(), 10000);
        // All three outcomes must hold together: the server no longer maps the UID, the database
        // is empty, and the confirmation text is visible.
        assertEquals(Collections.emptySet(), servers.push.mappedUids());
        assertEquals(0, storedDevices());
        assertTrue(AppStart.visibleTexts(main.getWindow().getDecorView()).contains("Porch was removed"));
    }

    @Test
    public void removalKeepsTheDeviceWhenThePushServerDoesNotAnswer() throws Exception {
        NewMultiViewActivity main = mappedDeviceOnScreen();
        // With the push server stopped, the unmapping cannot succeed.
        servers.push.stop();

        removeFirstTile(main);

        String failed = app.getString(R.string.tips_remove_camera_faile);
        // The failure toast is the signal that the removal attempt has finished.
        AppStart.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A failed unmapping must leave both the stored row and the tile in place.
        assertEquals(1, storedDevices());
        assertEquals(Collections.singletonList("Porch"), tileNames(main));
    }

    @Test
    public void theAddEntryAsksTheTypeThenOffersItsRoutes() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();

        // The camera type's no-network route leads to SetUpDeviceActivity with dev_tmptype 0.
        addRoute(main, R.id.btn_devicetype_ipc).findViewById(R.id.btn_no_network).performClick();
        Intent setUp = shadowOf(main).getNextStartedActivity();
        assertEquals(SetUpDeviceActivity.class.getName(), setUp.getComponent().getClassName());
        assertEquals(0, setUp.getIntExtra("dev_tmptype", -1));

        // The fisheye type's route opens the LAN search with type 3 and not_network set to true.
        addRoute(main, R.id.btn_devicetype_fisheye).findViewById(R.id.btn_Nbcttr).performClick();
        Intent onNetwork = shadowOf(main).getNextStartedActivity();
        assertEquals(LanSerchActivity.class.getName(), onNetwork.getComponent().getClassName());
        assertEquals(3, onNetwork.getIntExtra("dev_tmptype", -1));
        assertTrue(onNetwork.getBooleanExtra("not_network", false));

        Dialog dvr = addRoute(main, R.id.btn_devicetype_dvr);
        // The DVR sheet hides the no-network route entirely.
        assertFalse(dvr.findViewById(R.id.btn_no_network).isShown());
        dvr.findViewById(R.id.btn_Bcttr).performClick();
        Intent onLan = shadowOf(main).getNextStartedActivity();
        assertEquals(LanSerchActivity.class.getName(), onLan.getComponent().getClassName());
        assertEquals(2, onLan.getIntExtra("dev_tmptype", -1));
        assertFalse(onLan.getBooleanExtra("not_network", false));
    }

    @Test
    public void aboutShowsTheAppAndSdkVersions() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();

        main.findViewById(R.id.btnAbout).performClick();
        Activity about = AppStart.open(shadowOf(main).getNextStartedActivity());

        // the app's version is the manifest's versionName
        assertEquals(Arrays.asList("1.0", "1.0.0.0", "1.0.0.0"), Arrays.asList(text(about, R.id.tvVersion),
                text(about, R.id.tvIOTC), text(about, R.id.tvAV)));
    }

    @Test
    public void aDoorbellOpensOneCallAfterTheUserCameBackToTheList() throws Exception {
        // The device is stored with type 1, which is the device type this doorbell test uses.
        store("Front door", PORCH, 1);
        NewMultiViewActivity main = AppStart.mainScreen();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the screen mimics the user leaving the list and returning to it.
        system.callActivityOnPause(main);
        system.callActivityOnResume(main);

        NotificationHelper.showDoorbellNotification(app, PORCH, "Visitor", "2000", 0);
        // Idling the main looper runs the work that the notification call posted.
        ShadowLooper.idleMainLooper();
        int calls = 0;
        // Every started intent is drained, and only PhoneCallActivity starts are counted. Exactly
        // one means the resumed screen did not open a duplicate call.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            calls += started.getComponent() != null
                    && PhoneCallActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, calls);
    }

    private void store(String nickname, String uid, int type) {
        // Every stored device gets the same credentials, admin and pass, and the same remaining
        // arguments. Only the nickname, UID and type vary.
        new DeviceDatabase(app).addDevice(nickname, uid, "", "", "admin", "pass", 3, 0, type, 0);
    }

    /** A camera stored earlier with its push notifications on, mapped again by the main screen's push start. */
    private NewMultiViewActivity mappedDeviceOnScreen() throws Exception {
        store("Porch", PORCH, 0);
        new DeviceDatabase(app).mapDevice(PORCH);
        NewMultiViewActivity main = AppStart.mainScreen();
        // The push start runs asynchronously, so the helper returns only after the server holds
        // the mapping.
        AppStart.waitFor(() -> servers.push.mappedUids().contains(PORCH), 10000);
        return main;
    }

    /** Edit, select the first tile, Remove, and confirm. */
    private static void removeFirstTile(NewMultiViewActivity main) {
        main.findViewById(R.id.layout_edit_device).performClick();
        tile(main, 0).findViewById(R.id.main_select).performClick();
        // Once a tile is selected, the same edit view acts as Remove and opens the confirmation
        // dialog.
        main.findViewById(R.id.layout_edit_device).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
    }

    /** The add button, then a type in the type dialog; gives the sheet of routes. */
    private static Dialog addRoute(NewMultiViewActivity main, int type) {
        main.findViewById(R.id.btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(type).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private int storedDevices() {
        // The device table is queried without filters, so the result is the number of stored rows.
        // Try-with-resources closes the cursor.
        try (Cursor rows = new DeviceDatabase(app).getDatabase().query("device", null, null, null, null, null, null)) {
            return rows.getCount();
        }
    }

    private static View tile(NewMultiViewActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Sizes 1080 by 1920 give the list room to bind the first tiles. Idling the looper runs
        // any pending bind before the lookup.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> tileNames(NewMultiViewActivity main) {
        List<String> names = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The loop is bounded by the adapter's count, not the child count, because tile lays the
        // list out again on each call.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(tile(main, i), R.id.btn_left));
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the app's add-device screens under Robolectric against StandInP2P devices, and checks
 * what each route leaves behind: rows in the device database, the main screen's tiles and the IO
 * controls each device received. Each test starts from AppStart.mainScreen() and registers its
 * devices. It then walks screen to screen with addEntry, manualForm and next, which record each
 * opened activity's caller, opening intent and controller in three maps. backTo later walks those
 * maps from the top screen down to the main screen, handing back results and destroying screens.
 * The app context and the push server come from ServerScreenTest, and replies from other threads
 * are polled for with await.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInP2P;
import com.tutk.IOTC.ThreadStartDev;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Adding a device, as a user does it from the main screen's add entry: the device type, then the
 * LAN search, the QR scanner, the manual form or the AP (Wi-Fi setup) route, with the stand-in
 * devices answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends ServerScreenTest {

    /**
     * A well-formed 20-character UID that the tests add as a new device; the refusal test shows
     * that a 9-character one is rejected.
     */
    private static final String UID = "ADDCAMERA00000000001";
    /**
     * UID stored in the database before the screens open, so the LAN list and the form treat it as
     * already added.
     */
    private static final String ADDED = "ADDEDCAM000000000002";
    /**
     * UID of the camera that is given an auth key with authKey(...), so connecting to it needs the
     * key.
     */
    private static final String KEYED = "KEYEDCAM000000000003";
    /**
     * IO-control type the camera() helper sends back when asked IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ;
     * it is also pushed by hand to check for a leftover session.
     */
    private static final int OTA_SUPPORT_RESP = 32779;

    /**
     * JUnit creates this folder before each test and deletes it afterwards; it holds the QR
     * picture the album hands out.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Each opened screen's caller and the intent that opened it, to hand its result back. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * The intent each screen was built from; backTo passes it to receiveResult so the caller can
     * match the result to its request.
     */
    private final Map<Activity, Intent> openedBy = new HashMap<>();
    /**
     * Kept so backTo and the tests can drive pause, stop and destroy on a screen, as the system
     * would when it closes.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();


    // ---- jobs ----

    @Test
    public void manualAddOfACamera() throws Exception {
        // Every test starts here, and any devices stored before this call show up as tiles; this
        // is why two tests write ADDED to the database first.
        NewMultiViewActivity main = AppStart.mainScreen();
        StandInP2P.Device device = camera(UID, "pwd123");
        // The IPC device type leads to the manual form, and the test later expects dev_type = 0
        // for a device added this way.
        AddDeviceActivity add = manualForm(main, R.id.btn_devicetype_ipc);

        submit(add, UID, "pwd123", "Porch");
        await(add::isFinishing);
        TimeZone zone = TimeZone.getDefault();
        // The app must send the phone's offset in seconds, raw plus DST, as a little-endian int at
        // payload offset 0. For example, a zone one hour east with one hour of DST gives (3600000
        // + 3600000) / 1000 = 7200.
        assertEquals((zone.getRawOffset() + zone.getDSTSavings()) / 1000, Packet.byteArrayToInt_Little(
                device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ, 0).payload, 0));
        // Exactly one OTA query is expected, so retries or a duplicate query would fail the test.
        assertEquals(1, count(device, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ));

        // Results must reach the main screen before the rows and tiles are read, because the main
        // screen refreshes from that result.
        backTo(main, add);
        // The camera answered the OTA query with a payload starting with 1, and the saved row must
        // show ota = 1 under the given nickname.
        assertEquals(1, rows("device", "dev_uid = ? AND dev_nickname = ? AND ota = 1 AND dev_type = 0", UID, "Porch"));
        assertEquals(Collections.singletonList("Porch"), tiles(main));
        // Registering with the push server happens off the main thread, so the test polls for it
        // instead of asserting at once.
        await(() -> servers.push.mappedUids().contains(UID));
    }

    @Test
    public void lanSearchListsTheDevicesAndRefusesOneAlreadyAdded() throws Exception {
        // The positional arguments mirror DeviceDatabase.addDevice; only the nickname, UID and
        // password matter here.
        new DeviceDatabase(app).addDevice("Garage", ADDED, "", "", "admin", "pwd123", 3, 0, 0, 0);
        NewMultiViewActivity main = AppStart.mainScreen();
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        // Both devices answer the LAN search on loopback with their own ports, so each reply is
        // told apart.
        StandInP2P.addDevice(ADDED, "admin", "pwd123").lan(ip, 32761);
        StandInP2P.addDevice(UID, "admin", "pwd123").lan(ip, 32762);
        Activity lan = addEntry(main, R.id.btn_devicetype_ipc, R.id.btn_Bcttr);

        ListView list = lan.findViewById(R.id.lv);
        // Waits until the list is shown and both devices are listed, which happens only after the
        // search replies come back.
        await(() -> list.isShown() && list.getAdapter().getCount() == 2);
        // a refresh finds a device that came since, and the search, which waits for answers,
        // leaves the screen free meanwhile
        StandInP2P.addDevice(KEYED, "admin", "pwd123").lan(ip, 32763);
        // The timing check proves that the refresh tap returns in under a second, so the search
        // does not block the main thread.
        long tapped = System.nanoTime();
        lan.findViewById(R.id.btn_refresh).performClick();
        assertTrue(System.nanoTime() - tapped < TimeUnit.SECONDS.toNanos(1));
        await(() -> list.getAdapter().getCount() == 3);
        // ListView creates row views only during layout, so row() would find no children without
        // measure and layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView addedUid = row(list, ADDED).findViewById(R.id.uid);
        // A device already in the database is listed, but shown disabled and in the "already
        // added" color.
        assertFalse(addedUid.isEnabled());
        assertEquals(app.getColor(R.color.color_custom_device_already_add), addedUid.getCurrentTextColor());
        tapRow(list, ADDED);
        // Tapping the added device must open nothing; getNextStartedActivity would return the
        // pending intent if the tap had started one.
        assertNull(shadowOf(lan).getNextStartedActivity());

        tapRow(list, UID);
        // Tapping a new device opens the form with its UID already filled in.
        assertEquals(UID, uidField((AddDeviceActivity) next(lan)));
    }

    @Test
    public void qrCodeInAnAlbumPictureFillsTheUid() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        Activity scanner = scanner(main);
        // Encodes UID as a 300×300 QR matrix, which is then copied pixel by pixel into an RGB
        // image: set bits become black and clear bits white.
        BitMatrix code = new QRCodeWriter().encode(UID, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // The path must be set before the provider is registered and queried, because Album.query
        // returns whatever picture holds at that moment.
        Album.picture = folder.newFile("code.png").getPath();
        assertTrue(ImageIO.write(image, "png", new File(Album.picture)));
        // Registers Album under the MediaStore authority, so the scanner's lookup of the picked
        // URI reaches it.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);

        scanner.findViewById(R.id.tv_album).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The id 7 is arbitrary, since Album.query ignores the URI and always returns the picture
        // path.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        // Decoding runs off the main thread, so the test waits for the scanner to start the form.
        await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertEquals(UID, uidField((AddDeviceActivity) next(scanner)));
    }

    @Test
    @Config(shadows = BackCamera.class)
    public void qrCodeInTheCameraPreviewFillsTheUid() throws Exception {
        // Camera 0 must be known as a back camera before the scanner opens it; BackCamera.open()
        // uses id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        NewMultiViewActivity main = AppStart.mainScreen();
        Activity scanner = scanner(main);

        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Copies the callback list because a callback may change it, then fires surfaceCreated by
        // hand, which is what makes the scanner open the camera.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        Camera.Size size = BackCamera.opened.getParameters().getPreviewSize();
        // The QR square is sized to the preview height so that it fits in the frame's left part.
        BitMatrix code = new QRCodeWriter().encode(UID, BarcodeFormat.QR_CODE, size.height, size.height);
        // A YUV preview frame holds width*height luma bytes plus half as much chroma; for example,
        // 640×480 gives 460800 bytes. The chroma bytes are set to 128, a neutral value.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int x = 0; x < size.width; x++) {
            for (int y = 0; y < size.height; y++) {
                // Only the luma plane is written. Columns at or beyond the height fall outside the
                // square and stay white (255).
                frame[y * size.width + x] = x < size.height && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Delivers the frame through the callback the scanner registered on the camera that
        // BackCamera kept.
        shadowOf(BackCamera.opened).invokePreviewCallback(frame);
        await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertEquals(UID, uidField((AddDeviceActivity) next(scanner)));
    }

    @Test
    public void apRouteSetsTheDeviceWifiAndSavesItOnceTheDeviceAccepts() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        // The network list payload is a 4-byte header with the count in byte 0, followed by
        // 36-byte entries. Each entry has its name in the first 32 bytes and two more bytes after
        // it. Here the second entry, "Office", starts at 4 + 36 = 40, with its extra bytes set to
        // 1 and 4.
        byte[] networks = new byte[4 + 2 * 36];
        networks[0] = 2;
        System.arraycopy("Home".getBytes(), 0, networks, 4, 4);
        System.arraycopy("Office".getBytes(), 0, networks, 40, 6);
        networks[40 + 32] = 1;
        networks[40 + 33] = 4;
        // The device is reachable on the LAN and answers the Wi-Fi list request with that payload.
        StandInP2P.Device device = camera(UID, "pwd123").lan(InetAddress.getLoopbackAddress().getHostAddress(), 32761)
                .reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, networks);
        // The no-network entry leads to the Wi-Fi setup route instead of the LAN search.
        Activity setUp = addEntry(main, R.id.btn_devicetype_ipc, R.id.btn_no_network);
        setUp.findViewById(R.id.btn_SetUpNext).performClick();
        await(() -> shadowOf(setUp).peekNextStartedActivity() != null);
        AddDeviceActivity add = (AddDeviceActivity) next(setUp);
        assertEquals(UID, uidField(add));

        submit(add, UID, "pwd123", "Porch");
        // On this route, submitting first asks the user to connect to the router instead of
        // saving.
        assertEquals(add.getString(R.string.txt_connect_router), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        await(() -> shadowOf(add).peekNextStartedActivity() != null);
        Activity wifi = next(add);
        ListView list = wifi.findViewById(R.id.lvWiFi);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Position 1 picks "Office", the second entry in the payload.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ((EditText) wifi.findViewById(R.id.edtPW)).setText("office-pass");
        wifi.findViewById(R.id.btn_WifiCon).performClick();

        await(() -> count(device, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ) == 1);
        byte[] setWifi = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, 0).payload;
        // The set-Wi-Fi payload carries the name in bytes 0-31 and the password in bytes 32-63,
        // padded with zeros (trim removes them). Bytes 64 and 65 must echo the chosen entry's two
        // bytes.
        assertEquals("Office", new String(setWifi, 0, 32).trim());
        assertEquals("office-pass", new String(setWifi, 32, 32).trim());
        assertEquals(1, setWifi[64]);
        assertEquals(4, setWifi[65]);
        // Nothing may be saved until the device accepts the new network.
        assertEquals(0, rows("device", null));
        // A result of 1 shows an open session that takes the accepting reply, in contrast to the 0
        // expected once the screens close.
        assertEquals(1, device.pushIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP, new byte[4]));
        await(() -> rows("device", null) == 1);
        // the Wi-Fi screen closes 10 s after the device accepted
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        // backTo asserts that each screen from the Wi-Fi screen down is finishing, which holds
        // only after the 10-second delay has run.
        backTo(main, wifi);
        // the closed screens keep no session to the device
        assertEquals(0, device.pushIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP, new byte[4]));
        assertEquals(1, rows("device", "dev_uid = ? AND dev_nickname = ? AND ota = 1", UID, "Porch"));
        assertEquals(Collections.singletonList("Porch"), tiles(main));
    }

    // ---- faults ----

    @Test
    public void aDvrIsSavedOnceWithItsChannels() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        // The stream list payload is a 4-byte header with the count 4 in byte 0, followed by four
        // 4-byte entries; entry i has i in its second byte (offset 5 + i*4), giving channels 0-3.
        byte[] streams = new byte[4 + 4 * 4];
        streams[0] = 4;
        for (int i = 0; i < 4; i++) {
            streams[5 + i * 4] = (byte) i;
        }
        StandInP2P.Device device = camera(UID, "pwd123")
                .reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP, streams);
        AddDeviceActivity add = manualForm(main, R.id.btn_devicetype_dvr);

        // A snapshot of the threads before submitting, so that only the ThreadStartDev threads
        // this submit starts are joined.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        submit(add, UID, "pwd123", "Recorder");
        // the phone's main thread is busy until the device has let the app in: the session's and
        // the channel's reports wait for it together
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new start thread is joined for up to 10 s, so its reports have arrived before
            // the looper is run.
            if (thread instanceof ThreadStartDev && !running.contains(thread)) {
                thread.join(10000);
            }
        }
        await(add::isFinishing);
        backTo(main, add);

        // The DVR route must give dev_type = 2, a single device row and one channel row per listed
        // stream.
        assertEquals(1, rows("device", "dev_uid = ? AND dev_type = 2", UID));
        assertEquals(4, rows("channel", "dev_uid = ?", UID));
        // One stream query shows that the channels were fetched once, not once per report.
        assertEquals(1, count(device, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ));
    }

    @Test
    public void theAuthKeyIsStoredUnderTheUidOfTheAddedDevice() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        // With authKey set, the device expects the key on connect, as the live view check below
        // relies on.
        camera(KEYED, "pwd123").authKey("key-1234");
        AddDeviceActivity add = manualForm(main, R.id.btn_devicetype_ipc);

        authKey(add, "key-1234");
        submit(add, KEYED, "pwd123", "Porch");
        await(add::isFinishing);
        backTo(main, add);
        // Both preference entries are keyed by the added device's UID: a flag saying a key is
        // used, and the key itself.
        assertEquals(Boolean.TRUE, SharedPrefs.get(app, KEYED + "_auth_key", false));
        assertEquals("key-1234", SharedPrefs.get(app, KEYED + "_auth_key_value", ""));

        // the live view connects with it to the device, which refuses a connect without its key
        ActivityController<LiveViewNewActivity> live = Robolectric.buildActivity(LiveViewNewActivity.class,
                AppStart.tapTile(main, 0)).setup();
        await(() -> AppStart.visibleTexts(live.get().getWindow().getDecorView()).contains(app.getString(R.string.connstus_connected)));
        // Closes the live view through its lifecycle so it does not outlive the test.
        live.pause().stop().destroy();
    }

    @Test
    public void aCameraLeftWhileItsFirmwareIsAskedIsNotSaved() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        // a camera that does not answer the OTA query
        StandInP2P.Device device = StandInP2P.addDevice(UID, "admin", "pwd123");
        AddDeviceActivity add = manualForm(main, R.id.btn_devicetype_ipc);

        submit(add, UID, "pwd123", "Porch");
        await(() -> count(device, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ) == 1);
        // Leaving while the query is pending must drop the add. The controller then takes the
        // screen through destroy, as the system would.
        add.onBackPressed();
        controllers.get(add).pause().stop().destroy();
        // Moves the clock 5 s so that any delayed work left by the form would run before the
        // database is checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(0, rows("device", null));
        // the closed screen keeps no session to the device
        assertEquals(0, device.pushIOCtrl(0, OTA_SUPPORT_RESP, new byte[4]));
    }

    // ---- refusals ----

    @Test
    public void theFormRefusesWhatCannotBeAdded() throws Exception {
        new DeviceDatabase(app).addDevice("Garage", ADDED, "", "", "admin", "pwd123", 3, 0, 0, 0);
        NewMultiViewActivity main = AppStart.mainScreen();
        camera(UID, "pwd123");
        camera(KEYED, "pwd123").authKey("key-1234");
        AddDeviceActivity add = manualForm(main, R.id.btn_devicetype_ipc);

        // With an empty nickname the done button stays disabled, so no submit is possible.
        fill(add, UID, "pwd123", "");
        assertFalse(add.findViewById(R.id.btn_done).isEnabled());
        // Each refusal fills the form, submits, reads the dialog text and taps OK, so the form
        // stays open for the next case. The order matters, since the auth-key cases rely on the
        // switch being left on.
        refused(add, UID, "   ", "Porch", R.string.tips_all_field_can_not_empty);
        refused(add, "ADDCAMERA", "pwd123", "Porch", R.string.tips_dev_uid_character);
        refused(add, UID, "pwd123", "Garage", R.string.txt_add_camera_name_already_exists);
        refused(add, UID, "wrong", "Porch", R.string.add_device_pwd_incorrect);
        refused(add, "UNKNOWN0000000000003", "pwd123", "Porch", R.string.txtTimeout);
        // An empty key with the switch on is refused before any connection is tried.
        authKey(add, "");
        refused(add, KEYED, "pwd123", "Porch", R.string.please_enter_authkey);
        authKey(add, "key-0000");
        refused(add, KEYED, "pwd123", "Porch", R.string.wrong_authkey);
        // A UID already in the database is refused as a duplicate, after the checks above pass.
        refused(add, ADDED, "pwd123", "Porch", R.string.txt_add_camera_duplicated);

        backTo(main, add);
        // After all the refusals, the form returns the result code 21 to the screen that opened
        // it.
        assertEquals(21, shadowOf(callers.get(add)).getResultCode());
        // Only the pre-stored Garage row remains, so no refused submit saved anything.
        assertEquals(1, rows("device", null));
        assertEquals(Collections.singletonList("Garage"), tiles(main));
    }

    // ---- helpers ----

    /** A camera on the stand-in network with the view account "admin", answering the OTA query. */
    private static StandInP2P.Device camera(String uid, String password) {
        // The reply payload {1, 0, 0, 0} makes the device answer the app's OTA query.
        return StandInP2P.addDevice(uid, "admin", password)
                .reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ, OTA_SUPPORT_RESP, new byte[]{1, 0, 0, 0});
    }

    /**
     * Counts the received IO controls of one type, so repeated or missing requests show up as
     * numbers.
     */
    private static int count(StandInP2P.Device device, int type) {
        int n = 0;
        for (StandInP2P.IOCtrl ioCtrl : device.received()) {
            n += ioCtrl.type == type ? 1 : 0;
        }
        return n;
    }

    /** The QR scanner, reached from the network entry with the camera permission granted. */
    private Activity scanner(NewMultiViewActivity main) throws Exception {
        // The QR button sits on the LAN search screen reached from the network entry.
        Activity lan = addEntry(main, R.id.btn_devicetype_ipc, R.id.btn_Nbcttr);
        lan.findViewById(R.id.btn_QRCode).performClick();
        // Two permission requests are answered: the LAN screen's request before the scanner opens,
        // then the scanner's own request.
        grant(lan);
        Activity scanner = next(lan);
        grant(scanner);
        return scanner;
    }

    /** The user allows what the screen last asked for, in the system's permission dialog. */
    private void grant(Activity screen) {
        // Robolectric records a permission request as a started intent with this action, so the
        // test checks and takes it before reading the request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Grants the permissions in the shadow app first, so later checks of them also pass.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // all PERMISSION_GRANTED (0)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    private static View row(ListView list, String uid) {
        // Only laid-out child views are searched, so the list must be measured and laid out first.
        // If no row shows the UID, an AssertionError names it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (uid.equals(((TextView) list.getChildAt(i).findViewById(R.id.uid)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(uid + " not listed");
    }

    private static void tapRow(ListView list, String uid) {
        View row = row(list, uid);
        // Takes the adapter position from the view, since child index and adapter position differ
        // once the list scrolls.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static String uidField(AddDeviceActivity add) {
        return ((EditText) add.findViewById(R.id.edtUID)).getText().toString();
    }

    /** Main screen: "+", the device type, then an entry of the add sheet; gives the screen it opens. */
    private Activity addEntry(NewMultiViewActivity main, int type, int entry) throws Exception {
        // The plus button opens a dialog for the device type, and tapping a type opens a second
        // dialog whose entry is tapped next.
        main.findViewById(R.id.btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(type).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        return next(main);
    }

    /** The form for a device on the network, reached by its manual-entry button. */
    private AddDeviceActivity manualForm(NewMultiViewActivity main, int type) throws Exception {
        Activity lan = addEntry(main, type, R.id.btn_Nbcttr);
        // The manual button opens the form with the UID left for the test to type.
        lan.findViewById(R.id.btn_manual).performClick();
        return (AddDeviceActivity) next(lan);
    }

    /** Opens the screen the given one started, remembering how, for its result. */
    private Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the screen's queue, so each started screen
        // can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from.getClass().getSimpleName(), intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity screen = controller.get();
        controllers.put(screen, controller);
        // The three maps are what backTo and the tests later use to return results and destroy
        // this screen.
        callers.put(screen, from);
        openedBy.put(screen, intent);
        return screen;
    }

    /**
     * Hands each finished screen's result to its caller and destroys the screen, as the system
     * does, down to the main screen.
     */
    private void backTo(Activity main, Activity top) {
        // Follows callers from the top screen down to main, so every screen on the way must have
        // been opened through next().
        for (Activity screen = top; screen != main; screen = callers.get(screen)) {
            assertTrue(screen.getClass().getSimpleName() + " still open", screen.isFinishing());
            // The result goes back before the screen is destroyed, paired with the intent that
            // opened it, as the caller's onActivityResult expects.
            shadowOf(callers.get(screen)).receiveResult(openedBy.get(screen),
                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            controllers.get(screen).pause().stop().destroy();
        }
    }

    /** The nicknames on the main screen's tiles. */
    private static List<String> tiles(NewMultiViewActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // RecyclerView binds item views only during layout, so visibleTexts would find no tiles
        // without measure and layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return AppStart.visibleTexts(list);
    }

    private static void fill(AddDeviceActivity add, String uid, String password, String nickname) {
        ((EditText) add.findViewById(R.id.edtUID)).setText(uid);
        ((EditText) add.findViewById(R.id.edtSecurityCode)).setText(password);
        ((EditText) add.findViewById(R.id.edtNickName)).setText(nickname);
    }

    private static void submit(AddDeviceActivity add, String uid, String password, String nickname) {
        fill(add, uid, password, nickname);
        // A disabled button ignores performClick, so submitting with an empty field does nothing.
        add.findViewById(R.id.btn_done).performClick();
    }

    /** Submits the form and finds it refused with that message, which the user confirms. */
    private static void refused(AddDeviceActivity add, String uid, String password, String nickname, int message)
            throws InterruptedException {
        submit(add, uid, password, nickname);
        // dialogText waits for a showing dialog, so a refusal that arrives after a device round
        // trip is still caught.
        assertEquals(add.getString(message), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
    }

    /** Turns the auth-key switch on and types the key. */
    private static void authKey(AddDeviceActivity add, String key) {
        Switch authKey = add.findViewById(R.id.switch_use_authkey);
        // The switch is clicked only when it is off, so calling authKey twice leaves it on instead
        // of toggling it off.
        if (!authKey.isChecked()) {
            authKey.performClick();
        }
        ((EditText) add.findViewById(R.id.edit_authkey)).setText(key);
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds: the stand-in
     * devices answer at once, well before any of the screens' timeouts would fire.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time; the looper's clock stays put, so no screen timeout fires
        // while the test waits.
        long deadline = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            // If the condition is still unmet after 10 s, the test fails with a message instead of
            // hanging.
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The message of the dialog over the screen, once one shows. */
    private static String dialogText() throws InterruptedException {
        // Waits for the latest dialog to be showing, because a dismissed earlier dialog would
        // still be returned as the latest.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_text)).getText().toString();
    }

    /** The phone's media store, as far as the picker's answer goes: the picked picture's file. */
    public static class Album extends ContentProvider {
        /**
         * Set by the test before the provider is registered; it is the file path the picker result
         * resolves to.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns one row with only the DATA column, holding the picture path,
            // whatever URI, projection or selection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Always reports PNG, which matches the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The album takes no writes: insert returns no URI, and delete and update change no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's back camera, kept by the test to hand it a preview frame. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        /**
         * The last camera opened through open(), kept static so the test can feed it a preview
         * frame.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // Opens camera 0, the id the test registered as the back camera; an open with no
            // argument lands here under this shadow.
            opened = ShadowCamera.open(0);
            return opened;
        }
    }

    private int rows(String table, String where, String... args) {
        // A new database handle per call, closed in finally, so counts read what the app committed
        // without keeping a connection open.
        SQLiteDatabase db = new DeviceDatabase(app).getDatabase();
        try {
            // With a null where clause and no arguments, every row in the table is counted.
            return (int) DatabaseUtils.queryNumEntries(db, table, where, args);
        } finally {
            db.close();
        }
    }
}

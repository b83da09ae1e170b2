/*
 * Drives the DVR grid screens end to end under Robolectric. Each test stores a DVR in
 * DeviceDatabase, and optionally a camera and channel rows. It then registers a matching device on
 * StandInP2P with canned replies and opens the grid from the main screen's first tile. Finally it
 * taps views and checks database rows, the commands the device received, and the frames that reach
 * each VideoMonitor. Every test goes through openGrid first, because that sets the main and dvr
 * fields the other helpers read. Helpers that read views lay the window out first so RecyclerView
 * holders exist, and most taps idle the main looper so posted work runs before the asserts.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInP2P;
import com.tutk.IOTC.VideoMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The DVR grid (ChannelViewActivity) and the screens it opens, reached from the main screen's DVR
 * tile, with the stand-in DVR answering (809 four streams, 1457 their names) and streaming.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrGridTest extends ServerScreenTest {
    /**
     * The DVR's UID in both the database and StandInP2P; rows() and storedDevice() filter by it,
     * and the recording test builds its file path from it.
     */
    private static final String UID = "STANDINDVR0000000001";
    /**
     * Indexed by channel number: openGrid writes NAMES[i] into the 1457 reply and names stored
     * rows with it, so a row "3,1" becomes Hall on channel 3 in monitor slot 1.
     */
    private static final String[] NAMES = {"Front door", "Garage", "Backyard", "Hall"};
    /**
     * Expected rows after saveHallFirst, formatted as rows() builds them: Hall takes monitor 0,
     * the other three move down one slot, and each keeps its channel index.
     */
    private static final List<String> HALL_FIRST = Arrays.asList("Hall 3 0", "Front door 0 1", "Garage 1 2", "Backyard 2 3");
    /**
     * Set by openGrid; sent(), awaitSent() and feed() read dvr, and reopen() taps main's first
     * tile, so neither is usable before openGrid has run.
     */
    private StandInP2P.Device dvr;
    private NewMultiViewActivity main;



    /**
     * The DVR stored with that password (then a camera of that name unless null, and the channel
     * rows "channel,monitor" as the grid saved them); the stand-in DVR has the device password and
     * answers 808 and 1456. Taps the DVR tile.
     */
    private ChannelViewActivity openGrid(String stored, String device, String camera, String... rows) throws Exception {
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        // The 2 passed here comes back as the dev_type extra checked in the event-list test; the
        // grid is reached from tile 0, so this DVR must be the device on that tile.
        db.addDevice("Shop DVR", UID, "", "", "admin", stored, 0, 0, 2, 0);
        if (camera != null) {
            // Stored under a different UID only so a rename test has an existing name to collide
            // with.
            db.addDevice(camera, "STANDINCAM0000000002", "", "", "admin", "pass1234", 0, 0, 0, 0);
        }
        for (String row : rows) {
            // Each row is "channel,monitor": the first character is the channel digit and
            // everything after the comma is the monitor, so "3,-1" stores Hall on channel 3 with
            // monitor -1; only single-digit channels parse this way.
            int channel = row.charAt(0) - '0';
            db.addChannel(UID, NAMES[channel], channel, Integer.parseInt(row.substring(2)));
        }
        main = AppStart.mainScreen();
        // The device password may differ from the stored one; that mismatch is how the
        // wrong-password test is set up.
        dvr = StandInP2P.addDevice(UID, "admin", device);
        // Request 808 is answered with 809 carrying this fixed payload.
        dvr.reply(808, 809, new byte[]{4, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 3, 3, 0, 0});
        // The 1457 payload is a 4-byte head, then 28 bytes per channel: the channel number at the
        // record's start and its name 4 bytes later. For i = 2 the index byte lands at 60 and
        // Backyard fills 64 to 71. Unwritten bytes stay zero, so each name is followed by zero
        // bytes.
        byte[] names = new byte[4 + 4 * 28];
        for (int i = 0; i < 4; i++) {
            names[4 + i * 28] = (byte) i;
            System.arraycopy(NAMES[i].getBytes(), 0, names, 8 + i * 28, NAMES[i].length());
        }
        dvr.reply(1456, 1457, names);
        // The tap returns an intent, and AppStart.open starts the activity it names; the cast
        // fails if tile 0 is not the DVR.
        return (ChannelViewActivity) AppStart.open(AppStart.tapTile(main, 0));
    }

    /** The grid of the DVR stored with its right password, once it connected and listed the channels. */
    private ChannelViewActivity connectedGrid(String... rows) throws Exception {
        return listed(openGrid("pass1234", "pass1234", null, rows));
    }

    /**
     * Polls for up to ten seconds until the loading layout is gone and rows() holds four rows,
     * none starting with CH, so tests see the names from the 1457 reply.
     */
    private ChannelViewActivity listed(ChannelViewActivity grid) throws InterruptedException {
        AppStart.waitFor(() -> grid.findViewById(R.id.layout_loading).getVisibility() == View.GONE
                && rows().size() == 4 && rows().stream().noneMatch(row -> row.startsWith("CH")), 10000);
        return grid;
    }

    /** Back on the grid, then the DVR tile again. */
    private ChannelViewActivity reopen(ChannelViewActivity grid) throws Exception {
        // Back goes straight to onKeyDown, and the new grid from the second tap must finish
        // listing before it is returned.
        grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return listed((ChannelViewActivity) AppStart.open(AppStart.tapTile(main, 0)));
    }

    /** The DVR's channel rows in the order the grid reads them: "name channel monitor". */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication()).getDatabase();
        // No ORDER BY is given, so the list follows the cursor's order, which the tests compare
        // against.
        Cursor c = db.query("channel", new String[]{"channel_name", "channel_index", "channel_monitor"}, "dev_uid = ?", new String[]{UID}, null, null, null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
        }
        c.close();
        // Each call opens and closes its own database handle, because callers poll this repeatedly
        // inside waitFor.
        db.close();
        return rows;
    }

    /**
     * Returns "password nickname", for example "pass1234 Shop DVR", so one assertion covers both
     * renames and password changes; only the first matching row is read, and it must exist.
     */
    private static String storedDevice() {
        SQLiteDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication()).getDatabase();
        Cursor c = db.query("device", new String[]{"view_pwd", "dev_nickname"}, "dev_uid = ?", new String[]{UID}, null, null, null);
        c.moveToNext();
        String stored = c.getString(0) + " " + c.getString(1);
        c.close();
        db.close();
        return stored;
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 1920, then idles the looper.
     * RecyclerView binds its holders only after layout; until then
     * findViewHolderForAdapterPosition returns null for those positions.
     */
    private static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    /** The video view of each channel cell on the grid's first page, by the name the cell shows, slot by slot. */
    private static Map<String, VideoMonitor> cells(ChannelViewActivity grid) {
        layout(grid);
        // Only page 0 of pagerAdapter is read, so channels placed on later pages are not returned.
        RecyclerView page = grid.pagerAdapter.getItem(0).getView().findViewById(R.id.recyclerView);
        Map<String, VideoMonitor> cells = new LinkedHashMap<>();
        for (int i = 0; i < page.getAdapter().getItemCount(); i++) {
            View cell = page.findViewHolderForAdapterPosition(i).itemView;
            TextView name = cell.findViewById(R.id.channel_name);
            // Slots without a channel keep their name hidden and are skipped, so the map holds
            // only chosen channels; LinkedHashMap keeps slot order, which names() and the order
            // assertions rely on.
            if (name.isShown()) {
                cells.put(name.getText().toString(), cell.findViewById(R.id.mVideoMonitor));
            }
        }
        return cells;
    }

    private static List<String> names(ChannelViewActivity grid) {
        // For example, after saveHallFirst this returns Hall, Front door, Garage, Backyard.
        return new ArrayList<>(cells(grid).keySet());
    }

    /**
     * Idling after the click lets handlers and anything they post, such as dialogs or activity
     * starts, run before the next assertion.
     */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up on the view, then the double-tap wait. */
    private static void touch(View view) {
        // Both events share one down time, and the up comes 50 ms later at the same point, making
        // a short tap; 500 ms of looper time then passes.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns whichever dialog was shown last, so it must be read right after the action that
     * shows the wanted dialog.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the texts into the dialog's fields (ids, texts alternating) and taps its OK. */
    private static void enter(Dialog dialog, Object... idsAndTexts) {
        // Arguments come in pairs, an Integer view id and then its String text; an odd count or
        // the wrong types throw.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the latest message dialog; taps its button. */
    private static String message() {
        Dialog dialog = dialog();
        String text = ((TextView) dialog.findViewById(R.id.tv_dialog_text)).getText().toString();
        // Tapping the message's button closes it, so the password tests can go on to enter text
        // into the next dialog.
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    /** Taps the name, enters nothing (refused with a message), taps it again and enters a taken name (refused with a toast). */
    private static void refuseEmptyAndTakenNames(Activity screen, int name, String taken) {
        // After the empty entry, message() closes the refusal message, so the name is tapped again
        // to show an edit dialog for the taken name. That refusal is only a toast, so callers'
        // next dialog() still returns this edit dialog for a valid name.
        tap(screen, name);
        enter(dialog(), R.id.edtText, "");
        assertEquals("All fields must be filled in", message());
        tap(screen, name);
        enter(dialog(), R.id.edtText, taken);
        assertEquals("A device with this name already exists", ShadowToast.getTextOfLatestToast());
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; the value is
     * cast unchecked to whatever type the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Commands of that type the DVR received, as their first payload byte (the channel). */
    private List<Integer> sent(int type) {
        List<Integer> channels = new ArrayList<>();
        // Walks everything the device has received so far, keeping the first payload byte of each
        // command of that type; a repeat for one channel appears twice, which awaitSent counts.
        for (StandInP2P.IOCtrl c : dvr.received()) {
            if (c.type == type) {
                channels.add((int) c.payload[0]);
            }
        }
        return channels;
    }

    /**
     * Polls for up to ten seconds until at least count commands of that type went to that channel.
     * Counting, rather than checking presence, lets openLive wait for a second 512 on the same
     * channel.
     */
    private void awaitSent(int type, int channel, int count) throws InterruptedException {
        AppStart.waitFor(() -> sent(type).stream().filter(c -> c == channel).count() >= count, 10000);
    }

    /**
     * The edit button starts the picker through an intent the shadow records; laying it out makes
     * its list holders available to saveHallFirst.
     */
    private SelectChannelActivity openPicker(ChannelViewActivity grid) throws Exception {
        tap(grid, R.id.btn_edit_channel);
        SelectChannelActivity picker = (SelectChannelActivity) AppStart.open(shadowOf(grid).getNextStartedActivity());
        layout(picker);
        return picker;
    }

    /** Chooses every channel one by one, drags Hall (last) to the top and saves. */
    private static void saveHallFirst(SelectChannelActivity picker) throws Exception {
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Each of the four rows is clicked in list order before the drag.
        for (int i = 0; i < 4; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.channel_lyt).performClick();
        }
        // The drag runs through the picker's private touchCallback instead of touch events: onMove
        // moves Hall from position 3 to 0, and clearView ends the drag as a release would.
        ItemTouchHelper.Callback drag = field(picker, "touchCallback");
        RecyclerView.ViewHolder hall = list.findViewHolderForAdapterPosition(3);
        drag.onMove(list, hall, list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, hall);
        tap(picker, R.id.btn_save);
    }

    /** Taps the cell showing that channel; opens the live view the grid starts once it stopped its streams. */
    private DvrLiveViewNewActivity openLive(ChannelViewActivity grid, String name, int channel) throws Exception {
        // The order matters. The cell must have had its first 512 before it is touched. The live
        // intent is captured before waiting for the grid's 513. The live screen counts as ready
        // only once a second 512 for the channel has arrived.
        awaitSent(512, channel, 1);
        // cells() finds the cell by its shown name; a channel with no cell has no entry, so this
        // would touch null.
        touch(cells(grid).get(name));
        Intent live = shadowOf(grid).getNextStartedActivity();
        awaitSent(513, channel, 1);
        DvrLiveViewNewActivity view = (DvrLiveViewNewActivity) AppStart.open(live);
        layout(view);
        awaitSent(512, channel, 2);
        return view;
    }

    /**
     * Base frame. feed() appends the channel as one extra byte at index FRAME.length, the byte
     * tests read back from frmData and from the recorded file.
     */
    private static final byte[] FRAME = {0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, 1, 0, 0, 0, 1, 0x65};

    /** One H.264 I-frame (SPS, PPS, slice) ending in the channel number. */
    private int feed(int channel) {
        // Copies, so FRAME itself never changes; for channel 3 the frame is the 19 bytes of FRAME
        // followed by 3, 20 bytes in all.
        byte[] frame = Arrays.copyOf(FRAME, FRAME.length + 1);
        frame[FRAME.length] = (byte) channel;
        // Returns what feedVideo reports; every caller asserts 1 before waiting for the frame to
        // arrive.
        return dvr.feedVideo(channel, 78, true, frame);
    }

    /**
     * With no rows stored, connecting saves one row per channel with monitor -1, and no cell shows
     * a name, so cells() is empty.
     */
    @Test
    public void connectListsTheDvrChannelsAllHiddenUntilChosen() throws Exception {
        ChannelViewActivity grid = connectedGrid();
        assertEquals(Arrays.asList("Front door 0 -1", "Garage 1 -1", "Backyard 2 -1", "Hall 3 -1"), rows());
        assertTrue(AppStart.visibleTexts(grid.getWindow().getDecorView()).contains("Online"));
        assertEquals(0, cells(grid).size());
    }

    @Test
    public void framesOfEachChosenChannelReachItsCell() throws Exception {
        // Only rows with a monitor get cells, ordered by monitor: Garage in slot 0, then Hall in
        // slot 1.
        Map<String, VideoMonitor> cells = cells(connectedGrid("0,-1", "1,0", "2,-1", "3,1"));
        assertEquals(Arrays.asList("Garage", "Hall"), new ArrayList<>(cells.keySet()));
        for (int channel : new int[]{1, 3}) {
            // Each channel is fed only after its 512 arrived, and the marker byte in each cell's
            // first frame shows the frame reached the right cell.
            awaitSent(512, channel, 1);
            assertEquals(1, feed(channel));
        }
        AppStart.waitFor(() -> !cells.get("Garage").mFrmList.isEmpty() && !cells.get("Hall").mFrmList.isEmpty(), 10000);
        assertEquals(1, cells.get("Garage").mFrmList.getFirst().frmData[FRAME.length]);
        assertEquals(3, cells.get("Hall").mFrmList.getFirst().frmData[FRAME.length]);
    }

    /**
     * Each layout button is tapped, and a second of looper time passes before the slot count of 2,
     * 6 or 9 is checked; after reopening the count must still be 9.
     */
    @Test
    public void layoutsSwitchAndAreKeptForTheDvr() throws Exception {
        ChannelViewActivity grid = connectedGrid();
        int[] buttons = {R.id.view2_btn, R.id.view6_btn, R.id.view9_btn};
        int[] slots = {2, 6, 9};
        for (int i = 0; i < 3; i++) {
            tap(grid, buttons[i]);
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertEquals(slots[i], slots(grid));
        }
        assertEquals(9, slots(reopen(grid)));
    }

    /** The slots (empty or not) on the grid's first page. */
    private static int slots(ChannelViewActivity grid) {
        // Counts adapter items, so empty slots count too, unlike in cells().
        layout(grid);
        RecyclerView page = grid.pagerAdapter.getItem(0).getView().findViewById(R.id.recyclerView);
        return page.getAdapter().getItemCount();
    }

    @Test
    public void chosenChannelsAreSavedInTheDraggedOrderAndTheGridFollows() throws Exception {
        ChannelViewActivity grid = connectedGrid();
        SelectChannelActivity picker = openPicker(grid);
        // Tapping Select all twice returns the button to its first label before the rows are
        // chosen one by one.
        tap(picker, R.id.btn_select);
        assertEquals("Clear", ((TextView) picker.findViewById(R.id.btn_select)).getText().toString());
        tap(picker, R.id.btn_select);
        assertEquals("Select all", ((TextView) picker.findViewById(R.id.btn_select)).getText().toString());
        // Saving must finish the picker, store HALL_FIRST, and reorder the grid's cells to match
        // without reopening it.
        saveHallFirst(picker);
        assertTrue(picker.isFinishing());
        assertEquals(HALL_FIRST, rows());
        assertEquals(Arrays.asList("Hall", "Front door", "Garage", "Backyard"), names(grid));
    }

    /**
     * Only Hall is chosen, after the drag, and it must be saved with monitor 0 and its own channel
     * 3 while the rest keep -1. A click that reached the channel at position 0 before the drag
     * would choose Front door instead.
     */
    @Test
    public void aRowTappedAfterItWasDraggedChoosesTheChannelItShows() throws Exception {
        SelectChannelActivity picker = openPicker(connectedGrid());
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        ItemTouchHelper.Callback drag = field(picker, "touchCallback");
        RecyclerView.ViewHolder hall = list.findViewHolderForAdapterPosition(3);
        drag.onMove(list, hall, list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, hall);
        layout(picker);
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Hall", ((TextView) top.findViewById(R.id.channel_name)).getText().toString());
        top.findViewById(R.id.channel_lyt).performClick();
        tap(picker, R.id.btn_save);
        assertEquals(Arrays.asList("Hall 3 0", "Front door 0 -1", "Garage 1 -1", "Backyard 2 -1"), rows());
    }

    /**
     * Reopening connects again and receives the 1457 names again; the stored order and monitors
     * must survive that.
     */
    @Test
    public void theSavedOrderIsKeptAtTheNextConnect() throws Exception {
        ChannelViewActivity grid = connectedGrid();
        saveHallFirst(openPicker(grid));
        ChannelViewActivity again = reopen(grid);
        assertEquals(HALL_FIRST, rows());
        assertEquals(Arrays.asList("Hall", "Front door", "Garage", "Backyard"), names(again));
    }

    /**
     * The stored camera named Porch cam makes "porch CAM" a taken name, so the check is expected
     * to ignore case. Nothing is stored until a valid name is entered, and the title bar then
     * shows the new nickname.
     */
    @Test
    public void theDvrIsRenamedFromTheGridButNotToAnEmptyOrTakenName() throws Exception {
        ChannelViewActivity grid = listed(openGrid("pass1234", "pass1234", "Porch cam"));
        refuseEmptyAndTakenNames(grid, R.id.bar_text, "porch CAM");
        assertEquals("pass1234 Shop DVR", storedDevice());
        enter(dialog(), R.id.edtText, "Warehouse");
        assertEquals("pass1234 Warehouse", storedDevice());
        assertEquals("Warehouse", ((TextView) grid.findViewById(R.id.bar_text)).getText().toString());
    }

    /**
     * The stored wrong999 differs from the device's pass1234, so the grid shows Wrong password.
     * After that message is closed, the password entered in the next dialog must be stored and
     * used to connect.
     */
    @Test
    public void aWrongPasswordIsAskedForSavedAndConnectedWith() throws Exception {
        ChannelViewActivity grid = openGrid("wrong999", "pass1234", null);
        AppStart.waitFor(() -> AppStart.visibleTexts(grid.getWindow().getDecorView()).contains("Wrong password"), 10000);
        message();
        enter(dialog(), R.id.edtText, "pass1234");
        listed(grid);
        assertEquals("pass1234 Shop DVR", storedDevice());
        assertTrue(AppStart.visibleTexts(grid.getWindow().getDecorView()).contains("Online"));
    }

    @Test
    public void aWeakPasswordIsChangedOnTheDvrOnlyWhenTheNewOnesMatch() throws Exception {
        // Both passwords are 1234 here, and after listing a message comes first and is closed
        // before the change dialog is used.
        ChannelViewActivity grid = listed(openGrid("1234", "1234", null));
        message();
        // 819 is set as the reply to 818 before any change is submitted.
        dvr.reply(818, 819, new byte[4]);
        Dialog change = dialog();
        enter(change, R.id.edtOldPassword, "1234", R.id.edtNewPassword, "word5678", R.id.edtConfirmPassword, "word5679");
        // A mismatched confirmation is refused on the phone: a message appears and no 818 is sent
        // at all.
        assertEquals("The new passwords do not match", message());
        assertTrue(sent(818).isEmpty());
        // The same dialog object is reused for the matching attempt.
        enter(change, R.id.edtOldPassword, "1234", R.id.edtNewPassword, "word5678", R.id.edtConfirmPassword, "word5678");
        AppStart.waitFor(() -> "word5678 Shop DVR".equals(storedDevice()), 10000);
        // The 818 payload holds the old password in bytes 0 to 31 and the new one in 32 to 63;
        // trim() drops the zero padding, since it strips every char up to a space.
        byte[] request = dvr.awaitIOCtrl(818, 1000).payload;
        assertEquals("1234", new String(request, 0, 32).trim());
        assertEquals("word5678", new String(request, 32, 32).trim());
        assertEquals("The password was changed", message());
    }

    /**
     * The live title is the channel name, and a frame marked 3 reaches its monitor; tapping sound
     * twice sends 768 and then 769 for channel 3.
     */
    @Test
    public void aTappedCellOpensItsLiveViewWhichStreamsAndListens() throws Exception {
        ChannelViewActivity grid = connectedGrid("1,0", "3,1");
        DvrLiveViewNewActivity live = openLive(grid, "Hall", 3);
        assertEquals("Hall", ((TextView) live.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, feed(3));
        VideoMonitor monitor = live.findViewById(R.id.mVideoMonitor);
        AppStart.waitFor(() -> !monitor.mFrmList.isEmpty(), 10000);
        assertEquals(3, monitor.mFrmList.getFirst().frmData[FRAME.length]);
        tap(live, R.id.btnSound);
        awaitSent(768, 3, 1);
        tap(live, R.id.btnSound);
        awaitSent(769, 3, 1);
    }

    /**
     * 1459 is set as the reply before renaming, and neither refusal may send 1458. The accepted
     * name goes to the device with channel 3 in the first payload byte. The row then becomes Porch
     * 3 1, keeping its channel and monitor.
     */
    @Test
    public void theChannelIsRenamedOnTheDvrButNotToAnEmptyOrTakenName() throws Exception {
        DvrLiveViewNewActivity live = openLive(connectedGrid("1,0", "3,1"), "Hall", 3);
        dvr.reply(1458, 1459, new byte[4]);
        refuseEmptyAndTakenNames(live, R.id.tvTitle, "Garage");
        assertTrue(sent(1458).isEmpty());
        enter(dialog(), R.id.edtText, "Porch");
        byte[] request = dvr.awaitIOCtrl(1458, 5000).payload;
        assertEquals(3, request[0]);
        AppStart.waitFor(() -> rows().contains("Porch 3 1"), 10000);
        assertEquals("Porch", ((TextView) live.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * The event list intent carries the DVR's uid, nickname, account, password, channel 3, and the
     * device type 2 stored by openGrid. The picker lists chosen channels in monitor order, then
     * the rest, then All. Picking row 0 returns clickpos 0, which leads to a 792 for channel 1,
     * Garage.
     */
    @Test
    public void theEventListGetsTheChannelAndItsPickerReturnsTheChosenOne() throws Exception {
        DvrLiveViewNewActivity live = openLive(connectedGrid("1,0", "3,1"), "Hall", 3);
        tap(live, R.id.btn_eventlist);
        Intent list = shadowOf(live).getNextStartedActivity();
        Bundle extras = list.getExtras();
        assertEquals(EventListNewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Arrays.asList(UID, "Shop DVR", "admin", "pass1234", 3, 2),
                Arrays.asList(extras.getString("dev_uid"), extras.getString("dev_nickname"), extras.getString("view_acc"),
                        extras.getString("view_pwd"), extras.getInt("camera_channel"), extras.getInt("dev_type")));
        Activity events = AppStart.open(list);
        tap(events, R.id.btn_channel);
        Intent pick = shadowOf(events).getNextStartedActivity();
        Activity picker = AppStart.open(pick);
        layout(picker);
        android.widget.ListView channels = picker.findViewById(R.id.mChannelList);
        assertEquals(Arrays.asList("Garage", "Hall", "Front door", "Backyard", "All"), AppStart.visibleTexts(channels));
        channels.getChildAt(0).findViewById(R.id.channel_lyt).performClick();
        tap(picker, R.id.btn_save);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(0, result.getIntExtra("clickpos", -1));
        shadowOf(events).receiveResult(pick, Activity.RESULT_OK, result);
        awaitSent(792, 1, 1);
    }

    @Test
    public void afterAllChannelsArePickedTheNextSearchCoversEveryChannel() throws Exception {
        DvrLiveViewNewActivity live = openLive(connectedGrid("1,0", "3,1"), "Hall", 3);
        // only the first channel answers a search: no events, last packet
        dvr.answer(792, request -> request.payload[0] == 0 ? new StandInP2P.IOCtrl(request.channel, 793,
                new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0}) : null);
        tap(live, R.id.btn_eventlist);
        Activity events = AppStart.open(shadowOf(live).getNextStartedActivity());
        tap(events, R.id.btn_channel);
        Intent pick = shadowOf(events).getNextStartedActivity();
        Activity picker = AppStart.open(pick);
        layout(picker);
        android.widget.ListView channels = picker.findViewById(R.id.mChannelList);
        // Row 4 is All, after the four channel names; once it is returned, a 792 for channel 0 is
        // awaited.
        channels.getChildAt(4).findViewById(R.id.channel_lyt).performClick();
        tap(picker, R.id.btn_save);
        shadowOf(events).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        awaitSent(792, 0, 1);

        // the filter's Apply searches again over the channels picked: all of them
        tap(events, R.id.iv_show_search);
        // The filter shows in its own window, not among the activity's views, so the last view
        // added to the window manager is searched for tv_apply.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(events.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(R.id.tv_apply).performClick();
        ShadowLooper.idleMainLooper();
        // Counts accumulate over the whole test, so two per channel are required for each of the
        // four channels.
        for (int channel = 0; channel < 4; channel++) {
            awaitSent(792, channel, 2);
        }

        // the channels that never answer end the search at its timeout, though one answered
        AppStart.waitFor(() -> events.findViewById(R.id.tv_no_result).isShown(), 10000);
        // 21 seconds of main-looper time pass so timeouts posted there can run; the loading layout
        // must then be gone even though channel 0 answered.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertEquals(View.GONE, events.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void aChannelIsRecordedToItsFile() throws Exception {
        DvrLiveViewNewActivity live = openLive(connectedGrid("1,0", "3,1"), "Hall", 3);
        // Recording needs write permission and free space: StatFs for external storage reports
        // 1,048,576 blocks, with 524,288 free and available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        assertEquals(1, feed(3));
        AppStart.waitFor(() -> !((VideoMonitor) live.findViewById(R.id.mVideoMonitor)).mFrmList.isEmpty(), 10000);
        // Index 0 of cameraList is taken to be the DVR's camera.
        Camera camera = InitCamActivity.cameraList.get(0);
        // The decoded size is set before recording is tapped.
        decoded(camera, 3);
        tap(live, R.id.buttonRecording);
        AppStart.waitFor(() -> camera.getLocalRecording(3).isRecording(), 10000);
        assertEquals(1, feed(3));
        // Channel 3 records under ClareVision/UID/CH4 in the app's external files dir, one above
        // the channel number; the first file listed there is used.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ClareVision/" + UID + "/CH4").listFiles()[0];
        // Waits until the file holds exactly the 20 bytes of the one frame fed after recording
        // started.
        AppStart.waitFor(() -> file.length() == FRAME.length + 1, 10000);
        tap(live, R.id.buttonRecording);
        AppStart.waitFor(() -> !camera.getLocalRecording(3).isRecording(), 10000);
        byte[] recorded = Files.readAllBytes(file.toPath());
        assertEquals(3, recorded[FRAME.length]);
    }

    /** What the phone's decoder reports after the first picture of the channel: its size. */
    private static void decoded(Camera camera, int channel) throws Exception {
        // getAVChannel is private, so it is reached by reflection; getField finds only public
        // fields, and mVideoWith and mVideoHeight are set to 640 by 480.
        Method av = Camera.class.getDeclaredMethod("getAVChannel", int.class);
        av.setAccessible(true);
        Object channelState = av.invoke(camera, channel);
        channelState.getClass().getField("mVideoWith").setInt(channelState, 640);
        channelState.getClass().getField("mVideoHeight").setInt(channelState, 480);
    }
}

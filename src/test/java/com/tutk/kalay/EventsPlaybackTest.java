/*
 * Walks a user from the main screen through a camera's live view to its event list and on into
 * playback, under Robolectric, with a device registered in StandInP2P that answers the app's
 * IOCTRLs. openEvents stores the camera, installs the device's answers and opens the event list.
 * The answers build the list reply from the range each request carries, echo play-control
 * commands, and give canned length and seek replies. The tests read the list rows, drive the
 * filter popup, or open an event through play, then check the screens and the IOCTRLs the device
 * received. The volatile fields are set by the tests and read by the answer callback, so a change
 * to listed or endFlag shapes the next reply.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInP2P;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Events and playback as a user reaches them: main screen, the camera's tile, its live view, the
 * event list, an event, its playback; the stand-in device lists events inside the requested range
 * (792/793) and plays the record on AV channel PLAY (794/795, 826/827, 828/829, frames).
 */
@RunWith(RobolectricTestRunner.class)
public class EventsPlaybackTest extends ServerScreenTest {
    static final String UID = "EVNT0000000000000001";
    static final String PWD = "Passw0rd!";
    /**
     * MOTION, FULL and SMART are the type bytes written into each listed entry, and rowsOf maps
     * them to row labels. PLAY is the channel the play-control answer returns for command 16, and
     * video is fed on it. HOUR is the spacing in seconds between listed events.
     */
    static final int MOTION = 1, FULL = 18, SMART = 22, PLAY = 1, HOUR = 3600;
    /**
     * Payload fed as a video frame. The tests only need it to reach the playback screen so its
     * position text updates.
     */
    static final byte[] FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};

    /**
     * Both are set by openEvents: the device whose answers the tests adjust, and the event list
     * activity reached from the live view.
     */
    StandInP2P.Device device;
    EventListNewActivity events;
    /** The start of the last requested range (epoch seconds); the events lie whole hours after it. */
    volatile long rangeStart;
    /** The event types the device lists for the next requests, oldest first (null: no answer); end flag on its packet. */
    volatile int[] listed;
    /**
     * Copied into byte 9 of each list reply. When it is false the app never gets the end mark and
     * must finish the search on its own timeout.
     */
    volatile boolean endFlag = true;


    @Test
    public void listsTheLastDaysEventsNewestFirst() throws Exception {
        openEvents(MOTION, FULL, SMART);
        byte[] request = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, 5000).payload;
        // The request carries the range end as an STimeDay in bytes 12..20; the answer reads the
        // start from bytes 4..12. The end must lie 24 hours after the start, within one second,
        // and within 30 s of the phone's clock.
        long stop = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(request, 12, 20)).getTimeInMillis() / 1000;
        assertTrue(stop - rangeStart - 24 * HOUR <= 1 && stop >= rangeStart + 24 * HOUR);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stop) < 30);
        // The events are listed oldest first at 1, 2 and 3 hours after the start, and the list
        // shows them newest first, so SMART at 3 h comes first.
        assertRows(SMART, 3, FULL, 2, MOTION, 1);
    }

    @Test
    public void filterPopupHidesTypesAndAppliesTheChosenStartDate() throws Exception {
        openEvents(MOTION, FULL, SMART);
        assertRows(SMART, 3, FULL, 2, MOTION, 1);
        View popup = openFilter();
        // The three taps hide full-time rows at once, before any apply.
        tap(popup, R.id.layout_event_type, R.id.layout_event_type_full, R.id.layout_event_type);
        assertRows(SMART, 3, MOTION, 1);

        // The wait below passes only if the next request starts exactly here: two days before the
        // old start, at the same hour and minute, with seconds set to zero.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(rangeStart * 1000);
        start.add(Calendar.DATE, -2);
        start.set(Calendar.SECOND, 0);
        tap(popup, R.id.layout_start_date);
        // The latest dialog after the start-date tap is the range dialog. The one after
        // btnStartDate is the DatePickerDialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        tap(picker.findViewById(R.id.btnStartDate));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(picker.findViewById(R.id.btnOK));
        tap(popup, R.id.tv_apply);
        AppStart.waitFor(() -> rangeStart == start.getTimeInMillis() / 1000, 5000);
        // After the new search the hidden type stays hidden. The hours are now counted from the
        // new rangeStart, because rowsOf reads it on every poll.
        assertRows(SMART, 3, MOTION, 1);
    }

    @Test
    public void quickFiltersKeepMotionOrTimedEvents() throws Exception {
        // Four events at 1 to 4 hours after the start, with two MOTION entries so that the motion
        // filter keeps two rows.
        openEvents(MOTION, FULL, SMART, MOTION);
        View popup = openFilter();
        tap(popup, R.id.layout_motion);
        // The motion filter keeps the events at 4 h and 1 h, newest first. The timed filter keeps
        // only FULL, and cancelling it brings back all four.
        assertRows(MOTION, 4, MOTION, 1);
        tap(popup, R.id.layout_timed);
        assertRows(FULL, 2);
        tap(popup, R.id.btn_cancel_timed);
        assertRows(MOTION, 4, SMART, 3, FULL, 2, MOTION, 1);
    }

    @Test
    public void resetShowsEveryTypeAgain() throws Exception {
        openEvents(MOTION, FULL, SMART);
        View popup = openFilter();
        // Hiding both full-time and smart leaves only the motion row.
        tap(popup, R.id.layout_event_type, R.id.layout_event_type_full, R.id.layout_event_type_smart, R.id.layout_event_type);
        assertRows(MOTION, 1);
        tap(popup, R.id.tv_reset);
        assertRows(SMART, 3, FULL, 2, MOTION, 1);
    }

    @Test
    public void eventsReceivedBeforeTheSearchTimeoutAreShown() throws Exception {
        // Without the end mark the rows can appear only after the app's search timeout.
        endFlag = false;
        openEvents(MOTION, FULL);
        device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, 5000);
        // Each round sleeps 20 ms and moves the main looper 250 ms ahead, so delayed main-thread
        // tasks such as the timeout run. The loop gives up after 10 s of real time.
        long deadline = System.currentTimeMillis() + 10000;
        while (rows().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertRows(FULL, 2, MOTION, 1);
        // Once the timeout has shown the rows, the loading spinner must be gone.
        assertEquals(View.GONE, events.findViewById(R.id.layout_loading).getVisibility());

        // the next search ends as a search does: its spinner goes when the device's last packet comes
        endFlag = true;
        listed = new int[]{SMART};
        tap(openFilter(), R.id.tv_reset);
        // SMART is the only listed event, so it lies 1 h after the new range start.
        assertRows(SMART, 1);
        AppStart.waitFor(() -> events.findViewById(R.id.layout_loading).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void aSearchTheDeviceLeftUnansweredDoesNotHoldTheNextOnesSpinner() throws Exception {
        openEvents(MOTION);
        assertRows(MOTION, 1);
        // A null list makes the answer return null, so the next request gets no reply.
        listed = null;
        tap(openFilter(), R.id.tv_apply);
        // The second list request, after the one sent when the list opened, is the one left
        // unanswered.
        AppStart.waitFor(() -> sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, 2) != null, 5000);

        listed = new int[]{FULL};
        tap(openFilter(), R.id.tv_apply);
        assertRows(FULL, 1);
        // The third search is answered with its end mark. Its spinner must go even though the
        // second search never ended.
        AppStart.waitFor(() -> events.findViewById(R.id.layout_loading).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void playbackPlaysTheEventWithItsTimesPausesSeeksAndEnds() throws Exception {
        openEvents(MOTION, FULL);
        // Position 0 is the newest row. With MOTION and FULL listed, that is FULL at 2 h, which is
        // why event below is rangeStart + 2 * HOUR.
        ActivityController<PlaybackNewActivity> controller = play(0, 0);
        PlaybackNewActivity playback = controller.get();
        long event = rangeStart + 2 * HOUR;
        // The first 794 is sent when playback opens. Its int at offset 4 is the command, 16 here,
        // and bytes 12..20 carry the event time as a UTC STimeDay.
        byte[] start = sent(794, 1).payload;
        assertEquals(16, Packet.byteArrayToInt_Little(start, 4));
        assertArrayEquals(timeDay(event), Arrays.copyOfRange(start, 12, 20));
        TextView position = (TextView) playback.findViewById(R.id.tv_start_time);

        // The frame is fed without a time. The shown position must equal the current clock minus
        // the event time, taken between before and after the feed. Since the range ends at about
        // now and starts 24 h before it, that is roughly 22 hours.
        long before = System.currentTimeMillis() / 1000;
        assertEquals(1, device.feedVideo(PLAY, 78, true, FRAME));
        AppStart.waitFor(() -> !"00:00:00 /".contentEquals(position.getText()), 5000);
        long shown = seconds(position.getText().toString());
        assertTrue(shown + " s", shown >= before - event && shown <= System.currentTimeMillis() / 1000 - event);
        // A frame stamped 5 s after the event shows 00:00:05.
        showsFrameAt(playback, event + 5, "00:00:05 /");

        View pause = playback.findViewById(R.id.btn_play_p);
        // The first tap pauses: the shot button turns off and the second 794 carries command 0.
        // The next tap resumes and sends the third 794.
        tap(pause);
        AppStart.waitFor(() -> !playback.findViewById(R.id.btn_shot_p).isEnabled(), 5000);
        assertEquals(0, Packet.byteArrayToInt_Little(sent(794, 2).payload, 4));
        tap(pause);
        AppStart.waitFor(() -> playback.findViewById(R.id.btn_shot_p).isEnabled(), 5000);

        seekTo(playback, 30, 0);
        // The seek request carries the target second, 30, as a little-endian int at offset 12.
        assertEquals(30, Packet.byteArrayToInt_Little(sent(828, 1).payload, 12));
        showsFrameAt(playback, event + 30, "00:00:30 /");

        // The device pushes an unasked 795 with command 7. The app answers with a fourth 794
        // carrying command 1 and shows the record-end toast.
        device.pushIOCtrl(0, 795, ints(7, 0));
        AppStart.waitFor(() -> sent(794, 4) != null, 5000);
        assertEquals(1, Packet.byteArrayToInt_Little(sent(794, 4).payload, 4));
        assertEquals(playback.getString(R.string.tips_play_record_end), ShadowToast.getTextOfLatestToast());

        // Back finishes the screen. Tearing it down sends a fifth 794, again with command 1.
        playback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(playback.isFinishing());
        controller.pause().stop().destroy();
        AppStart.waitFor(() -> sent(794, 5) != null, 5000);
        assertEquals(1, Packet.byteArrayToInt_Little(sent(794, 5).payload, 4));
    }

    @Test
    public void noEventsRefusedSeekAndOfflineDevice() throws Exception {
        // With no types the reply lists nothing, and the no-result text must show until a search
        // finds an event.
        openEvents();
        TextView noResult = events.findViewById(R.id.tv_no_result);
        AppStart.waitFor(noResult::isShown, 5000);
        listed = new int[]{MOTION};
        tap(openFilter(), R.id.tv_apply);
        assertRows(MOTION, 1);
        assertFalse(noResult.isShown());

        // play(0, 1) makes every seek answer carry status 1, and the test expects the app's
        // failure toast for it.
        PlaybackNewActivity playback = play(0, 1).get();
        seekTo(playback, 30, 1);
        AppStart.waitFor(() -> "跳转失败".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // Once the device goes offline, the event list shows its offline view, empties the rows
        // and turns off the filter button. The toast uses the disconnect string.
        device.online(false);
        AppStart.waitFor(() -> events.findViewById(R.id.tv_offline).isShown(), 10000);
        assertEquals(playback.getString(R.string.connstus_disconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
        assertFalse(events.findViewById(R.id.iv_show_search).isEnabled());
    }

    @Test
    public void aDragBeforeTheLengthIsKnownLeavesThePositionFollowingTheVideo() throws Exception {
        openEvents(MOTION, FULL);
        // The 826 request now goes unanswered, overriding the 60 s reply from openEvents. play
        // cannot be used here, because it waits for the length text.
        device.answer(826, request -> null);
        AppStart.waitFor(() -> list().getAdapter().getItemCount() > 0, 10000);
        tap(list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_layout_event));
        PlaybackNewActivity playback = Robolectric.buildActivity(PlaybackNewActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        while (!hasVideoStart() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("IPCAM_START on the play channel", hasVideoStart());

        SeekBar bar = (SeekBar) playback.findViewById(R.id.seek_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A drag with no progress change before the length is known: the position must keep
        // following the frames, and no seek request may be sent.
        listener.onStartTrackingTouch(bar);
        listener.onStopTrackingTouch(bar);
        showsFrameAt(playback, rangeStart + 2 * HOUR + 5, "00:00:05 /");
        assertNull(sent(828, 1));
    }

    /**
     * Main screen, the camera's tile, its live view once online, then the event list; the device
     * lists these types (oldest first, one hour apart from the range start) for each request.
     */
    private void openEvents(int... types) throws Exception {
        listed = types;
        // The camera is stored before the main screen opens, so its tile sits at position 0.
        new DeviceDatabase(RuntimeEnvironment.getApplication()).addDevice("Cam", UID, "", "", "admin", PWD, 0, 0, 1, 0);
        NewMultiViewActivity main = AppStart.mainScreen();
        device = StandInP2P.addDevice(UID, "admin", PWD);
        device.answer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, request -> {
            if (listed == null) {
                return null;
            }
            // Every answered request moves rangeStart. The expected rows and the event times in
            // the reply are both counted from it.
            rangeStart = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(request.payload, 4, 12)).getTimeInMillis() / 1000;
            // The reply is a 12-byte header followed by 12 bytes per event. Byte 9 is the end flag
            // and byte 10 the count. Each entry is an 8-byte STimeDay followed by its type byte.
            // For example, two events give 36 bytes, and the second entry starts at 24 with its
            // type at 32.
            byte[] reply = new byte[12 + 12 * listed.length];
            reply[9] = (byte) (endFlag ? 1 : 0);
            reply[10] = (byte) listed.length;
            for (int i = 0; i < listed.length; i++) {
                // Event i lies (i + 1) hours after the start, encoded in UTC by timeDay.
                System.arraycopy(timeDay(rangeStart + (i + 1) * HOUR), 0, reply, 12 + 12 * i, 8);
                reply[20 + 12 * i] = (byte) listed[i];
            }
            return new StandInP2P.IOCtrl(request.channel, 793, reply);
        });
        device.answer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, request -> {
            int command = Packet.byteArrayToInt_Little(request.payload, 4);
            // The answer echoes the command. For command 16 its second int is PLAY, which
            // hasVideoStart then looks for as the channel of the app's IPCAM_START; other commands
            // get 0.
            return new StandInP2P.IOCtrl(request.channel, 795, ints(command, command == 16 ? PLAY : 0));
        });
        // A length of 60 is shown as 00:01:00, the text play waits for.
        device.reply(826, 827, ints(60, 0));
        LiveViewNewActivity live = (LiveViewNewActivity) AppStart.open(AppStart.tapTile(main, 0));
        TextView status = live.findViewById(R.id.btn_ConnectionStatus);
        // The event list is opened only once the live view reports Online.
        AppStart.waitFor(() -> "Online".contentEquals(status.getText()), 10000);
        tap(live.findViewById(R.id.btn_eventlist));
        events = (EventListNewActivity) AppStart.open(shadowOf(live).getNextStartedActivity());
    }

    /**
     * Taps the event at that row and opens the playback it starts, once its video is started on
     * the play channel and the record's length (827) is shown; the device answers seeks with that
     * status.
     */
    private ActivityController<PlaybackNewActivity> play(int position, int seekStatus) throws Exception {
        // Set before the tap, so that every seek during this playback gets that status.
        device.reply(828, 829, ints(seekStatus, 0));
        // The row must be bound before its view holder can be looked up.
        AppStart.waitFor(() -> list().getAdapter().getItemCount() > position, 10000);
        tap(list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_layout_event));
        Intent intent = shadowOf(events).getNextStartedActivity();
        ActivityController<PlaybackNewActivity> controller = Robolectric.buildActivity(PlaybackNewActivity.class, intent).setup();
        // The main looper is moved 50 ms ahead per round, for up to 5 s of real time, until the
        // app starts video on the play channel.
        long deadline = System.currentTimeMillis() + 5000;
        while (!hasVideoStart() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("IPCAM_START on the play channel", hasVideoStart());
        TextView length = (TextView) controller.get().findViewById(R.id.tv_end_time);
        // The record length from the 827 reply must show before the test drives playback.
        AppStart.waitFor(() -> "00:01:00".contentEquals(length.getText()), 5000);
        return controller;
    }

    private boolean hasVideoStart() {
        // Scans everything the device received, so a start from an earlier playback would also
        // count.
        for (StandInP2P.IOCtrl ioCtrl : device.received()) {
            if (ioCtrl.type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START && ioCtrl.channel == PLAY) {
                return true;
            }
        }
        return false;
    }

    /** The user drags the seek bar to that second; the device answers with that status. */
    private void seekTo(PlaybackNewActivity playback, int second, int status) throws Exception {
        SeekBar bar = (SeekBar) playback.findViewById(R.id.seek_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called by hand around setProgress, the way a real drag would reach it.
        // The wait checks only for a first 828, so a second seek in the same test returns at once.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(second);
        listener.onStopTrackingTouch(bar);
        AppStart.waitFor(() -> sent(828, 1) != null, 5000);
    }

    private void showsFrameAt(PlaybackNewActivity playback, long seconds, String shown) throws Exception {
        // Feeds a frame stamped with those epoch seconds, then waits until the position text
        // equals shown.
        assertEquals(1, device.feedVideo(PLAY, 78, true, FRAME, (int) seconds));
        TextView position = (TextView) playback.findViewById(R.id.tv_start_time);
        AppStart.waitFor(() -> shown.contentEquals(position.getText()), 5000);
    }

    /** The n-th IOCTRL of that type the app sent, or null. */
    private StandInP2P.IOCtrl sent(int type, int n) {
        for (StandInP2P.IOCtrl ioCtrl : device.received()) {
            // --n counts matches down, so n = 1 gives the first. If n is 0 or less, or too few
            // matches exist, the result is null.
            if (ioCtrl.type == type && --n == 0) {
                return ioCtrl;
            }
        }
        return null;
    }

    private View openFilter() {
        tap(events.findViewById(R.id.iv_show_search));
        // The filter popup is its own window, taken as the view most recently added to the window
        // manager. Each call taps the button again and returns that newest view.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(events.getWindowManager())).getViews();
        return windows.get(windows.size() - 1);
    }

    private static void tap(View root, int... ids) {
        for (int id : ids) {
            tap(root.findViewById(id));
        }
    }

    private static void tap(View view) {
        // performClick must find a click listener. Idling the looper then runs the work the click
        // posted.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list() {
        RecyclerView list = events.findViewById(R.id.event_recycler_view);
        // Measuring and laying out the list at 1080x1920 makes it bind view holders. Without this,
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows the list shows: type and time. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row must fit on the 1920 px layout, since a holder off screen would be null.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.item_tv_event_type)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_tv_event_time)).getText());
        }
        return rows;
    }

    /** Waits for the rows of the listed events given as type and hours after the range start. */
    private void assertRows(int... typesAndHours) throws Exception {
        // Polls for up to 5 s. On timeout it repeats the comparison with assertEquals, so the
        // failure message shows both lists.
        try {
            AppStart.waitFor(() -> rows().equals(rowsOf(typesAndHours)), 5000);
        } catch (AssertionError e) {
            assertEquals(rowsOf(typesAndHours), rows());
        }
    }

    private List<String> rowsOf(int... typesAndHours) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < typesAndHours.length; i += 2) {
            int type = typesAndHours[i];
            // Any type other than MOTION or FULL gets the smart label.
            int text = type == MOTION ? R.string.evttype_motion_detection : type == FULL ? R.string.txtFullTimeRecording : R.string.event_smart;
            // Expected times are formatted in the default time zone, while timeDay sends UTC
            // fields. The rows therefore match only if the list shows the sent time in local time.
            rows.add(events.getString(text) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((rangeStart + typesAndHours[i + 1] * HOUR) * 1000));
        }
        return rows;
    }

    private static byte[] timeDay(long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(seconds * 1000);
        // Calendar months start at 0 and STimeDay months at 1, hence the + 1.
        return AVIOCTRLDEFs.STimeDay.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private static long seconds(String shown) {
        // "00:01:05 /" becomes 0 * 3600 + 1 * 60 + 5 = 65.
        String[] parts = shown.replace(" /", "").split(":");
        return Long.parseLong(parts[0]) * HOUR + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    private static byte[] ints(int a, int b) {
        // Two little-endian ints: a at offset 0 and b at offset 4. For example, ints(60, 0) gives
        // 60, 0, 0, 0, 0, 0, 0, 0.
        byte[] data = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(a), 0, data, 0, 4);
        System.arraycopy(Packet.intToByteArray_Little(b), 0, data, 4, 4);
        return data;
    }
}

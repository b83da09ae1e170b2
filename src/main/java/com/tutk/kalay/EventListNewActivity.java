/*
 * Lists a camera's recorded events over a time range and lets the user filter them and open one
 * for playback. onCreate looks the device up in InitCamActivity.cameraList and registers a
 * listener on it. Its callbacks become handler messages, so all list and view changes run in
 * messageCallback. A search clears eventList, sends one searchEventList request per channel and
 * starts a 20-second timeout that each response packet restarts. Packets are parsed into EventInfo
 * items until every request reports its end; then showEvents sorts them and the adapter filter
 * picks what is shown.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.adapter.EventAdapter;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AnimationHelper;
import com.tutk.kalay.util.StoragePathUtils;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class EventListNewActivity extends Activity implements View.OnClickListener {
    private final String logTag = EventListNewActivity.class.getSimpleName();

    /**
     * The three formats use the default locale and time zone: dateFormat and timeFormat label the
     * picker dialog buttons, and displayDateFormat labels the popup's start and end date fields.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The search range in epoch milliseconds. searchLastDay sets it to the last 24 hours and the
     * picker dialog's OK button overwrites both ends from the calendars. Apply, channel selection
     * and the popup labels read it.
     */
    private long startTime, stopTime;

    private String deviceUuid;
    private String deviceUid;
    private String deviceNickname;
    private int cameraChannel;
    private String viewAccount;
    private String viewPassword;

    /**
     * Every event parsed from the device. The same list is handed to EventAdapter, which filters
     * it into displayedEvents, so both sides reach it. It is emptied at the start of each search
     * and on a failed connection.
     */
    private List<EventInfo> eventList = Collections.synchronizedList(new ArrayList<EventInfo>());

    // 搜索过滤栏是否展开
    private boolean filterShowing;
    // 类型栏是否展开
    private boolean eventTypeExpanded;

    // type 选项
    private boolean hideMotion, hideFull, hideSmart;

    /**
     * Rebuilt each time showFilterPopup runs, so the popup view fields below always point into the
     * most recent popup.
     */
    private PopupWindow searchPopup;

    /**
     * Working copies of the range edited by the picker dialog. Both stay null until searchLastDay
     * runs, and showDateTimePicker reads them.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    private EventAdapter eventAdapter;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView eventRecyclerView;
    private BottomSpaceDecoration itemDecoration;


    private RelativeLayout loadingLayout;
    private AnimationDrawable loadingAnimation;
    private ImageView loadingImage;
    private TextView noResultText;
    private TextView offlineText;

    private LinearLayout eventTypeSelectLayout;
    private ImageView eventSelectImage;
    private TextView eventSelectText;
    private RelativeLayout motionTypeLayout, fullTypeLayout, smartTypeLayout;
    private ImageView motionSelectIcon, fullSelectIcon, smartSelectIcon;
    private ConstraintLayout eventTypeContainer, searchLayout, motionLayout, timedLayout, startDateLayout, endDateLayout;
    private TextView startDateText, endDateText;
    private TextView applyText, resetText;
    private ImageButton cancelMotionButton, cancelTimedButton;
    private ImageView startDateIcon, endDateIcon;
    private ImageView eventTypeLine;
    private TextView startDateTips, endDateTips;

    /**
     * Created in onCreate before the listener is registered, since every listener callback posts
     * to it.
     */
    private Handler handler = null;
    /**
     * True from the moment a search is sent until its last end packet or the timeout. Event
     * packets that arrive while it is false are dropped.
     */
    private boolean searching;
    /**
     * Number of searchEventList requests not yet answered with an end packet: 1 for a single
     * channel, channelList.size() for all channels.
     */
    private int pendingSearchCount;
    private ConstraintLayout eventLayout, barLayout;
    private ImageButton channelButton;
    private ImageView showSearchButton;

    /**
     * Read from the dev_type extra. 2 turns on the channel bar and the all-channels search; any
     * other value searches cameraChannel alone.
     */
    private int deviceType = 0;

    /**
     * How many of the three event types are not hidden. Each type toggle moves it by one, so it
     * stays equal to the number of false hide flags, and reset sets it back to 3.
     */
    private int selectedTypeCount = 3;

    // 过滤方式
    private int filterModeAll = 2;
    private int filterModeMotion = 1;
    private int filterModeTimed = 18;
    /**
     * The current mode, kept across searches. Only searchLastDay and the two cancel buttons set it
     * back to filterModeAll.
     */
    private int filterMode = 2;


    /**
     * Read from the live extra. With 0, initViews reconnects when channel 0 is not connected, and
     * the connected message then starts the last-day search.
     */
    private int liveMode = -1;

    /**
     * The device matched by dev_uuid in onCreate. It stays null if none matches; then no search is
     * sent and finishWithResult does nothing.
     */
    private CameraDevice camera;

    /**
     * Each callback only checks that the report is for this activity's camera and copies its
     * values into a Message for the handler. All view work happens later in messageCallback.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
            if (EventListNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", channel);

                // Channel and session callbacks both put the result code in msg.what, so a result
                // code of 2 from either reaches the connected case.
                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int channel, int avIOCtrlMsgType, byte[] data) {
            if (EventListNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", channel);
                bundle.putByteArray("data", data);

                Message msg = new Message();
                // The control message type becomes msg.what, which is how event list packets reach
                // case 793 and the two single-byte replies reach their own cases.
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            LogUtils.I(logTag, "==== receiveSessionInfo ==== stat = " + resultCode);
            // No sessionChannel is put in this bundle, so the handler reads 0 for it, and the
            // connected case treats a session report like channel 0.
            if (EventListNewActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Channels of a deviceType 2 device; onCreate swaps in the list of the matching group. A
     * cameraChannel equal to its size stands for all channels, one past the last index.
     */
    private ArrayList<ChannelInfo> channelList = new ArrayList<>();

    /**
     * Per-type tallies of received events, logged after each packet and zeroed whenever an end
     * packet arrives.
     */
    int fullRecordCount = 0, motionCount = 0, smartCount = 0;

    private int daylightSaving = -1;

    /**
     * Runs on the handler's thread and is the only place where device replies change eventList and
     * the result views. msg.what is a connection result code, a control message type, or 11 or 12
     * from the adapter listener.
     */
    private WeakHandler.MessageCallback messageCallback = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            int sessionChannel = bundle.getInt("sessionChannel");
            switch (msg.what) {
                // event list response
                case 793:
                    if (searching) {
                        // A packet needs at least the 12 header bytes read below. Shorter or
                        // missing data is dropped without touching the timeout.
                        if (data == null || data.length < 12)
                            return;

                        // Header bytes used: byte 0 is the channel, byte 9 the end flag and byte
                        // 10 the number of events in this packet. Events start at byte 12.
                        int size = data.length;
                        byte channel = data[0];
                        byte end = data[9];
                        byte cnt = data[10];

                        // Every packet restarts the 20-second timeout, so a long multi-packet
                        // reply is not cut off while packets keep coming.
                        cancelSearchTimeout();
                        handler.postDelayed(searchTimeoutTask, 20 * 1000);

                        LogUtils.I(logTag, "cnt = " + cnt + ", end = " + end + ", channel = " + channel);

                        if (cnt > 0) {
                            int eventBaseSize = AVIOCTRLDEFs.SAvEvent.getTotalSize();
                            // Event i occupies eventBaseSize bytes from offset 12 + i *
                            // eventBaseSize: 8 time bytes, then the type byte and the status byte.
                            // The loop stops at the first i where (i + 2) * eventBaseSize exceeds
                            // the packet length. For example, a 100-byte packet with an
                            // eventBaseSize of 24 reads events 0 to 2 (96 bytes) and stops at
                            // event 3 (120). cnt is a signed byte, so only counts 1 to 127 enter
                            // the loop.
                            for (int i = 0; i < cnt; i++) {
                                if ((i + 2) * eventBaseSize > size)
                                    break;
                                byte[] timeData = new byte[8];
                                System.arraycopy(data, 12 + i * eventBaseSize, timeData, 0, 8);
                                AVIOCTRLDEFs.STimeDay stimeDay = new AVIOCTRLDEFs.STimeDay(timeData);
                                byte type = data[12 + 8 + i * eventBaseSize];

                                byte status = data[12 + 9 + i * eventBaseSize];
                                // Types 1 and 18 are the values that filterModeMotion and
                                // filterModeTimed select, and types 22 to 25 are all counted as
                                // smart. Other types are still stored in the list, only not
                                // counted.
                                if (type == 18) {
                                    fullRecordCount++;
                                } else if (type == 1) {
                                    motionCount++;
                                } else if (type == 22 || type == 23 || type == 24 || type == 25) {
                                    smartCount++;
                                }

                                // A thumbnail saved earlier under cameraChannel and this event's
                                // local time is loaded if the file exists. Otherwise the event is
                                // stored through the other constructor, leaving thumbnail null.
                                final String file = StoragePathUtils.getPlaybackPicPath(deviceUid, cameraChannel, stimeDay.getLocalTime2());
                                Drawable image;
                                if (new File(file).exists()) {
                                    image = Drawable.createFromPath(file);
                                } else {
                                    image = null;
                                }

                                if (image != null) {
                                    // Inserting at the front does not set the final order;
                                    // showEvents sorts the whole list when the end packet arrives.
                                    eventList.add(0, new EventInfo(channel, type, stimeDay, status, image));
                                } else {
                                    eventList.add(0, new EventInfo(channel, type, stimeDay, status));
                                }
                            }

                            LogUtils.I(logTag, "全部 = " + cnt + ", 移动侦测 = " + motionCount + ", 全时录像 = " + fullRecordCount + ", Smart = " + smartCount);

                        }
                        // end == 1 marks the last packet of one request. pendingSearchCount counts
                        // open requests, so with several channels the spinner and the timeout stay
                        // until every channel has sent its last packet.
                        if (end == 1) {
                            pendingSearchCount--;
                            if (pendingSearchCount == 0) {
                                searching = false;
                                loadingLayout.setVisibility(View.GONE);
                                AnimationHelper.stopAnimation(loadingAnimation);
                                cancelSearchTimeout();
                            }
                            offlineText.setVisibility(View.GONE);
                            // With no events at all, displayedEvents is cleared by hand and the
                            // no-result text is shown here, because showEvents hides that text.
                            if (eventList.size() == 0) {
                                if (eventAdapter.displayedEvents != null) {
                                    eventAdapter.displayedEvents.clear();
                                }
                                eventAdapter.notifyDataSetChanged();
                                noResultText.setVisibility(View.VISIBLE);
                                LogUtils.E(logTag, "没找到记录");
                            } else {
                                showEvents();
                            }
                            // The tallies restart after every end packet, not only after the last
                            // one, so in a multi-channel search each channel's events are tallied
                            // on their own.
                            fullRecordCount = 0;
                            motionCount = 0;
                            smartCount = 0;
                        }
                    }
                    break;
                // connected
                case 2:
                    LogUtils.I(logTag, "连接成功, channel = " + sessionChannel);
                    // With liveMode == 0, initViews started a reconnect instead of a search, so the
                    // last-day search runs once the connection is made.
                    if (liveMode == 0) {
                        searchLastDay();
                    } else {
                        // When liveMode is not 0, only a channel 0 or session-level report
                        // refreshes the list and re-enables the filter button; reports for other
                        // channels change nothing here.
                        if (sessionChannel == 0) {
                            eventAdapter.notifyDataSetChanged();
                            offlineText.setVisibility(View.GONE);
                            showSearchButton.setEnabled(true);
                        }
                    }
                    break;
                // connection failed
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    // Any of these codes drops the whole list, cancels the pending timeout and
                    // disables the filter button until a later connected message re-enables it.
                    // searching is left as it is, so packets that still arrive are parsed.
                    eventList.clear();
                    if (eventAdapter.displayedEvents != null) {
                        eventAdapter.displayedEvents.clear();
                    }
                    eventAdapter.notifyDataSetChanged();
                    cancelSearchTimeout();
                    loadingLayout.setVisibility(View.GONE);
                    AnimationHelper.stopAnimation(loadingAnimation);
                    offlineText.setVisibility(View.VISIBLE);
                    noResultText.setVisibility(View.GONE);
                    showSearchButton.setEnabled(false);
                    LogUtils.E(logTag, "连接设备失败");
                    break;

                case 805306374:
                    // Only the first byte of the reply is kept and logged.
                    daylightSaving = data[0];
                    LogUtils.I(logTag, "是否支持夏令时：" + daylightSaving);
                    break;
                case 805306378:
                    LogUtils.I(logTag, "设备是否接收到TimeZone：" + data[0]);
                    break;
                // adapter reported an updated list
                case 11:
                    offlineText.setVisibility(View.GONE);
                    noResultText.setVisibility(View.GONE);
                    break;
                // adapter reported an empty result
                case 12:
                    // Checking searching keeps the no-result text hidden while packets are still
                    // arriving and the adapter filters a list that is still empty.
                    if (!searching) {
                        offlineText.setVisibility(View.GONE);
                        noResultText.setVisibility(View.VISIBLE);
                        LogUtils.I(logTag, "无数据记录提示");
                    }
                    break;
            }
        }
    };

    /**
     * Runs 20 seconds after the last packet or the last request, whichever came later, and shows
     * whatever events have arrived so far.
     */
    private Runnable searchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            AnimationHelper.stopAnimation(loadingAnimation);

            if (eventList.size() == 0) {
                offlineText.setVisibility(View.GONE);
                noResultText.setVisibility(View.VISIBLE);
            } else {
                showEvents();
                LogUtils.E(logTag, "---未搜索完，更新数据---");
            }
            // Clearing searching here means packets arriving after the timeout are ignored by the
            // 793 case, so the requests still open are dropped from the count too.
            searching = false;
            pendingSearchCount = 0;
        }
    };

    /** Shows the events received, newest first, through the adapter's filter. */
    private void showEvents() {
        noResultText.setVisibility(View.GONE);

        // Sorts newest first: for times 1000 and 2000, comparing o2 to o1 puts the 2000 event
        // ahead. Sorting comes before the filter, so the adapter filters an ordered list.
        Collections.sort(eventList, new Comparator<EventInfo>() {
            public int compare(EventInfo o1, EventInfo o2) {
                return Long.valueOf(o2.timeDay.getTimeInMillis()).compareTo(o1.timeDay.getTimeInMillis());
            }
        });
        applyFilter();
        eventAdapter.notifyDataSetChanged();
    }


    /**
     * One event from the device: the channel and type bytes, the decoded time and the status byte,
     * plus an optional thumbnail. The random uuid is sent to playback, and onActivityResult
     * matches on it together with the time.
     */
    public class EventInfo {

        private UUID uuid = UUID.randomUUID();

        public int channel;
        public int eventType;
        public long eventTime;
        public AVIOCTRLDEFs.STimeDay timeDay;
        /**
         * Starts as the status byte from the packet. 2 makes the item ignore taps, and a tap sets
         * it to 1.
         */
        public int clickState;
        public Drawable thumbnail;

        public EventInfo(int _channel, int _eventType, AVIOCTRLDEFs.STimeDay timeDay,
                         int _clickState) {
            this.channel = _channel;
            this.eventType = _eventType;
            this.timeDay = timeDay;
            this.clickState = _clickState;
        }

        public String getUuid() {
            return uuid.toString();
        }

        public EventInfo(int _channel, int _eventType, AVIOCTRLDEFs.STimeDay timeDay,
                         int _clickState, Drawable _thumbnail) {
            this.channel = _channel;
            this.eventType = _eventType;
            this.timeDay = timeDay;
            this.clickState = _clickState;
            this.thumbnail = _thumbnail;
        }
    }

    /**
     * Hands the mode to the adapter's Filter as text, for example "18" for filterModeTimed. The
     * type flags reach the adapter separately through setFilterFlags.
     */
    private void applyFilter() {
        eventAdapter.getFilter().filter(String.valueOf(filterMode));
    }

    /**
     * Sets the range to the 24 hours ending now, resets the mode to filterModeAll and searches. On
     * a deviceType 2 device, a cameraChannel equal to channelList.size() searches every channel.
     * Called at 10:00, it searches from 10:00 the previous day to 10:00 today.
     */
    private void searchLastDay() {
        // Get today date, from date is 24 hours before
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, -24 * 60);
        startTime = calendar.getTimeInMillis();
        stopTime = System.currentTimeMillis();

        // The calendars are rebuilt from the same instants, so the picker dialog opens on the new
        // range.
        startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startTime);
        endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(stopTime);

        filterMode = filterModeAll;
        if (deviceType == 2) {
            if (cameraChannel == channelList.size()) {
                searchAllEvents(startTime, stopTime, 0);
            } else {
                searchEvents(startTime, stopTime, 0, cameraChannel);
            }
        } else {
            searchEvents(startTime, stopTime, 0, cameraChannel);
        }
        LogUtils.I(logTag, "startTime = " + startTime + ", stopTime = " + stopTime + ", channel = " + cameraChannel);
    }

    /**
     * Binds the list views and sets up the adapter over eventList, then either searches now,
     * reconnects or shows the offline state. It runs last in onCreate because it reads the camera
     * and the channel list resolved there.
     */
    private void initViews() {
        showSearchButton = findViewById(R.id.iv_show_search);
        eventLayout = findViewById(R.id.layout_event);
        eventRecyclerView = findViewById(R.id.event_recycler_view);
        loadingLayout = findViewById(R.id.layout_loading);
        noResultText = findViewById(R.id.tv_no_result);
        offlineText = findViewById(R.id.tv_offline);
        barLayout = findViewById(R.id.layout_bar);
        channelButton = findViewById(R.id.btn_channel);

        loadingImage = findViewById(R.id.iv_loading);
        loadingAnimation = AnimationHelper.setupConnectingAnimation(this, loadingImage);

        // For deviceType 2 the channel bar is shown and the constraints are rebuilt: the bar sits
        // 16 dp below the list and the list ends at the bar's top. The old TOP and BOTTOM
        // constraints are cleared first so the new connections replace them.
        if (deviceType == 2) {
            barLayout.setVisibility(View.VISIBLE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(eventLayout);
            constraintSet.clear(R.id.layout_bar, ConstraintSet.TOP);
            constraintSet.clear(R.id.event_recycler_view, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.layout_bar, ConstraintSet.TOP, R.id.event_recycler_view, ConstraintSet.BOTTOM,
                    DensityUtils.dpToPx(this, 16.0F));
            constraintSet.connect(R.id.event_recycler_view, ConstraintSet.BOTTOM, R.id.layout_bar, ConstraintSet.TOP);
            constraintSet.applyTo(eventLayout);
        }

        showSearchButton.setOnClickListener(this);
        channelButton.setOnClickListener(this);

        // A one-column grid, so each event takes a full row.
        gridLayoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.VERTICAL, false);
        eventRecyclerView.setLayoutManager(gridLayoutManager);
        itemDecoration = new BottomSpaceDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_item_offset));
        eventRecyclerView.addItemDecoration(itemDecoration);
        // set eventAdapter
        eventAdapter = new EventAdapter(this, eventRecyclerView, eventList);
        eventRecyclerView.setAdapter(eventAdapter);

        // A search starts at once only if channel 0 is already connected. With liveMode == 0 and a
        // camera, a reconnect is made and the search waits for the connected message.
        if (camera != null && camera.TK_isChannelConnected(0)) {
            searchLastDay();
        } else {    // 设备不在线
            if (liveMode == 0 && camera != null) {
                camera.TK_disconnect();
                camera.TK_connect(deviceUid, viewAccount, viewPassword);
                camera.TK_start(cameraChannel);
            } else {
                // Offline and not reconnecting: both buttons are disabled. A later connected
                // message re-enables the filter button.
                cancelSearchTimeout();
                loadingLayout.setVisibility(View.GONE);
                AnimationHelper.stopAnimation(loadingAnimation);
                offlineText.setVisibility(View.VISIBLE);
                noResultText.setVisibility(View.GONE);
                showSearchButton.setEnabled(false);
                channelButton.setEnabled(false);
                eventAdapter.notifyDataSetChanged();
            }
        }

        // The adapter's callbacks go through the handler as messages 11 and 12, so they are
        // handled in turn with device replies.
        eventAdapter.setOnEventActionListener(new EventAdapter.OnEventActionListener() {
            @Override
            public void onEmptyResult() {
                handler.sendEmptyMessage(12);
            }

            @Override
            public void onListUpdated() {
                handler.sendEmptyMessage(11);
            }

            @Override
            public void onEventClick(EventInfo eventInfo) {
                // The playback screen opens with request code 0, and onActivityResult matches its
                // result back by event_uuid and event_time2.
                if (eventInfo.clickState == 2)
                    return;

                eventInfo.clickState = 1;
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", deviceUid);
                bundle.putString("dev_uuid", deviceUuid);
                bundle.putString("dev_nickname", deviceNickname);
                bundle.putInt("camera_channel", eventInfo.channel);
                bundle.putInt("event_type", eventInfo.eventType);
                bundle.putLong("event_time", eventInfo.eventTime);
                bundle.putString("event_uuid", eventInfo.getUuid());
                bundle.putString("view_acc", viewAccount);
                bundle.putString("view_pwd", viewPassword);
                bundle.putByteArray("event_time2", eventInfo.timeDay.toByteArray());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(EventListNewActivity.this, PlaybackNewActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Dims the whole activity window to _alpha while the popup is up and restores alpha 1 when it
     * is dismissed. Setting the dismiss listener here replaces any listener the popup had.
     */
    private void dimBackground(final PopupWindow popupWindow, float _alpha) {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = _alpha;
        getWindow().setAttributes(params);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Unregisters the device listener and returns dev_uid and dev_uuid with RESULT_OK. Without a
     * camera nothing happens, not even finish().
     */
    private void finishWithResult() {
        if (camera != null) {
            camera.TK_unregisterIOTCListener(cameraListener);

            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceUid);
            bundle.putString("dev_uuid", deviceUuid);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Removes the pending timeout. Every place that posts searchTimeoutTask calls this first, so
     * at most one timeout is queued.
     */
    private void cancelSearchTimeout() {
        if (searchTimeoutTask != null) {
            handler.removeCallbacks(searchTimeoutTask);
        }
    }

    /**
     * Searches every channel in channelList over the range. If the start is at or after the stop,
     * it returns before anything changes. Without a camera nothing is sent and the old list stays.
     */
    private void searchAllEvents(long startTime, long stopTime, int eventType) {
        if (startTime >= stopTime) {
            LogUtils.E(logTag, "searchALLEventList-开始时间必须小于结束时间");
            return;
        }

        if (camera != null) {
            eventList.clear();
            eventAdapter.clearEvents();
            eventAdapter.notifyDataSetChanged();

            LogUtils.E(logTag, "searchALLEventList startTime = " + startTime + "，stopTime = " + stopTime + "，eventType = " + eventType);
            // Requests of an earlier search that never ended are not counted.
            pendingSearchCount = 0;
            // One request per channel, so pendingSearchCount ends equal to channelList.size().
            // With an empty channel list nothing is sent and only the 20-second timeout clears the
            // spinner.
            for (int i = 0; i < channelList.size(); i++) {
                camera.searchEventList(startTime, stopTime, eventType, channelList.get(i).channel);
                pendingSearchCount++;
            }

            loadingLayout.setVisibility(View.VISIBLE);
            AnimationHelper.startAnimation(loadingAnimation);
            cancelSearchTimeout();
            handler.postDelayed(searchTimeoutTask, 20 * 1000);
            offlineText.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            searching = true;
        }
    }

    /**
     * The same flow as searchAllEvents, for one channel. Every caller shown passes eventType 0.
     */
    private void searchEvents(long startTime, long stopTime, int eventType, int channel) {
        if (startTime >= stopTime) {
            LogUtils.E(logTag, "searchEventList-开始时间必须小于结束时间");
            return;
        }

        if (camera != null) {
            eventList.clear();
            eventAdapter.clearEvents();
            eventAdapter.notifyDataSetChanged();

            LogUtils.E(logTag, "searchEventList startTime = " + startTime + "，stopTime = " + stopTime + "，eventType = " + eventType + "，channel = " + channel);
            camera.searchEventList(startTime, stopTime, eventType, channel);
            // A single-channel search leaves one pending request, whatever an earlier search left.
            pendingSearchCount = 1;

            loadingLayout.setVisibility(View.VISIBLE);
            AnimationHelper.startAnimation(loadingAnimation);
            cancelSearchTimeout();
            handler.postDelayed(searchTimeoutTask, 20 * 1000);
            offlineText.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            searching = true;
        }
    }

    /**
     * Opens channel selection with the current cameraChannel as Index. The choice comes back with
     * request code 2 as clickpos.
     */
    private void openChannelSelect() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", deviceUid);
        bundle.putInt("Index", cameraChannel);
        intent.putExtras(bundle);
        intent.setClass(this, EventSelectChannelActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Sends the phone's current UTC offset in seconds to the device. Without a camera nothing is
     * sent.
     */
    private void syncTimeZone(int offsetInSecond) {
        if (camera != null) {
            camera.setTimeZone(offsetInSecond);
        }
    }

    /**
     * Highlights the box for the current mode and shows its cancel button. filterModeAll, or any
     * other value, leaves both boxes unselected with no cancel button.
     */
    private void updateFilterButtons() {
        if (filterMode == filterModeMotion) {
            motionLayout.setBackgroundResource(R.drawable.bg_event_search_selected);
            timedLayout.setBackgroundResource(R.drawable.bg_event_search_unselected);
            cancelMotionButton.setVisibility(View.VISIBLE);
            cancelTimedButton.setVisibility(View.INVISIBLE);
        } else if (filterMode == filterModeTimed) {
            motionLayout.setBackgroundResource(R.drawable.bg_event_search_unselected);
            timedLayout.setBackgroundResource(R.drawable.bg_event_search_selected);
            cancelMotionButton.setVisibility(View.INVISIBLE);
            cancelTimedButton.setVisibility(View.VISIBLE);
        } else {
            motionLayout.setBackgroundResource(R.drawable.bg_event_search_unselected);
            timedLayout.setBackgroundResource(R.drawable.bg_event_search_unselected);
            cancelMotionButton.setVisibility(View.INVISIBLE);
            cancelTimedButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the type label from selectedTypeCount and the hide flags: 3 shows the all text, 2
     * names the two types not hidden, 1 names the one not hidden and 0 clears it. For example,
     * hiding only smart gives a count of 2, and the motion and full-time names joined by a comma
     * are put into event_type_select.
     */
    private void updateEventTypeText() {
        if (3 == selectedTypeCount) {
            eventSelectText.setText(getString(R.string.event_all));
        } else if (2 == selectedTypeCount) {
            if (hideMotion) {
                String type = getString(R.string.txtFullTimeRecording) + ","
                        + getString(R.string.event_smart);
                String str = String.format(
                        getResources().getString(R.string.event_type_select),
                        type);
                eventSelectText.setText(str);
            } else if (hideFull) {
                String type = getString(R.string.event_motion) + ","
                        + getString(R.string.event_smart);
                String str = String.format(
                        getResources().getString(R.string.event_type_select),
                        type);
                eventSelectText.setText(str);
            } else if (hideSmart) {
                String type = getString(R.string.event_motion) + ","
                        + getString(R.string.txtFullTimeRecording);
                String str = String.format(
                        getResources().getString(R.string.event_type_select),
                        type);
                eventSelectText.setText(str);
            }
        } else if (1 == selectedTypeCount) {
            if (!hideMotion) {
                String type = getString(R.string.event_motion);
                String str = String.format(
                        getResources().getString(R.string.event_type_select),
                        type);
                eventSelectText.setText(str);
            } else if (!hideFull) {
                String type = getString(R.string.txtFullTimeRecording);
                String str = String.format(
                        getResources().getString(R.string.event_type_select),
                        type);
                eventSelectText.setText(str);
            } else if (!hideSmart) {
                String type = getString(R.string.event_smart);
                String str = String.format(
                        getResources().getString(R.string.event_type_select),
                        type);
                eventSelectText.setText(str);
            }
        } else if (selectedTypeCount <= 0) {
            eventSelectText.setText("");
        }
    }

    /**
     * Opens a dialog for the start or the end date and time. The pickers write straight into
     * startCalendar or endCalendar. OK copies both calendars into startTime and stopTime but
     * relabels only the side being edited. Requires searchLastDay to have set both calendars.
     */
    private void showDateTimePicker(final boolean isStart) {
        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.HoloAlertDialog))
                .create();
        dialog.setTitle(getText(R.string.tips_search_custom));
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        View view = dialog.getLayoutInflater().inflate(
                R.layout.search_event_custom2, null);
        dialog.setView(view);
        dialog.show();

        TextView type_textview = (TextView) view.findViewById(R.id.tv_time_type);
        Button createFromDate = (Button) view.findViewById(R.id.btnStartDate);
        Button createFromTime = (Button) view.findViewById(R.id.btnStartTime);
        Button createBtnOK = (Button) view.findViewById(R.id.btnOK);
        Button createBtnCancel = (Button) view.findViewById(R.id.btnCancel);

        // The buttons show the calendar's current value, while the pickers themselves open on
        // today.
        if (isStart) {
            String _fromDate = dateFormat.format(startCalendar.getTime());
            String _fromTime = timeFormat.format(startCalendar.getTime());
            createFromDate.setText(_fromDate);
            createFromTime.setText(_fromTime);
            type_textview.setText(getString(R.string.event_start_date));
        } else {
            String _fromDate = dateFormat.format(endCalendar.getTime());
            String _fromTime = timeFormat.format(endCalendar.getTime());
            createFromDate.setText(_fromDate);
            createFromTime.setText(_fromTime);
            type_textview.setText(getString(R.string.event_end_date));
        }

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                if (isStart) {
                    // A date change keeps the calendar's hour and minute and zeroes the seconds.
                    // The month comes zero-based from DatePicker, as Calendar expects.
                    startCalendar.set(year, monthOfYear, dayOfMonth,
                            startCalendar.get(Calendar.HOUR_OF_DAY),
                            startCalendar.get(Calendar.MINUTE), 0);

                    createFromDate.setText(dateFormat.format(startCalendar.getTime()));
                } else {
                    endCalendar.set(year, monthOfYear, dayOfMonth,
                            endCalendar.get(Calendar.HOUR_OF_DAY),
                            endCalendar.get(Calendar.MINUTE), 0);

                    createFromDate.setText(dateFormat.format(endCalendar.getTime()));
                }
            }
        };

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (isStart) {
                    // The five-argument set leaves the seconds as they were.
                    startCalendar.set(startCalendar.get(Calendar.YEAR),
                            startCalendar.get(Calendar.MONTH),
                            startCalendar.get(Calendar.DAY_OF_MONTH),
                            hourOfDay, minute);
                    createFromTime.setText(timeFormat
                            .format(startCalendar.getTime()));
                } else {
                    endCalendar.set(endCalendar.get(Calendar.YEAR),
                            endCalendar.get(Calendar.MONTH),
                            endCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay,
                            minute);
                    createFromTime.setText(timeFormat.format(endCalendar
                            .getTime()));
                }
            }
        };

        createFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not the calendar's date; only the value the
                // user picks is written back.
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(EventListNewActivity.this, dateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        createFromTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                new TimePickerDialog(EventListNewActivity.this, timeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
            }
        });

        createBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ends are read, so a change made earlier in a dialog for the other side
                // takes effect here too. Their order is checked only when a search is sent, where
                // a start not before the stop returns without searching.
                startTime = startCalendar.getTimeInMillis();
                stopTime = endCalendar.getTimeInMillis();

                if (isStart) {
                    String date = displayDateFormat.format(startTime);
                    startDateText.setText(date);
                } else {
                    String date = displayDateFormat.format(stopTime);
                    endDateText.setText(date);
                }

                LogUtils.I(logTag, "选择开始时间：" + startTime + ", 选择结束时间：" + stopTime);
                dialog.dismiss();
            }
        });

        createBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. Calendar changes already made by the pickers stay
                // and are used by the next OK.
                dialog.dismiss();
            }
        });
    }

    /**
     * Inflates a fresh filter popup and binds all its views to this activity's click handler. It
     * labels the dates from startTime and stopTime and shows the popup under the filter button
     * with the background dimmed. The caller refreshes the type text afterwards.
     */
    private void showFilterPopup() {
        View rootView = LayoutInflater.from(this).inflate(R.layout.event_search, null);
        searchPopup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        eventTypeSelectLayout = (LinearLayout) rootView.findViewById(R.id.layout_event_type_select);

        eventSelectImage = (ImageView) rootView.findViewById(R.id.btn_event_select_image);
        eventSelectText = (TextView) rootView.findViewById(R.id.btn_event_select_text);

        motionTypeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_event_type_motion);
        fullTypeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_event_type_full);
        smartTypeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_event_type_smart);
        motionSelectIcon = (ImageView) rootView.findViewById(R.id.item_iv_motion_select);
        fullSelectIcon = (ImageView) rootView.findViewById(R.id.item_iv_full_select);
        smartSelectIcon = (ImageView) rootView.findViewById(R.id.item_iv_smart_select);
        eventTypeLine = (ImageView) rootView.findViewById(R.id.event_type_line);
        startDateTips = (TextView) rootView.findViewById(R.id.tv_start_date_tips);
        endDateTips = (TextView) rootView.findViewById(R.id.tv_end_date_tips);

        eventTypeContainer = (ConstraintLayout) rootView.findViewById(R.id.layout_event_type);
        searchLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_search);
        motionLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_motion);
        timedLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_timed);
        startDateLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_start_date);
        endDateLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_end_date);
        startDateText = (TextView) rootView.findViewById(R.id.tv_start_date);
        endDateText = (TextView) rootView.findViewById(R.id.tv_end_date);
        applyText = (TextView) rootView.findViewById(R.id.tv_apply);
        resetText = (TextView) rootView.findViewById(R.id.tv_reset);
        cancelMotionButton = (ImageButton) rootView.findViewById(R.id.btn_cancel_motion);
        cancelTimedButton = (ImageButton) rootView.findViewById(R.id.btn_cancel_timed);
        startDateIcon = (ImageView) rootView.findViewById(R.id.iv_start_date);
        endDateIcon = (ImageView) rootView.findViewById(R.id.iv_end_date);


        motionLayout.setOnClickListener(this);
        timedLayout.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        applyText.setOnClickListener(this);
        resetText.setOnClickListener(this);
        cancelMotionButton.setOnClickListener(this);
        cancelTimedButton.setOnClickListener(this);

        eventTypeContainer.setOnClickListener(this);
        motionTypeLayout.setOnClickListener(this);
        fullTypeLayout.setOnClickListener(this);
        smartTypeLayout.setOnClickListener(this);


        String fromDate = displayDateFormat.format(startTime);
        startDateText.setText(fromDate);
        String tillDate = displayDateFormat.format(stopTime);
        endDateText.setText(tillDate);

        updateFilterButtons();

        dimBackground(searchPopup, 0.5f);
        searchPopup.showAsDropDown(showSearchButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Playback return
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            Bundle bundle = data.getExtras();
            String event_uuid = bundle.getString("event_uuid");
            // 得到播放界面返回的截图文件路径
            String resolveThumbPath = bundle.getString("file_path");
            byte[] event_time2 = bundle.getByteArray("event_time2");
            AVIOCTRLDEFs.STimeDay timeDay = new AVIOCTRLDEFs.STimeDay(event_time2);
            String returnedLocalTime = timeDay.getLocalTime2();
            // Without a decoded time or a file path there is nothing to match or load.
            if (returnedLocalTime == null || resolveThumbPath == null) {
                return;
            }

            // The uuid and the decoded time must both match before the thumbnail is replaced. The
            // loop stops at the first uuid match whose time also matches.
            for (EventInfo eventInfo : eventList) {
                if (eventInfo.getUuid().equalsIgnoreCase(event_uuid)) {
                    String eventLocalTime = eventInfo.timeDay.getLocalTime2();
                    if (eventLocalTime != null && eventLocalTime.equals(returnedLocalTime)) {
                        if (new File(resolveThumbPath).exists()) {
                            eventInfo.thumbnail = Drawable.createFromPath(resolveThumbPath);
                            eventAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        } else if ((requestCode == 2) && (resultCode == RESULT_OK)) {
            // Get result from choose channel
            Bundle bundle = data.getExtras();
            int clickPos = bundle.getInt("clickpos");

            // Only deviceType 2 acts on a channel choice. A position equal to channelList.size()
            // is the all-channels entry and is stored in cameraChannel, so later searches keep
            // covering all channels. With 4 channels, position 4 searches all four, while position
            // 1 searches channelList.get(1).channel.
            if (deviceType == 2) {
                if (clickPos == channelList.size()) {
                    cameraChannel = clickPos;
                    searchAllEvents(startTime, stopTime, 0);
                } else {
                    cameraChannel = channelList.get(clickPos).channel;
                    searchEvents(startTime, stopTime, 0, cameraChannel);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_show_search: {
                // filterShowing follows the popup only as far as this handler knows; apply and
                // reset set it back to false themselves.
                if (!filterShowing) {
                    showFilterPopup();
                    showSearchButton.setBackgroundResource(R.drawable.filter_down);
                    updateEventTypeText();
                } else {
                    if (searchPopup != null) {
                        searchPopup.dismiss();
                    }
                    showSearchButton.setBackgroundResource(R.drawable.filter_up);
                }

                filterShowing = !filterShowing;
                break;
            }

            case R.id.btn_channel: {
                openChannelSelect();
                break;
            }

            case R.id.layout_event_type: {
                // Opening the type panel hides the dates and the apply and reset buttons. Closing
                // it restores them and only then passes the hide flags and the count to the
                // adapter and reapplies the filter, so type taps in between change nothing in the
                // list.
                if (!eventTypeExpanded) {
                    eventTypeSelectLayout.setVisibility(View.VISIBLE);
                    eventTypeLine.setVisibility(View.VISIBLE);           // type 底部分隔线
                    endDateTips.setVisibility(View.GONE);
                    startDateTips.setVisibility(View.GONE);
                    applyText.setVisibility(View.GONE);
                    resetText.setVisibility(View.GONE);
                    startDateLayout.setVisibility(View.GONE);
                    endDateLayout.setVisibility(View.GONE);
                    eventSelectImage.setBackgroundResource(R.drawable.filter_event_type_up);
                } else {
                    eventTypeSelectLayout.setVisibility(View.GONE);
                    eventTypeLine.setVisibility(View.INVISIBLE);            // type 底部分隔线
                    endDateTips.setVisibility(View.VISIBLE);
                    startDateTips.setVisibility(View.VISIBLE);
                    applyText.setVisibility(View.VISIBLE);
                    resetText.setVisibility(View.VISIBLE);
                    startDateLayout.setVisibility(View.VISIBLE);
                    endDateLayout.setVisibility(View.VISIBLE);
                    eventSelectImage.setBackgroundResource(R.drawable.filter_event_type_down);
                    updateEventTypeText();
                    if (eventAdapter != null) {
                        LogUtils.I(logTag, "选择类型个数：" + selectedTypeCount);
                        eventAdapter.setFilterFlags(hideMotion, hideFull, hideSmart, selectedTypeCount);
                    }
                    applyFilter();
                }

                LogUtils.I(logTag, "hideMotion = " + hideMotion + ", hideFull = " + hideFull + ", hideSmart = " + hideSmart
                        + ", showEventTypeView = " + eventTypeExpanded);


                // The icons are refreshed from the flags on both open and close, so they match the
                // flags even in a freshly inflated popup.
                if (hideMotion) {
                    motionSelectIcon.setVisibility(View.INVISIBLE);
                } else {
                    motionSelectIcon.setVisibility(View.VISIBLE);
                }

                if (hideFull) {
                    fullSelectIcon.setVisibility(View.INVISIBLE);
                } else {
                    fullSelectIcon.setVisibility(View.VISIBLE);
                }

                if (hideSmart) {
                    smartSelectIcon.setVisibility(View.INVISIBLE);
                } else {
                    smartSelectIcon.setVisibility(View.VISIBLE);
                }

                eventTypeExpanded = !eventTypeExpanded;
                break;
            }

            case R.id.layout_event_type_motion: {
                // Each type tap flips its flag and moves selectedTypeCount by one, for example
                // from 3 to 2 when motion is hidden. The list only changes when the type panel
                // closes.
                if (!hideMotion) {
                    selectedTypeCount--;
                    motionSelectIcon.setVisibility(View.INVISIBLE);
                } else {
                    selectedTypeCount++;
                    motionSelectIcon.setVisibility(View.VISIBLE);
                }

                hideMotion = !hideMotion;
                break;
            }

            case R.id.layout_event_type_full: {
                if (!hideFull) {
                    selectedTypeCount--;
                    fullSelectIcon.setVisibility(View.INVISIBLE);
                } else {
                    selectedTypeCount++;
                    fullSelectIcon.setVisibility(View.VISIBLE);
                }

                hideFull = !hideFull;
                break;
            }

            case R.id.layout_event_type_smart: {
                if (!hideSmart) {
                    selectedTypeCount--;
                    smartSelectIcon.setVisibility(View.INVISIBLE);
                } else {
                    selectedTypeCount++;
                    smartSelectIcon.setVisibility(View.VISIBLE);
                }

                hideSmart = !hideSmart;
                break;
            }

            case R.id.layout_motion:
                // The mode is sent to the adapter filter as a string, which keeps only the events
                // of that type: 1 or 18 must match the type values counted from the device.
                filterMode = filterModeMotion;

                applyFilter();
                updateFilterButtons();

                break;
            case R.id.layout_timed:
                filterMode = filterModeTimed;

                applyFilter();
                updateFilterButtons();
                break;

            case R.id.layout_start_date:
                startDateLayout.setBackgroundResource(R.drawable.bg_event_search_selected);
                endDateLayout.setBackgroundResource(R.drawable.bg_event_search_unselected);
                startDateIcon.setBackgroundResource(R.drawable.calendar_h);
                endDateIcon.setBackgroundResource(R.drawable.calendar_n);
                showDateTimePicker(true);
                break;
            case R.id.layout_end_date:
                startDateLayout.setBackgroundResource(R.drawable.bg_event_search_unselected);
                endDateLayout.setBackgroundResource(R.drawable.bg_event_search_selected);
                startDateIcon.setBackgroundResource(R.drawable.calendar_n);
                endDateIcon.setBackgroundResource(R.drawable.calendar_h);
                showDateTimePicker(false);
                break;
            // Both cancel buttons fall through to the same reset of the mode to filterModeAll.
            case R.id.btn_cancel_motion:

            case R.id.btn_cancel_timed:
                filterMode = filterModeAll;

                applyFilter();
                updateFilterButtons();
                break;
            // Closes the popup and searches the chosen range for the current channel, or for every
            // channel when cameraChannel equals channelList.size() on a deviceType 2 device.
            // filterMode and the type flags are kept and applied when the results are shown.
            case R.id.tv_apply: {
                filterShowing = false;
                if (searchPopup != null) {
                    searchPopup.dismiss();
                }
                showSearchButton.setBackgroundResource(R.drawable.filter_up);

                applyText.setBackgroundResource(R.drawable.bg_event_search_selected);
                if (deviceType == 2) {
                    if (cameraChannel == channelList.size()) {
                        searchAllEvents(startTime, stopTime, 0);
                    } else {
                        searchEvents(startTime, stopTime, 0, cameraChannel);
                    }
                } else {
                    searchEvents(startTime, stopTime, 0, cameraChannel);
                }
                break;
            }
            case R.id.tv_reset: {
                filterShowing = false;

                // The type panel flag is cleared together with the popup, and the next popup is
                // inflated fresh.
                eventTypeExpanded = false;
                hideMotion = false;
                hideFull = false;
                hideSmart = false;
                // Reset clears every type flag, restores the count of 3 to match and hands both to
                // the adapter. searchLastDay then resets the range and filter mode.
                selectedTypeCount = 3;
                eventAdapter.setFilterFlags(hideMotion, hideFull, hideSmart, selectedTypeCount);
                if (searchPopup != null) {
                    searchPopup.dismiss();
                }

                showSearchButton.setBackgroundResource(R.drawable.filter_up);

                // 默认回到当前时间前24小时
                searchLastDay();
                break;
            }
        }
    }

    /**
     * Reads the device from the intent extras, which must be present with dev_uuid set. It then
     * finds and starts the matching camera, resolves its channel list for deviceType 2, syncs the
     * time zone and builds the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_event);
        // The handler must exist before the listener is registered below, since callbacks post to
        // it.
        handler = new WeakHandler<>(messageCallback);

        Bundle bundle = this.getIntent().getExtras();
        deviceUuid = bundle.getString("dev_uuid");
        deviceUid = bundle.getString("dev_uid");
        deviceNickname = bundle.getString("dev_nickname");
        cameraChannel = bundle.getInt("camera_channel");
        viewAccount = bundle.getString("view_acc");
        viewPassword = bundle.getString("view_pwd");
        bundle.getString("conn_status");
        deviceType = bundle.getInt("dev_type", 0);
        liveMode = bundle.getInt("live", -1);

        // The first camera whose uuid matches, ignoring case, is used. Its listener is registered
        // and its session started before initViews checks channel 0.
        for (CameraDevice camera : InitCamActivity.cameraList) {
            if (deviceUuid.equalsIgnoreCase(camera.getUuid())) {
                this.camera = camera;
                camera.TK_registerIOTCListener(cameraListener);
                camera.startSession();
                break;
            }
        }

        if (deviceType == 2) {
            if (camera != null) {

                // Groups are matched by name against the camera's UID. If none matches,
                // channelList stays the empty list created with the field.
                for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
                    if (InitCamActivity.dvrChannelGroups.get(i).name.equals(camera.getUid())) {
                        // channelList now refers to the same list held in
                        // InitCamActivity.dvrChannelGroups, not a copy.
                        channelList = InitCamActivity.dvrChannelGroups.get(i).channels;
                        break;
                    }
                }

                LogUtils.E(logTag, "mCameraChannel = " + cameraChannel + ", channelList = " + channelList.size());
            }
        }

        TimeZone timeZone = TimeZone.getDefault();
        // The offset in effect now, DST included while it is in effect. For example, a raw
        // offset of 3,600,000 ms plus 3,600,000 ms DST sends 7200 seconds.
        int zoneOffset = timeZone.getOffset(System.currentTimeMillis());
        syncTimeZone(zoneOffset / 1000);
        LogUtils.I(logTag, "zoneOffset = " + zoneOffset);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls finish() while the activity is already being destroyed, to set the result and
        // unregister the listener.
        finishWithResult();
    }
}

/*
 * Lists the recorded events of one camera device, searches them by time range and, when deviceType
 * is 2, across the channels in channelList, and opens playback when a row is tapped. A search
 * clears allEvents and sends searchEventList for one channel or for each listed channel. Each
 * request adds to pendingRequests, and a 20 s timeout is posted on handler. cameraListener turns
 * camera callbacks into Messages that messageHandler runs on handler: it parses each result batch
 * into EventItem rows, restarts the timeout and, on an end flag, sorts the rows newest first and
 * applies the tab filter. EventFilter fills visibleEvents, which the list shows, from allEvents by
 * type.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.util.WeakHandler;
import com.tutk.kalay.widget.OnWheelChangedListener;
import com.tutk.kalay.widget.WheelView;
import com.tutk.kalay.widget.adapters.AbstractWheelTextAdapter;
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

public class EventListActivity extends SherlockActivity {
    private final static String TAG = "EventListActivity";
    /**
     * Rows of the current search. Cleared whenever a search starts or the device goes offline,
     * prepended to per result batch, and sorted newest first when a request's end flag arrives.
     */
    private List<EventItem> allEvents = Collections.synchronizedList(new ArrayList());
    /**
     * Rows the adapter draws. The filter replaces it with a new list, or with allEvents itself for
     * type 2, and each result batch also points it at allEvents. While they share one list,
     * clearing either empties both.
     */
    private List<EventItem> visibleEvents = Collections.synchronizedList(new ArrayList());
    /**
     * Channels of a type 2 device, taken from InitCamActivity.dvrChannelGroups by matching the
     * device uid; otherwise it stays empty. Its size doubles as the cameraChannel value meaning
     * "all channels".
     */
    private ArrayList<ChannelInfo> channelList = new ArrayList<>();
    private Handler handler = null;
    private RelativeLayout loadingLayout = null;
    private RelativeLayout barLayout = null;
    private View offlineFooter = null;
    private View noResultFooter = null;
    private EventAdapter eventAdapter;
    private ListView listView = null;
    private CameraDevice camera;
    private String deviceUuid;
    private String deviceUid;
    private String deviceNickname;
    /**
     * Channel to search. When it equals channelList.size(), both OK handlers call
     * searchAllChannels instead of searchEvents.
     */
    private int cameraChannel;
    /**
     * Type 2 shows the channel bar, loads channelList and labels rows with channel names instead
     * of the nickname.
     */
    private int deviceType = 0;
    private String viewAccount;
    private String viewPassword;
    /**
     * Millisecond bounds of the current range, kept so that a channel pick searches the same range
     * again.
     */
    private long startTime;
    private long stopTime;
    /**
     * Event type sent with every search request; loadDefaultEvents and showCustomSearchDialog both
     * reset it to 0.
     */
    private int eventType;
    /**
     * Index of the chosen searchWheel option, written back to the wheel each time the search panel
     * opens.
     */
    private int searchType = SEARCH_TYPE_PRE_DAY;
    /**
     * Items shown by channelWheel; channelOkListener treats its last index as "all channels".
     */
    private ArrayList<String> channelNames = new ArrayList();
    /**
     * Working values of the custom range dialog, recreated at "now" each time the dialog opens.
     */
    private Calendar startCalendar;
    private Calendar stopCalendar;
    private ImageButton searchButton;
    private ImageButton channelButton;
    /**
     * Positions of the three SearchWheelAdapter options, used as case labels in searchOkListener.
     */
    private static final int SEARCH_TYPE_HALF_DAY = 0;
    private static final int SEARCH_TYPE_PRE_DAY = 1;
    private static final int SEARCH_TYPE_CUSTOM = 2;
    /**
     * Shown while a bottom panel is open so touches don't reach the list; hidden only when the
     * hide animation ends.
     */
    private LinearLayout maskingLayout;
    private LinearLayout searchLayout;
    private LinearLayout channelLayout;
    private Button screenButton;
    private Button searchCancelButton;
    private Button searchOkButton;
    private Button channelCancelButton;
    private Button channelOkButton;
    private WheelView searchWheel;
    private WheelView channelWheel;
    private SearchWheelAdapter searchAdapter;
    private ChannelWheelAdapter channelAdapter;
    /**
     * True once the search panel is shown and false when a hide animation ends; it stays null
     * until the first of these happens.
     */
    private Boolean panelOpen;
    /**
     * True from the moment a search request is sent until pendingRequests returns to 0 or the
     * timeout fires. While it is true, the search button ignores taps; result batches are only
     * parsed while it is true.
     */
    private Boolean searchInProgress = false;
    /**
     * Lets the back key close an open panel instead of leaving the activity.
     */
    private boolean searchPanelOpen = false;
    /**
     * Picks which layout the hide handlers animate out: channelLayout for CHANNEL, searchLayout
     * for any other value, null included.
     */
    private PanelMode panelMode;
    /**
     * Static, so all instances share it. Both wheel listeners write it, and the search button sets
     * it from searchType.
     */
    public static int selectedWheelIndex;
    /**
     * Active tab filter: 2 shows all rows, 0 and 1 keep rows whose type matches. It is reapplied
     * after each completed request.
     */
    private int filterType = 2;
    /**
     * Number of search requests still waiting for an end flag. Each end flag takes one off, and
     * the timeout sets it back to 0.
     */
    private int pendingRequests = 0;
    private View allTab;
    private View fullTimeTab;
    private View motionTab;
    private TextView allCountView;
    private TextView fullTimeCountView;
    private TextView motionCountView;

    /**
     * 1440 minutes is 24 hours. Event type 0 is searched.
     */
    private void loadDefaultEvents() {
        Calendar cd = Calendar.getInstance();
        cd.setTime(new Date());
        cd.add(Calendar.MINUTE, -1440);
        startTime = cd.getTimeInMillis();
        stopTime = System.currentTimeMillis();
        // Marks the one-day option so the wheel shows it the next time the search panel opens.
        searchType = SEARCH_TYPE_PRE_DAY;
        eventType = 0;
        // cameraChannel still holds the camera_channel extra at this point, so the first search
        // covers the launching channel.
        searchEvents(startTime, stopTime, eventType, cameraChannel);
    }

    /**
     * Applies the channel wheel choice to the current range and closes the channel panel.
     */
    private View.OnClickListener channelOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The last wheel index or above searches all channels. For example, with 5 names,
            // index 4 gives 5 > 4 and searches every channel, while index 3 gives 4 > 4, which is
            // false, so only channel 3 is searched.
            if ((channelWheel.getCurrentItem() + 1) > (channelNames.size() - 1)) {
                cameraChannel = channelWheel.getCurrentItem();
                searchAllChannels(startTime, stopTime, eventType);
            } else {
                // The wheel index is used directly as the channel number here, whereas the request
                // 2 result maps its index through channelList.
                cameraChannel = channelWheel.getCurrentItem();
                searchEvents(startTime, stopTime, eventType, cameraChannel);
            }
            // Close sequence shared by every panel handler: the screen button is disabled at once,
            // but the mask stays up until the slide animation ends, so touches are still swallowed
            // while it plays.
            screenButton.setEnabled(false);
            searchPanelOpen = false;
            Animation animation = AnimationUtils.loadAnimation(EventListActivity.this, R.anim.bottombar_slide_hide);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    maskingLayout.setVisibility(View.GONE);
                    panelOpen = false;
                }
            });
            channelLayout.startAnimation(animation);
            channelLayout.setVisibility(View.GONE);
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode:" + requestCode + "   resultCode:" + resultCode);

        // Request 0 is the playback screen opened from the list. Both the
        // returned uuid and the time must match an item before its thumbnail is replaced by the
        // file at file_path.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String uuid = bundle.getString("event_uuid");
            String path = bundle.getString("file_path");
            byte[] timeBytes = bundle.getByteArray("event_time2");
            // The returned time bytes are rebuilt into an STimeDay so they can be compared with
            // each row as getLocalTime2 strings.
            AVIOCTRLDEFs.STimeDay time = new AVIOCTRLDEFs.STimeDay(timeBytes);
            String timeString = time.getLocalTime2();

            if ((timeString == null) || (path == null)) {
                return;
            }

            // Searches allEvents; filtered lists hold the same EventItem objects, so the new
            // thumbnail shows under any tab.
            for (EventItem event : allEvents) {
                if (event.getUuid().equalsIgnoreCase(uuid)) {
                    String localTimeString = event.time.getLocalTime2();

                    if ((localTimeString != null) && localTimeString.equals(timeString)) {
                        File newFile = new File(path);

                        // A missing file leaves the row's old thumbnail, but the row still ends
                        // the loop.
                        if (newFile.exists()) {
                            event.thumbnail = Drawable.createFromPath(path);
                            eventAdapter.notifyDataSetChanged();
                        }

                        // Uuids are random per item, so at most one row can match; the loop stops
                        // at the first row whose time also matches.
                        break;
                    }
                }
            }
        } else if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            Bundle bundle = data.getExtras();
            startTime = bundle.getLong("start_time");
            stopTime = bundle.getLong("stop_time");
            eventType = bundle.getInt("event_type");
            searchEvents(startTime, stopTime, eventType, cameraChannel);
        } else if ((requestCode == 2) && (resultCode == RESULT_OK)) {
            Bundle extra = data.getExtras();
            int index = extra.getInt("clickpos");
            DebugLog.debug(TAG, "REQUEST_CODE_EVENT_SLECET_CHANNEL channel 111 = " + cameraChannel + " mDeviceChannelList.size() = " + channelList.size());

            // Picks for other device types are ignored.
            if (deviceType == 2) {
                if (index == channelList.size()) {   // the entry after the last channel selects all channels
                    cameraChannel = index;
                    searchAllChannels(startTime, stopTime, eventType);
                } else {
                    cameraChannel = channelList.get(index).channel;
                    searchEvents(startTime, stopTime, eventType, cameraChannel);
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Sets up the views, finds the shared camera by uuid and starts its session, then either shows
     * the offline state or runs the default one-day search.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the list is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The title text and the search button come from the custom bar view set here.
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        TextView textview = ((TextView) this.findViewById(R.id.bar_text));
         textview.setText(getText(R.string.btn_Event));
        searchButton = ((ImageButton) findViewById(R.id.bar_right_imgBtn));
        searchButton.setBackgroundResource(R.drawable.btn_search);
        searchButton.setVisibility(View.VISIBLE);

        this.setContentView(R.layout.event_view);
        // All camera callbacks and the search timeout run through this handler, which passes
        // messages to messageHandler.
        handler = new WeakHandler<>(messageHandler);

        // connStatus read here decides, further down, whether a search starts at once.
        Bundle bundle = getIntent().getExtras();
        deviceUuid = bundle.getString("dev_uuid");
        deviceUid = bundle.getString("dev_uid");
        deviceNickname = bundle.getString("dev_nickname");
        cameraChannel = bundle.getInt("camera_channel");
        viewAccount = bundle.getString("view_acc");
        viewPassword = bundle.getString("view_pwd");
        connStatus = bundle.getString("conn_status");
        deviceType = bundle.getInt("dev_type", 0);

        // On a uuid match, this activity registers its listener on the shared CameraDevice and
        // starts that device's session. With no match, camera stays null and the offline path
        // below runs.
        for (CameraDevice deviceItem : InitCamActivity.cameraList) {
            if (deviceUuid.equalsIgnoreCase(deviceItem.getUuid())) {
                camera = deviceItem;
                camera.TK_registerIOTCListener(cameraListener);
                camera.startSession();
                break;
            }
        }

        // The channel group whose name equals the camera uid supplies channelList; without such a
        // group, the list stays empty.
        if (deviceType == 2 && camera != null) {
            for (int i = 0; i < InitCamActivity.dvrChannelGroups.size(); i++) {
                if (InitCamActivity.dvrChannelGroups.get(i).name.equals(camera.getUid())) {
                    channelList = InitCamActivity.dvrChannelGroups.get(i).channels;
                    break;
                }
            }
        }

        eventAdapter = new EventAdapter(this);
       listView = ((ListView) this.findViewById(R.id.lstEventList));
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener( itemClickListener);
        allCountView = (TextView) this.findViewById(R.id.tx_event_all);
        fullTimeCountView = (TextView) this.findViewById(R.id.tx_event_fulltime);
        motionCountView = (TextView) this.findViewById(R.id.tx_event_motiondetect);
        allTab = this.findViewById(R.id.tv_event_all);
        fullTimeTab = this.findViewById(R.id.tv_event_fulltime);
        motionTab = this.findViewById(R.id.tv_event_motiondetect);
        offlineFooter = getLayoutInflater().inflate(R.layout.camera_is_offline, null);
        noResultFooter = getLayoutInflater().inflate(R.layout.no_result, null);

        // Only type 2 devices show the bar that holds the channel button.
        if (deviceType == 2) {
            barLayout = (RelativeLayout) findViewById(R.id.layoutBar);
            barLayout.setVisibility(View.VISIBLE);
        }

        channelButton = (ImageButton) findViewById(R.id.btnCH);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        maskingLayout = (LinearLayout) findViewById(R.id.layoutMasking);
        searchLayout = (LinearLayout) findViewById(R.id.layoutSearch);
        channelLayout = (LinearLayout) findViewById(R.id.layoutCH);
        screenButton = (Button) findViewById(R.id.btnScreen);
        searchCancelButton = (Button) findViewById(R.id.btnSearchCancel);
        searchOkButton = (Button) findViewById(R.id.btnSearchOK);
        channelCancelButton = (Button) findViewById(R.id.btnCHCancel);
        channelOkButton = (Button) findViewById(R.id.btnCHOK);
        // The dim screen button and both cancel buttons close the open panel without searching.
        screenButton.setOnClickListener(hidePanelListener);
        searchCancelButton.setOnClickListener(hidePanelListener);
        channelCancelButton.setOnClickListener(hidePanelListener);
        channelOkButton.setOnClickListener(channelOkListener);
        searchOkButton.setOnClickListener(searchOkListener);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while a search runs, so the range can't change mid-search.
                if (!searchInProgress) {
                    panelMode = PanelMode.SEARCH;
                    maskingLayout.setVisibility(View.VISIBLE);
                    panelOpen = true;
                    Animation animation = AnimationUtils.loadAnimation(EventListActivity.this, R.anim.bottombar_slide_show);
                    searchLayout.startAnimation(animation);
                    searchLayout.setVisibility(View.VISIBLE);
                    // The wheel is reset to the last range that was actually searched, not to
                    // where it was last scrolled.
                    selectedWheelIndex = searchType;
                    searchWheel.setCurrentItem(selectedWheelIndex);
                    searchAdapter.notifyDataChangedEvent();
                    screenButton.setEnabled(true);
                    searchPanelOpen = true;
                    // the mask swallows touches while the panel is open
                    maskingLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Log.i(TAG, "消费事件，event = " + event.getAction());
                            return true;
                        }
                    });
                }
            }
        });
        // The tabs stay disabled until a connected status or a result batch enables them.
        allTab.setEnabled(false);
        fullTimeTab.setEnabled(false);
        motionTab.setEnabled(false);

        // Offline path: there is no camera, or channel 0 isn't connected. The offline footer
        // replaces the list and every control is disabled. The range is still set to the last 24
        // hours, so a later channel pick has bounds to search.
        if ((camera == null) || (!camera.TK_isChannelConnected(0))) {
            cancelSearchTimeout();
            loadingLayout.setVisibility(View.GONE);
            listView.addFooterView(offlineFooter);
            listView.setAdapter(eventAdapter);
            searchButton.setEnabled(false);
            channelButton.setEnabled(false);
            allTab.setEnabled(false);
            fullTimeTab.setEnabled(false);
            motionTab.setEnabled(false);
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            cd.add(Calendar.MINUTE, -1440);
            startTime = cd.getTimeInMillis();
            stopTime = System.currentTimeMillis();
        } else {
            // A search starts at once only when the launcher passed the connected status text;
            // otherwise the list waits for the user.
            if (connStatus != null && connStatus.equalsIgnoreCase(getString(R.string.connstus_connected))) {
                loadDefaultEvents();
            }
        }

        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", deviceUid);
                bundle.putInt("Index", cameraChannel);
                intent.putExtras(bundle);
                intent.setClass(EventListActivity.this, EventSelectChannelActivity.class);
                // The picked index comes back through onActivityResult as request 2.
                startActivityForResult(intent, 2);
            }
        });
        searchWheel = ((WheelView) findViewById(R.id.wheelSearch));
        channelWheel = ((WheelView) findViewById(R.id.wheelCH));
        searchAdapter = new SearchWheelAdapter(this);
        channelAdapter = new ChannelWheelAdapter(this);
        searchWheel.setViewAdapter(this.searchAdapter);
        channelWheel.setViewAdapter(this.channelAdapter);
        // Tracks the scrolled position and redraws the wheel text; nothing is searched until OK is
        // pressed.
        searchWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedWheelIndex = newValue;
                searchAdapter.notifyDataChangedEvent();
            }
        });
        channelWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedWheelIndex = wheel.getCurrentItem();
                channelAdapter.notifyDataChangedEvent();
            }
        });
        // Tab icons: the touched tab gets its highlighted icon and the other two their normal
        // ones.
        final ImageView allIcon = (ImageView) this.findViewById(R.id.tv1);
        final ImageView motionIcon = (ImageView) this.findViewById(R.id.tv2);
        final ImageView fullTimeIcon = (ImageView) this.findViewById(R.id.tv3);
        // An OnTouchListener only runs while its view is enabled, and it runs for every touch
        // event, not once per tap. Returning false lets the touch go on to normal handling.
        allTab.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                allIcon.setImageResource(R.drawable.ic_event_all_h);
                motionIcon.setImageResource(R.drawable.btn_event_motiondetect);
                fullTimeIcon.setImageResource(R.drawable.btn_event_fulltime);
                filterType = 2;
                filterEvents(filterType);
                allCountView.setTextColor(getResources().getColor(R.color.white));
                motionCountView.setTextColor(getResources().getColor(R.color.black));
                fullTimeCountView.setTextColor(getResources().getColor(R.color.black));
                // Each touch zeroes the per-batch counters and all three count labels. They are
                // filled again only by the next result batch.
                fullTimeCount = 0;
                motionCount = 0;
                allCountView.setText("0");
                fullTimeCountView.setText("0");
                motionCountView.setText("0");
                return false;
            }
        });
        fullTimeTab.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                allIcon.setImageResource(R.drawable.btn_event_all);
                motionIcon.setImageResource(R.drawable.btn_event_motiondetect);
                fullTimeIcon.setImageResource(R.drawable.ic_fulltime_h);
                filterType = 0;
                filterEvents(filterType);
                allCountView.setTextColor(getResources().getColor(R.color.black));
                motionCountView.setTextColor(getResources().getColor(R.color.black));
                fullTimeCountView.setTextColor(getResources().getColor(R.color.white));
                fullTimeCount = 0;
                motionCount = 0;
                allCountView.setText("0");
                fullTimeCountView.setText("0");
                motionCountView.setText("0");
                return false;
            }
        });
        motionTab.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                allIcon.setImageResource(R.drawable.btn_event_all);
                fullTimeIcon.setImageResource(R.drawable.btn_event_fulltime);
                motionIcon.setImageResource(R.drawable.ic_motiondetect_h);
                filterType = 1;
                filterEvents(filterType);
                allCountView.setTextColor(getResources().getColor(R.color.black));
                motionCountView.setTextColor(getResources().getColor(R.color.white));
                fullTimeCountView.setTextColor(getResources().getColor(R.color.black));
                fullTimeCount = 0;
                motionCount = 0;
                fullTimeCountView.setText("0");
                motionCountView.setText("0");
                allCountView.setText("0");
                return false;
            }
        });
    }

    /**
     * Opens playback of the tapped row and marks it as viewed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

            // Ignores taps when there are no rows or the position is beyond the row count.
            if ((visibleEvents.size() == 0) || (visibleEvents.size() < position)) {
                return;
            }

            // Playback needs channel 0 of the camera to be ready.
            if (!camera.isChannelReady(0)) {
                return;
            }

            // The position includes header rows, so it is shifted to an index in visibleEvents.
            position -= listView.getHeaderViewsCount();

            if (position < 0) {
                return;
            }

            EventItem event = visibleEvents.get(position);

            // Rows in state 2 can't be played; getView also hides their thumbnail.
            if ((event.state == 2)) {
                return;
            }

            // Marks the row as viewed: any state other than 0 is drawn in normal grey instead of
            // bold white.
            event.state = 1;
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceUid);
            bundle.putString("dev_uuid", deviceUuid);
            bundle.putString("dev_nickname", deviceNickname);
            bundle.putInt("camera_channel", event.channel);
            bundle.putInt("event_type", event.type);
            bundle.putLong("event_time", event.timeMillis);
            bundle.putString("event_uuid", event.getUuid());
            bundle.putString("view_acc", viewAccount);
            bundle.putString("view_pwd", viewPassword);
            // These bytes come back as event_time2 and are matched in onActivityResult to place
            // the new thumbnail.
            bundle.putByteArray("event_time2", event.time.toByteArray());
            Intent intent = new Intent();
            intent.putExtras(bundle);
             intent.setClass(EventListActivity.this, PlaybackNewActivity.class);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Filter.filter runs performFiltering off the UI thread and publishResults later on it, so
     * visibleEvents has not changed yet when this returns. setAdapter is called at once, with the
     * current list.
     */
    private void filterEvents(int filterType) {
        DebugLog.debug("filter", "eventListView.setFilterText(String.valueOf(eventtype)) = " + String.valueOf(filterType));
        eventAdapter.getFilter().filter(String.valueOf(filterType));
        listView.setAdapter(eventAdapter);
    }

    /**
     * Unregisters the camera listener and returns dev_uid and dev_uuid to the caller before
     * finishing. With no camera, nothing happens, not even finish.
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
     * Runs the same unregister-and-result step as the back key.
     */
    protected void onDestroy() {
        finishWithResult();
        super.onDestroy();
    }

    /**
     * Back first closes an open panel and returns without calling super; only when no panel is
     * open does it finish with a result.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchPanelOpen) {
                screenButton.setEnabled(false);
                searchPanelOpen = false;
                Animation animation = AnimationUtils.loadAnimation(EventListActivity.this, R.anim.bottombar_slide_hide);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {
                        maskingLayout.setVisibility(View.GONE);
                        panelOpen = false;
                    }
                });

                // Same hide sequence as hidePanelListener, choosing the layout by panelMode.
                if (panelMode == PanelMode.CHANNEL) {
                    channelLayout.startAnimation(animation);
                    channelLayout.setVisibility(View.GONE);
                } else {
                    searchLayout.startAnimation(animation);
                    searchLayout.setVisibility(View.GONE);
                }

                return false;
            } else {
                finishWithResult();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Item 0 starts another EventListActivity for request 1, passing only dev_uid. It is ignored
     * while a search runs.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if ((menuItem.getItemId() == 0) && (!searchInProgress)) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceUid);
            Intent intent = new Intent();
            intent.putExtras(bundle);
             intent.setClass(this, EventListActivity.class);
            startActivityForResult(intent, 1);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Fires 20 s after the last request or result batch. It ends the search without waiting for
     * outstanding end flags, and pendingRequests is reset to 0.
     */
    private Runnable searchTimeoutRunnable = new Runnable() {
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            // With no rows at timeout, the no-result footer is shown; rows already received stay
            // listed.
            if( visibleEvents.size() == 0 ) {
                listView.addFooterView(noResultFooter);
            } else {
                eventAdapter.notifyDataSetChanged();
                LogUtils.E(TAG, "---未搜索完，更新数据---");
            }
            searchButton.setEnabled(true);
            searchInProgress = false;
            pendingRequests = 0;

        }
    };

    /**
     * Closes whichever panel panelMode names, without changing the range or searching.
     */
    private View.OnClickListener hidePanelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            screenButton.setEnabled(false);
            searchPanelOpen = false;
            Animation animation = AnimationUtils.loadAnimation(EventListActivity.this, R.anim.bottombar_slide_hide);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    maskingLayout.setVisibility(View.GONE);
                    panelOpen = false;
                }
            });

            if (panelMode == PanelMode.CHANNEL) {
                channelLayout.startAnimation(animation);
                channelLayout.setVisibility(View.GONE);
            } else {
                searchLayout.startAnimation(animation);
                searchLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Turns the wheel choice into a range ending now and searches it; the custom choice hands over
     * to a dialog instead.
     */
    private View.OnClickListener searchOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both calendars are in GMT. getTimeInMillis doesn't depend on the zone, and in GMT
            // "one day back" is always exactly 24 hours.
            Calendar startTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            Calendar stopTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

            switch (searchWheel.getCurrentItem()) {
                // For example, pressed at 1,700,000,000,000 ms, the half-day option gives a start
                // of 1,699,956,800,000 ms (43,200,000 ms earlier), and the one-day option gives
                // 1,699,913,600,000 ms.
                case SEARCH_TYPE_HALF_DAY:
                    startTimeCalendar.add(Calendar.HOUR_OF_DAY, -12);
                    searchType = SEARCH_TYPE_HALF_DAY;
                    break;
                case SEARCH_TYPE_PRE_DAY:
                    startTimeCalendar.add(Calendar.DAY_OF_YEAR, -1);
                    searchType = SEARCH_TYPE_PRE_DAY;
                    break;
                // Returns before touching startTime or the panel; the dialog's OK button searches
                // and closes the panel.
                case SEARCH_TYPE_CUSTOM:
                    searchType = SEARCH_TYPE_CUSTOM;
                    showCustomSearchDialog();
                    return;
            }

            startTime = startTimeCalendar.getTimeInMillis();
            stopTime = stopTimeCalendar.getTimeInMillis();

            // For type 2, cameraChannel equal to channelList.size() means all channels. Count
            // labels and counters are zeroed only on the single-channel paths here.
            if (deviceType == 2) {

                if (cameraChannel == channelList.size()) {
                    searchAllChannels(startTime, stopTime, eventType);
                } else {
                    allCountView.setText("0");
                    fullTimeCountView.setText("0");
                    motionCountView.setText("0");
                    fullTimeCount = 0;
                    motionCount = 0;
                    searchEvents(startTime, stopTime, eventType, cameraChannel);
                }
            } else {
                allCountView.setText("0");
                fullTimeCountView.setText("0");
                motionCountView.setText("0");
                fullTimeCount = 0;
                motionCount = 0;
                searchEvents(startTime, stopTime, eventType, cameraChannel);
            }

            screenButton.setEnabled(false);
            searchPanelOpen = false;
            Animation animation = AnimationUtils.loadAnimation(EventListActivity.this, R.anim.bottombar_slide_hide);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    maskingLayout.setVisibility(View.GONE);
                    panelOpen = false;

                }
            });
            searchLayout.startAnimation(animation);
            searchLayout.setVisibility(View.GONE);
        }
    };


    /**
     * Every search and every result batch calls this before posting a new timeout, so at most one
     * timeout is queued.
     */
    private void cancelSearchTimeout() {
        if (searchTimeoutRunnable != null) {
            handler.removeCallbacks(searchTimeoutRunnable);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Sends one searchEventList per channelList entry and adds one to pendingRequests for each, so
     * loading lasts until every channel has sent its end flag or the timeout fires. For example, 4
     * channels after a finished search leave pendingRequests at 4. With an empty channelList no
     * request is sent, and only the timeout hides the loading view. Nothing happens when camera is
     * null.
     */
    private void searchAllChannels(long startTime, long stopTime, int type) {
        if (camera != null) {
            // Clearing and notifying first empties the list before any new batch arrives.
            allEvents.clear();
            eventAdapter.notifyDataSetChanged();
            Log.i(TAG, "searchALLEventList startTime = " + startTime + "，stopTime = " + stopTime + "，eventType = " + type);

            for (int i = 0; i < channelList.size(); i++) {
                camera.searchEventList(startTime, stopTime, type, channelList.get(i).channel);
                pendingRequests++;
            }

            loadingLayout.setVisibility(View.VISIBLE);
            cancelSearchTimeout();

            handler.postDelayed(searchTimeoutRunnable, 20000L);
            // The no-result footer from the previous search is removed before the adapter is
            // reattached.
            listView.removeFooterView(noResultFooter);
            listView.setAdapter(eventAdapter);
            searchInProgress = true;
        }
    }

    /**
     * Single-channel form of searchAllChannels: one request, one pending count, and the same
     * loading and timeout handling.
     */
    private void searchEvents(long startTime, long endTime, int type, int channel) {
        if (camera != null) {
            allEvents.clear();
            eventAdapter.notifyDataSetChanged();
            Log.e("EventListActivity", "searchEventList startTime = " + startTime + "，stopTime = " + endTime + "，eventType = " + type + "，channel = " + channel);
            camera.searchEventList(startTime, endTime, type, channel);
            pendingRequests++;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelSearchTimeout();

            handler.postDelayed(searchTimeoutRunnable, 20000L);
            listView.removeFooterView(noResultFooter);
            listView.setAdapter(eventAdapter);
            searchInProgress = true;
        }
    }

    /**
     * Opens the custom range dialog with start and stop both at now, seconds zeroed, and eventType
     * reset to 0. The picker callbacks keep stop from falling before start: a later start drags
     * stop along with it, while an earlier stop is ignored.
     */
    private void showCustomSearchDialog() {
        // The mask is hidden while the dialog is up and stays hidden if the dialog is cancelled.
        maskingLayout.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog));
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(this.getText(R.string.tips_search_custom));
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        LayoutInflater inflater = alertDialog.getLayoutInflater();
        View customView = inflater.inflate(R.layout.search_event_custom, null);
        alertDialog.setView(customView);
        final Button startDateButton = (Button) customView.findViewById(R.id.btnStartDate);
        final Button startTimeButton = (Button) customView.findViewById(R.id.btnStartTime);
        final Button stopDateButton = (Button) customView.findViewById(R.id.btnStopDate);
        final Button stopTimeButton = (Button) customView.findViewById(R.id.btnStopTime);
        final Button okButton = (Button) customView.findViewById(R.id.btnOK);
        Button cancelButton = (Button) customView.findViewById(R.id.btnCancel);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.SECOND, 0);
        stopCalendar = Calendar.getInstance();
        stopCalendar.set(Calendar.SECOND, 0);
        startDateButton.setText(dateFormat.format(startCalendar.getTime()));
        startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
        stopDateButton.setText(dateFormat.format(stopCalendar.getTime()));
        stopTimeButton.setText(timeFormat.format(stopCalendar.getTime()));
        ArrayAdapter typeAdapter = ArrayAdapter.createFromResource(this, R.array.event_type, R.layout.search_event_myspinner);
        typeAdapter.setDropDownViewResource(R.layout.search_event_myspinner);
        eventType = 0;
        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker gives a 0-based month, the same numbering Calendar.set expects; the
                // hour and minute are kept.
                startCalendar.set(year, month, day, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), 0);
                startDateButton.setText(dateFormat.format(startCalendar.getTime()));

                // For example, if start moves to tomorrow at 10:00 while stop is today at 10:00,
                // stop becomes tomorrow at 10:00 and both of its labels update.
                if (startCalendar.after(stopCalendar)) {
                    stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    stopDateButton.setText(dateFormat.format(stopCalendar.getTime()));
                    stopTimeButton.setText(timeFormat.format(stopCalendar.getTime()));
                }
            }
        };
        final DatePickerDialog.OnDateSetListener stopDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar cd = Calendar.getInstance();
                cd.set(year, month, day, stopCalendar.get(Calendar.HOUR_OF_DAY), stopCalendar.get(Calendar.MINUTE), 0);

                // A stop date before start is dropped silently, and the label keeps the old date.
                if (cd.after(startCalendar) || cd.equals(startCalendar)) {
                    stopCalendar.set(year, month, day, stopCalendar.get(Calendar.HOUR_OF_DAY), stopCalendar.get(Calendar.MINUTE), 0);
                    stopDateButton.setText(dateFormat.format(stopCalendar.getTime()));
                }
            }
        };
        final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // The five-argument set leaves the seconds unchanged; they were zeroed when the
                // dialog opened.
                startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
                startTimeButton.setText(timeFormat.format(startCalendar.getTime()));

                if (startCalendar.after(stopCalendar)) {
                    stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    stopTimeButton.setText(timeFormat.format(stopCalendar.getTime()));
                }
            }
        };
        final TimePickerDialog.OnTimeSetListener stopTimeListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                Calendar cd = Calendar.getInstance();
                cd.set(stopCalendar.get(Calendar.YEAR), stopCalendar.get(Calendar.MONTH), stopCalendar.get(Calendar.DAY_OF_MONTH), hour, minute, 0);

                // A stop time before start is dropped silently, just as with the stop date.
                if (cd.after(startCalendar) || cd.equals(startCalendar)) {
                    stopCalendar.set(stopCalendar.get(Calendar.YEAR), stopCalendar.get(Calendar.MONTH), stopCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
                    stopTimeButton.setText(timeFormat.format(stopCalendar.getTime()));
                }
            }
        };
        // Each picker opens at the current date or time, not at the calendar's present value.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(EventListActivity.this, startDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                new TimePickerDialog(EventListActivity.this, startTimeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        });
        stopDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(EventListActivity.this, stopDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        stopTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                new TimePickerDialog(EventListActivity.this, stopTimeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        });
        // Uses the same all-channels rule as searchOkListener, then dismisses the dialog and
        // slides the search panel away.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startTime = startCalendar.getTimeInMillis();
                stopTime = stopCalendar.getTimeInMillis();

                if (deviceType == 2) {

                    if (cameraChannel == channelList.size()) {
                        searchAllChannels(startTime, stopTime, eventType);
                    } else {
                        searchEvents(startTime, stopTime, eventType, cameraChannel);
                    }
                } else {
                    searchEvents(startTime, stopTime, eventType, cameraChannel);
                }

                alertDialog.dismiss();
                screenButton.setEnabled(false);
                searchPanelOpen = false;
                Animation animation = AnimationUtils.loadAnimation(EventListActivity.this, R.anim.bottombar_slide_hide);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        maskingLayout.setVisibility(View.GONE);
                        panelOpen = false;

                    }
                });
                searchLayout.startAnimation(animation);
                searchLayout.setVisibility(View.GONE);
            }
        });
        // Cancel only closes the dialog; the search panel stays open, without its mask.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Tells the hide handlers which bottom panel is showing.
     */
    private static enum PanelMode {
        SEARCH, CHANNEL
    }

    /**
     * Draws visibleEvents as list rows and filters allEvents by event type into it.
     */
    public class EventAdapter extends BaseAdapter implements Filterable {
        private EventFilter eventFilter;
        private LayoutInflater inflater;

        public EventAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * A null list counts as empty.
         */
        public int getCount() {

            if (visibleEvents == null) {
                return 0;
            } else {
                return visibleEvents.size();
            }
        }

        /**
         * The filter is created on first use and reused after that.
         */
        public Filter getFilter() {

            if (eventFilter == null) {
                eventFilter = new EventFilter();
            }

            return eventFilter;
        }

        public Object getItem(int position) {
            return visibleEvents.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a row from visibleEvents at position, comparing it with the row above to decide
         * whether to show the day header.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            EventItem currentEvent = visibleEvents.get(position);
            int lastIndex = position - 1;
            EventItem lastEvent = null;
            ViewHolder viewHolder = null;

            if (lastIndex >= 0) {
                lastEvent = visibleEvents.get(lastIndex);
            }

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_listview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.channelNameView = ((TextView) convertView.findViewById(R.id.channel_nickname));
                viewHolder.eventView = ((TextView) convertView.findViewById(R.id.event));
                viewHolder.timeView = ((TextView) convertView.findViewById(R.id.time));
                viewHolder.thumbnailLayout = ((FrameLayout) convertView.findViewById(R.id.eventLayout));
                viewHolder.showTimeView = ((TextView) convertView.findViewById(R.id.show_time));
                viewHolder.typeImage = ((ImageView) convertView.findViewById(R.id.image_eventtype));
                viewHolder.playIcon = ((ImageView) convertView.findViewById(R.id.imageview_2));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Type 2 rows are labelled with the name of the channelList entry whose channel
            // matches the event; other devices use the nickname.
            if (deviceType == 2) {
                for (ChannelInfo info : channelList) {
                    if (currentEvent.channel == info.channel) {
                        viewHolder.channelNameView.setText(info.getName());
                        break;
                    }
                }
            } else {
                viewHolder.channelNameView.setText(deviceNickname);
            }

            // A cached thumbnail also shows the play icon; otherwise a default picture is shown
            // and the icon is hidden.
            if (currentEvent.thumbnail != null) {
                 viewHolder.thumbnailLayout.setBackground(currentEvent.thumbnail);
                viewHolder.playIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.thumbnailLayout.setBackgroundResource(R.drawable.btn_event_defaultvideo);
                viewHolder.playIcon.setVisibility(View.GONE);
            }

            // getLocalTime3 is split on spaces: part 0 is the day, and the remaining parts form
            // the time, with a third part joined back after a space. A value with no space leaves
            // the recycled row's date and time text unchanged.
            if (currentEvent.time.getLocalTime3().contains(" ")) {
                String timeArray[] = currentEvent.time.getLocalTime3().split(" ");

                // the date header is hidden when the previous row has the same day
                if( lastEvent != null ) {
                    String timeArray2[] = lastEvent.time.getLocalTime3().split(" ");
                    String lastDay = timeArray2[0];

                    if ((lastDay != null && lastDay.equals(timeArray[0]))) {
                        viewHolder.showTimeView.setVisibility(View.INVISIBLE);
                        viewHolder.showTimeView.setText(timeArray[0]);
                    } else {
                        viewHolder.showTimeView.setVisibility(View.VISIBLE);
                        viewHolder.showTimeView.setText(timeArray[0]);
                    }

                }else {
                    viewHolder.showTimeView.setVisibility(View.VISIBLE);
                    viewHolder.showTimeView.setText(timeArray[0]);
                }

                if (timeArray.length == 3) {
                    viewHolder.timeView.setText(timeArray[1] + " " + timeArray[2]);
                } else {
                    viewHolder.timeView.setText(timeArray[1]);
                }
            }

            // Type 1 gets the motion icon; type 0 and every other type get the full-time icon.
            switch (currentEvent.type) {
                case 0:
                    viewHolder.typeImage.setImageResource(R.drawable.ic_fulltime_n);
                    break;
                case 1:
                    viewHolder.typeImage.setImageResource(R.drawable.ic_motiondetect_n);
                    break;
                default:
                    viewHolder.typeImage.setImageResource(R.drawable.ic_fulltime_n);
                    break;
            }

            viewHolder.eventView.setText(InitCamActivity.getEventTypeText(EventListActivity.this, currentEvent.type, false));

            // The thumbnail frame is hidden for state 2 rows, or whenever channel 0 isn't ready.
            if (viewHolder.thumbnailLayout != null && camera != null) {
                viewHolder.thumbnailLayout.setVisibility(currentEvent.state != 2 & camera.isChannelReady(0) ? View.VISIBLE : View.GONE);
            }

            // State 0 rows are bold white; any other state, including the 1 set on click, is
            // normal grey.
            if (currentEvent.state == 0) {
                viewHolder.eventView.setTypeface(null, Typeface.BOLD);
                viewHolder.eventView.setTextColor(Color.WHITE);
            } else {
                viewHolder.eventView.setTypeface(null, Typeface.NORMAL);
                viewHolder.eventView.setTextColor(0xff999999);
            }

            return convertView;
        }

        /**
         * With no rows, every position is disabled, including footers such as the offline notice.
         */
        public boolean isEnabled(int position) {
            if ((visibleEvents == null) || (visibleEvents.size() == 0)) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        /**
         * Picks rows of one type out of allEvents; the constraint is the type number as text.
         */
        class EventFilter extends Filter {
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<EventItem> filteredList = new ArrayList();
                // filterEvents always passes String.valueOf of an int, so parseInt gets a plain
                // number.
                int filterType = Integer.parseInt(constraint.toString().trim());

                // type 2 shows every event
                if (filterType == 2) {
                    // Returns allEvents itself, not a copy, so afterwards visibleEvents is the
                    // same list as allEvents.
                    filteredList = allEvents;
                } else {
                    for (EventItem event : allEvents) {
                        if (event.type == filterType) {
                            DebugLog.debug("filter", "run === EventType" + event.type);
                            filteredList.add(event);
                        }
                    }
                }

                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
                return filterResults;
            }

            /**
             * Runs on the UI thread. Message 11 removes the no-result footer; an empty result also
             * sends 12, which re-adds it only when no search is running.
             */
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleEvents = (List) results.values;

                if (visibleEvents != null) {
                    Log.i(TAG, "mData = " + visibleEvents.size() + ", results = " + ((List) results.values).size());
                    handler.sendEmptyMessage(11);
                    int count = results.count;
                    if (count > 0) {
                        eventAdapter.notifyDataSetChanged();
                    } else if (count == 0) {
                        handler.sendEmptyMessage(12);
                    } else {
                        eventAdapter.notifyDataSetInvalidated();
                    }
                }
            }
        }

        /**
         * Holds the row's child views in the convertView tag so recycled rows skip the
         * findViewById calls.
         */
        private final class ViewHolder {
            public TextView channelNameView;
            public TextView eventView;
            public TextView timeView;
            public FrameLayout thumbnailLayout;
            public TextView showTimeView;
            public ImageView typeImage;
            public ImageView playIcon;
        }
    }

    /**
     * One search result row. channel, type, time and state come from a result record; the uuid is
     * random per instance and is the key that playback results are matched on.
     */
    public class EventItem {
        public int channel;
        public AVIOCTRLDEFs.STimeDay time;
        public int type;
        public long timeMillis;
        public int state;
        public Drawable thumbnail;
        private UUID uuid = UUID.randomUUID();

        public EventItem(int channel, int type, AVIOCTRLDEFs.STimeDay timeDay, int state) {
            this.channel = channel;
            this.type = type;
            this.time = timeDay;
            this.state = state;
        }

        public EventItem(int channel, int type, AVIOCTRLDEFs.STimeDay timeDay, int state, Drawable thumbnail) {
            this.channel = channel;
            this.type = type;
            this.time = timeDay;
            this.state = state;
            this.thumbnail = thumbnail;
        }

        public String getUuid() {
            return this.uuid.toString();
        }
    }


    /**
     * Wheel text comes straight from channelNames; an empty list gives an empty wheel.
     */
    private class ChannelWheelAdapter extends AbstractWheelTextAdapter {
        protected ChannelWheelAdapter(Context context) {
            super(context, R.layout.wheel_view_adapter, 0);
            setItemTextResource(R.id.txt_wheel_item);
        }

        @Override
        public int getItemsCount() {
            return channelNames.size();
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return channelNames.get(index);
        }

    }

    /**
     * The option order must match SEARCH_TYPE_HALF_DAY, SEARCH_TYPE_PRE_DAY and
     * SEARCH_TYPE_CUSTOM, because searchOkListener reads the wheel position against those values.
     */
    private class SearchWheelAdapter extends AbstractWheelTextAdapter {
        /**
         * Texts are read from resources when the adapter is built, which onCreate does after
         * setContentView.
         */
        private String[] searchOptions = new String[]{EventListActivity.this.getText(R.string.tips_search_within_half_a_day).toString(), EventListActivity.this.getText(R.string.tips_search_within_a_day).toString(),
                EventListActivity.this.getText(R.string.tips_search_custom).toString()};

        protected SearchWheelAdapter(Context context) {
            super(context, R.layout.wheel_view_adapter, 0);
            setItemTextResource(R.id.txt_wheel_item);
        }

        @Override
        public int getItemsCount() {
            return searchOptions.length;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return searchOptions[index];
        }

    }

    /**
     * Running totals of type 0 and type 1 records across the batches of a search. They are zeroed
     * after each end flag, by a tab touch, and by single-channel OK searches.
     */
    int fullTimeCount = 0, motionCount = 0;
    /**
     * Handles everything cameraListener forwards: message.what is the infoFlag, the session status
     * or the IO control type. Session messages carry neither data nor sessionChannel, so data is
     * null and channel reads as 0.
     */
    private WeakHandler.MessageCallback messageHandler = new WeakHandler.MessageCallback() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            byte[] data = bundle.getByteArray("data");
            int channel = bundle.getInt("sessionChannel");

            switch (message.what) {
                // Status 2 on channel 0, which includes any status 2 from a session callback,
                // removes the offline footer and enables search and the tabs.
                case 2:
                    if (channel == 0) {
                        listView.removeFooterView(offlineFooter);
                        eventAdapter.notifyDataSetChanged();
                        searchButton.setEnabled(true);
                        allTab.setEnabled(true);
                        fullTimeTab.setEnabled(true);
                        motionTab.setEnabled(true);
                    }
                    break;

                // These statuses switch to the offline state only while the list has no footer, so
                // a repeated status doesn't add a second offline footer.
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    if (listView.getFooterViewsCount() == 0) {
                        allEvents.clear();
                        visibleEvents.clear();
                        cancelSearchTimeout();
                        loadingLayout.setVisibility(View.GONE);
                        listView.addFooterView(offlineFooter);
                        listView.setAdapter(eventAdapter);
                        searchButton.setEnabled(false);
                        allTab.setEnabled(false);
                        fullTimeTab.setEnabled(false);
                        motionTab.setEnabled(false);
                    }
                    break;

                // Result batches from receiveIOCtrlData. The search button is enabled first; a
                // batch that arrives while no search is running is otherwise dropped.
                case 793:
                    searchButton.setEnabled(true);

                    if (searchInProgress) {
                        allTab.setEnabled(true);
                        fullTimeTab.setEnabled(true);
                        motionTab.setEnabled(true);

                        // header: byte 0 channel, byte 9 end flag, byte 10 event count; events start at offset 12
                        if (data != null && data.length >= 12) {
                            // Each record is size bytes long and starts at 12 + i * size: 8 time
                            // bytes, then the type byte at +8 and the state byte at +9.
                            int length = data.length;
                            byte eventChannel = data[0];
                            byte end = data[9];
                            // eventCount is a signed byte, so a count byte above 127 reads as negative
                            // and no record is parsed.
                            byte eventCount = data[10];

                            // results are still arriving, so restart the search timeout
                            cancelSearchTimeout();
                            handler.postDelayed(searchTimeoutRunnable, 20000L);

                            Log.i(TAG, "cnt = " + eventCount + ", end = " + end + ", channel = " + eventChannel);

                            if (eventCount > 0) {
                                int size = AVIOCTRLDEFs.SAvEvent.getTotalSize();
                                for (int i = 0; i < eventCount; i++) {
                                    // Stops before reading past the buffer. For instance, if size
                                    // were 16 and length were 100, i = 4 gives 96 ≤ 100 and is
                                    // parsed, while i = 5 gives 112 > 100 and ends the loop.
                                    if ((i + 2) * size > length) {
                                        break;
                                    }

                                    byte buffer[] = new byte[8];
                                    System.arraycopy(data, i * size + 12, buffer, 0, 8);
                                    AVIOCTRLDEFs.STimeDay eventTime = new AVIOCTRLDEFs.STimeDay(buffer);
                                    byte eventType = data[(i * size + 8 + 12)];
                                    byte eventState = data[(i * size + 9 + 12)];

                                    if (eventType == 0) {
                                        fullTimeCount++;
                                    } else if (eventType == 1) {
                                        motionCount++;
                                    }

                                    // A cached thumbnail is looked up under the app folder on
                                    // external storage, named from the uid, cameraChannel and the
                                    // record's local time.
                                    String path = deviceUid + "_" + cameraChannel + "_" + eventTime.getLocalTime2() + ".png";
                                    path = Environment.getExternalStorageDirectory() + "/" + AppInfoHelper.getAppFolderName(EventListActivity.this) + "/" + path;
                                    Drawable drawable = null;

                                    File file = new File(path);
                                    if (file.exists()) {
                                        drawable = Drawable.createFromPath(path);
                                    }

                                    if( drawable != null ) {
                                        // New rows are put in front; their final order comes from
                                        // the sort done on the end flag.
                                        allEvents.add(0, new EventItem(eventChannel, eventType, eventTime, eventState, drawable));
                                    } else {
                                        allEvents.add(0, new EventItem(eventChannel, eventType, eventTime, eventState));
                                    }
                                }
                                // While batches arrive, the list shows every row; the tab filter
                                // is reapplied only after an end flag.
                                visibleEvents = allEvents;
                                String allCountText = allCountView.getText().toString();
                                int allCount = Integer.parseInt(allCountText);
                                // The labels show totals since the last reset, so each batch adds
                                // to the ones before it. The all count is full-time plus motion,
                                // so records of other types are not counted.
                                allCountView.setText(Integer.toString(fullTimeCount + motionCount));
                                fullTimeCountView.setText(Integer.toString(fullTimeCount));
                                motionCountView.setText(Integer.toString(motionCount));
                                Log.i(TAG, "全部=" + Integer.toString(eventCount) + "移动侦测=" + Integer.toString(motionCount) + "全时录像=" + Integer.toString(fullTimeCount));
                            }

                            // Each end flag takes one off pendingRequests. For example, with 3
                            // channels, the first two flags leave 2 and then 1 and keep the
                            // loading view; the third reaches 0 and ends the search. Sorting and
                            // filtering run on every end flag.
                            if (end == 1) {
                                if (--pendingRequests == 0) {
                                    searchInProgress = false;
                                    loadingLayout.setVisibility(View.GONE);
                                }

                                listView.removeFooterView(offlineFooter);
                                cancelSearchTimeout();
                                Log.i(TAG, "notifyDataSetChanged list.size = " + allEvents.size());
                                // An empty result shows the no-result footer and zeroes the
                                // labels.
                                if (allEvents.size() == 0) {
                                    visibleEvents.clear();
                                    eventAdapter.notifyDataSetChanged();
                                    listView.addFooterView(noResultFooter);
                                    Log.i(TAG, "没找到记录");
                                    allCountView.setText("0");
                                    fullTimeCountView.setText("0");
                                    motionCountView.setText("0");
                                } else {
                                    listView.removeFooterView(noResultFooter);
                                    // Sorts by time in descending order, so the newest event is
                                    // first.
                                    Collections.sort(allEvents, new Comparator<EventItem>() {
                                        public int compare(EventItem event1, EventItem event2) {
                                            return Long.valueOf(event2.time.getTimeInMillis()).compareTo(Long.valueOf(event1.time.getTimeInMillis()));
                                        }
                                    });
                                    // Reapplies the current tab to the sorted rows.
                                    filterEvents(filterType);
                                    Log.i(TAG, "notifyDataSetChanged");
                                    eventAdapter.notifyDataSetChanged();
                                }
                                fullTimeCount = 0;
                                motionCount = 0;
                            }
                            break;
                        }
                    }
                    break;

                // Sent by publishResults for an empty filter result; the footer waits until no
                // search is running.
                case 12:
                    if (!searchInProgress) {
                        listView.addFooterView(noResultFooter);
                        Log.i(TAG, "添加无记录提示");
                    }
                    break;

                // Sent by publishResults whenever it has a list.
                case 11:
                    listView.removeFooterView(noResultFooter);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Status text passed in by the launcher and compared with the connected string in onCreate.
     */
    private String connStatus;
    /**
     * Forwards camera callbacks as Messages to handler, so all view work happens in
     * messageHandler. Each callback is ignored unless it comes from this activity's camera.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        // Channel status: what is the infoFlag, with the session channel in the bundle.
        public void receiveChannelInfo(Camera camera, int sessionChannel, int infoFlag) {
            if (EventListActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", sessionChannel);
                Message message = handler.obtainMessage();
                message.what = infoFlag;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        // IO control data: what is the message type, and the raw bytes travel under "data" for
        // parsing in messageHandler.
        public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
            if (EventListActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", sessionChannel);
                bundle.putByteArray("data", data);
                Message message = new Message();
                message.what = avIOCtrlMsgType;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        // Session status: what is the status, and the empty bundle makes the channel read as 0 in
        // messageHandler.
        public void receiveSessionInfo(Camera camera, int stat) {
            Log.i(TAG, "==== receiveSessionInfo ==== stat = " + stat);

            if (EventListActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                Message message = handler.obtainMessage();
                message.setData(bundle);
                message.what = stat;
                handler.sendMessage(message);
            }
        }
    };
}

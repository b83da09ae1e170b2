package com.tutk.kalay.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.ChannelGroup;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.ChannelInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One of the user's devices: the P2P camera session plus the device commands the screens send.
 * Every command goes out on AV channel 0, the one each screen starts, with the channel it is
 * about in its payload; the replies reach the listeners registered on the camera.
 */
public class CameraDevice extends Camera {

    private final String uuid = UUID.randomUUID().toString();

    /** A live view (or the door-phone call) of this device is open. */
    public boolean isInLive;
    /** That live view is in the foreground. */
    public boolean isInForeground;
    /** What was on when the live view was left: 1 listening, 2 talking, 0 neither. */
    public int audioMode;
    /** The channel the DVR live view shows. */
    public int channelIndex;
    /** Debug counters the live views show: session id, AV index, type and result of the last IOCTRL sent. */
    public int sid;
    public int avIndex;
    public int avIOType;
    public int avIOTypeResult;
    public boolean mEnableDither;

    private boolean noMonitor;
    private String recordingPath;
    private String viewPassword;
    private int timeZoneSeconds;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final InterfaceCtrl.SimpleIRegisterIOTCListener deviceListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void debugSessionInfo(Camera camera, int sessionId) {
            sid = sessionId;
        }

        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int index) {
            avIndex = index;
        }

        @Override
        public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {
            avIOType = type;
            avIOTypeResult = result;
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, final int type, final byte[] data) {
            // Posted to the main thread, where the screens read the groups, ahead of the screens'
            // own handling of the same reply.
            if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fillChannels(data);
                    }
                });
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        nameChannels(data);
                    }
                });
            }
        }
    };

    public CameraDevice(String nickname, String uid, String viewAccount, String viewPassword) {
        super(uid, viewAccount, viewPassword);
        TK_registerIOTCListener(deviceListener);
    }

    public String getUid() {
        return getDevUID();
    }

    public String getUuid() {
        return uuid;
    }

    /** The picture last saved for the channel (the grid and the DVR live view save it), or null. */
    public Bitmap getLastBitmap(int channel) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + getUid()
                + "/CH" + (channel + 1) + "/Snapshot/Snapshot.png";
        return BitmapFactory.decodeFile(path);
    }

    /** Set when the video is shown without a VideoMonitor (the fisheye view draws it). */
    public void setNoMonitorFlag(boolean noMonitor) {
        this.noMonitor = noMonitor;
    }

    /** The recording being made, set once it has started. */
    public void setRecordingPath(String path, Context context) {
        recordingPath = path;
    }

    /** Opens the session and channel 0 with the device's view account, unless the session is up. */
    public void startSession() {
        if (!TK_isSessionConnected()) {
            connect();
            TK_start(0);
        }
    }

    // ---- DVR channels ----

    private ChannelGroup channelGroup() {
        for (ChannelGroup group : InitCamActivity.dvrChannelGroups) {
            if (group.name.equals(getUid())) {
                return group;
            }
        }
        return null;
    }

    /**
     * Supported-streams reply: int count, then count 4-byte stream definitions (byte index, byte
     * channel, 2 reserved). The DVR's channel list becomes the channels reported: a channel already
     * listed keeps its name, grid slot and place in the list, a new one is named "CH<n>", hidden and
     * added after them in the order reported.
     */
    private void fillChannels(byte[] data) {
        ChannelGroup group = channelGroup();
        if (group == null || data == null || data.length < 4) {
            return;
        }
        int count = Packet.byteArrayToInt_Little(data, 0);
        ArrayList<ChannelInfo> channels = new ArrayList<>();
        ArrayList<ChannelInfo> reported = new ArrayList<>();
        for (int i = 0; i < count && 8 + i * 4 <= data.length; i++) {
            int channel = data[5 + i * 4] & 0xff;
            ChannelInfo info = null;
            for (ChannelInfo known : group.channels) {
                if (known.channel == channel) {
                    info = known;
                }
            }
            if (info != null) {
                reported.add(info);
            } else {
                channels.add(new ChannelInfo(0, getUid(), "CH" + (channel + 1), channel, -1));
            }
        }
        group.channels.retainAll(reported);
        group.channels.addAll(channels);
    }

    /** Channel-name reply: 4-byte header, then 28-byte records (byte channel, 3 reserved, name[24]). */
    private void nameChannels(byte[] data) {
        ChannelGroup group = channelGroup();
        if (group == null || data == null) {
            return;
        }
        for (int offset = 4; offset + 28 <= data.length; offset += 28) {
            for (ChannelInfo info : group.channels) {
                if (info.channel == data[offset]) {
                    info.name = new String(data, offset + 4, 24).trim();
                }
            }
        }
    }

    public void requestSupportedStreams() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, new byte[4]);
    }

    public void requestChannelInfo(int channel) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_REQ, LongIdCodec.encode(channel));
    }

    // ---- live view ----

    /** Asks for the channel's stream quality (GETSTREAMCTRL), which the live views highlight. */
    public void requestStreamQuality(int channel) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, LongIdCodec.encode(channel));
    }

    public void changeVideoQuality(int channel, byte quality) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, IdPairCodec.encode(channel, quality));
    }

    public void requestVideoMode(int channel) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ, LongIdCodec.encode(channel));
    }

    /** Flip mode: 0 normal, 1 vertical, 2 horizontal, 3 both. */
    public void setVideoMode(int channel, byte mode) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, IdPairCodec.encode(channel, mode));
    }

    /** Answers the door-phone call on channel 0. */
    public void answerDoorPhone() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DOORPHONE_ANSWER_REQ, LongIdCodec.encode(0));
    }

    // ---- settings ----

    /** Old and new password, 32 bytes each. */
    public void changePassword(String oldPassword, String newPassword) {
        byte[] data = new byte[64];
        copy(oldPassword.getBytes(), data, 0, 32);
        copy(newPassword.getBytes(), data, 32, 32);
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, data);
    }

    /** The view password after a change on the device, which EditDeviceActivity reconnects with. */
    public void setPassword(String viewPassword) {
        this.viewPassword = viewPassword;
    }

    /** Seconds east of UTC, daylight saving included. */
    public void setTimeZone(int seconds) {
        timeZoneSeconds = seconds;
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ, IntegerCodec.encode(seconds));
    }

    /** The offset last sent with setTimeZone. */
    public int getTimeZone(int channel) {
        return timeZoneSeconds;
    }

    /** The device's time zone: int size, int supported, int GMT difference, name[256]. */
    public void requestTimeZone(int channel) {
        byte[] data = new byte[268];
        copy(Packet.intToByteArray_Little(data.length), data, 0, 4);
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, data);
    }

    public void syncTime(int year, int month, int day, int hour, int minute, int second, int flag, int gmtOffsetSeconds) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TIME_REQ,
                CommandPacket.build(year, month, day, hour, minute, second, flag, gmtOffsetSeconds));
    }

    public void requestMotionDetection() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, LongIdCodec.encode(0));
    }

    /** Sensitivity 0 (off) to 100. */
    public void setMotionDetection(int channel, int sensitivity) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, IdPairCodec.encode(channel, sensitivity));
    }

    public void requestRecordMode() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, LongIdCodec.encode(0));
    }

    public void setRecordMode(int channel, int mode) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ, IdPairCodec.encode(channel, mode));
    }

    /** Model, vendor, version and SD card capacity (DEVINFO). */
    public void requestStorageInfo() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, new byte[4]);
    }

    public void formatStorage() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ, LongIdCodec.encode(0));
    }

    public void requestWifiList() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, new byte[4]);
    }

    /** SSID[32], password[32], mode, encryption type, 10 reserved bytes. */
    public void setWifi(byte[] ssid, byte[] password, byte mode, byte enctype) {
        byte[] data = new byte[76];
        copy(ssid, data, 0, 32);
        copy(password, data, 32, 32);
        data[64] = mode;
        data[65] = enctype;
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, data);
    }

    /** What the settings screen shows: motion detection, its settings flags, storage and Wi-Fi. */
    public void refreshSettings() {
        requestMotionDetection();
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SETTINGS_REQ, new byte[4]);
        requestStorageInfo();
        requestWifiList();
    }

    public void requestDeviceIp() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_DEVICE_IP_REQ, IntegerCodec.encode(0));
    }

    // ---- firmware ----

    public void queryOtaSupport() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ, new byte[4]);
    }

    /** Model, device name, vendor, version, storage and server region. */
    public void requestDeviceInfo() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVICE_INFO_REQ, new byte[4]);
    }

    /** Sends the firmware's checksum, URL and size; false when the session is down. */
    public boolean startFirmwareUpgrade(String checksum, String url, int size) {
        if (!TK_isChannelConnected(0)) {
            return false;
        }
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_UPGRADE_REQ, DeviceInfoPacket.build(checksum, url, size));
        return true;
    }

    // ---- events and playback ----

    /** Lists the events of a type (0 all) on a channel between two times in ms (UTC). */
    public void searchEventList(long startTime, long stopTime, int eventType, int channel) {
        byte[] data = new byte[24];
        copy(Packet.intToByteArray_Little(channel), data, 0, 4);
        copy(timeDay(startTime), data, 4, 8);
        copy(timeDay(stopTime), data, 12, 8);
        data[20] = (byte) eventType;
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, data);
    }

    /** int channel, int command, int param, the event's STimeDay, 4 reserved bytes. */
    public void sendPlayRecordCtrl(int channel, int command, int param, byte[] eventTime) {
        byte[] data = new byte[24];
        copy(Packet.intToByteArray_Little(channel), data, 0, 4);
        copy(Packet.intToByteArray_Little(command), data, 4, 4);
        copy(Packet.intToByteArray_Little(param), data, 8, 4);
        copy(eventTime, data, 12, 8);
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, data);
    }

    public void setPlaybackEventType(int channel, int eventType) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_PLAYBACK_EVENT_TYPE_REQ, IdPairCodec.encode(channel, eventType));
    }

    private static byte[] timeDay(long utcMillis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(utcMillis);
        return AVIOCTRLDEFs.STimeDay.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private static void copy(byte[] from, byte[] to, int offset, int max) {
        System.arraycopy(from, 0, to, offset, Math.min(from.length, max));
    }
}

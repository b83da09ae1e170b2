package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * IOCTRL message types and payload layouts of the device protocol (little-endian). The reply
 * types are those the screens handle; the request types are those the stand-in device answers.
 */
public class AVIOCTRLDEFs {

    public static final int IOTYPE_USER_IPCAM_START = 0x0200;
    public static final int IOTYPE_USER_IPCAM_STOP = 0x0201;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 0x0203;
    public static final int IOTYPE_USER_IPCAM_GET_FLOWINFO_REQ = 0x0204;
    public static final int IOTYPE_USER_IPCAM_GET_FLOWINFO_RESP = 0x0205;
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x0206;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 768;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 769;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 848;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 849;
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;

    /** Requests of the app's device commands (CameraDevice); each reply type is the one after. */
    public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 0x0310;
    public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 0x0312;
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 0x0318;
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 0x031A;
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x0320;
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 0x0322;
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 0x0324;
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 0x0326;
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 0x0328;
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 0x0329;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x0330;
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 0x0332;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 0x0340;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 0x0342;
    public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ = 0x0370;
    public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ = 0x0372;
    public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 0x0380;
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 0x03A0;
    public static final int IOTYPE_USER_IPCAM_GET_SETTINGS_REQ = 0x0420;
    public static final int IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_REQ = 0x05B0;
    public static final int IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP = 0x05B1;
    public static final int IOTYPE_USER_IPCAM_DOORPHONE_ANSWER_REQ = 0x0701;
    public static final int IOTYPE_USER_IPCAM_SET_TIME_REQ = 0x0816;
    public static final int IOTYPE_USER_IPCAM_OTA_UPGRADE_REQ = 0x8001;
    public static final int IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ = 0x800A;
    public static final int IOTYPE_USER_IPCAM_DEVICE_INFO_REQ = 0x8015;
    public static final int IOTYPE_USER_IPCAM_GET_DEVICE_IP_REQ = 0x30000001;
    public static final int IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ = 0x30000009;
    public static final int IOTYPE_USER_IPCAM_SET_PLAYBACK_EVENT_TYPE_REQ = 0x30000033;
    public static final int IOTYPE_USER_IPCAM_SET_LIGHT_REQ = 0x30000035;
    public static final int IOTYPE_USER_IPCAM_GET_LIGHT_REQ = 0x30000037;

    /** Playback commands, echoed in RECORD_PLAYCONTROL_RESP. */
    public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
    public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
    public static final int AVIOCTRL_RECORD_PLAY_END = 7;
    public static final int AVIOCTRL_RECORD_PLAY_START = 16;

    private static void putInt(byte[] data, int offset, int value) {
        System.arraycopy(Packet.intToByteArray_Little(value), 0, data, offset, 4);
    }

    /** Start/stop of a stream: int channel, 4 reserved bytes. */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            byte[] result = new byte[8];
            putInt(result, 0, channel);
            return result;
        }
    }

    /** Reply to the device's flow-info request: int channel, int collect interval. */
    public static class SMsgAVIoctrlGetFlowInfoResp {
        public static byte[] parseContent(int channel, int collectInterval) {
            byte[] result = new byte[8];
            putInt(result, 0, channel);
            putInt(result, 4, collectInterval);
            return result;
        }
    }

    /** Pan/tilt command: control, speed, point, limit, aux, channel, 2 reserved bytes. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** Rename of a DVR channel: int channel, 24-byte name (as in the channel-name reply). */
    public static class SMsgAVIoctrlSetChannelNameReq {
        public static byte[] parseContent(int channel, String name) {
            byte[] result = new byte[28];
            putInt(result, 0, channel);
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(nameBytes, 0, result, 4, Math.min(nameBytes.length, 24));
            return result;
        }
    }

    /** The 16-byte frame info sent with talk audio: codec, flags, camera index, online count, timestamp. */
    public static class SFrameInfo {
        public static byte[] parseContent(short codecId, byte flags, byte camIndex, byte onlineNum, int timestamp) {
            byte[] result = new byte[16];
            result[0] = (byte) codecId;
            result[1] = (byte) (codecId >> 8);
            result[2] = flags;
            result[3] = camIndex;
            result[4] = onlineNum;
            putInt(result, 12, timestamp);
            return result;
        }
    }

    /** An event record of the event-list reply: STimeDay, type, state, 2 reserved bytes. */
    public static class SAvEvent {
        public static int getTotalSize() {
            return 12;
        }
    }

    /** A Wi-Fi network of the Wi-Fi list reply: 32-byte SSID, mode, encryption, signal, status. */
    public static class SWifiAp {
        public byte[] ssid;
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            this.ssid = ssid;
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }

    /**
     * A device time in UTC, 8 bytes: short year, month (1-12), day, weekday, hour, minute, second.
     */
    public static class STimeDay {
        private final byte[] data;
        private final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        public STimeDay(byte[] data) {
            this.data = data.clone();
            utc.clear();
            utc.set((data[0] & 0xff) | ((data[1] & 0xff) << 8), data[2] - 1, data[3], data[5], data[6], data[7]);
        }

        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            return new byte[]{(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday,
                    (byte) hour, (byte) minute, (byte) second};
        }

        public byte[] toByteArray() {
            return data.clone();
        }

        public long getTimeInMillis() {
            return utc.getTimeInMillis();
        }

        private String local(String pattern) {
            return new SimpleDateFormat(pattern, Locale.US).format(utc.getTime());
        }

        /** Local "yyyy-MM-dd HH:mm:ss". */
        public String getLocalTime() {
            return local("yyyy-MM-dd HH:mm:ss");
        }

        /** Local "yyyy-MM-dd-HH-mm-ss", for file names. */
        public String getLocalTime2() {
            return local("yyyy-MM-dd-HH-mm-ss");
        }

        /** Local "yyyy/MM/dd HH:mm", day and time for the event list. */
        public String getLocalTime3() {
            return local("yyyy/MM/dd HH:mm");
        }
    }
}

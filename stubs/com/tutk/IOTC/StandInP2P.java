package com.tutk.IOTC;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the vendor's native P2P network and for the camera devices at its far end; no
 * registry serves that SDK. IOTCAPIs, AVAPIs and RDTAPIs (stubs/) call into this class, which keeps
 * the devices, sessions and AV channels in memory and answers as a device would: on
 * IOTYPE_USER_IPCAM_START/STOP it streams/stops the camera named in the payload on that AV
 * channel, 768/769 do the same for audio, 848 {channel} joins that IOTC channel for talk audio and
 * 849 leaves it. Every call returns at once except avRecvIOCtrl and avServStart*, which wait as the
 * real ones do. Unknown UID, an offline device, a wrong password and a wrong auth key come back as
 * the error codes the IOTC threads map to statuses. The licence check refuses every key.
 *
 * Test-facing API (tests and tries only; the app never calls it):
 * <pre>
 *   StandInP2P.reset()                         forget devices and sessions, close the SDK
 *   StandInP2P.openSdk()                       open the SDK, as a licensed init would
 *   Device d = StandInP2P.addDevice(uid, account, password)
 *   d.authKey(key), d.lan(ip, port), d.online(false), d.serviceType(type)
 *   d.reply(requestType, replyType, payload)   canned answer to a request type
 *   d.answer(requestType, request -> reply)    answer computed from the request (null: none)
 *   d.pushIOCtrl(channel, type, payload)       IOCTRL from the device to the app on an IOTC channel
 *   d.feedVideo(camera, codec, iFrame, data)   a frame to every AV channel streaming that camera,
 *                                              stamped with the current time (UTC epoch seconds)
 *   d.feedVideo(camera, codec, iFrame, data, seconds)  the same with the frame's own time, e.g. a
 *                                              played-back recording's (UTC epoch seconds)
 *   d.feedAudio(camera, codec, flags, data)    likewise for audio (flags as in the frame info)
 *   d.received(), d.awaitIOCtrl(type, ms)      IOCTRLs the app sent (IOTC channel, type, payload)
 *   d.talkAudio()                              talk audio frames the app sent
 * </pre>
 */
public final class StandInP2P {

    static final int IOTC_ER_NOT_INITIALIZED = -12;
    static final int IOTC_ER_TIMEOUT = -13;
    static final int IOTC_ER_INVALID_SID = -14;
    static final int IOTC_ER_UNKNOWN_DEVICE = -15;
    static final int IOTC_ER_REMOTE_TIMEOUT = -23;
    static final int IOTC_ER_AUTHKEY_REFUSED = -46;
    static final int IOTC_ER_LICENSE_REFUSED = -10;
    static final int AV_ER_INVALID_ARG = -20000;
    static final int AV_ER_BUFFER_TOO_SMALL = -20001;
    static final int AV_ER_WRONG_VIEWACC_OR_PWD = -20009;
    static final int AV_ER_INVALID_INDEX = -20010;
    static final int AV_ER_TIMEOUT = -20011;
    static final int AV_ER_DATA_NOREADY = -20012;
    static final int AV_ER_REMOTE_TIMEOUT = -20016;
    static final int AV_ER_NOT_SUPPORTED = -20019;

    private static boolean sdkOpen;
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static final Map<Integer, Conn> conns = new HashMap<>();
    private static int nextSid;

    private StandInP2P() {
    }

    /** An IOCTRL message: the IOTC channel it went over, its type and payload. */
    public static final class IOCtrl {
        public final int channel;
        public final int type;
        public final byte[] payload;

        public IOCtrl(int channel, int type, byte[] payload) {
            this.channel = channel;
            this.type = type;
            this.payload = payload;
        }
    }

    /** Computes a device's reply to a request; null sends none. */
    public interface Responder {
        IOCtrl answer(IOCtrl request);
    }

    public static synchronized void reset() {
        sdkOpen = false;
        devices.clear();
        closeAll();
    }

    public static synchronized void openSdk() {
        sdkOpen = true;
    }

    public static synchronized Device addDevice(String uid, String account, String password) {
        Device device = new Device(uid, account, password);
        devices.put(uid, device);
        return device;
    }

    public static final class Device {
        final String uid;
        final String account;
        final String password;
        String authKey;
        String lanIp;
        int lanPort;
        boolean online = true;
        int serviceType;
        final Map<Integer, Responder> responders = new HashMap<>();
        final List<IOCtrl> received = new ArrayList<>();
        final List<byte[]> talk = new ArrayList<>();

        Device(String uid, String account, String password) {
            this.uid = uid;
            this.account = account;
            this.password = password;
        }

        public Device authKey(String key) {
            synchronized (StandInP2P.class) {
                authKey = key;
            }
            return this;
        }

        public Device lan(String ip, int port) {
            synchronized (StandInP2P.class) {
                lanIp = ip;
                lanPort = port;
            }
            return this;
        }

        /** An offline device times out new connects and the session checks of open sessions. */
        public Device online(boolean on) {
            synchronized (StandInP2P.class) {
                online = on;
            }
            return this;
        }

        public Device serviceType(int type) {
            synchronized (StandInP2P.class) {
                serviceType = type;
            }
            return this;
        }

        public Device reply(int requestType, final int replyType, final byte[] payload) {
            return answer(requestType, new Responder() {
                @Override
                public IOCtrl answer(IOCtrl request) {
                    return new IOCtrl(request.channel, replyType, payload);
                }
            });
        }

        public Device answer(int requestType, Responder responder) {
            synchronized (StandInP2P.class) {
                responders.put(requestType, responder);
            }
            return this;
        }

        /** Returns how many AV channels (app clients on that IOTC channel) it reached. */
        public int pushIOCtrl(int channel, int type, byte[] payload) {
            synchronized (StandInP2P.class) {
                int count = 0;
                for (Conn conn : conns.values()) {
                    if (conn.session.device == this && !conn.server && conn.channel == channel) {
                        conn.toApp.add(new IOCtrl(channel, type, payload));
                        count++;
                    }
                }
                StandInP2P.class.notifyAll();
                return count;
            }
        }

        /** Returns how many AV channels were streaming that camera and got the frame. */
        public int feedVideo(int camera, int codec, boolean iFrame, byte[] data) {
            return feedVideo(camera, codec, iFrame, data, (int) (System.currentTimeMillis() / 1000));
        }

        /** A frame stamped with its time in UTC epoch seconds, the unit the app reads. */
        public int feedVideo(int camera, int codec, boolean iFrame, byte[] data, int seconds) {
            return feed(true, camera, codec, iFrame ? 1 : 0, data, seconds);
        }

        public int feedAudio(int camera, int codec, int flags, byte[] data) {
            return feed(false, camera, codec, flags, data, (int) (System.currentTimeMillis() / 1000));
        }

        private int feed(boolean video, int camera, int codec, int flags, byte[] data, int seconds) {
            synchronized (StandInP2P.class) {
                int count = 0;
                int online = 0;
                for (Conn conn : conns.values()) {
                    if (conn.session.device == this && !conn.server) {
                        online++;
                    }
                }
                for (Conn conn : conns.values()) {
                    if (conn.session.device != this || conn.server
                            || !(video ? conn.videoCameras : conn.audioCameras).contains(camera)) {
                        continue;
                    }
                    byte[] info = new byte[24];
                    info[0] = (byte) codec;
                    info[1] = (byte) (codec >> 8);
                    info[2] = (byte) flags;
                    info[3] = (byte) camera;
                    info[4] = (byte) online;
                    System.arraycopy(Packet.intToByteArray_Little(seconds), 0, info, 12, 4);
                    Frame frame = new Frame(video ? conn.videoNo++ : conn.audioNo++, info, data.clone());
                    (video ? conn.video : conn.audio).add(frame);
                    count++;
                }
                return count;
            }
        }

        public List<IOCtrl> received() {
            synchronized (StandInP2P.class) {
                return new ArrayList<>(received);
            }
        }

        /** The first IOCTRL of that type the app sent, waiting for it up to timeoutMs; or null. */
        public IOCtrl awaitIOCtrl(int type, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (StandInP2P.class) {
                while (true) {
                    for (IOCtrl ioCtrl : received) {
                        if (ioCtrl.type == type) {
                            return ioCtrl;
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    StandInP2P.class.wait(left);
                }
            }
        }

        public List<byte[]> talkAudio() {
            synchronized (StandInP2P.class) {
                return new ArrayList<>(talk);
            }
        }

        /** What the device does with an IOCTRL the app sent on an AV channel. */
        void receive(Conn conn, int type, byte[] payload) {
            IOCtrl request = new IOCtrl(conn.channel, type, payload);
            received.add(request);
            int arg = payload.length >= 4 ? Packet.byteArrayToInt_Little(payload, 0) : -1;
            if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START) {
                conn.videoCameras.add(arg);
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP) {
                conn.videoCameras.remove(arg);
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART) {
                conn.audioCameras.add(arg);
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP) {
                conn.audioCameras.remove(arg);
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART) {
                conn.session.talkJoined.add(arg);
            } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP) {
                conn.session.talkJoined.remove(arg);
            }
            Responder responder = responders.get(type);
            IOCtrl reply = responder == null ? null : responder.answer(request);
            if (reply != null) {
                conn.toApp.add(reply);
            }
        }
    }

    static final class Frame {
        final int number;
        final byte[] info;
        final byte[] data;

        Frame(int number, byte[] info, byte[] data) {
            this.number = number;
            this.info = info;
            this.data = data;
        }
    }

    static final class Session {
        final int sid;
        Device device;
        boolean closed;
        boolean usedAuthKey;
        final Set<Integer> talkJoined = new HashSet<>();
        final Set<Integer> channelsInUse = new HashSet<>();

        Session(int sid) {
            this.sid = sid;
        }
    }

    /** One AV channel: the app as client of a device channel, or as talk server. */
    static final class Conn {
        final Session session;
        final int channel;
        final boolean server;
        boolean closed;
        final Deque<IOCtrl> toApp = new ArrayDeque<>();
        final Deque<Frame> video = new ArrayDeque<>();
        final Deque<Frame> audio = new ArrayDeque<>();
        final Set<Integer> videoCameras = new HashSet<>();
        final Set<Integer> audioCameras = new HashSet<>();
        int videoNo;
        int audioNo;

        Conn(Session session, int channel, boolean server) {
            this.session = session;
            this.channel = channel;
            this.server = server;
        }
    }

    // ---- IOTC ----

    static synchronized int initialize(String key, String code) {
        return IOTC_ER_LICENSE_REFUSED;
    }

    static synchronized void deinitialize() {
        sdkOpen = false;
        closeAll();
    }

    private static void closeAll() {
        for (Session session : sessions.values()) {
            session.closed = true;
        }
        for (Conn conn : conns.values()) {
            conn.closed = true;
        }
        sessions.clear();
        conns.clear();
        StandInP2P.class.notifyAll();
    }

    static synchronized int newSession() {
        if (!sdkOpen) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        int sid = nextSid++;
        sessions.put(sid, new Session(sid));
        return sid;
    }

    static synchronized int connect(String uid, int sid, String authKey) {
        if (!sdkOpen) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        Session session = sessions.get(sid);
        if (session == null || session.closed || session.device != null) {
            return IOTC_ER_INVALID_SID;
        }
        Device device = devices.get(uid);
        if (device == null) {
            return IOTC_ER_UNKNOWN_DEVICE;
        }
        if (!device.online) {
            return IOTC_ER_TIMEOUT;
        }
        if (device.authKey != null && !device.authKey.equals(authKey)) {
            return IOTC_ER_AUTHKEY_REFUSED;
        }
        session.device = device;
        session.usedAuthKey = authKey != null;
        return sid;
    }

    static synchronized int stopConnect(int sid) {
        Session session = sessions.get(sid);
        if (session != null && session.device == null) {
            closeSession(session);
        }
        return 0;
    }

    static synchronized int closeSession(int sid) {
        Session session = sessions.get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        closeSession(session);
        return 0;
    }

    private static void closeSession(Session session) {
        session.closed = true;
        sessions.remove(session.sid);
        for (Conn conn : conns.values()) {
            conn.closed |= conn.session == session;
        }
        conns.values().removeIf(conn -> conn.closed);
        StandInP2P.class.notifyAll();
    }

    private static Session connected(int sid) {
        Session session = sessions.get(sid);
        return session == null || session.closed || session.device == null ? null : session;
    }

    static synchronized int checkSession(int sid, St_SInfo info) {
        Session session = connected(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        if (!session.device.online) {
            return IOTC_ER_REMOTE_TIMEOUT;
        }
        info.Mode = (byte) (session.device.lanIp != null ? 2 : 0);
        info.NatType = 3;
        return 0;
    }

    static synchronized int checkSessionEx(int sid, St_SInfoEx info) {
        Session session = connected(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.isUseAuthkey = session.usedAuthKey ? 1 : 0;
        return 0;
    }

    static synchronized int freeChannel(int sid) {
        Session session = connected(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        int channel = 1;
        while (session.channelsInUse.contains(channel) || channelUsed(session, channel)) {
            channel++;
        }
        session.channelsInUse.add(channel);
        return channel;
    }

    private static boolean channelUsed(Session session, int channel) {
        for (Conn conn : conns.values()) {
            if (conn.session == session && conn.channel == channel) {
                return true;
            }
        }
        return false;
    }

    static synchronized int channelOff(int sid, int channel) {
        Session session = sessions.get(sid);
        if (session != null) {
            session.channelsInUse.remove(channel);
        }
        return 0;
    }

    static synchronized st_LanSearchInfo[] lanSearch() {
        if (!sdkOpen) {
            return null;
        }
        List<st_LanSearchInfo> found = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.lanIp != null && device.online) {
                st_LanSearchInfo info = new st_LanSearchInfo();
                info.UID = device.uid.getBytes();
                info.IP = device.lanIp.getBytes();
                info.port = device.lanPort;
                found.add(info);
            }
        }
        return found.toArray(new st_LanSearchInfo[0]);
    }

    // ---- AV ----

    private static int addConn(Conn conn) {
        int index = 0;
        while (conns.containsKey(index)) {
            index++;
        }
        conns.put(index, conn);
        return index;
    }

    static synchronized int clientStart(int sid, int channel, String account, String password, int[] serviceType) {
        Session session = connected(sid);
        if (session == null) {
            return AV_ER_INVALID_INDEX;
        }
        Device device = session.device;
        if (!device.online) {
            return AV_ER_REMOTE_TIMEOUT;
        }
        if (!device.account.equals(account) || !device.password.equals(password)) {
            return AV_ER_WRONG_VIEWACC_OR_PWD;
        }
        serviceType[0] = device.serviceType;
        return addConn(new Conn(session, channel, false));
    }

    static synchronized int stop(int avIndex) {
        Conn conn = conns.remove(avIndex);
        if (conn == null) {
            return AV_ER_INVALID_INDEX;
        }
        conn.closed = true;
        StandInP2P.class.notifyAll();
        return 0;
    }

    private static Conn open(int avIndex) {
        Conn conn = conns.get(avIndex);
        return conn == null || conn.closed ? null : conn;
    }

    static synchronized int sendIOCtrl(int avIndex, int type, byte[] data, int length) {
        Conn conn = open(avIndex);
        if (conn == null || conn.server) {
            return AV_ER_INVALID_INDEX;
        }
        conn.session.device.receive(conn, type, Arrays.copyOf(data, length));
        StandInP2P.class.notifyAll();
        return 0;
    }

    static synchronized int recvIOCtrl(int avIndex, int[] type, byte[] buffer, int max, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Conn conn = open(avIndex);
            if (conn == null) {
                return AV_ER_INVALID_INDEX;
            }
            IOCtrl ioCtrl = conn.toApp.poll();
            if (ioCtrl != null) {
                int length = Math.min(max, ioCtrl.payload.length);
                System.arraycopy(ioCtrl.payload, 0, buffer, 0, length);
                type[0] = ioCtrl.type;
                return length;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return AV_ER_TIMEOUT;
            }
            try {
                StandInP2P.class.wait(left);
            } catch (InterruptedException e) {
                return AV_ER_TIMEOUT;
            }
        }
    }

    static synchronized int recvFrame(int avIndex, boolean video, byte[] buffer, int size, int[] frameSize,
                                      byte[] info, int[] frameNumber) {
        Conn conn = open(avIndex);
        if (conn == null) {
            return AV_ER_INVALID_INDEX;
        }
        Deque<Frame> queue = video ? conn.video : conn.audio;
        Frame frame = queue.peek();
        if (frame == null) {
            return AV_ER_DATA_NOREADY;
        }
        if (frame.data.length > size) {
            return AV_ER_BUFFER_TOO_SMALL;
        }
        queue.poll();
        System.arraycopy(frame.data, 0, buffer, 0, frame.data.length);
        System.arraycopy(frame.info, 0, info, 0, Math.min(info.length, frame.info.length));
        frameSize[0] = frame.data.length;
        frameNumber[0] = frame.number;
        return frame.data.length;
    }

    static synchronized int cleanBuffers(int avIndex, boolean video, boolean audio) {
        Conn conn = open(avIndex);
        if (conn == null) {
            return AV_ER_INVALID_INDEX;
        }
        if (video) {
            conn.video.clear();
        }
        if (audio) {
            conn.audio.clear();
        }
        return 0;
    }

    /** Waits until the device has joined IOTC channel {@code channel} for talk (IOCTRL 848). */
    static synchronized int serverStart(int sid, int channel, int timeoutSec) {
        long end = System.currentTimeMillis() + timeoutSec * 1000L;
        while (true) {
            Session session = connected(sid);
            if (session == null) {
                return AV_ER_INVALID_INDEX;
            }
            if (session.talkJoined.contains(channel)) {
                return addConn(new Conn(session, channel, true));
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return AV_ER_TIMEOUT;
            }
            try {
                StandInP2P.class.wait(left);
            } catch (InterruptedException e) {
                return AV_ER_TIMEOUT;
            }
        }
    }

    /** Ends a server start waiting on that channel, as the device leaving it would. */
    static synchronized int serverExit(int sid, int channel) {
        Session session = sessions.get(sid);
        if (session != null) {
            session.talkJoined.remove(channel);
        }
        StandInP2P.class.notifyAll();
        return 0;
    }

    static synchronized int sendAudio(int avIndex, byte[] data, int length) {
        Conn conn = open(avIndex);
        if (conn == null) {
            return AV_ER_INVALID_INDEX;
        }
        // talk comes on the app's own server channel once the device joined it, or on the AV
        // channel itself when the device's audio format reply asked for that (avservchannel 1)
        if (!conn.server || conn.session.talkJoined.contains(conn.channel)) {
            conn.session.device.talk.add(Arrays.copyOf(data, length));
        }
        return 0;
    }
}

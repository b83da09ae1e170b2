/*
 * Holds one device's P2P session and its AV channels, starting and stopping the worker threads
 * that do the network and media work, and keeping the state those threads read back through the
 * getters at the end. TK_connect starts the connect and status threads, which report the session
 * id through setSID. TK_start then creates an AVChannel for a channel index and starts its login
 * and IOCTRL threads, and the show, listen, talk and record calls add threads or flags on that
 * channel. Stopping runs the other way: TK_stop ends the media threads before the IOCTRL and login
 * threads and drops the channel, and TK_disconnect stops every channel before it closes the
 * session. The older-named methods near the end forward to the TK_ ones.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.media.AudioRecord;
import android.view.TextureView;

import com.tutk.IOTC.camera.CameraMethod;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;
import com.tutk.utils.TK_Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One P2P device: its IOTC session (ThreadConnectDev, ThreadCheckDevStatus), its AV channels
 * (AVChannel with their start, IOCTRL, video and audio threads) and the listeners those threads
 * report to. The lists are copy-on-write, so the threads may walk them while screens register.
 */
public class Camera extends CameraMethod {

    /**
     * Log tag for the init result and for IOCTRL commands dropped because their channel was never
     * started.
     */
    private static final String TAG = "IOTCamera";

    /** AV channels start with avClientStartEx (security mode, auth type) rather than avClientStart2. */
    public static boolean isAVAPI3 = true;
    /** SPUtil key prefix of the security mode a device accepted, followed by UID and channel. */
    public static final String SP_SECURITY_MODE = "security_mode_";

    /**
     * Handed to the threads through getWaitObjectForConnected; this class never locks or notifies
     * on it itself.
     */
    private final Object mWaitObjectForConnected = new Object();
    /**
     * Session id, -1 while there is no session. TK_isSessionConnected and TK_isChannelConnected
     * test it for >= 0, and TK_disconnect closes it only when it is >= 0. It is volatile because
     * worker threads set it through setSID while screen threads read it.
     */
    private volatile int mSID = -1;
    /**
     * Read and written only through getnGet_SID and setnGet_SID; it starts at -1, like mSID.
     */
    private volatile int nGet_SID = -1;
    /**
     * Set through setSessionMode; TK_disconnect puts it back to -1 together with mSID.
     */
    private volatile int mSessionMode = -1;
    private int mIsUseAuthkey = 0;
    /**
     * The constructor sets the UID and view credentials, TK_connect replaces all four, and start()
     * replaces the account and password. The threads read them through the getters, so a change
     * shows up at their next read.
     */
    private String mDevUID = "";
    private String mViewAcc = "";
    private String mViewPwd = "";
    private String mAuthKey = null;
    /**
     * Each is a one-element array, and getResend and getTalkResend return the array itself. A
     * holder of the array therefore sees a later write to element 0. Both start at 1, and
     * getbResend reads element 0.
     */
    private final int[] mResend = new int[]{1};
    private final int[] mTalkResend = new int[]{1};
    /**
     * TK_connect replaces these only when they are null or their thread has ended, and
     * TK_disconnect stops them and sets them to null.
     */
    private ThreadConnectDev mThreadConnectDev = null;
    private ThreadCheckDevStatus mThreadChkDevStatus = null;
    /**
     * Created on first use by rdt() and kept for the life of the camera.
     */
    private RDTCtrl mRDTCtrl = null;

    /**
     * At most one entry per channel index, because TK_start adds a channel only when getAVChannel
     * finds none for that index. TK_stop removes the entry.
     */
    private final List<AVChannel> mAVChannels = new CopyOnWriteArrayList<>();
    /**
     * Each register method adds a listener only if the list does not already hold it, so a
     * listener is called once per event even when a screen registers it twice.
     */
    private final List<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterIOTCListener> mSimpleIOTCListeners = new CopyOnWriteArrayList<>();
    private final List<IRegisterVideoDataListener> mVideoDataListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterVideoDataListener> mSimpleVideoDataListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleKYSDKListener> mSimpleKYSDKListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterRDTListener> mSimpleRDTListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.OnDecoderYuvListener> mOnDecoderYuvListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.OnDecoderRgbListener> mOnDecoderRgbListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.OnDisplayYuvListener> mOnDisplayYuvListeners = new CopyOnWriteArrayList<>();
    /**
     * Single-slot listeners: setting one replaces the previous one, and setting null clears it.
     */
    private CameraListener mCameraListener = null;
    private InterfaceCtrl.SimpleCameraListener mSimpleCameraListener = null;
    private InterfaceCtrl.OnDecodeListener mOnDecodeListener = null;
    private InterfaceCtrl.SimpleOnDecodeListener mSimpleOnDecodeListener = null;
    private InterfaceCtrl.OnAudioListener mOnAudioListener = null;
    private InterfaceCtrl.SimpleOnAudioListener mSimpleOnAudioListener = null;
    private InterfaceCtrl.IRegisterFrameInfoListener mIRegisterFrameInfoListener = null;
    private InterfaceCtrl.SimpleIRegisterFrameInfoListener mSimpleIRegisterFrameInfoListener = null;

    /**
     * One instance for the whole camera, so every channel's audio threads share the buffer sizes
     * it computes (getAudioProcess).
     */
    private final AudioProcess mAudioProcess = new AudioProcess();
    /**
     * Shared audio objects and flags that the audio threads create and set through the setters
     * below. This class only reads mAudioTrack itself, in TK_playAECAudio.
     */
    private IOTCAudioTrack mAudioTrack = null;
    private AudioRecord mAudioRecord = null;
    private AcousticEchoCanceler mAcousticEchoCanceler = null;
    private boolean mInitAudio = false;
    private boolean mInitPlayAudio = false;
    private boolean mUseAEC = false;
    private long mDecAudioTime = 0;
    private long mIpCamStartTime = 0;
    private int nRecvFrmPreSec = 0;

    /** The device's UID and view account, which connect() and start() use until TK_connect gives others. */
    public Camera(String uid, String viewAccount, String viewPassword) {
        // Only stores the values; no thread starts until TK_connect or connect().
        mDevUID = uid;
        mViewAcc = viewAccount;
        mViewPwd = viewPassword;
    }

    // ---- SDK init (static) ----

    /**
     * Initialises the P2P SDK with the licence key and code on a background thread and reports
     * success() or failure(error) there.
     */
    public static void TK_initIOTCWithLicenseKey(Context context, final String licenseKey, final String licenseCode,
                                                 final TK_Listener listener) {
        // Called on the caller's thread, before the background thread exists.
        listener.doInBackground();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The initialisation blocks, so it runs on its own thread. A negative result is an
                // error code and goes unchanged to failure. Zero or more counts as success.
                int ret = IOTCAPIs.IOTC_Initialize_WithLicense(licenseKey, licenseCode);
                LogUtils.I(TAG, "[IOTC_Initialize_WithLicense]-ret = " + ret);
                if (ret < 0) {
                    listener.failure(ret);
                } else {
                    listener.success();
                }
            }
        }, "TK_initIOTC").start();
    }

    public static void TK_unInitIOTC() {
        IOTCAPIs.IOTC_DeInitialize();
    }

    public static void TK_setMasterRegion(int region) {
        IOTCAPIs.IOTC_Set_Master_Region(region);
    }

    /** Devices answering on the local network; null or empty when none. */
    public static st_LanSearchInfo[] SearchLAN() {
        return IOTCAPIs.IOTC_Lan_Search(2000);
    }

    // ---- session ----

    @Override
    public void TK_connect(String uid, String viewAccount, String viewPasswd) {
        // A null auth key means the session connects without one.
        TK_connect(uid, viewAccount, viewPasswd, null);
    }

    /** The fourth argument is the device's auth key; empty or null connects without one. */
    @Override
    public void TK_connect(String uid, String viewAccount, String viewPasswd, String authKey) {
        // Stored before any thread starts, because the connect thread reads them through the
        // getters.
        mDevUID = uid;
        mViewAcc = viewAccount;
        mViewPwd = viewPasswd;
        mAuthKey = authKey;
        // A second call while the connect thread is alive only updates the stored values. No
        // second thread starts, and the running one sees the new values only if it reads them
        // again.
        if (mThreadConnectDev == null || !mThreadConnectDev.isAlive()) {
            mThreadConnectDev = new ThreadConnectDev(this);
            mThreadConnectDev.start();
        }
        if (mThreadChkDevStatus == null || !mThreadChkDevStatus.isAlive()) {
            mThreadChkDevStatus = new ThreadCheckDevStatus(this);
            mThreadChkDevStatus.start();
        }
    }

    @Override
    public void TK_disconnect() {
        // mAVChannels is copy-on-write, so the loop walks a snapshot and TK_stop may remove
        // entries from the list while it runs.
        for (AVChannel av : mAVChannels) {
            TK_stop(av.getChannel());
        }
        // The session threads are stopped before the session is closed, so they stop working with
        // an id that is about to be closed.
        if (mThreadConnectDev != null) {
            mThreadConnectDev.stopThread();
            mThreadConnectDev = null;
        }
        if (mThreadChkDevStatus != null) {
            mThreadChkDevStatus.stopThread();
            mThreadChkDevStatus = null;
        }
        if (mSID >= 0) {
            IOTCAPIs.IOTC_Session_Close(mSID);
        }
        // Reset even when no session was open, so TK_isSessionConnected is false from here on.
        mSID = -1;
        mSessionMode = -1;
    }

    @Override
    public boolean TK_isSessionConnected() {
        return mSID >= 0;
    }

    // ---- channels ----

    @Override
    public void TK_start(int channelIndex) {
        // Auth type 0, the password login.
        TK_start(channelIndex, 0);
    }

    /** The second argument is the auth type of the AV login: 0 password, 1 token. */
    @Override
    public void TK_start(int channelIndex, int authType) {
        // The first start of an index creates its AVChannel. Later calls reuse it until TK_stop
        // removes it.
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            av = new AVChannel(channelIndex);
            mAVChannels.add(av);
        }
        // A login thread starts only when the channel is not yet logged in (AV index below 0) and
        // no login thread is alive. Calling TK_start again on a logged-in channel therefore only
        // makes sure the IOCTRL threads exist.
        if (av.getAVIndex() < 0 && (av.threadStartDev == null || !av.threadStartDev.isAlive())) {
            av.threadStartDev = new ThreadStartDev(av, this, authType);
            av.threadStartDev.start();
        }
        // These test only for null, not isAlive, so each IOCTRL thread starts once per channel,
        // until TK_stop clears the fields.
        if (av.threadRecvIOCtrl == null) {
            av.threadRecvIOCtrl = new ThreadRecvIOCtrl(av, this);
            av.threadRecvIOCtrl.start();
        }
        if (av.threadSendIOCtrl == null) {
            av.threadSendIOCtrl = new ThreadSendIOCtrl(av, this);
            av.threadSendIOCtrl.start();
        }
    }

    /** Stops every thread of the channel, then its AV client, and forgets the channel. */
    @Override
    public void TK_stop(int channelIndex) {
        // An index that was never started, or was already stopped, does nothing.
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        // The media threads stop first, then the JSON, receive and send IOCTRL threads, and the
        // login thread last, since it owns the AV index the others use.
        TK_stopShow(channelIndex);
        TK_stopSoundToPhone(channelIndex);
        TK_stopRecvAudio(channelIndex);
        TK_stopSoundToDevice(channelIndex);
        if (av.threadSendJsonIOCtrl != null) {
            av.threadSendJsonIOCtrl.stopThread();
            av.threadSendJsonIOCtrl = null;
        }
        if (av.threadRecvIOCtrl != null) {
            av.threadRecvIOCtrl.stopThread();
            av.threadRecvIOCtrl = null;
        }
        if (av.threadSendIOCtrl != null) {
            av.threadSendIOCtrl.stopThread();
            av.threadSendIOCtrl = null;
        }
        if (av.threadStartDev != null) {
            av.threadStartDev.stopThread();
            av.threadStartDev = null;
        }
        // -1 marks the channel as logged out for any code still holding this AVChannel object.
        av.setAVIndex(-1);
        // Removing it means the next TK_start builds a fresh AVChannel, with empty queues and null
        // thread fields.
        mAVChannels.remove(av);
    }

    @Override
    public boolean TK_isChannelConnected(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        // True only when both the session and the channel's AV login exist. For example, with mSID
        // 5 and an AV index of -1 the result is false.
        return mSID >= 0 && av != null && av.getAVIndex() >= 0;
    }

    @Override
    public int TK_getAVChannelCount() {
        return mAVChannels.size();
    }

    @Override
    public long TK_getServiceTypeOfChannel(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        // -1 tells an unknown channel apart from a real service type.
        return av == null ? -1 : av.getServiceType();
    }

    /** Queues a command for the channel's send thread; dropped when the channel was never started. */
    @Override
    public void TK_sendIOCtrlToChannel(int channelIndex, int iotype, byte[] data) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            LogUtils.E(TAG, "TK_sendIOCtrlToChannel: channel " + channelIndex + " not started, type " + iotype + " dropped");
            return;
        }
        // The command is queued with the channel's AV index at this moment and is sent later by
        // the channel's send thread. This method does not block on the network.
        av.getIOCtrlQueue().Enqueue(av.getAVIndex(), iotype, data);
    }

    /** Drops the commands still waiting in every channel's queue. */
    public void TK_removeAllCmd() {
        for (AVChannel av : mAVChannels) {
            // Only queued commands are dropped; a command the send thread already took out is
            // still sent.
            av.getIOCtrlQueue().removeAll();
        }
    }

    @Override
    public void TK_sendJsonIOCtrlToChannel(int channelIndex, String jsonRequest, String[] jsonResponse, int timeoutSec) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        // The JSON send thread is created on the first JSON request, not in TK_start, and stays
        // until TK_stop clears it.
        av.getJsonIOCtrlQueue().Enqueue(av.getAVIndex(), jsonRequest, jsonResponse, timeoutSec);
        if (av.threadSendJsonIOCtrl == null) {
            av.threadSendJsonIOCtrl = new ThreadSendJsonIOCtrl(av, this);
            av.threadSendJsonIOCtrl.start();
        }
    }

    /** The stand-in network has no DTLS setting: each start uses the security mode kept in SPUtil. */
    @Override
    public void TK_setDtls(String modulus, int encryptionType) {
    }

    // ---- video ----

    /**
     * Starts receiving the channel's video (IPCAM_START) for the attached VideoMonitor and the
     * listeners, on every call: the screens pass restart true when they start a channel's video
     * again and false on its first start (a play channel, a live view's first resume), and want
     * video both times. Audio has its own start, TK_startSoundToPhone.
     */
    @Override
    public void TK_startShow(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        // Only one video receive thread per channel. A second call while it exists changes
        // nothing, whatever the restart flag says.
        if (av.threadMediaCodecRecvVideo == null) {
            av.threadMediaCodecRecvVideo = new ThreadMediaCodecRecvVideo(av, true, this);
            av.threadMediaCodecRecvVideo.start();
        }
    }

    /** Decoded RGB frames come from the attached VideoMonitor's decoder to the RGB listeners. */
    @Override
    public void TK_startShowWithRGB(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio) {
        TK_startShow(channelIndex, restart, needAudio, needRecvAudio);
    }

    /** Also decodes every frame to I420 for the video-data listeners (ThreadDecodeVideo). */
    @Override
    public void TK_startShowWithYUV(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio) {
        TK_startShow(channelIndex, restart, needAudio, needRecvAudio);
        // The channel is looked up again because TK_startShow returns without doing anything for
        // an unknown channel.
        AVChannel av = getAVChannel(channelIndex);
        if (av != null && av.threadDecVideo == null) {
            // Emptied before the new decode thread starts, so it does not decode frames left over
            // from an earlier run.
            av.VideoFrameQueue.removeAll();
            av.threadDecVideo = new ThreadDecodeVideo(av, this);
            av.threadDecVideo.start();
        }
    }

    @Override
    public void TK_stopShow() {
        // Walks a snapshot of the copy-on-write list, so channels added meanwhile are not stopped.
        for (AVChannel av : mAVChannels) {
            TK_stopShow(av.getChannel());
        }
    }

    /** The receive thread sends IPCAM_STOP as it ends. */
    @Override
    public void TK_stopShow(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        // The field is set to null even when the thread had already ended, so the next
        // TK_startShow creates a new thread.
        if (av.threadMediaCodecRecvVideo != null) {
            if (av.threadMediaCodecRecvVideo.isAlive()) {
                av.threadMediaCodecRecvVideo.stopThread();
            }
            av.threadMediaCodecRecvVideo = null;
        }
        if (av.threadDecVideo != null) {
            av.threadDecVideo.stopThread();
            av.threadDecVideo = null;
        }
    }

    @Override
    public void TK_startRecvFrame(int channelIndex, boolean needRecvAudio) {
        // Video with restart true, and no decoded audio. Raw audio is started only on request.
        TK_startShow(channelIndex, true, false, false);
        if (needRecvAudio) {
            TK_startRecvAudio(channelIndex);
        }
    }

    @Override
    public void TK_stopRecvFrame(int channelIndex) {
        // Stops both, whether or not raw audio was asked for at start.
        TK_stopShow(channelIndex);
        TK_stopRecvAudio(channelIndex);
    }

    @Override
    public int TK_getVideoCodecId(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        // 0 for an unknown channel, and also until the channel's codec is known.
        return av == null ? 0 : av.mVideoCodec;
    }

    @Override
    public void TK_setOutputFrameData(int channelIndex, boolean isOutput) {
        AVChannel av = getAVChannel(channelIndex);
        if (av != null) {
            av.setOutputFrameData(isOutput);
        }
    }

    /** Asks the channel's receive thread to save the next frame the attached view shows. */
    @Override
    public void TK_setSnapshot(int iSessionChannelIndex, String filepath) {
        AVChannel av = getAVChannel(iSessionChannelIndex);
        if (av != null) {
            // The path is stored before the flag is raised, so the flag is set only once the path
            // is in place.
            av.snapPath = filepath;
            av.isSnapshot = true;
        }
    }

    /** Saves the picture the attached view shows now; maxSize 0 or less means about 1.2 MB. */
    @Override
    public boolean TK_setSnapshotByCurrentBitmap(int iSessionChannelIndex, String filepath, long maxSize) {
        AVChannel av = getAVChannel(iSessionChannelIndex);
        // False when the channel is unknown, when no handler was registered through
        // registerHardSnapshot, or when the handler fails. The handler gets the last decoded width
        // and height.
        return av != null && av.mIHardSnapshot != null
                && av.mIHardSnapshot.hardSnapshot(filepath, maxSize, av.mVideoWith, av.mVideoHeight);
    }

    @Override
    public boolean TK_setSnapshotByCurrentBitmap(int iSessionChannelIndex, String filepath, long maxSize, boolean isRGBbyte) {
        // The extra flag is not used; the call goes to the three-argument form.
        return TK_setSnapshotByCurrentBitmap(iSessionChannelIndex, filepath, maxSize);
    }

    /**
     * Records the channel's H.264/H.265 video (and the audio being listened to) into an MP4 at
     * path, from the next I-frame on; false when the codec cannot be recorded or no picture was
     * decoded yet (its size is needed).
     */
    @Override
    public boolean TK_startRecordingForChannel(String path, boolean needN, int channelIndex, long timeStamp) {
        AVChannel av = getAVChannel(channelIndex);
        // Only codec ids 78 and 80 are accepted. Any other id, including 0 before the codec is
        // known, returns false without touching the recorder.
        if (av == null || (av.mVideoCodec != 78 && av.mVideoCodec != 80)) {
            return false;
        }
        // The boolean passed on is true exactly when the codec id is 80.
        return av.mLocalRecording.startRecording(path, av.mVideoCodec == 80, av.mVideoWith, av.mVideoHeight);
    }

    @Override
    public boolean TK_startRecordingWithoutAudio(String path, boolean needFrame, int channelIndex, long timeStamp) {
        // Same path as TK_startRecordingForChannel. Whether audio is recorded is not decided here.
        return TK_startRecordingForChannel(path, needFrame, channelIndex, timeStamp);
    }

    @Override
    public boolean TK_stopRecording(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        return av != null && av.mLocalRecording.stopRecording();
    }

    // ---- audio ----

    /** Starts receiving the channel's audio (768); it plays only while listening is true. */
    @Override
    public void TK_startSoundToPhone(int channelIndex, boolean listening) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        // The flag is set on the channel before the threads exist, so a thread that starts reads
        // the current value.
        av.setListening(listening);
        // The receive and decode threads are created once. Later calls keep them, so
        // TK_startSoundToPhone(0, false) followed by (0, true) only switches playback on, without
        // reconnecting the audio stream.
        if (av.threadRecvAudio == null) {
            ThreadRecvAudio thread = new ThreadRecvAudio(av, this);
            av.threadRecvAudio = thread;
            thread.start();
        }
        if (av.threadDecodeAudio == null) {
            ThreadDecodeAudio thread = new ThreadDecodeAudio(av, this);
            av.threadDecodeAudio = thread;
            thread.start();
        }
        // Passed to the decode thread on every call, including calls after the first, which is
        // what lets playback be toggled.
        av.threadDecodeAudio.setListening(listening);
    }

    @Override
    public void TK_stopSoundToPhone(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        // Listening is switched off first, then the receive, decode and play threads stop in the
        // order the audio flows through them.
        av.setListening(false);
        if (av.threadRecvAudio != null) {
            av.threadRecvAudio.stopThread();
            av.threadRecvAudio = null;
        }
        if (av.threadDecodeAudio != null) {
            av.threadDecodeAudio.stopThread();
            av.threadDecodeAudio = null;
        }
        if (av.mThreadPlayAudio != null) {
            av.mThreadPlayAudio.stopThread();
            av.mThreadPlayAudio = null;
        }
    }

    /** Raw audio frames to the video-data listeners (onRecvAudioData), without decoding. */
    @Override
    public void TK_startRecvAudio(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        // Only one raw-audio thread per channel; a second call is ignored.
        if (av != null && av.threadOnlyRecvAudioData == null) {
            ThreadOnlyRecvAudioData thread = new ThreadOnlyRecvAudioData(av, this);
            av.threadOnlyRecvAudioData = thread;
            thread.start();
        }
    }

    @Override
    public void TK_stopRecvAudio(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        if (av != null && av.threadOnlyRecvAudioData != null) {
            av.threadOnlyRecvAudioData.stopThread();
            av.threadOnlyRecvAudioData = null;
        }
    }

    public void TK_startSoundToDevice(int channelIndex) {
        // Resend on by default.
        TK_startSoundToDevice(channelIndex, true);
    }

    /** Talk: captures the microphone and sends it to the device; the second argument asks for resend. */
    @Override
    public void TK_startSoundToDevice(int channelIndex, boolean resend) {
        // useAec 0 selects the microphone-capturing sender.
        TK_startSoundToDevice(channelIndex, resend, 0);
    }

    /** useAec 1 sends the PCM handed in with TK_sendAecAudio instead of capturing it. */
    @Override
    public void TK_startSoundToDevice(int channelIndex, boolean resend, int useAec) {
        AVChannel av = getAVChannel(channelIndex);
        // Only one talk thread of either kind per channel. A second start is ignored until
        // TK_stopSoundToDevice clears it, even if it asks for the other kind.
        if (av == null || av.mThreadSendAudio != null || av.mThreadSendAudioForAEC != null) {
            return;
        }
        if (useAec == 1) {
            av.mThreadSendAudioForAEC = new ThreadSendAudioForAEC(av, this);
            av.mThreadSendAudioForAEC.start();
        } else {
            av.mThreadSendAudio = new ThreadSendAudio(av, this, resend, 0);
            av.mThreadSendAudio.start();
        }
    }

    @Override
    public void TK_stopSoundToDevice(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        if (av == null) {
            return;
        }
        if (av.mThreadSendAudio != null) {
            av.mThreadSendAudio.stopThread();
            av.mThreadSendAudio = null;
        }
        if (av.mThreadSendAudioForAEC != null) {
            av.mThreadSendAudioForAEC.stopThread();
            av.mThreadSendAudioForAEC = null;
        }
    }

    @Override
    public void TK_startSendAudioChannel(int channelIndex) {
        // Same as TK_startSoundToDevice with resend on.
        TK_startSoundToDevice(channelIndex);
    }

    @Override
    public void TK_stopSendAudioChannel(int channelIndex) {
        TK_stopSoundToDevice(channelIndex);
    }

    @Override
    public void TK_sendAecAudio(int channelIndex, byte[] audioSpeakData, int length, boolean needCancel) {
        AVChannel av = getAVChannel(channelIndex);
        // PCM is queued only while an AEC talk thread runs; otherwise the buffer is dropped
        // without notice. The array is handed over as is, so the caller must not overwrite it
        // before it is sent.
        if (av != null && av.mThreadSendAudioForAEC != null) {
            SendAudioInfo info = new SendAudioInfo();
            info.pcmBytes = audioSpeakData;
            info.length = length;
            av.mThreadSendAudioForAEC.add(info);
        }
    }

    @Override
    public void TK_playAECAudio(byte[] PcmBuffer, int offset, int length, boolean needCancel) {
        // Writes straight to the camera's shared track. While no audio thread has set one, the PCM
        // is dropped.
        if (mAudioTrack != null) {
            mAudioTrack.write(PcmBuffer, offset, length);
        }
    }

    @Override
    public void TK_startAcousticEchoCanceler() {
        // Only a flag; the audio threads read it through isUseAEC.
        mUseAEC = true;
    }

    @Override
    public void TK_stopAcousticEchoCanceler() {
        mUseAEC = false;
    }

    /** The stand-in echo canceller has no delay setting. */
    @Override
    public void TK_setAcousticEchoCancelerDelaySize(int channelIndex, int delaySize) {
    }

    /** Audio always plays through the channel's ThreadPlayAudio. */
    @Override
    public void TK_setAudioPalyTheWay(Context mContext, int channelIndex) {
    }

    @Override
    public void TK_setAudioInputCodecId(int channelIndex, int audio_code) {
        AVChannel av = getAVChannel(channelIndex);
        if (av != null) {
            // Stored on the channel for the talk threads to read. The running talk thread is not
            // restarted here.
            av.mAudioSpeakCodec = audio_code;
        }
    }

    @Override
    public int TK_getAudioInputCodecId(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        // 0 for an unknown channel.
        return av == null ? 0 : av.mAudioSpeakCodec;
    }

    @Override
    public int TK_getAudioOutputCodecId(int channelIndex) {
        AVChannel av = getAVChannel(channelIndex);
        // 0 for an unknown channel, and until the device's audio format is known.
        return av == null ? 0 : av.mAudioListenerCodec;
    }

    @Override
    public void TK_setAudioSpeakFormats(int channelIndex, int ECHO_SAMPLE_RATE, int ECHO_CHANNEL_CONFIG, int ECHO_AUDIO_FORMAT, int bufferSize) {
        AVChannel av = getAVChannel(channelIndex);
        if (av != null) {
            // The flag tells the talk threads to use the channel configuration and format stored
            // next. The sample rate and buffer size are not stored.
            av.isCustomFormat = true;
            av.channelConfig = ECHO_CHANNEL_CONFIG;
            av.audioFormat = ECHO_AUDIO_FORMAT;
        }
    }

    @Override
    public void TK_setOutputAudioData(int channelIndex, boolean isOutput) {
        AVChannel av = getAVChannel(channelIndex);
        if (av != null) {
            // Stored on the channel; the audio threads read it.
            av.setOutputAudioData(isOutput);
        }
    }

    // ---- RDT ----

    private RDTCtrl rdt() {
        // Created lazily, so even TK_destroyRDT or TK_exitRDT before any other RDT call first
        // builds a new RDTCtrl.
        if (mRDTCtrl == null) {
            mRDTCtrl = new RDTCtrl(this);
        }
        return mRDTCtrl;
    }

    @Override
    public void TK_initRDT() {
        rdt().init();
    }

    @Override
    public int TK_getFreeChannelCommand() {
        // Uses the current session id as it is, -1 when there is no session.
        return IOTCAPIs.IOTC_Session_Get_Free_Channel(mSID);
    }

    @Override
    public void TK_createRDT(int channelIndex) {
        rdt().createRDT(channelIndex);
    }

    @Override
    public void TK_connectRDT(int channelIndex) {
        rdt().connectRDT(channelIndex);
    }

    @Override
    public void TK_readRDT(String dirPath) {
        rdt().readRDT(dirPath);
    }

    @Override
    public void TK_writeRDT(byte[] sendData) {
        rdt().writeRDT(sendData);
    }

    @Override
    public void TK_downloadData(String savePath, int fileSize) {
        rdt().downloadData(savePath, fileSize);
    }

    @Override
    public void TK_createExitRDT() {
        rdt().createExitRDT();
    }

    @Override
    public void TK_destroyRDT() {
        rdt().destroyRDT();
    }

    @Override
    public void TK_exitRDT() {
        rdt().exitRDT();
    }

    // ---- listener registration ----

    @Override
    public boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        // Returns false when the listener is already registered, and true once it is added.
        return !mSimpleIOTCListeners.contains(listener) && mSimpleIOTCListeners.add(listener);
    }

    @Override
    public boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        // Returns whether the listener was registered.
        return mSimpleIOTCListeners.remove(listener);
    }

    @Override
    public boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener) {
        return !mSimpleVideoDataListeners.contains(videoDataListener) && mSimpleVideoDataListeners.add(videoDataListener);
    }

    @Override
    public boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener) {
        return mSimpleVideoDataListeners.remove(videoDataListener);
    }

    @Override
    public boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener) {
        return !mSimpleRDTListeners.contains(listener) && mSimpleRDTListeners.add(listener);
    }

    @Override
    public boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener) {
        return mSimpleRDTListeners.remove(listener);
    }

    @Override
    public boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener) {
        return !mSimpleKYSDKListeners.contains(listener) && mSimpleKYSDKListeners.add(listener);
    }

    @Override
    public boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener) {
        return mSimpleKYSDKListeners.remove(listener);
    }

    @Override
    public boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener) {
        return !mOnDecoderYuvListeners.contains(onDecoderYuvListener) && mOnDecoderYuvListeners.add(onDecoderYuvListener);
    }

    @Override
    public boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener) {
        return mOnDecoderYuvListeners.remove(onDecoderYuvListener);
    }

    @Override
    public boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener) {
        return !mOnDecoderRgbListeners.contains(onDecoderRgbListener) && mOnDecoderRgbListeners.add(onDecoderRgbListener);
    }

    @Override
    public boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener) {
        return mOnDecoderRgbListeners.remove(onDecoderRgbListener);
    }

    @Override
    public boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener onDisplayYuvListener) {
        return !mOnDisplayYuvListeners.contains(onDisplayYuvListener) && mOnDisplayYuvListeners.add(onDisplayYuvListener);
    }

    @Override
    public boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener onDisplayYuvListener) {
        return mOnDisplayYuvListeners.remove(onDisplayYuvListener);
    }

    @Override
    public void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener listener) {
        // Replaces the previous listener; null clears it.
        mSimpleCameraListener = listener;
    }

    @Override
    public void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener) {
        // Only one frame-info listener at a time; registering replaces the previous one.
        mSimpleIRegisterFrameInfoListener = frameInfoListener;
    }

    @Override
    public void TK_unRegisterFrameInfoListener() {
        // Clears whichever listener is set; there is no argument to match against.
        mSimpleIRegisterFrameInfoListener = null;
    }

    @Override
    public void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener audioListener) {
        mSimpleOnAudioListener = audioListener;
    }

    @Override
    public void TK_unregisterAudioListener() {
        mSimpleOnAudioListener = null;
    }

    @Override
    public void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener onDecodeListener) {
        mSimpleOnDecodeListener = onDecodeListener;
    }

    // ---- the same operations under the older names some screens use ----

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        // These listeners sit in lists separate from the Simple ones, and the threads fetch each
        // list through its own getter.
        return !mIOTCListeners.contains(listener) && mIOTCListeners.add(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return mIOTCListeners.remove(listener);
    }

    public boolean registerVideoDataListeners(IRegisterVideoDataListener listener) {
        return !mVideoDataListeners.contains(listener) && mVideoDataListeners.add(listener);
    }

    public boolean unregisterVideoDataListeners(IRegisterVideoDataListener listener) {
        return mVideoDataListeners.remove(listener);
    }

    /**
     * Replaces the previous listener.
     */
    public void SetCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    /** Opens the session with the view account and password of the last start. */
    public void connect(String uid) {
        // Reuses the account and password stored last by the constructor, start() or TK_connect.
        // The auth key becomes null.
        TK_connect(uid, mViewAcc, mViewPwd);
    }

    public void connect() {
        connect(mDevUID);
    }

    public void start(int channelIndex, String viewAccount, String viewPasswd) {
        // Stored before TK_start, because the login thread reads the account through getViewAcc
        // and getViewPwd.
        mViewAcc = viewAccount;
        mViewPwd = viewPasswd;
        TK_start(channelIndex);
    }

    public void stop(int channelIndex) {
        TK_stop(channelIndex);
    }

    public void disconnect() {
        TK_disconnect();
    }

    public boolean isSessionConnected() {
        return TK_isSessionConnected();
    }

    public boolean isChannelConnected(int channelIndex) {
        return TK_isChannelConnected(channelIndex);
    }

    /**
     * Same test as isChannelConnected.
     */
    public boolean isChannelReady(int channelIndex) {
        return TK_isChannelConnected(channelIndex);
    }

    public void sendIOCtrl(int channelIndex, int type, byte[] data) {
        TK_sendIOCtrlToChannel(channelIndex, type, data);
    }

    public void startShow(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio) {
        TK_startShow(channelIndex, restart, needAudio, needRecvAudio);
    }

    public void stopShow(int channelIndex) {
        TK_stopShow(channelIndex);
    }

    public void startListening(int channelIndex, boolean listening) {
        TK_startSoundToPhone(channelIndex, listening);
    }

    public void stopListening(int channelIndex) {
        TK_stopSoundToPhone(channelIndex);
    }

    public void stopSpeaking(int channelIndex) {
        TK_stopSoundToDevice(channelIndex);
    }

    public boolean startRecording(String path, boolean needN, int channelIndex) {
        // Passed with timestamp 0.
        return TK_startRecordingForChannel(path, needN, channelIndex, 0);
    }

    public boolean setSnapshotByCurrentBitmap(Context context, int channelIndex, String path) {
        // maxSize 0 selects the default size limit. The context is not used.
        return TK_setSnapshotByCurrentBitmap(channelIndex, path, 0);
    }

    public int getMSID() {
        return getSID();
    }

    public int getbResend() {
        // Element 0 of the shared resend array.
        return getResend()[0];
    }

    // ---- state the threads and views share ----

    AVChannel getAVChannel(int channel) {
        // A linear search by channel index that returns null when the channel is not found. Every
        // caller in this class checks for null before use.
        for (AVChannel av : mAVChannels) {
            if (av.getChannel() == channel) {
                return av;
            }
        }
        return null;
    }

    public Object getWaitObjectForConnected() {
        return mWaitObjectForConnected;
    }

    public int getSID() {
        return mSID;
    }

    /**
     * mSID is volatile, so other threads see the new id.
     */
    public void setSID(int sid) {
        mSID = sid;
    }

    public int getnGet_SID() {
        return nGet_SID;
    }

    public void setnGet_SID(int sid) {
        nGet_SID = sid;
    }

    public int getSessionMode() {
        return mSessionMode;
    }

    public void setSessionMode(int mode) {
        mSessionMode = mode;
    }

    public void setIsUseAuthkey(int isUseAuthkey) {
        mIsUseAuthkey = isUseAuthkey;
    }

    public String getDevUID() {
        return mDevUID;
    }

    public String getViewAcc() {
        return mViewAcc;
    }

    public String getViewPwd() {
        return mViewPwd;
    }

    public String getAuthKey() {
        return mAuthKey;
    }

    /**
     * The array itself, not a copy, so writes to element 0 change the value every holder sees.
     */
    public int[] getResend() {
        return mResend;
    }

    public int[] getTalkResend() {
        return mTalkResend;
    }

    /**
     * The live list, not a copy. Iterating it walks a snapshot, as with any copy-on-write list.
     */
    public List<AVChannel> getmAVChannels() {
        return mAVChannels;
    }

    public List<IRegisterIOTCListener> getmIOTCListeners() {
        return mIOTCListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterIOTCListener> getSimpleIRegisterIOTCListeners() {
        return mSimpleIOTCListeners;
    }

    public List<IRegisterVideoDataListener> getmVideoDataListeners() {
        return mVideoDataListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterVideoDataListener> getSimpleIRegisterVideoDataListeners() {
        return mSimpleVideoDataListeners;
    }

    public List<InterfaceCtrl.SimpleKYSDKListener> getmSimpleKYSDKListeners() {
        return mSimpleKYSDKListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterRDTListener> getSimpleIRegisterRDTListeners() {
        return mSimpleRDTListeners;
    }

    public List<InterfaceCtrl.OnDecoderYuvListener> getOnDecoderYuvListeners() {
        return mOnDecoderYuvListeners;
    }

    public List<InterfaceCtrl.OnDecoderRgbListener> getOnDecoderRgbListeners() {
        return mOnDecoderRgbListeners;
    }

    public CameraListener getmCameraListener() {
        return mCameraListener;
    }

    public InterfaceCtrl.SimpleCameraListener getSimpleCameraListener() {
        return mSimpleCameraListener;
    }

    public InterfaceCtrl.OnDecodeListener getOnDecodeListener() {
        return mOnDecodeListener;
    }

    public InterfaceCtrl.SimpleOnDecodeListener getSimpleOnDecodeListener() {
        return mSimpleOnDecodeListener;
    }

    public InterfaceCtrl.OnAudioListener getOnAudioListener() {
        return mOnAudioListener;
    }

    public InterfaceCtrl.SimpleOnAudioListener getSimpleOnAudioListener() {
        return mSimpleOnAudioListener;
    }

    public InterfaceCtrl.IRegisterFrameInfoListener getIRegisterFrameInfoListener() {
        return mIRegisterFrameInfoListener;
    }

    public InterfaceCtrl.SimpleIRegisterFrameInfoListener getSimpleIRegisterFrameInfoListener() {
        return mSimpleIRegisterFrameInfoListener;
    }

    public LocalRecording getLocalRecording(int channel) {
        // Null for an unknown channel.
        AVChannel av = getAVChannel(channel);
        return av == null ? null : av.mLocalRecording;
    }

    public void setTextureView(TextureView view, int channel) {
        // Ignored for an unknown channel, so the view must be set after TK_start.
        AVChannel av = getAVChannel(channel);
        if (av != null) {
            av.setTextureView(view);
        }
    }

    public void registerHardSnapshot(IHardSnapshot snapshot, int channel) {
        // Ignored for an unknown channel. TK_setSnapshotByCurrentBitmap returns false until a
        // handler is registered.
        AVChannel av = getAVChannel(channel);
        if (av != null) {
            av.registerHardSnapshot(snapshot);
        }
    }

    public void unregisterHardSnapshot(int channel) {
        AVChannel av = getAVChannel(channel);
        if (av != null) {
            av.unregisterHardSnapshot();
        }
    }

    public AudioProcess getAudioProcess() {
        // The single instance every channel shares.
        return mAudioProcess;
    }

    public IOTCAudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(IOTCAudioTrack audioTrack) {
        // The track TK_playAECAudio writes to; null stops those writes.
        mAudioTrack = audioTrack;
    }

    public AudioRecord getAudioRecord() {
        return mAudioRecord;
    }

    public void setAudioRecord(AudioRecord audioRecord) {
        mAudioRecord = audioRecord;
    }

    public AcousticEchoCanceler getAcousticEchoCanceler() {
        return mAcousticEchoCanceler;
    }

    public void setAcousticEchoCanceler(AcousticEchoCanceler canceler) {
        mAcousticEchoCanceler = canceler;
    }

    public boolean isInitAudio() {
        return mInitAudio;
    }

    public void setInitAudio(boolean initAudio) {
        // The audio threads use these flags and setters to share initialisation state across the
        // camera.
        mInitAudio = initAudio;
    }

    public boolean isInitPlayAudio() {
        return mInitPlayAudio;
    }

    public void setInitPlayAudio(boolean initPlayAudio) {
        mInitPlayAudio = initPlayAudio;
    }

    public boolean isUseAEC() {
        // True between TK_startAcousticEchoCanceler and TK_stopAcousticEchoCanceler.
        return mUseAEC;
    }

    public void setDecAudioTime(long time) {
        mDecAudioTime = time;
    }

    public long getIpCamStartTime() {
        return mIpCamStartTime;
    }

    /**
     * The start time is kept here for the threads to read back through getIpCamStartTime.
     */
    public void setIpCamStartTime(long time) {
        mIpCamStartTime = time;
    }

    public int getnRecvFrmPreSec() {
        return nRecvFrmPreSec;
    }

    /**
     * The received-frame count, written and read through this setter and getnRecvFrmPreSec.
     */
    public void setnRecvFrmPreSec(int count) {
        nRecvFrmPreSec = count;
    }
}

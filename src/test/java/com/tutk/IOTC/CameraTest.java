/*
 * Each test drives a real Camera through the same TK_ calls the screens use, while a StandInP2P
 * device answers IOCTRLs, takes fed frames and records what it received. The listener turns
 * session, channel and IOCTRL callbacks into strings in a shared list guarded by that list's
 * monitor. await blocks on the same monitor, so a test can wait for one event whichever order the
 * session and channel threads report in. setUp resets the P2P layer, opens the SDK and adds one
 * device whose UID and credentials match the Camera field. tearDown disconnects after every test.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.AppStart;
import com.tutk.utils.SPUtil;
import com.tutk.utils.TK_Listener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The camera layer as the screens drive it, against the stand-in P2P network and device. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * setUp registers a device with this UID and the same user and password, so a connect succeeds
     * unless a test changes one side.
     */
    private static final String UID = "STANDIN0000000000001";
    private final Camera camera = new Camera(UID, "admin", "secret");
    /**
     * Written from the camera's threads and read by the test thread, so every access holds this
     * list's monitor. seen notifies and await waits on it.
     */
    private final List<String> events = new ArrayList<>();
    private StandInP2P.Device device;

    /** Writes each session, channel and IOCTRL event as a line: "session 2", "channel 0 2", "ioctrl 0 801 [1, 2]". */
    private final InterfaceCtrl.SimpleIRegisterIOTCListener listener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            seen("session " + resultCode);
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            seen("channel " + avChannel + " " + resultCode);
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            seen("ioctrl " + avChannel + " " + type + " " + Arrays.toString(data));
        }
    };

    @Before
    public void setUp() throws Exception {
        // as the host does at start: the provider of the manifest is created first (SPUtil)
        AppStart.startProcess();
        // Drops devices and state left by the previous test before this test's single device is
        // added.
        StandInP2P.reset();
        // a licensed start would open the SDK; the app's own key is refused (see licenceRefused)
        StandInP2P.openSdk();
        device = StandInP2P.addDevice(UID, "admin", "secret");
        camera.TK_registerIOTCListener(listener);
    }

    @After
    public void tearDown() {
        camera.TK_disconnect();
    }

    /** Waits until the listener has seen the event, whenever among the others it came. */
    private void await(String event) throws InterruptedException {
        // A deadline, not a fixed wait. wait(left) can return early on any notify or spuriously,
        // so the loop recomputes the time left and checks again. After 10 s the failure message
        // lists every event seen so far.
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (!events.contains(event)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no \"" + event + "\" in " + events);
                }
                events.wait(left);
            }
        }
    }

    private void seen(String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * Status 2 for both the session and the channel is what a completed connection reports here,
     * so every caller starts with the channel ready.
     */
    private void connect(int channel) throws InterruptedException {
        camera.TK_connect(UID, "admin", "secret");
        camera.TK_start(channel);
        await("session 2");
        await("channel " + channel + " 2");
    }

    @Test
    public void connectsAndStartsChannel0() throws InterruptedException {
        camera.TK_connect(UID, "admin", "secret");
        camera.TK_start(0);
        // Both the intermediate status 1 and the final status 2 must be reported for the session
        // and the channel. await checks that each arrived, not their order.
        await("session 1");
        await("session 2");
        await("channel 0 1");
        await("channel 0 2");
        assertTrue(camera.TK_isSessionConnected());
        assertTrue(camera.TK_isChannelConnected(0));
    }

    @Test
    public void wrongPasswordGivesChannelStatus5() throws InterruptedException {
        camera.TK_connect(UID, "admin", "wrong");
        camera.TK_start(0);
        // The session still reaches 2. Only the channel start is refused, with status 5, and the
        // channel is then not reported as connected.
        await("session 2");
        await("channel 0 5");
        assertTrue(!camera.TK_isChannelConnected(0));
    }

    @Test
    public void unknownUidGivesUnknownDeviceStatus() throws InterruptedException {
        // No device has this UID, so the session reports 4. No channel was started, so no channel
        // event is awaited.
        camera.TK_connect("STANDIN0000000000099", "admin", "secret");
        await("session 4");
        assertTrue(!camera.TK_isSessionConnected());
    }

    @Test
    public void wrongAuthKeyGivesStatus13() throws InterruptedException {
        // The device expects one key and the connect passes another, so the session ends with 13.
        device.authKey("key-1");
        camera.TK_connect(UID, "admin", "secret", "key-2");
        await("session 13");
    }

    @Test
    public void deviceGoingOfflineGivesTimeoutStatus() throws InterruptedException {
        connect(0);
        // Taking the device offline after a full connect makes the session report 6 and drop its
        // connected state.
        device.online(false);
        await("session 6");
        assertTrue(!camera.TK_isSessionConnected());
    }

    @Test
    public void ioctrlReachesDeviceAndReplyReachesListener() throws InterruptedException {
        // The reply rule is set before connecting, so it is in place when the request arrives:
        // type 800 is answered with type 801 and these four bytes.
        device.reply(800, 801, new byte[]{7, 0, 0, 0});
        connect(0);
        camera.TK_sendIOCtrlToChannel(0, 800, new byte[]{1, 2});

        // The device must have received exactly what was sent: channel 0 and payload {1, 2}. The
        // listener must then see the device's reply on channel 0.
        StandInP2P.IOCtrl sent = device.awaitIOCtrl(800, 5000);
        assertNotNull(sent);
        assertEquals(0, sent.channel);
        assertArrayEquals(new byte[]{1, 2}, sent.payload);
        await("ioctrl 0 801 [7, 0, 0, 0]");
    }

    @Test
    public void deviceMessagesTheReceiveThreadHandles() throws InterruptedException {
        connect(0);
        // flow-info request: channel 0, every 5 s; the app answers with the same two ints
        device.pushIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FLOWINFO_REQ, new byte[]{0, 0, 0, 0, 5, 0, 0, 0});
        // The reply echoes the request's 8 bytes, two little-endian ints with values 0 and 5.
        StandInP2P.IOCtrl reply = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FLOWINFO_RESP, 5000);
        assertNotNull(reply);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 5, 0, 0, 0}, reply.payload);

        // talk format: channel 0, codec G.711, sample code 3, 16-bit, mono, own talk channel 0
        device.pushIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP,
                new byte[]{0, 0, 0, 0, (byte) 139, 0, 0, 0, 3, 1, 0, 0});
        // The listener gets the payload unchanged, and Arrays.toString prints byte 139 as signed
        // -117. The codec in the payload is then what TK_getAudioInputCodecId reports for channel
        // 0.
        await("ioctrl 0 " + AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP + " [0, 0, 0, 0, -117, 0, 0, 0, 3, 1, 0, 0]");
        assertEquals(AVFrame.MEDIA_CODEC_AUDIO_G711, camera.TK_getAudioInputCodecId(0));
    }

    @Test
    public void licenceRefusedAndSessionsStayClosed() throws InterruptedException {
        // The P2P layer starts again without the SDK opened, so the licence start in this test
        // decides whether sessions can open.
        StandInP2P.reset();
        StandInP2P.addDevice(UID, "admin", "secret");
        final BlockingQueue<String> init = new LinkedBlockingQueue<>();
        Camera.TK_initIOTCWithLicenseKey(RuntimeEnvironment.getApplication(), "YOUR_TUTK_LICENSE_KEY",
                "YOUR_TUTK_LICENSE_CODE", new TK_Listener() {
                    @Override
                    public void doInBackground() {
                        init.add("started");
                    }

                    @Override
                    public void success() {
                        init.add("success");
                    }

                    @Override
                    public void failure(int result) {
                        // A negative result is recorded as plain "failure", a non-negative one as
                        // "failure N", so the assertion below accepts only a negative code.
                        init.add(result < 0 ? "failure" : "failure " + result);
                    }
                });
        assertEquals("started", init.poll(5, TimeUnit.SECONDS));
        // A callback that never comes yields null from poll after 5 s and fails the assert.
        assertEquals("failure", init.poll(5, TimeUnit.SECONDS));

        camera.TK_connect(UID, "admin", "secret");
        // With the licence refused, a connect attempt reports session status 8 instead of
        // connecting.
        await("session 8");
    }

    /** A DVR channel other than 0 gets AV index 0: the device must be told the channel, not the index. */
    @Test
    public void videoOfDvrChannelReachesVideoDataListenerUntilStopped() throws InterruptedException {
        // Frames are queued on the camera's receive thread and taken with a timeout on the test
        // thread.
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        camera.TK_registerVideoDataListeners(new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
            @Override
            public void onReceiveVideoData(Camera camera, int avChannel, byte[] frame, byte[] decoded, long timestamp, boolean isIFrame) {
                frames.add(frame);
            }
        });
        connect(1);
        camera.TK_startShow(1, true, true, false);
        // The test waits for the device to receive the start IOCTRL before feeding, so the first
        // frame does not arrive before the channel is shown.
        assertNotNull(device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, 5000));

        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // feedVideo returns 1 while channel 1 is shown and 0 after TK_stopShow, as the last assert
        // checks.
        assertEquals(1, device.feedVideo(1, 78, true, frame));
        assertArrayEquals(frame, frames.poll(5, TimeUnit.SECONDS));

        camera.TK_stopShow(1);
        StandInP2P.IOCtrl stop = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, 5000);
        assertNotNull(stop);
        // The first little-endian int of the stop payload is 1, the DVR channel.
        assertEquals(1, Packet.byteArrayToInt_Little(stop.payload));
        assertEquals(0, device.feedVideo(1, 78, true, frame));
    }

    @Test
    public void audioOfDvrChannelReachesAudioListener() throws InterruptedException {
        final BlockingQueue<byte[]> pcm = new LinkedBlockingQueue<>();
        camera.TK_registerAudioListener(new InterfaceCtrl.SimpleOnAudioListener() {
            @Override
            public void didRecvAudioOutput(byte[] data, int length, int avChannel) {
                pcm.add(data);
            }
        });
        connect(1);
        camera.TK_startSoundToPhone(1, true);
        StandInP2P.IOCtrl start = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, 5000);
        assertNotNull(start);
        // Like the video stop, the audio start names channel 1 in its first little-endian int.
        assertEquals(1, Packet.byteArrayToInt_Little(start.payload));

        // G.711 mu-law: 0xFF is silence, 0x80 the loudest positive sample
        assertEquals(1, device.feedAudio(1, AVFrame.MEDIA_CODEC_AUDIO_G711, 2, new byte[]{(byte) 0xFF, (byte) 0x80}));
        // Each mu-law byte becomes one 16-bit little-endian PCM sample: 0xFF decodes to 0, giving
        // bytes 0, 0, and 0x80 decodes to 0x7D7C, giving 0x7C then 0x7D.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x7C, (byte) 0x7D}, pcm.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void talkAudioReachesDevice() throws InterruptedException {
        final BlockingQueue<Integer> talk = new LinkedBlockingQueue<>();
        // A second listener beside the test's own. retStartChannel reports the talk channel's AV
        // index, which must come back non-negative.
        camera.TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void retStartChannel(Camera camera, int avChannel, int result) {
                talk.add(result);
            }
        });
        connect(0);
        camera.TK_startSoundToDevice(0);
        StandInP2P.IOCtrl join = device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, 5000);
        assertNotNull(join);
        Integer avIndex = talk.poll(10, TimeUnit.SECONDS);
        assertNotNull(avIndex);
        assertTrue(avIndex >= 0);
        // Talk audio reaches the device asynchronously, so its record is polled every 50 ms for up
        // to 5 s before the final check.
        long end = System.currentTimeMillis() + 5000;
        while (device.talkAudio().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(!device.talkAudio().isEmpty());
        camera.TK_stopSoundToDevice(0);
        assertNotNull(device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, 5000));
    }

    /**
     * A session or channel stopped at once, before its threads have run (a disconnect right after
     * the connect; TK_start, then TK_stop): each thread ends all the same.
     */
    @Test
    public void sessionAndChannelThreadsStoppedBeforeTheyRunEnd() throws InterruptedException {
        // The threads are built and stopped before they start, as a disconnect right after a
        // connect would do.
        ThreadCheckDevStatus watch = new ThreadCheckDevStatus(camera);
        AVChannel av = new AVChannel(0);
        ThreadStartDev startDev = new ThreadStartDev(av, camera);
        ThreadRecvIOCtrl recvIOCtrl = new ThreadRecvIOCtrl(av, camera);
        ThreadSendIOCtrl sendIOCtrl = new ThreadSendIOCtrl(av, camera);
        ThreadSendJsonIOCtrl sendJson = new ThreadSendJsonIOCtrl(av, camera);
        ThreadRecvAudio recvAudio = new ThreadRecvAudio(av, camera);
        startDev.stopThread();
        recvIOCtrl.stopThread();
        sendIOCtrl.stopThread();
        sendJson.stopThread();
        recvAudio.stopThread();
        watch.stopThread();
        for (Thread t : new Thread[]{startDev, recvIOCtrl, sendIOCtrl, sendJson, recvAudio, watch}) {
            // A thread that failed to end would not keep the JVM from exiting once the tests
            // finish.
            t.setDaemon(true);
            t.start();
        }
        for (Thread t : new Thread[]{startDev, recvIOCtrl, sendIOCtrl, sendJson, recvAudio, watch}) {
            // Joining with a 3 s limit and checking isAlive turns a hang into a failure that names
            // the thread's class.
            t.join(3000);
            assertFalse(t.getClass().getSimpleName() + " still runs", t.isAlive());
        }
    }

    @Test
    public void detachedMonitorNoLongerTakesTheChannelsSnapshots() throws InterruptedException {
        connect(0);
        // Attaching sets the channel's mIHardSnapshot. Detaching must clear it, so the channel no
        // longer reaches a monitor that has gone.
        VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
        monitor.TK_attachCamera(camera, 0);
        assertNotNull(camera.getAVChannel(0).mIHardSnapshot);

        monitor.TK_deattachCamera();
        assertNull(camera.getAVChannel(0).mIHardSnapshot);
    }

    /** A disconnect can come before the connect thread has begun to run: no session is opened. */
    @Test
    public void connectStoppedBeforeItRunsOpensNoSession() throws InterruptedException {
        ThreadConnectDev connect = new ThreadConnectDev(camera);
        // Stopped before start: the thread must end without opening a session or reporting any
        // event to the listener.
        connect.stopThread();
        connect.start();
        connect.join(5000);
        assertFalse(connect.isAlive());
        assertFalse(camera.TK_isSessionConnected());
        // Read under the monitor because the camera's threads write this list.
        synchronized (events) {
            assertEquals(Collections.emptyList(), events);
        }
    }

    /** The phone opens no audio track for the device's format: listening goes on, nothing crashes. */
    @Test
    public void listeningWithoutAnAudioTrackDoesNotCrash() throws InterruptedException {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected here instead of ending the run. The
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Setting the shadow's minimum buffer size to 0 is how the test makes no audio track
        // openable. The value read just above is restored in finally.
        ShadowAudioTrack.setMinBufferSize(0);
        try {
            connect(0);
            camera.TK_startSoundToPhone(0, true);
            assertNotNull(device.awaitIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, 5000));
            assertEquals(1, device.feedAudio(0, AVFrame.MEDIA_CODEC_AUDIO_G711, 2, new byte[]{(byte) 0xFF, (byte) 0x80}));
            long end = System.currentTimeMillis() + 5000;
            // The play thread is created only once audio arrives, so its field is polled every 20
            // ms for up to 5 s.
            while (camera.getAVChannel(0).mThreadPlayAudio == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            ThreadPlayAudio player = camera.getAVChannel(0).mThreadPlayAudio;
            assertNotNull(player);
            // Half a second gives the play thread time to reach the missing track. It must neither
            // throw nor stop.
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashes);
            assertTrue(player.isAlive());
        } finally {
            camera.TK_stopSoundToPhone(0);
            ShadowAudioTrack.setMinBufferSize(minBufferSize);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

/*
 * Drives CameraDevice against a StandInP2P device registered under a fixed UID with matching
 * credentials, and checks the bytes each command puts on the wire. setUp opens a session and waits
 * for channel 0; sent reads the request the device received for a given type, and reply takes the
 * next listener line from the queue. Where a test arms device.reply before sending, the device
 * answers that request type with the given reply type and payload, which the registered listener
 * turns into a "type payload" string.
 */
package com.tutk.kalay.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInP2P;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.AppStart;
import com.tutk.kalay.ChannelGroup;
import com.tutk.kalay.ChannelInfo;
import com.tutk.kalay.InitCamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** CameraDevice's commands as the screens send them, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {
    private static final String UID = "STANDIN0000000000002";
    private StandInP2P.Device device;
    private CameraDevice camera;
    /** Replies as the screens' listeners get them: "type payload". */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        AppStart.startProcess();
        StandInP2P.reset();
        StandInP2P.openSdk();
        // The device is added with the same UID, user and password the CameraDevice is built with.
        device = StandInP2P.addDevice(UID, "admin", "pass1234");
        camera = new CameraDevice("Shop", UID, "admin", "pass1234");
        camera.TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void receiveIOCtrlData(Camera c, int avChannel, int type, byte[] data) {
                replies.add(type + " " + Arrays.toString(data));
            }
        });
        // Polls every 20 ms for at most 10 s until channel 0 connects, so the tests start sending
        // only once the channel is up.
        camera.startSession();
        long end = System.currentTimeMillis() + 10000;
        while (!camera.TK_isChannelConnected(0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        camera.TK_disconnect();
        // dvrChannelGroups is static and outlives the test, so the group added by the stream test
        // is removed here.
        InitCamActivity.dvrChannelGroups.clear();
    }

    private byte[] sent(int type) throws InterruptedException {
        // Waits up to 5 s for the request; the channel 0 check is the session channel the request
        // travelled on, not the camera channel written into the payload, which is 2 or 1 in some
        // tests below.
        StandInP2P.IOCtrl request = device.awaitIOCtrl(type, 5000);
        assertNotNull("no request " + type, request);
        assertEquals(0, request.channel);
        return request.payload;
    }

    private String reply() throws InterruptedException {
        // Gives null after 5 s with no reply, which then fails the caller's assertEquals or throws
        // on startsWith.
        return replies.poll(5, TimeUnit.SECONDS);
    }

    private static String text(byte[] data, int offset, int length) {
        // Fixed-width fields are zero-padded; trim drops the trailing NUL bytes because it strips
        // every char at or below U+0020, so "home" comes back from a 32-byte field.
        return new String(data, offset, length).trim();
    }

    private static byte[] ints(int... values) {
        // Packs each int as 4 little-endian bytes, so ints(0, 75) gives {0,0,0,0,75,0,0,0}.
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, data, i * 4, 4);
        }
        return data;
    }

    @Test
    public void settingsCommandsCarryWhatTheDeviceReads() throws InterruptedException {
        // Armed before the command, so the device answers SETPASSWORD_REQ with reply type 819 and
        // a 4-byte zero payload, seen below as "819 [0, 0, 0, 0]".
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, 819, ints(0));
        camera.changePassword("pass1234", "word5678");
        byte[] password = sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ);
        // The old password fills bytes 0-31 and the new one bytes 32-63.
        assertEquals("pass1234", text(password, 0, 32));
        assertEquals("word5678", text(password, 32, 32));
        assertEquals("819 [0, 0, 0, 0]", reply());

        camera.setMotionDetection(0, 75);
        // The two arguments land as the first two little-endian ints; Arrays.copyOf pads the
        // expected value to 12 bytes, so the last 4 bytes must be zero.
        assertArrayEquals(Arrays.copyOf(ints(0, 75), 12), sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ));

        camera.setWifi("home".getBytes(), "secret99".getBytes(), (byte) 1, (byte) 4);
        byte[] wifi = sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ);
        assertEquals("home", text(wifi, 0, 32));
        assertEquals("secret99", text(wifi, 32, 32));
        // After the two 32-byte text fields, the two byte arguments sit at offsets 64 and 65 in
        // the order given.
        assertEquals(1, wifi[64]);
        assertEquals(4, wifi[65]);
    }

    @Test
    public void eventSearchAsksForTheChannelAndUtcRange() throws InterruptedException {
        long start = 1700000000000L;
        // 86400000 ms is 24 hours, so the search spans one day from start.
        camera.searchEventList(start, start + 86400000L, 0, 2);
        byte[] search = sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ);
        // The last argument, 2, is written first as the channel; start and end follow as two
        // 8-byte STimeDay blocks at offsets 4 and 12 and must read back to the same milliseconds,
        // and the third argument, 0, lands as the single byte at offset 20.
        assertEquals(2, Packet.byteArrayToInt_Little(search, 0));
        assertEquals(start, new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(search, 4, 12)).getTimeInMillis());
        assertEquals(start + 86400000L, new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(search, 12, 20)).getTimeInMillis());
        assertEquals(0, search[20]);
    }

    @Test
    public void playbackStartNamesTheChannelCommandAndEvent() throws InterruptedException {
        byte[] eventTime = AVIOCTRLDEFs.STimeDay.parseContent(2024, 5, 6, 2, 7, 8, 9);
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, 795, ints(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 3));
        camera.sendPlayRecordCtrl(1, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime);
        byte[] control = sent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL);
        // The first 12 bytes are channel 1, the command and parameter 0 as little-endian ints, and
        // bytes 12-19 carry the event time unchanged.
        assertArrayEquals(ints(1, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0), Arrays.copyOf(control, 12));
        assertArrayEquals(eventTime, Arrays.copyOfRange(control, 12, 20));
        // The device echoes ints(AVIOCTRL_RECORD_PLAY_START, 3) with reply type 795, so this
        // assertion holds only while AVIOCTRL_RECORD_PLAY_START is 16.
        assertEquals("795 " + Arrays.toString(ints(16, 3)), reply());
    }

    @Test
    public void supportedStreamsFillTheDvrChannelsAndNamesFollow() throws InterruptedException {
        ChannelGroup group = new ChannelGroup(UID);
        // The group already holds one stored channel named "Door" for this UID before any streams
        // are reported.
        ChannelInfo stored = new ChannelInfo(7, UID, "Door", 1, 0);
        group.channels.add(stored);
        InitCamActivity.dvrChannelGroups.add(group);
        // three streams: channels 0, 1 and 2
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, 809,
                new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0});
        camera.requestSupportedStreams();
        assertTrue(reply().startsWith("809 "));
        // The group update runs on the main looper, so the queue must be idled before the list is
        // checked; the listener's reply alone does not mean the list has changed.
        shadowOf(Looper.getMainLooper()).idle();

        // the known channel keeps its place, the new ones follow in the order reported
        assertEquals(3, group.channels.size());
        // Three entries, not four, means the stored entry matched one of the reported channels and
        // was not added again; added entries get names like "CH1" and monitorIndex -1.
        assertEquals(stored, group.channels.get(0));
        assertEquals("CH1", group.channels.get(1).name);
        assertEquals(-1, group.channels.get(1).monitorIndex);
        assertEquals(2, group.channels.get(2).channel);

        // Bytes 0-3 stay zero, byte 4 selects channel 2 and the name text starts at byte 8 of a
        // 32-byte buffer.
        byte[] names = new byte[4 + 28];
        names[4] = 2;
        System.arraycopy("Garage".getBytes(), 0, names, 8, 6);
        device.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_REQ, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP, names);
        camera.requestChannelInfo(0);
        assertTrue(reply().startsWith("1457 "));
        // The name update likewise shows only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Garage", group.channels.get(2).name);
        // Only the channel the reply names is renamed; the stored "Door" entry keeps its name.
        assertEquals("Door", group.channels.get(0).name);
    }
}

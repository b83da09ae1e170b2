/*
 * Checks the byte layout of the playback and seek headers and how two light-setting reply parsers
 * read their flag bytes, with no device or Android runtime.
 */
package com.tutk.kalay.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayloadBuildersTest {

    private static final byte[] STIME = {(byte) 0xE8, 0x07, 12, 16, 3, 18, 30, 5};

    @Test
    public void playbackHeaderHoldsChannelThenEventTime() {
        // 258 is 0x0102, written little-endian as 2, 1, 0, 0 before the eight time bytes copied as
        // given.
        assertArrayEquals(new byte[]{2, 1, 0, 0, (byte) 0xE8, 0x07, 12, 16, 3, 18, 30, 5},
                HeaderBuilder.build(258, STIME));
    }

    @Test
    public void seekHeaderAddsPositionAndZeroTail() {
        byte[] header = SessionHeader.build(1, STIME, 0x01020304);
        assertEquals(20, header.length);
        // 4 + 8 + 4 + 4 = 20 bytes: channel, time, the position 0x01020304 little-endian as 4, 3,
        // 2, 1, then four zero bytes.
        assertArrayEquals(new byte[]{1, 0, 0, 0, (byte) 0xE8, 0x07, 12, 16, 3, 18, 30, 5, 4, 3, 2, 1, 0, 0, 0, 0}, header);
    }

    @Test
    public void lightSettingRepliesParseTheirFlagBytes() {
        ResponseFlags on = ResponseFlags.parse(new byte[]{9, 1, (byte) 200});
        assertTrue(on.active);
        // 200 comes back as 200, not the signed byte value -56, so the third byte is read
        // unsigned.
        assertEquals(200, on.value);
        // Byte 1 holding 2 instead of 1 gives inactive.
        assertFalse(ResponseFlags.parse(new byte[]{1, 2, 0}).active);

        assertTrue(ParsedFlag.parse(new byte[]{5, 0}).enabled);
        // The flag follows byte 0 here: 5 enables, 0 does not, though byte 1 is 1.
        assertFalse(ParsedFlag.parse(new byte[]{0, 1}).enabled);
    }
}

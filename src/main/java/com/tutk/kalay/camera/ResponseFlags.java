/*
 * Reads an active flag and a one-byte value from a response array.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class ResponseFlags {

    public boolean active = false;
    public int value = 0;

    public static ResponseFlags parse(byte[] data) {
        ResponseFlags flags = new ResponseFlags();
        // Bytes 1 and 2 are each decoded alone, so data needs at least 3 bytes; active is true
        // only when byte 1 decodes to 1.
        flags.active = Packet.byteArrayToInt_Little(new byte[]{data[1]}) == 1;
        flags.value = Packet.byteArrayToInt_Little(new byte[]{data[2]});
        return flags;
    }
}

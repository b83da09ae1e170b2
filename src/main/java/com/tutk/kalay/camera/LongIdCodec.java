/*
 * Puts an int into the first 4 bytes of an 8-byte array; the upper 4 bytes stay zero, even for
 * negative values.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class LongIdCodec {

    public static byte[] encode(int value) {
        byte[] tmp = new byte[8];
        byte[] encoded = Packet.intToByteArray_Little(value);
        System.arraycopy(encoded, 0, tmp, 0, 4);
        return tmp;
    }
}

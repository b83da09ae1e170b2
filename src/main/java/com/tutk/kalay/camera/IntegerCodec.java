/*
 * Encodes one int as a new 4-byte array copied from Packet's little-endian output.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class IntegerCodec {

    public static byte[] encode(int value) {
        byte[] tmp = new byte[4];
        byte[] encoded = Packet.intToByteArray_Little(value);
        System.arraycopy(encoded, 0, tmp, 0, 4);
        return tmp;
    }
}

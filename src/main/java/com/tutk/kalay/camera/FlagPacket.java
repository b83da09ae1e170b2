/*
 * Packs an id, an on/off flag and an index into one byte each.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class FlagPacket {

    public static byte[] encode(int id, boolean enabled, int index) {
        byte[] packet = new byte[4];
        byte[] idBytes = Packet.intToByteArray_Little(id);
        // 1 when enabled, 2 otherwise
        byte[] flagBytes = Packet.intToByteArray_Little(enabled ? 1 : 2);
        byte[] indexBytes = Packet.intToByteArray_Little(index);
        // Only the first byte of each 4-byte encoding is copied, to bytes 0, 1 and 2, and byte 3
        // stays zero; with little-endian output that is the low byte.
        System.arraycopy(idBytes, 0, packet, 0, 1);
        System.arraycopy(flagBytes, 0, packet, 1, 1);
        System.arraycopy(indexBytes, 0, packet, 2, 1);
        return packet;
    }
}

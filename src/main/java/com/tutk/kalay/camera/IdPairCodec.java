/*
 * Packs two ints into a 12-byte array: id1 at bytes 0-3, id2 at 4-7, and bytes 8-11 left zero.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class IdPairCodec {

    public static byte[] encode(int id1, int id2) {
        byte[] tmp = new byte[12];
        byte[] part1 = Packet.intToByteArray_Little(id1);
        byte[] part2 = Packet.intToByteArray_Little(id2);
        System.arraycopy(part1, 0, tmp, 0, 4);
        System.arraycopy(part2, 0, tmp, 4, 4);
        return tmp;
    }
}

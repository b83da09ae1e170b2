/*
 * Builds a 20-byte header: cmdId at bytes 0-3, the session id's first 8 bytes at 4-11, subId at
 * 12-15, and bytes 16-19 left zero.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class SessionHeader {

    public static byte[] build(int cmdId, byte[] sessionId, int subId) {
        byte[] header = new byte[20];
        byte[] cmdBytes = Packet.intToByteArray_Little(cmdId);
        byte[] subIdBytes = Packet.intToByteArray_Little(subId);
        System.arraycopy(cmdBytes, 0, header, 0, 4);
        // A sessionId shorter than 8 bytes makes arraycopy throw.
        System.arraycopy(sessionId, 0, header, 4, 8);
        System.arraycopy(subIdBytes, 0, header, 12, 4);
        return header;
    }
}

/*
 * Builds a 12-byte header holding a version number followed by an 8-byte session id.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class HeaderBuilder {

    public static byte[] build(int version, byte[] sessionId) {
        byte[] header = new byte[12];
        byte[] versionBytes = Packet.intToByteArray_Little(version);
        System.arraycopy(versionBytes, 0, header, 0, 4);
        // sessionId needs at least 8 bytes or arraycopy throws; bytes past 8 are ignored.
        System.arraycopy(sessionId, 0, header, 4, 8);
        return header;
    }
}

/*
 * Packs a control command and six small parameters into a 12-byte array.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;

public class CommandPacket {

    /**
     * ctrlCode is cut to 16 bits at bytes 0-1, p1 to p6 keep their low 8 bits at bytes 2-7, and
     * procId fills bytes 8-11, both through Packet's little-endian helpers; p1 = 258 stores 2.
     */
    public static byte[] build(int ctrlCode, int p1, int p2, int p3, int p4, int p5, int p6, int procId) {
        byte[] packet = new byte[12];

        byte[] codeBytes = Packet.shortToByteArray_Little((short) (ctrlCode));
        System.arraycopy(codeBytes, 0, packet, 0, 2);

        packet[2] = (byte) p1;
        packet[3] = (byte) p2;
        packet[4] = (byte) p3;
        packet[5] = (byte) p4;
        packet[6] = (byte) p5;
        packet[7] = (byte) p6;

        byte[] procBytes = Packet.intToByteArray_Little(procId);
        System.arraycopy(procBytes, 0, packet, 8, 4);

        return packet;
    }
}

package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;
import com.tutk.utils.LogUtils;

public class DeviceInfoPacket {

    /**
     * Builds 296 bytes: checksum at 0-31, url from 32, and size little-endian at 288-291. The
     * checksum needs at least 32 bytes. A url longer than 264 bytes throws, and bytes past 256 are
     * overwritten by size.
     */
    public static byte[] build(String checksum, String url, int size) {
        byte[] packet = new byte[296];

        byte[] checksumBytes = checksum.getBytes();
        byte[] urlBytes = url.getBytes();
        byte[] sizeBytes = Packet.intToByteArray_Little(size);

        LogUtils.I("RyusakiDeviceInfoActivity", "bCheckSum length = " + checksumBytes.length
                + ", bUrl length = " + urlBytes.length + ", bSize length = " + sizeBytes.length);

        System.arraycopy(checksumBytes, 0, packet, 0, 32);
        System.arraycopy(urlBytes, 0, packet, 32, urlBytes.length);
        System.arraycopy(sizeBytes, 0, packet, 288, 4);

        return packet;
    }
}

package com.tutk.kalay.camera;

import com.tutk.IOTC.Packet;
import com.tutk.utils.LogUtils;

public class DeviceInfoPacket {

    /**
     * Builds 296 bytes: token at 0-31, serial from 32, and setting little-endian at 288-291. The
     * token needs at least 32 bytes. A serial longer than 264 bytes throws, and bytes past 256 are
     * overwritten by setting.
     */
    public static byte[] build(String token, String serial, int setting) {
        byte[] packet = new byte[296];

        byte[] tokenBytes = token.getBytes();
        byte[] serialBytes = serial.getBytes();
        byte[] settingBytes = Packet.intToByteArray_Little(setting);

        LogUtils.I("RyusakiDeviceInfoActivity", "bCheckSum length = " + tokenBytes.length
                + ", bUrl length = " + serialBytes.length + ", bSize length = " + settingBytes.length);

        System.arraycopy(tokenBytes, 0, packet, 0, 32);
        System.arraycopy(serialBytes, 0, packet, 32, serialBytes.length);
        System.arraycopy(settingBytes, 0, packet, 288, 4);

        return packet;
    }
}

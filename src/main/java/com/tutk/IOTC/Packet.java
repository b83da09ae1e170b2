package com.tutk.IOTC;

/**
 * Little-endian conversions between numbers and the byte arrays of the device protocol.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] data) {
        return byteArrayToInt_Little(data, 0);
    }

    /**
     * Reads up to 4 bytes from offset; a shorter array gives the value of the bytes it holds.
     */
    public static int byteArrayToInt_Little(byte[] data, int offset) {
        int value = 0;
        for (int i = Math.min(4, data.length - offset) - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] shortToByteArray_Little(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }
}

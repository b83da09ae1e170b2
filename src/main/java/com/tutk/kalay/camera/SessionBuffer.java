/*
 * Holds one 8-byte array made at class load; getBuffer returns that same array every time, so
 * every caller shares its contents.
 */
package com.tutk.kalay.camera;

public class SessionBuffer {

    static byte[] buffer;

    static {
        buffer = new byte[8];
    }

    public static byte[] getBuffer() {
        return buffer;
    }
}

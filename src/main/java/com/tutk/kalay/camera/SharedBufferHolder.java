/*
 * Keeps a single 8-byte array created at class load; each getBuffer call returns that same array,
 * so writes through it reach all callers.
 */
package com.tutk.kalay.camera;

public class SharedBufferHolder {

    static byte[] buffer;

    static {
        buffer = new byte[8];
    }

    public static byte[] getBuffer() {
        return buffer;
    }
}

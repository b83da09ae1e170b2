/*
 * Reads an on/off state from a response array.
 */
package com.tutk.kalay.camera;

public class ParsedFlag {

    public boolean enabled = false;

    public static ParsedFlag parse(byte[] data) {
        ParsedFlag result = new ParsedFlag();
        // Only byte 1 counts, and 0 means enabled; data needs at least 2 bytes.
        result.enabled = (data[1] == 0);
        return result;
    }
}

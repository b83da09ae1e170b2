/*
 * Hex-string helpers. md5 hashes a string's default-charset bytes into 32 lowercase hex digits,
 * and getAuthkey keeps an 8-digit slice of that hash. The two converters render each byte as two
 * lowercase hex digits.
 */
package com.tutk.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static String md5(String string) {
        // Null or empty input returns "" without hashing, and getAuthkey passes that "" through.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // The 0xff mask turns a negative byte such as -1 into 255, giving "ff" rather than
                // a sign-extended "ffffffff". A single digit such as "a" is padded to "0a".
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * MD5计算
     */
    public static String getAuthkey(String info) {
        String md5 = md5(info);
        if (TextUtils.isEmpty(md5)) {
            return "";
        }
        // Characters 8 to 15 of the 32-digit hash.
        return md5.substring(8, 16);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() < 2) {
                buffer.append(0);
            }
            buffer.append(s);
        }
        return buffer.toString();
    }

    public static String byteToHex(byte value) {
        String hex = Integer.toHexString(value & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }
}

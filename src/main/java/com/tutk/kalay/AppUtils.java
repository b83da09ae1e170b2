/*
 * Static helpers shared by the app: a one-off microphone probe built from the audio settings in
 * the public static fields, permission checks that also start runtime requests, reading a process
 * name from /proc, locale and language-preference helpers, and two format checks for strings. The
 * permission helpers return false right after asking. The caller learns the outcome only later,
 * through its activity's onRequestPermissionsResult, under request code 2 for recording and 1 for
 * storage. canRecordAudio rewrites minBufferSize on every call, so that field holds the size from
 * the latest probe.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    // 音频获取源
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    // 设置音频的采样率
    public static int sampleRate = 44100;
    // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    // 音频数据格式:PCM 16位每个样本
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    // 缓冲区字节大小
    public static int minBufferSize = 0;

    //存储权限列表
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** 获取进程名称 */
    public static String getProcessName(int pid) {
        // Reads the first line of /proc/<pid>/cmdline. If the file is empty, readLine gives null,
        // which is returned unchanged. Any Throwable also yields null, after the finally block has
        // closed the reader.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim drops leading and trailing characters up to U+0020, which includes the NUL
                // bytes that end cmdline entries; NULs between arguments stay in the result.
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取当前系统语言包
     * @return 返回系统语言字符串
     */
    public static String getLanguageCode(Context context) {
        // Gives only the lowercase language part of the configuration's locale, with no country,
        // e.g. "en" for an English-United States locale.
        String languageCode = context.getResources().getConfiguration().locale.getLanguage();
        return languageCode;
    }

    //判断扩展存储是否存在
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 判断能否进行录音
     */
    public static boolean canRecordAudio(Context context) {
        //根据定义好的几个配置，来获取合适的缓冲大小
        minBufferSize = 0;
        // 根据录制的音频参数来算出音频数据的缓冲区大小
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize);
        // An IllegalStateException from startRecording is only logged. The recording-state check
        // below decides the result either way, and the recorder is released on both paths so the
        // microphone is freed before returning.
        try {
            audioRecord.startRecording();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            audioRecord.release();
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        return true;
    }

    public static boolean containsSpecialChar(String str) {
        // Matches when any one of the ten characters ! @ # $ % ^ & * ( ) appears anywhere; other
        // symbols such as '-' or '_' don't count. A null str throws NullPointerException.
        Pattern pattern = Pattern.compile("[!@#$%^&*()]");
        Matcher matcher = pattern.matcher(str.toString());
        return matcher.find();
    }

    //判断字符串是否同时包含字母和数字且只由字母和数字组成
    public static boolean isAlphanumericMixed(String input) {
        boolean hasDigit = false;
        boolean hasLetter = false;
        // Examples: "abc123" sets both flags and passes the regex, so it is true. "abc" lacks a
        // digit and "ab_12" fails the ASCII-only regex, so both are false. An empty string gives
        // false.
        for (int i = 0; i < input.length(); i++) {
            if (Character.isDigit(input.charAt(i))) {
                hasDigit = true;
            } else if (Character.isLetter(input.charAt(i))) {
                hasLetter = true;
            }
        }
        return hasDigit && hasLetter && input.matches("^[a-zA-Z0-9]+$");
    }

    /**
     * 判断当前app包名是否为指定包名列表中的其中一个
     */
    public static boolean isCurrentPackageIn(Context mContext, String packageNames[]) {
        // A null or empty list gives false. Otherwise the app's package name is compared with each
        // entry in order, stopping at the first exact match.
        if (packageNames != null && packageNames.length > 0) {
            for (int i = 0; i < packageNames.length; i++) {
                if (mContext.getPackageName().equals(packageNames[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 保存语言 */
    public static void saveLanguage(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences("lang", Context.MODE_PRIVATE).edit();
        editor.putString("lang", language);
        // commit writes synchronously, so the value is stored when this returns; the preferences
        // file and the key are both named "lang".
        editor.commit();
    }

    //检查权限是否已获取，未获取则请求
    public static boolean checkRecordPermission(Activity activity){
        if(PermissionUtils.hasPermissions(activity, PermissionUtils.PERMISSIONS)){
            return true;
        }
        ActivityCompat.requestPermissions(activity, PermissionUtils.PERMISSIONS, 2);
        return false;
    }

    public static boolean checkStoragePermission(Activity activity) {
        // Only the write permission is checked, but read and write are requested together under
        // request code 1.
        int writePermission = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 判断是否需要请求权限
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions,1);
            return false;
        }
        return true;
    }
}

package com.tutk.tutkpush;

/**
 * Build constants of the push library. projectName names the flavour the code is written for:
 * "aarUs" uses FCM (see TutkPushProvider and PushManager.initialize).
 */
public final class BuildConfig {
    public static final String projectName = "aarUs";
}

package com.tutk.kalay;

import android.graphics.Bitmap;

/**
 * One stored device in memory: a row of the "device" table plus the state the screens keep for it.
 * InitCamActivity.deviceInfos holds one per CameraDevice of InitCamActivity.cameraList, at the
 * same index; uuid is that camera's per-instance uuid.
 */
public class DeviceInfo {
    public long dbId;
    public String uuid;
    public String nickname;
    public String uid;
    public String viewAccount;
    public String viewPassword;
    /** Connection state text shown by the screens (R.string.connstus_*). */
    public String connStatus;
    public int eventNotification;
    public int channel;
    public Bitmap snapshot;
    public int audioFormat;
    /** 0 camera, 1 doorbell (two-way audio with echo cancelling), 2 DVR/NVR, 3 fisheye. */
    public int deviceType;
    public int debugMode;
    /** 1 when the device is mapped for push notifications. */
    public int notificationMode;
    /** 1 when the device supports firmware upgrade over the air. */
    public int otaSupport;

    public boolean selected;
    public boolean hasSnapshot;
    public boolean online;
    public boolean needMapping;
    public int connectCount;
    public int sessionMode;

    public DeviceInfo(long dbId, String uuid, String nickname, String uid, String viewAccount, String viewPassword,
                      String connStatus, int eventNotification, int channel, Bitmap snapshot, int audioFormat,
                      int deviceType, int debugMode, int notificationMode, int otaSupport) {
        this.dbId = dbId;
        this.uuid = uuid;
        this.nickname = nickname;
        this.uid = uid;
        this.viewAccount = viewAccount;
        this.viewPassword = viewPassword;
        this.connStatus = connStatus;
        this.eventNotification = eventNotification;
        this.channel = channel;
        this.snapshot = snapshot;
        this.audioFormat = audioFormat;
        this.deviceType = deviceType;
        this.debugMode = debugMode;
        this.notificationMode = notificationMode;
        this.otaSupport = otaSupport;
    }
}

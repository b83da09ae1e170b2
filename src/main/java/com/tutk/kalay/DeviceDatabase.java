/*
 * Keeps the user's devices and DVR channels in SQLite for the screens. The add methods and the
 * update and delete helpers each build their ContentValues or where clause, open the writable
 * database and close it again after one statement, so no method holds a connection between calls.
 * Devices are addressed by _id or by dev_uid, and channels by dev_uid plus channel_index.
 */
package com.tutk.kalay;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The user's devices ("device") and the channels of each DVR ("channel", channel_monitor -1 for a
 * hidden channel, else its slot in the grid). Each method opens the database and closes it again;
 * getDatabase() hands an open one to callers that query it themselves and close it.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper runs onCreate only when this file does not exist yet, so the schema below
     * is used only when the database is first made.
     */
    private static final String DATABASE_NAME = "devices.db";
    private static final int DATABASE_VERSION = 1;

    /** 1 while the main screen is started, else 0. */
    public static int foregroundState = 0;

    public DeviceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // addDevice sets neither snapshot, audioformat, debug_mode nor notification_mode, so a new
        // row starts with a null snapshot, ask_format_sdcard 1 and the others 0.
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
                + "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
                + "camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER DEFAULT 1, "
                + "audioformat INTEGER DEFAULT 0, dev_type INTEGER DEFAULT 0, debug_mode INTEGER DEFAULT 0, "
                + "notification_mode INTEGER DEFAULT 0, ota INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, channel_name TEXT, "
                + "channel_index INTEGER, channel_monitor INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * The nickname comes before the uid here but after it in deviceValues, and the call passes
     * them in the right places. Returns the new _id, or -1 when SQLite rejects the insert.
     */
    public long addDevice(String nickname, String uid, String devName, String devPwd, String viewAccount,
                          String viewPassword, int eventNotification, int channel, int deviceType, int ota) {
        ContentValues values = deviceValues(uid, nickname, devName, devPwd, viewAccount, viewPassword, eventNotification, channel);
        values.put("dev_type", deviceType);
        values.put("ota", ota);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert("device", null, values);
        db.close();
        return id;
    }

    /**
     * Rewrites only the eight columns from deviceValues, so type, ota, snapshot, debug_mode and
     * notification_mode keep their stored values.
     */
    public void updateDevice(long dbId, String uid, String nickname, String devName, String devPwd,
                             String viewAccount, String viewPassword, int eventNotification, int channel) {
        update("device", deviceValues(uid, nickname, devName, devPwd, viewAccount, viewPassword, eventNotification, channel),
                "_id = ?", String.valueOf(dbId));
    }

    /**
     * Changes one row, found by _id, and also writes the uid given into dev_uid.
     */
    public void updateDevice(long dbId, String uid, int debugMode, int notificationMode) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        values.put("debug_mode", debugMode);
        values.put("notification_mode", notificationMode);
        update("device", values, "_id = ?", String.valueOf(dbId));
    }

    /**
     * Matches by uid, so every row with that uid changes, and none changes when no row has it.
     */
    public void updatePassword(String uid, String viewPassword) {
        ContentValues values = new ContentValues();
        values.put("view_pwd", viewPassword);
        update("device", values, "dev_uid = ?", uid);
    }

    /** Marks the device as mapped for push notifications. */
    public void mapDevice(String uid) {
        ContentValues values = new ContentValues();
        values.put("notification_mode", 1);
        update("device", values, "dev_uid = ?", uid);
    }

    /**
     * Removes only the device row; its channel rows stay until deleteChannels is called with the
     * same uid.
     */
    public void deleteDevice(String uid) {
        delete("device", "dev_uid = ?", uid);
    }

    /**
     * A null where clause with no arguments removes every device row, while the channel table is
     * left as it is.
     */
    public void clearDevices(Context context) {
        delete("device", null);
    }

    public void addChannel(String uid, String name, int index, int monitor) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        values.put("channel_name", name);
        values.put("channel_index", index);
        values.put("channel_monitor", monitor);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("channel", null, values);
        db.close();
    }

    /**
     * Changes the one channel of this DVR with this index, setting its name and its grid slot (-1
     * hides it).
     */
    public void updateChannelName(String uid, int index, int monitor, String name) {
        ContentValues values = new ContentValues();
        values.put("channel_name", name);
        values.put("channel_monitor", monitor);
        update("channel", values, "dev_uid = ? AND channel_index = ?", uid, String.valueOf(index));
    }

    public void deleteChannels(String uid) {
        delete("channel", "dev_uid = ?", uid);
    }

    /**
     * Decodes the whole array, as stored in the snapshot BLOB; BitmapFactory returns null when the
     * bytes are not an image.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static ContentValues deviceValues(String uid, String nickname, String devName, String devPwd,
                                              String viewAccount, String viewPassword, int eventNotification, int channel) {
        ContentValues values = new ContentValues();
        values.put("dev_nickname", nickname);
        values.put("dev_uid", uid);
        values.put("dev_name", devName);
        values.put("dev_pwd", devPwd);
        values.put("view_acc", viewAccount);
        values.put("view_pwd", viewPassword);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", channel);
        return values;
    }

    /**
     * The varargs fill the where clause's ? marks in order, so "dev_uid = ? AND channel_index = ?"
     * needs the uid, then the index as text.
     */
    private void update(String table, ContentValues values, String where, String... args) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(table, values, where, args);
        db.close();
    }

    private void delete(String table, String where, String... args) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, where, args);
        db.close();
    }
}

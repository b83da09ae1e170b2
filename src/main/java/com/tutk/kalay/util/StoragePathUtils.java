/*
 * Builds storage paths for device snapshots, recordings and preview images, and publishes finished
 * images and videos to the shared photo album. The path getters add a uid folder and usually a
 * one-based channel folder. They create any missing directories with mkdirs and return null when
 * that fails. They then append either a fixed file name or a time-stamped one from the two private
 * name builders. The album savers take a file path: on Android Q and later they create a
 * MediaStore row through insertImageUri or insertVideoUri and copy the bytes into it, and on older
 * releases they have the media scanner index the file where it lies.
 */
package com.tutk.kalay.util;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.tutk.kalay.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Calendar;

public class StoragePathUtils {

    /**
     * Returns IMG_yyyyMMdd_HHmmss.jpg built from the current local time. Calendar.MONTH is
     * zero-based, hence the +1, and each field below 10 gets a leading zero, so month 3, day 7 at
     * 9:05:02 gives ...0307_090502.jpg. Resolution is one second, so two calls within the same
     * second return the same name.
     */
    private static String createPhotoFileName() {
        Calendar c = Calendar.getInstance();
        int intYear = c.get(Calendar.YEAR);
        int intMonth = c.get(Calendar.MONTH) + 1;
        int intDay = c.get(Calendar.DAY_OF_MONTH);
        int intHour = c.get(Calendar.HOUR_OF_DAY);
        int intMinute = c.get(Calendar.MINUTE);
        int intSecond = c.get(Calendar.SECOND);
        int intMillisecond = c.get(Calendar.MILLISECOND);

        StringBuffer mCreateTime = new StringBuffer();
        mCreateTime.append("IMG_");
        mCreateTime.append(intYear);
        if (intMonth < 10)
            mCreateTime.append('0');
        mCreateTime.append(intMonth);
        if (intDay < 10)
            mCreateTime.append('0');
        mCreateTime.append(intDay);
        mCreateTime.append('_');
        if (intHour < 10)
            mCreateTime.append('0');
        mCreateTime.append(intHour);
        if (intMinute < 10)
            mCreateTime.append('0');
        mCreateTime.append(intMinute);
        if (intSecond < 10)
            mCreateTime.append('0');
        mCreateTime.append(intSecond);
        mCreateTime.append(".jpg");

        return mCreateTime.toString();
    }

    /**
     * Same timestamp layout as createPhotoFileName, but with no IMG_ prefix and an .mp4 ending,
     * e.g. ...0307_090502.mp4. getRecordFilePath is its only caller here.
     */
    private static String createVideoFileName() {
        Calendar c = Calendar.getInstance();
        int intYear = c.get(Calendar.YEAR);
        int intMonth = c.get(Calendar.MONTH) + 1;
        int intDay = c.get(Calendar.DAY_OF_MONTH);
        int intHour = c.get(Calendar.HOUR_OF_DAY);
        int intMinute = c.get(Calendar.MINUTE);
        int intSecond = c.get(Calendar.SECOND);
        int intMillisecond = c.get(Calendar.MILLISECOND);
        StringBuffer mCreateTime = new StringBuffer();
        mCreateTime.append(intYear);
        if (intMonth < 10)
            mCreateTime.append('0');
        mCreateTime.append(intMonth);
        if (intDay < 10)
            mCreateTime.append('0');
        mCreateTime.append(intDay);
        mCreateTime.append('_');
        if (intHour < 10)
            mCreateTime.append('0');
        mCreateTime.append(intHour);
        if (intMinute < 10)
            mCreateTime.append('0');
        mCreateTime.append(intMinute);
        if (intSecond < 10)
            mCreateTime.append('0');
        mCreateTime.append(intSecond);
        mCreateTime.append(".mp4");

        return mCreateTime.toString();
    }


    //根据给定的关联系数插入一个新图片的表注记,返回一个Uri
    @TargetApi(29)
    public static Uri insertImageUri(String display_name, String Relative_path) {
        // Requires API 29 because RELATIVE_PATH only exists from Q on. The display name also fills
        // the description column. The returned Uri comes straight from ContentResolver.insert and
        // may be null, which saveImageToAlbum checks before opening a stream.
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, display_name);
        mContentValues.put(MediaStore.Images.Media.DESCRIPTION, display_name);
        mContentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Relative_path);
        Uri mImageUri = AppContext.b().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues);
        return mImageUri;
    }

    public static String getLiveViewChannelPicPath(String uid, int channel) {
        // A null uid returns the bare LiveView directory without creating it. Otherwise channel is
        // zero-based, so channel 0 becomes CH1. The uid and CHn folders are created if missing,
        // and the result names liveview2.png inside them; null means mkdirs failed.
        String path = AppContext.b().getExternalFilesDir(null).getPath() + "/LiveView/";
        if (uid == null) {
            return path;
        }
        path += uid;
        path += File.separator + "CH" + (channel + 1) + File.separator;
        File checkFile = new File(path);
        if (!checkFile.exists()) {
            if (!checkFile.mkdirs()) {
                Log.e("StoragePathUtils", "getPrivateSdEventPath failed $path");
                return null;
            }
        }
        return path + "liveview2.png";
    }

    public static String getLiveViewPicPath(String uid) {
        // Per-uid preview path with no channel folder, ending in liveview.png, so it never
        // collides with the per-channel liveview2.png above. A null uid and an mkdirs failure
        // behave as in getLiveViewChannelPicPath.
        String path = AppContext.b().getExternalFilesDir(null).getPath() + "/LiveView/";
        if (uid == null) {
            return path;
        }
        path += uid;
        path += File.separator;

        File checkFile = new File(path);
        if (!checkFile.exists()) {
            if (!checkFile.mkdirs()) {
                Log.e("StoragePathUtils", "getPrivateSdEventPath failed $path");
                return null;
            }
        }
        return path + "liveview.png";
    }

    public static String getPlaybackPicPath(String uid, int channel, String fileName) {
        // Builds Playback/uid/CH(channel+1)/ and appends fileName plus .png, so callers pass the
        // name without an extension. A null uid returns only the Playback root, uncreated.
        String path = AppContext.b().getExternalFilesDir(null).getPath() + "/Playback/";
        if (uid == null) {
            return path;
        }
        path += uid;
        path += File.separator + "CH" + (channel + 1) + File.separator;
        File checkFile = new File(path);
        if (!checkFile.exists()) {
            if (!checkFile.mkdirs()) {
                Log.e("StoragePathUtils", "getPrivateSdEventPath failed $path");
                return null;
            }
        }
        return path + fileName + ".png";
    }


    /**
     * 获取录像文件保存地址
     *
     * @param uid     设备UID
     * @param channel 通道号
     */
    public static String getRecordFilePath(String uid, int channel) {
        String path;
        // From Q on, recordings go to the app-specific external directory, which needs no storage
        // permission. Older releases write under the shared external storage root, where mkdirs
        // fails without write permission and null is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            path = AppContext.b().getExternalFilesDir(null).getPath() + "/ClareVision/" + uid + File.separator + "CH" + (channel + 1) + File.separator;
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ClareVision/" + uid + File.separator + "CH" + (channel + 1) + File.separator;
        }
        File checkFile = new File(path);
        if (!checkFile.exists()) {
            if (!checkFile.mkdirs()) {
                Log.e("StoragePathUtils", "getPrivateRecordPath failed " + path);
                return null;
            }
        }
        // Each call yields a new time-stamped .mp4 name inside the channel folder.
        return path + createVideoFileName();
    }

    /**
     * 获取快照文件保存地址
     *
     * @param uid     设备UID
     * @param channel 通道号
     */
    public static String getSnapshotFilePath(String uid, int channel) {
        // Unlike getRecordFilePath, this uses the app-specific directory on every API level and
        // appends an IMG_ .jpg name.
        String path = AppContext.b().getExternalFilesDir(null).getPath() + "/ClareVision/" + uid + File.separator + "CH" + (channel + 1) + File.separator;
        File checkFile = new File(path);
        if (!checkFile.exists()) {
            if (!checkFile.mkdirs()) {
                Log.e("StoragePathUtils", "getPrivateSnapshotPath failed " + path);
                return null;
            }
        }
        return path + createPhotoFileName();
    }

    //根据给定的关联系数插入一个新视频的表记录，然后返回一个新的Uri
    @TargetApi(29)
    public static Uri insertVideoUri(String display_name, String Relative_path) {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, display_name);
        mContentValues.put(MediaStore.Video.Media.DESCRIPTION, display_name);
        mContentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Relative_path);
        Uri videoUri = AppContext.b().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mContentValues);
        return videoUri;
    }


    public static boolean saveImageToAlbum(String uid, String imagePath) {
        File file = new File(imagePath);
        // The album folder is DCIM plus a per-uid subfolder. It is used only on the Q branch,
        // where MediaStore files the new row under it.
        String Relative_path = Environment.DIRECTORY_DCIM + "/ClareVision/" + uid;
        // update for Android Q
        Log.i("StoragePathUtils", "Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The row takes the source file's name, so the album copy keeps the snapshot's
            // time-stamped name.
            Uri imageInsertUri = StoragePathUtils.insertImageUri(file.getName(), Relative_path);
            Log.i("StoragePathUtils", "getImageInsertUri :" + (imageInsertUri != null ? imageInsertUri.getPath() : null));

            if (imageInsertUri != null) {
                try {
                    // try-with-resources closes both streams even when copy throws. An IOException
                    // while opening, reading or writing returns false.
                    try (OutputStream os = AppContext.b().getContentResolver().openOutputStream(imageInsertUri);
                         FileInputStream fis = new FileInputStream(new File(imagePath))) {
                        android.os.FileUtils.copy(fis, os);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            // Before Q the file is not copied: the scanner indexes it in place, with the MIME type
            // guessed from the extension (image/jpeg for .jpg). The scan is asynchronous, so true
            // is returned before onScanCompleted logs the path.
            MediaScannerConnection.scanFile(AppContext.b(), new String[]{imagePath}, new String[]{URLConnection.getFileNameMap().getContentTypeFor(file.getName())}, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("StoragePathUtils", "图片已成功保存到" + path);
                }
            });
        }
        return true;
    }


    public static boolean saveVideoToAlbum(String uid, String videoPath) {
        File file = new File(videoPath);
        // Same DCIM per-uid album folder as saveImageToAlbum, used only on the Q branch.
        String Relative_path = Environment.DIRECTORY_DCIM + "/ClareVision/" + uid;

        Log.i("StoragePathUtils", "saveVideoToPhotoAlbum---Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
        Log.i("StoragePathUtils", "saveVideoToPhotoAlbum---file.getName() :" + file.getName());
        Log.i("StoragePathUtils", "saveVideoToPhotoAlbum---getContentTypeFor :" + URLConnection.getFileNameMap().getContentTypeFor(file.getName()));

        // update for Android Q
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Mirrors the image flow: a MediaStore video row named after the source file, then a
            // stream copy of the bytes, with IOException returning false.
            Uri videoInsertUri = StoragePathUtils.insertVideoUri(file.getName(), Relative_path);

            if (videoInsertUri != null) {
                try {
                    try (OutputStream os = AppContext.b().getContentResolver().openOutputStream(videoInsertUri);
                         FileInputStream fis = new FileInputStream(new File(videoPath))) {
                        android.os.FileUtils.copy(fis, os);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            // Older releases get both a scan-file broadcast for the file Uri and a direct
            // MediaScannerConnection scan. Both index the file in place, and the method returns
            // true without waiting for either.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(videoPath)));
            AppContext.b().sendBroadcast(intent);
            MediaScannerConnection.scanFile(AppContext.b(), new String[]{videoPath}, new String[]{URLConnection.getFileNameMap().getContentTypeFor(file.getName())}, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("StoragePathUtils", "视频已成功保存到" + path);
                }
            });
        }
        return true;
    }
}

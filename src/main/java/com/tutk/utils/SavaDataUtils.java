/*
 * Writes media files to the root of external storage. saveFrameData appends raw bytes to one
 * timestamped file that stays open across calls until closeStream ends it. saveBitmapWithRgb
 * overwrites a single PNG on every call. The static file, dos and mRgbFile fields are shared by
 * all callers without locking.
 */
package com.tutk.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavaDataUtils {

    public static final String TAG = "SavaDataUtils";
    /* 保存文件 */
    private static File file;
    private static DataOutputStream dos;
    private static File mRgbFile;

    public static void closeStream() {
        try {
            // The sleep delays every call, even when no stream is open. After closing, dos and
            // file are cleared so that the next saveFrameData starts a new file.
            Thread.sleep(500);
            if (null != dos) {
                try {
                    dos.close();
                    Log.i(TAG, "关闭数据保存");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dos = null;
                if (null != file) {
                    file = null;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static void saveBitmapWithRgb(Bitmap bmp) {
        if (null == bmp) {
            Log.e(TAG, "Bitmap null！！");
            return;
        }
        // The PNG path is resolved and recreated only on the first call. Later calls reuse
        // mRgbFile, and FileOutputStream truncates it, so only the latest bitmap survives.
        if (null == mRgbFile) {
            mRgbFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "kalay_rgb" + ".png");
            if (mRgbFile.exists()) {
                mRgbFile.delete();
                Log.i(TAG, "删除文件");
            }
            try {
                mRgbFile.createNewFile();
                Log.i(TAG, "创建文件");
            } catch (IOException e) {
                Log.e(TAG, "创建文件失败");
            }
        }

        try {
            FileOutputStream out = new FileOutputStream(mRgbFile);
            // PNG is lossless, so the quality value 90 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

            out.flush();
            out.close();
            Log.i(TAG, "已经保存");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if type or suffix is empty. type and suffix name the file only on the first
     * call of a recording; for example, "video" and "bin" give a name like video_<current
     * millis>.bin. Later calls append to that file whatever names they pass.
     */
    public static void saveFrameData(byte[] data, int length, String type, String suffix) {
        if (TextUtils.isEmpty(suffix) || TextUtils.isEmpty(type)) {
            return;
        }
        if (null == file) {
            String name = type + "_" + System.currentTimeMillis() + "." + suffix;
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name);
            if (file.exists()) {
                file.delete();
                Log.i(TAG, "删除文件");
            }
            try {
                file.createNewFile();
                Log.i(TAG, "创建文件");
            } catch (IOException e) {
                Log.e(TAG, "创建文件失败");
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Resetting file makes the next call retry creating a fresh file.
                file = null;
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            if (dos != null) {
                dos.write(data, 0, length);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dos = null;
                file = null;
            }
        }
    }
}

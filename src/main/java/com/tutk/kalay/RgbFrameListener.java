package com.tutk.kalay;

import android.graphics.Bitmap;
import android.util.Log;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.SavaDataUtils;

import java.nio.ByteBuffer;

/**
 * Receives decoded frames for LiveViewNewActivity and saves a frame as a bitmap through
 * SavaDataUtils.
 */
class RgbFrameListener implements InterfaceCtrl.OnDecoderRgbListener {
    final LiveViewNewActivity activity;

    RgbFrameListener(LiveViewNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void outputDecodeVideoRGBData(Camera camera, final byte[] data, final int width, final int height, long timestamp, final int channel, final boolean isRgb565) {
        if (data == null) {
            Log.e("testlog", "[outputDecodeVideoRGBData]-\u6570\u636e\u4e3anull");
            return;
        }
        Log.i("testlog", "Camera\uff1a" + camera + "\uff0crgb data = " + data + ", len = " + data.length + ", outWidth = " + width + ", outHeight = " + height + ", channel = " + channel + ", timestamp = " + timestamp);
        // after a 3s delay, only the first frame that gets here is turned into a bitmap
        activity.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // frameSaved is set before the bitmap is built, so every later delayed check skips
                // the work. Nothing here resets the flag.
                if(!activity.frameSaved) {
                    if (data != null && width > 0 && height > 0) {

                        activity.frameSaved = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The config follows isRgb565, using 2 bytes per pixel for RGB_565
                                // and 4 for ARGB_8888. A 640x480 frame therefore needs 614,400 or
                                // 1,228,800 bytes, and copyPixelsFromBuffer throws if data is
                                // shorter.
                                ByteBuffer buffer = ByteBuffer.wrap(data);

                                Bitmap bitmap;
                                if (isRgb565) {
                                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                } else {
                                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                }
                                bitmap.copyPixelsFromBuffer(buffer);

                                if(bitmap != null)
                                {
                                    SavaDataUtils.saveBitmapWithRgb(bitmap);

                                    Log.e("LiveViewNewActivity", "---Set Bitmap---");
                                }else{

                                    Log.e("LiveViewNewActivity", "---Bitmap null---");
                                }
                            }
                        });
                    }
                }
            }
        },3000);
    }
}

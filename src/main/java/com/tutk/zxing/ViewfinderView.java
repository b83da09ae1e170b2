/*
 * Ties the back camera's lifetime to the SurfaceView's surface, and paces decoding with one-shot
 * preview callbacks. Each armed callback hands a single frame to the decode thread, and only a
 * failed read arms the next one, from the main thread, so frames are read one after another
 * instead of piling up in a queue. The camera, the listener and the decode handler are set on the
 * main thread. The decode thread hands its outcome back to the main thread through mainHandler
 * before it touches any of them. stopScan undoes what startScan set up: the surface callback, the
 * camera and the decode thread.
 */
package com.tutk.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The QR scanner: startScan shows the back camera's preview on the given SurfaceView and reads
 * its frames, one at a time on a decode thread, until one holds a QR code. That result goes to
 * the OnCompletionScanListener on the UI thread, with a grey thumbnail of the frame, and no more
 * frames are read until the scan is started again. This view itself draws the viewfinder: a
 * square in the middle with the rest dimmed.
 */
public class ViewfinderView extends View {

    private static final String TAG = "ViewfinderView";

    /**
     * Called on the main thread, and only while the camera is still open. The bitmap is a grey
     * thumbnail built from the frame's luminance.
     */
    public interface OnCompletionScanListener {
        void onCompletion(Result rawResult, Bitmap barcode);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Decode results and re-arming are posted here because the camera and the listener are used
     * from the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves every frame. It is only used on the decode thread, one frame at a time.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private OnCompletionScanListener listener;
    private Activity activity;
    private SurfaceHolder holder;
    /**
     * Non-null exactly while the camera is open. openCamera and closeCamera use it as their guard,
     * and work posted from the decode thread checks it so that results arriving after closing are
     * dropped.
     */
    private Camera camera;
    private HandlerThread decodeThread;
    /**
     * Null before startScan and after stopScan. onPreviewFrame checks it so that a frame arriving
     * after stopScan is skipped.
     */
    private Handler decodeHandler;

    /**
     * The preview needs a live surface, so the camera is opened when the surface appears and
     * released when it is destroyed.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            closeCamera();
        }
    };

    /**
     * Set as a one-shot callback, so it fires for one frame and is then cleared by the camera. The
     * preview size is read here, while the camera is open, because by the time the decode thread
     * runs the camera may already be released.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera frameCamera) {
            final Camera.Size size = frameCamera.getParameters().getPreviewSize();
            if (decodeHandler != null) {
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decodeFrame(data, size.width, size.height);
                    }
                });
            }
        }
    };

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompletionScanListener(OnCompletionScanListener listener) {
        this.listener = listener;
    }

    /**
     * The decode thread exists before the camera can deliver a frame. The surface callback is
     * added before the surface is checked, so either an already valid surface or a later
     * surfaceCreated opens the camera. openCamera's null check keeps the two paths from opening it
     * twice.
     */
    public void startScan(Activity activity, SurfaceView surfaceView) {
        this.activity = activity;
        decodeThread = new HandlerThread("qrcode-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        holder = surfaceView.getHolder();
        holder.addCallback(surfaceCallback);
        if (holder.getSurface() != null && holder.getSurface().isValid())
            openCamera();
    }

    /**
     * The callback is removed first so that a later surface event cannot reopen the camera. quit
     * drops decode work that has not started yet, and nulling decodeHandler makes onPreviewFrame
     * skip frames.
     */
    public void stopScan() {
        if (holder != null)
            holder.removeCallback(surfaceCallback);
        closeCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    /**
     * Camera.open without an argument opens the first back-facing camera and returns null if there
     * is none. Any IOException from setPreviewDisplay, or runtime error from the camera, goes
     * through closeCamera, which releases a half-set-up camera and leaves the field null.
     */
    private void openCamera() {
        if (camera != null)
            return;
        try {
            camera = Camera.open();
            if (camera == null) {
                Log.e(TAG, "no back camera");
                return;
            }
            camera.setDisplayOrientation(displayOrientation());
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when the device lists it, because setParameters throws
            // on a mode the camera does not support.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The first frame is armed only after the preview has started. Later frames are armed
            // only by decodeFrame after a failed read.
            camera.setOneShotPreviewCallback(previewCallback);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera can't be opened", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera == null)
            return;
        // The pending one-shot callback is cleared before stopping, so no frame is delivered for a
        // camera that is being released.
        camera.setOneShotPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * The rotation that shows the back camera's picture upright on this activity's display.
     */
    private int displayOrientation() {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        // Example: a sensor mounted at 90 shows 90 - 0 + 360 = 450, % 360 = 90 in portrait, and
        // (90 - 90 + 360) % 360 = 0 at ROTATION_90. Adding 360 keeps the result non-negative when
        // the display rotation exceeds the sensor's, as in 90 - 270 + 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Runs on the decode thread. A QR code reads at any rotation, so the frame is read as the
     * camera gives it.
     */
    private void decodeFrame(byte[] data, int width, int height) {
        // The whole frame is read, not just the drawn square. The source takes the first
        // width×height bytes of the buffer as luminance, and false means the frame is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            final Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The thumbnail is rendered from the same luminance source at a reduced size, so the
            // listener gets a grey picture of the frame that held the code.
            final Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread: a result that arrives after the camera was
                    // closed is dropped. After a success the one-shot callback is not armed again,
                    // so no further frames arrive.
                    if (camera != null && listener != null)
                        listener.onCompletion(result, barcode);
                }
            });
        } catch (ReaderException e) {
            // No QR code in this frame, so the next frame is armed from the main thread, which
            // owns the camera, and only if the camera is still open.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null)
                        camera.setOneShotPreviewCallback(previewCallback);
                }
            });
        } finally {
            // Runs whatever the outcome, so the shared reader starts each frame the same way.
            reader.reset();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Example: a 1080×1920 view gives side 1080*3/5 = 648, left (1080-648)/2 = 216 and top
        // (1920-648)/2 = 636.
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        paint.setStyle(Paint.Style.FILL);
        // Alpha 0x99 (153 of 255) dims to about 60%. The four fills tile everything outside the
        // square without overlap: the band above, the strips left and right of the square's rows,
        // and the band below.
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + side, paint);
        canvas.drawRect(left + side, top, width, top + side, paint);
        canvas.drawRect(0, top + side, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        // The outline is drawn last so it sits on top of the dimmed edges. Its 4 px stroke is
        // centred on the square's edge.
        canvas.drawRect(left, top, left + side, top + side, paint);
    }
}

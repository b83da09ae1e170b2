/*
 * A GLSurfaceView that dewarps incoming fisheye bitmaps through the KIDewarp renderer and lets the
 * user pan, zoom and switch projection modes by touch. setBitmap feeds frames: on the first frame
 * or a size change it loads or computes a CamProfile, then queues the frame and any pending mode,
 * scale and offset onto the GL thread. Touches pass through TouchGestureDetector to
 * mGestureListener, which changes mMode, mScale and mOffsetX/Y and applies them on the GL thread,
 * keeping the values KIDewarp returns. setDevice must be called before loadSettings or surface
 * destruction, because both use mPrefs.
 */
package com.tutk.kalay.dewarp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.tutk.kalay.ActivityCallbacks;
import com.tutk.kalay.ThreadPoolHelper;
import com.tutk.module.kidewarp.CamProfile;
import com.tutk.module.kidewarp.KIDewarp;
import com.tutk.module.kidewarp.KIRender;

import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class DewarpView extends GLSurfaceView {

    private final String TAG = DewarpView.class.getSimpleName();
    private Context mContext;

    /**
     * Calibration for the current frame size; null until setBitmap loads or computes one, and
     * replaced whenever the frame size changes.
     */
    private CamProfile mCamProfile = null;
    /**
     * Size of the last accepted frame; it keys the stored profile and is the output size for
     * captured bitmaps.
     */
    private float mBitmapWidth = 0, mBitmapHeight = 0;
    /**
     * Set when the GL surface is created and cleared in surfaceDestroyed; setBitmap, setMode and
     * most gestures do nothing while it is false.
     */
    private boolean mIsReady = false;
    /**
     * True when mode, scale and offset must be pushed to KIDewarp with the next frame, as after a
     * new surface is created.
     */
    private boolean mIsSettingsDirty = false;
    private KIRender mRenderer;
    private TouchGestureDetector mGestureDetector;

    private String deviceId = null;

    /**
     * Drives fling animation ticks; its threads are daemons so pending ticks do not hold the
     * process open.
     */
    private ScheduledExecutorService mScheduler = null;

    private KIDewarp.KIDewarpMode mMode = KIDewarp.KIDewarpMode.KIDewarp_Sphere;
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private float mScale = 1;

    /**
     * The running fling task and its schedule; both are cancelled before a new drag or fling, so
     * only one animation advances the offset.
     */
    private TimerTask mScrollTask;
    private volatile ScheduledFuture<?> mScrollFuture;

    private ClickListener mClickListener = null;

    public DewarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private ThreadPoolHelper mTaskRunner = null;
    /**
     * Handed back to frameListener with the captured bitmap.
     */
    private boolean forThumbnail;
    private boolean hasSurface;

    private void init(Context context) {

        Log.e(TAG, "init---Dewarp---1");

        mContext = context;
        mGestureDetector = new TouchGestureDetector(mGestureListener);

        // After each draw, reads the frame back if requestCapture asked for one; this must happen
        // inside onDrawFrame because glReadPixels needs the GL thread's current context.
        mRenderer = new KIRender() {
            @Override
            public void onDrawFrame(GL10 gl) {
                super.onDrawFrame(gl);
                if (captureRequested) {
                    Log.i(TAG, " 1111111 " + mBitmapWidth + " " + mBitmapHeight);

                    // Cleared before reading, so one request produces at most one capture even
                    // when the read yields nothing.
                    captureRequested = false;
                    // No capture until setBitmap has recorded a frame size; the image is scaled to
                    // the frame size, not the view size.
                    Bitmap bitmap = (mBitmapWidth > 0 && mBitmapHeight > 0) ? readFrame(gl, (int) mBitmapWidth, (int) mBitmapHeight) : null;
                    if (frameListener != null && bitmap != null && mBitmapWidth > 0 && mBitmapHeight > 0) {
                        frameListener.onFrameCaptured(bitmap,forThumbnail);
                    }
                }
            }
        };
        // Marking settings dirty here makes the next setBitmap re-send mode, scale and offset to
        // the fresh context.
        mRenderer.setOnSurfaceCreatedListener(new KIRender.OnSurfaceCreatedListener() {
            @Override
            public void onSurfaceCreated() {
                mIsReady = true;
                mIsSettingsDirty = true;
                hasSurface = true;
                Log.i(TAG, "[OnSurfaceCreated]");
            }
        });
        setEGLContextClientVersion(3);
        setRenderer(mRenderer);
        // With RENDERMODE_WHEN_DIRTY nothing redraws unless requestRender is called, so every
        // state change in this class calls it.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        Log.e("Toco", "init---Dewarp---2");

        // Worker pool for profile computation, which runs off the caller's thread.
        mTaskRunner = new ThreadPoolHelper(2, 3, 10000);
        mScheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);

                return t;
            }
        });
    }

    public void setDevice(String deviceId) {
        this.deviceId = deviceId;
        // View state lives in its own per-device file, separate from the per-resolution profile
        // files of CamProfileStore.
        mPrefs = mContext.getSharedPreferences("dewarp" + this.deviceId, Context.MODE_PRIVATE);
    }

    private SharedPreferences mPrefs;

    public void loadSettings() {
        // The mode is stored as its ordinal, so a stored number past the end of KIDewarpMode
        // throws here. Defaults are sphere mode, no offset, scale 1 and zoom off. Nothing is sent
        // to KIDewarp here; the values go out with the first frame after surface creation sets
        // mIsSettingsDirty.
        mMode = KIDewarp.KIDewarpMode.values()[mPrefs.getInt("mode_int", KIDewarp.KIDewarpMode.KIDewarp_Sphere.ordinal())];
        mOffsetX = mPrefs.getFloat("offset_x_float", 0);
        mOffsetY = mPrefs.getFloat("offset_y_float", 0);
        mScale = mPrefs.getFloat("scale_float", 1);
        this.zoomMode = mPrefs.getBoolean("is_zoom_mode_boolean", false);
    }

    private ActivityCallbacks frameListener;
    private boolean captureRequested;

    public void setFrameCallback(ActivityCallbacks frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Reads the whole view from the framebuffer as RGBA and scales it to w by h; must run on the
     * GL thread, and returns null while the view has no size.
     */
    public Bitmap readFrame(GL10 gl, int w, int h) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Bitmap bmp = null;
        if (viewWidth > 0 && viewHeight > 0) {
            // 4 bytes per pixel; for example, a 1280x720 view needs 3,686,400 bytes.
            ByteBuffer ib = ByteBuffer.allocate(viewWidth * viewHeight * 4);
            gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ib);

            Matrix matrix = new Matrix();
            float scaleWidth = ((float) w / viewWidth);
            float scaleHeight = ((float) h / viewHeight);
            // The negative y scale flips the image vertically, because GL rows start at the bottom
            // and Bitmap rows start at the top. For example, a 1080x1920 view saved as a 1920x1080
            // frame scales by about 1.78 horizontally and 0.5625 vertically.
            matrix.postScale(scaleWidth, -scaleHeight);
            bmp = Bitmap.createBitmap(bitmap, 0, 0, viewWidth, viewHeight, matrix, true);
            // Only the intermediate full-view bitmap is recycled; the scaled one goes to the
            // caller.
            bitmap.recycle();
            Log.e("FisheyeLiveViewActivity", "--test 3-- mWidth = " + viewWidth + " mHeight = " + viewHeight);
        }

        return bmp;
    }

    /**
     * The capture happens on the next drawn frame; nothing here calls requestRender, so it waits
     * for the next setBitmap or gesture.
     */
    public void requestCapture(boolean forThumbnail) {
        this.forThumbnail = forThumbnail;
        captureRequested = true;
    }

    public KIDewarp.KIDewarpMode getmMode() {
        return mMode;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouch(event);
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the size check and the profile
     * load. Frames that arrive before the surface is ready, or that are null or recycled, are
     * dropped.
     */
    public synchronized void setBitmap(final Bitmap bitmap) {
        if (!mIsReady) {
            Log.e(TAG, "---Dewarp---setBitmap-----mIsReady:" + mIsReady);
            return;
        }

        if (bitmap == null) {
            return;
        }

        if(bitmap.isRecycled()){
            return;
        }

        try {

            // Profile work runs only on the first frame or after a size change; for example, a
            // stream switching from 1920x1080 to 1280x720 reads the 1280x720 file.
            if (mCamProfile == null || mBitmapWidth != bitmap.getWidth() || mBitmapHeight != bitmap.getHeight()) {

                mBitmapWidth = bitmap.getWidth();
                mBitmapHeight = bitmap.getHeight();

                mCamProfile = CamProfileStore.loadProfile(mContext, deviceId, (int) mBitmapWidth, (int) mBitmapHeight);
                // With no stored profile, the pool thread computes one from this frame with
                // KIDewarp.adjustCenter, saves it and then queues it for the GL thread. Frames
                // queued in the meantime are drawn before the profile is applied.
                if (mCamProfile == null) {
                    mTaskRunner.submitTask(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "[setBitmap]-1");
                            mCamProfile = new CamProfile();
                            KIDewarp.adjustCenter(bitmap, mCamProfile);
                            CamProfileStore.saveProfile(mContext, deviceId, (int) mBitmapWidth, (int) mBitmapHeight, mCamProfile);

                            // KIDewarp calls that touch rendering state go through queueEvent so
                            // they run on the GL thread.
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    KIDewarp.setCamProfile(mCamProfile);
                                }
                            });
                            requestRender();
                        }
                    });
                } else {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "[setBitmap]-2");
                            KIDewarp.setCamProfile(mCamProfile);
                        }
                    });
                    requestRender();
                }
            }
            // Each frame is uploaded on the GL thread, and any pending settings travel with it so
            // they reach a live context.
            queueEvent(new Runnable() {
                @Override
                public void run() {

                    KIDewarp.updateFrame(bitmap);

                    if (mIsSettingsDirty) {
                        KIDewarp.setMode(mMode.ordinal());
                        KIDewarp.setScale(mScale);
                        KIDewarp.offsetFrame(mOffsetX, mOffsetY);
                        mIsSettingsDirty = false;
                    }
                }
            });

            requestRender();
        }catch (Exception e){
            Log.e(TAG, "[setBitmap] failed", e);
        }

    }

    /**
     * Ignored before the surface is ready; otherwise it resets mScale to 1 and re-sends that scale
     * and the current offsets along with the new mode.
     */
    public void setMode(KIDewarp.KIDewarpMode mode) {
        Log.i(TAG, "[setMode]-mode = " + mode + ", mIsReady = " + mIsReady);
        if (!mIsReady) {
            return;
        }

        mMode = mode;
        Log.e(TAG, "mGestureListener--KIDewarpMode---:" + mMode);

        mScale = 1;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                KIDewarp.setMode(mMode.ordinal());
                KIDewarp.setScale(mScale);
                KIDewarp.offsetFrame(mOffsetX, mOffsetY);
            }
        });
        requestRender();
    }

    /**
     * The scale a double tap zooms to; setScaleMax picks 5.0 for high resolution and 1.8
     * otherwise.
     */
    private float SCALE_MAX = 5.0F;
    private boolean zoomMode = false;
    public void setScaleMax(boolean highResolution) {
        if (highResolution) {
            SCALE_MAX = 5.0F;
        } else {
            SCALE_MAX = 1.8F;
        }
        Log.e("Toco", "setSCALE_MAX--SCALE_MAX---:" + SCALE_MAX);
    }

    /**
     * Bound to the thread that built the view; single clicks are posted to it because the detector
     * reports them from its Timer thread.
     */
    private Handler mMainHandler = new Handler();
    private TouchGestureDetector.GestureListener mGestureListener = new TouchGestureDetector.GestureListener() {

        @Override
        public void onDoubleClick() {

            if (!mIsReady) {
                return;
            }

            // A double tap toggles zoomMode, requesting SCALE_MAX or 0.1. The GL thread then
            // stores whatever KIDewarp.setScale returns, so the final scale can differ from the
            // request.
            if (zoomMode) {
                zoomMode = false;
                mScale = 0.1f;
            } else {
                zoomMode = true;
                mScale = SCALE_MAX;
            }

            Log.e("Toco", "SCALE_MAX:" + SCALE_MAX + "----setSCALE_MAX--SCALE_MAX---:" + mScale);
            Log.e("Toco", "mGestureListener--onDoubleClick---mScale:" + mScale);


            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mScale = KIDewarp.setScale(mScale);
                }
            });
            requestRender();
        }

        @Override
        public void onZoom(float scale) {

            if (!mIsReady) {
                return;
            }
            // Pinch factors multiply the scale: a ratio of 1.1 applied at scale 2 requests 2.2,
            // and the GL thread keeps the value setScale returns.
            mScale *= scale;
            Log.e("Toco", "mGestureListener--onZoom---:");
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mScale = KIDewarp.setScale(mScale);
                }
            });
            requestRender();
        }

        @Override
        public void onMove(float dx, float dy) {
            if (!mIsReady) {
                return;
            }

            Log.e("Toco", "mGestureListener--onMove---:");

            // A drag stops any running fling.
            if (mScrollTask != null) {
                mScrollTask.cancel();
            }
            if (mScrollFuture != null) {
                mScrollFuture.cancel(false);
            }

            if (mMode == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
                // for sphere mode, moving speed is current speed * width ratio
                Log.e("Toco", "mGestureListener--onMove---mMode == KIDewarp_Sphere:");
                // In sphere mode, a drag across the full view width adds 3.0 to the X offset. The
                // vertical gain is 2 divided by mScale, so a full-height drag adds 1.0 at scale 2.
                // Y is kept non-negative.
                mOffsetX += dx / mRenderer.getViewWidth() * 3.0f;
                mOffsetY += dy / mRenderer.getViewHeight() * (2.0f / mScale);
                if (mOffsetY < 0.0F) {
                    mOffsetY = 0.0F;
                }

            } else if (mMode == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
                // Panorama mode pans horizontally only; a full-width drag adds 0.5.
                mOffsetX += dx / mRenderer.getViewWidth() * 0.5f;
            } else if (mMode == KIDewarp.KIDewarpMode.KIDewarp_Flat) {
                // flat mode, no offset
            } else if (mMode == KIDewarp.KIDewarpMode.KIDewarp_Orig) {
                // original mode, no offset
            }

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The offsets that offsetFrame returns replace the fields, so the next move
                    // starts from the values the renderer accepted; a null result keeps the
                    // requested values.
                    float[] offset = KIDewarp.offsetFrame(mOffsetX, mOffsetY);
                    if (offset != null) {
                        mOffsetX = offset[0];
                        mOffsetY = offset[1];
                    }
                }
            });
            requestRender();
        }

        @Override
        public void onSingleClick() {
            if (!mIsReady) {
                return;
            }

            if(mClickListener != null){
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClickListener.OnClick();
                    }
                });
            }

        }

        @Override
        public void onFling(final float dx, float dy) {
            if (mScrollTask != null) {
                mScrollTask.cancel();
            }
            if (mScrollFuture != null) {
                mScrollFuture.cancel(false);
            }
            mScrollSteps = 25;
            mScrollTask = new TimerTask() {
                @Override
                public void run() {
                    // When the steps run out, the task cancels itself. It cancels the future only
                    // if it is still the current task, so a newer fling's schedule is left
                    // running.
                    if (mScrollSteps <= 0) {
                        cancel();
                        ScheduledFuture<?> future = mScrollFuture;
                        if (mScrollTask == this && future != null) {
                            future.cancel(false);
                        }
                        return;
                    }
                    mScrollSteps--;
                    float step = 0;
                    // Steps are divided by view height. For example, dx of 300 px on a 1000 px
                    // high view gives 0.1 per tick for the first 16 ticks, then 0.06 for 5 ticks
                    // and 0.03 for the last 4.
                    if (mMode == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
                        // decelerate as the remaining steps run out
                        if (mScrollSteps <= 3) {
                            step = (dx / 10) / mRenderer.getViewHeight();
                        } else if (mScrollSteps <= 3 + 5 && mScrollSteps > 3) {
                            step = (dx / 5) / mRenderer.getViewHeight();
                        } else {
                            step = (dx / 3) / mRenderer.getViewHeight();
                        }
                    } else if (mMode == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
                        // Panorama mode uses divisors of 20, 23 and 25 for a slower pan. Flat and
                        // original modes leave the step at 0, but the ticks still run.
                        if (mScrollSteps <= 3) {
                            step = (dx / 25) / mRenderer.getViewHeight();
                        } else if (mScrollSteps <= 3 + 5 && mScrollSteps > 3) {
                            step = (dx / 23) / mRenderer.getViewHeight();
                        } else {
                            step = (dx / 20) / mRenderer.getViewHeight();
                        }
                    }
                    final float delta = step;

                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // The offset is advanced and checked by offsetFrame on the GL thread;
                            // requestRender is called from there because the tick runs on a
                            // scheduler thread.
                            mOffsetX += delta;
                            float[] offset = KIDewarp.offsetFrame(mOffsetX, mOffsetY);
                            if (offset != null) {
                                mOffsetX = offset[0];
                                mOffsetY = offset[1];
                            }
                            requestRender();
                        }
                    });
                }
            };
            // The first tick runs at once, then one follows every 33 ms, about 30 per second.
            mScrollFuture = mScheduler.scheduleAtFixedRate(mScrollTask, 0, 33, TimeUnit.MILLISECONDS);
        }
    };

    public void setSkwiGLViewListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    /**
     * Remaining fling ticks; written on the UI thread and counted down on the scheduler thread.
     */
    private int mScrollSteps = 0;

    /**
     * Sets the same readiness flags as the renderer's surface-created callback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Log.i(TAG, "[surfaceCreated]");
        mIsReady = true;
        mIsSettingsDirty = true;
    }


    /**
     * Saves the view state each time the surface goes away, so loadSettings can restore it later;
     * mPrefs must already exist from setDevice.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Clearing mIsReady first makes setBitmap and gestures drop input while no surface exists.
        mIsReady = false;
        mPrefs.edit()
                .putInt("mode_int", mMode.ordinal())
                .putFloat("offset_x_float", mOffsetX)
                .putFloat("offset_y_float", mOffsetY)
                .putFloat("scale_float", mScale)
                .putBoolean("is_zoom_mode_boolean", zoomMode)
                .apply();
        Log.i(TAG, "[surfaceDestroyed]");
    }
}

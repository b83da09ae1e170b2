/*
 * Turns touches on a VideoMonitor into zoom, pan, tap and pan/tilt commands. A single Matrix holds
 * the zoom and offset, and mScale mirrors its scale. Every change is clamped by apply so the
 * picture always covers the view before the Matrix is set as the view's transform. The scale
 * detector sees every event first, and the gesture detector gets events only while no pinch is in
 * progress. PTZ commands need setCamera to have been called with the camera and channel.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.tutk.IOTC.camera.InterfaceCtrl;

/**
 * Touch handling of a VideoMonitor: pinch zooms the picture (1x to 4x) about the fingers, a drag
 * moves a zoomed picture within the view, a tap reaches the monitor listener's OnClick, and a
 * fling on the unzoomed picture turns a pan/tilt camera when the view allows PTZ.
 */
public class ViewMontorListener implements View.OnTouchListener {

    /**
     * Upper zoom limit. The lower limit is 1, the unzoomed picture.
     */
    private static final float MAX_SCALE = 4f;
    /** PTZ commands of the four directions, as the live view's direction pad sends them. */
    private static final int PTZ_UP = 1;
    private static final int PTZ_DOWN = 2;
    private static final int PTZ_LEFT = 3;
    private static final int PTZ_RIGHT = 6;

    private final VideoMonitor mMonitor;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final Matrix mMatrix = new Matrix();
    /**
     * Mirrors the Matrix's scale, so the limits can be checked without reading the Matrix.
     */
    private float mScale = 1f;
    private Camera mCamera;
    /**
     * -1 until setCamera. Flings before then send nothing, because the camera is still null.
     */
    private int mChannel = -1;

    public ViewMontorListener(Context context, VideoMonitor monitor) {
        mMonitor = monitor;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the total stays between 1 and 4. For example, at scale 3 a
                // factor of 1.5 is cut to 4/3, which brings the scale to exactly 4.
                float factor = Math.max(1f / mScale, Math.min(MAX_SCALE / mScale, detector.getScaleFactor()));
                mScale *= factor;
                // Scaling about the fingers' focus keeps the point under them in place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                InterfaceCtrl.SimpleMonitorListener listener = mMonitor.getSimpleMonitorListener();
                if (listener != null) {
                    // Reports the total scale after this step, from 1 to 4, not the step factor.
                    listener.returnScaleLevel(mScale);
                }
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what makes GestureDetector deliver the scroll, fling
                // and tap that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                InterfaceCtrl.SimpleMonitorListener listener = mMonitor.getSimpleMonitorListener();
                if (listener != null) {
                    listener.OnClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // An unzoomed picture is not panned. Its drag can become a fling for PTZ instead.
                if (mScale > 1f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // No command is sent while zoomed, when the view disallows PTZ, before setCamera,
                // or when the start event is missing.
                if (mScale > 1f || !mMonitor.getPTZ() || mCamera == null || e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The dominant axis picks the direction. For example, dx 120 and dy -40 means
                // right, and dx 10 and dy -50 means up.
                int command = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? PTZ_RIGHT : PTZ_LEFT) : (dy > 0 ? PTZ_DOWN : PTZ_UP);
                mCamera.TK_sendIOCtrlToChannel(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) command, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                return true;
            }
        });
    }

    public void setCamera(Camera camera, int channel) {
        mCamera = camera;
        mChannel = channel;
    }

    public void scaleReset() {
        mScale = 1f;
        mMatrix.reset();
        // Applied straight to the view, without apply, because an identity matrix already covers
        // the view.
        mMonitor.setTransform(mMatrix);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The scale detector gets every event. The gesture detector is skipped mid-pinch, so a
        // pinch does not also pan or fling.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /** Keeps the zoomed picture covering the view, then shows it. */
    private void apply() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        float width = mMonitor.getWidth();
        float height = mMonitor.getHeight();
        // The offset may range from width minus width times scale up to 0. For example, a
        // 1000-pixel-wide view at 2x allows x from -1000 to 0.
        float minX = width - width * mScale;
        float minY = height - height * mScale;
        float x = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        float y = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        // Moves the Matrix by only the amount that brings its offset back inside the range. Scale
        // is untouched.
        mMatrix.postTranslate(x - values[Matrix.MTRANS_X], y - values[Matrix.MTRANS_Y]);
        mMonitor.setTransform(mMatrix);
    }
}

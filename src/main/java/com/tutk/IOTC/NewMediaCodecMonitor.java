/*
 * Adapts VideoMonitor to the IMonitor interface. Each IMonitor call is forwarded to the matching
 * TK_ method. The listener's events are bridged through a SimpleMonitorListener that the base view
 * already knows how to call. When a listener is set, a decoder failure is handed to it instead of
 * the base view's own restart.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.tutk.IOTC.camera.InterfaceCtrl;

/** VideoMonitor under the IMonitor calls, reporting its decoder events to a MediaCodecListener. */
public class NewMediaCodecMonitor extends VideoMonitor implements IMonitor {

    /**
     * Kept so mediaDecodeUnavailable can tell whether an app listener wants to handle the failure.
     */
    private MediaCodecListener mediaCodecListener;

    public NewMediaCodecMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void enableDither(boolean enable) {
        // A new Paint replaces the layer paint, so dithering is the only setting it carries.
        Paint paint = new Paint();
        paint.setDither(enable);
        setLayerPaint(paint);
    }

    @Override
    public void attachCamera(Camera camera, int avChannel) {
        TK_attachCamera(camera, avChannel);
    }

    @Override
    public void deattachCamera() {
        TK_deattachCamera();
    }

    @Override
    public void setMediaCodecListener(final MediaCodecListener listener) {
        mediaCodecListener = listener;
        // Passing null clears the view's monitor listener. Otherwise ready and scale events are
        // forwarded, and the avChannel argument is dropped.
        TK_setMonitorListener(listener == null ? null : new InterfaceCtrl.SimpleMonitorListener() {
            @Override
            public void monitorIsReady(int avChannel, boolean isReady) {
                listener.monitorIsReady();
            }

            @Override
            public void returnScaleLevel(float scale) {
                listener.zoomSurface(scale);
            }
        });
    }

    /** The listener restarts the show itself when it is told the decoder failed. */
    @Override
    protected void mediaDecodeUnavailable() {
        // With no listener, the base view's own handling of a decoder failure applies.
        if (mediaCodecListener == null) {
            super.mediaDecodeUnavailable();
        } else {
            // The failed decoder is torn down before the listener is told, so its restart starts
            // from no decoder.
            mediaDecodeUnInit();
            mediaCodecListener.Unavailable();
        }
    }
}

/*
 * Runs the decode loop for a VideoMonitor. It takes frames one at a time from the monitor's list,
 * passes each to the shared MediaDecode, and reports every resulting picture. The picture's size
 * is written into the view and the camera's AVChannel before any listener hears of it. Pictures
 * without a known size are skipped entirely. The I420 data is forwarded to YUV listeners and,
 * after conversion, to RGB listeners.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

/**
 * Feeds a VideoMonitor's queued frames to its decoder. After each picture it reports the video
 * size to the view and the channel, receiveFrameData to the camera's listeners (the view's own
 * listener marks the monitor ready on it) and, when the decoder gives I420, the picture to the
 * camera's YUV and RGB listeners.
 */
public class MediaDecodeThread extends Thread {

    private final VideoMonitor mMonitor;
    private final MediaDecode mDecode;
    /**
     * Volatile, because stopThread is called from another thread and the loop must see the change.
     */
    private volatile boolean mIsRunning = false;

    public MediaDecodeThread(VideoMonitor monitor, MediaDecode decode) {
        mMonitor = monitor;
        mDecode = decode;
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so run's loop cannot see false and exit at once.
        mIsRunning = true;
        super.start();
    }

    public void stopThread() {
        // Takes effect only between frames, so a decode already in progress finishes first.
        mIsRunning = false;
    }

    @Override
    public void run() {
        while (mIsRunning) {
            // Polls every 5 ms when the list is empty, instead of blocking.
            AVFrame frame = mMonitor.removeHeadList();
            if (frame == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt during the idle sleep ends the thread, even if stopThread was
                    // never called.
                    return;
                }
                continue;
            }
            for (MediaDecode.Decoded decoded : mDecode.decode(frame)) {
                report(decoded);
            }
        }
    }

    private void report(MediaDecode.Decoded decoded) {
        Camera camera = mMonitor.getmCamera();
        int channel = mMonitor.getmAVChannel();
        // Width is 0 until the decoder reports its output format, so early pictures are not
        // reported.
        if (camera == null || decoded.width <= 0) {
            return;
        }
        mMonitor.setVideoWidth(decoded.width);
        mMonitor.setVideoHeight(decoded.height);
        AVChannel av = camera.getAVChannel(channel);
        if (av != null) {
            av.mVideoWith = decoded.width;
            av.mVideoHeight = decoded.height;
        }
        for (InterfaceCtrl.IRegisterIOTCListener listener : camera.getmIOTCListeners()) {
            listener.receiveFrameData(camera, channel, decoded.width, decoded.height, decoded.isIFrame);
        }
        for (InterfaceCtrl.IRegisterIOTCListener listener : camera.getSimpleIRegisterIOTCListeners()) {
            listener.receiveFrameData(camera, channel, decoded.width, decoded.height, decoded.isIFrame);
        }
        if (decoded.i420 == null) {
            return;
        }
        for (InterfaceCtrl.OnDecoderYuvListener listener : camera.getOnDecoderYuvListeners()) {
            listener.outputDecodeVideoYUVData(camera, decoded.i420, decoded.width, decoded.height, decoded.timestamp, channel);
        }
        // The ARGB conversion runs only if some RGB listener is registered, since it costs a
        // full-frame allocation.
        if (!camera.getOnDecoderRgbListeners().isEmpty()) {
            int[] argb = new int[decoded.width * decoded.height];
            FFmpeg.nativeI420ToArgb(decoded.i420, argb, decoded.width, decoded.height);
            byte[] rgba = new byte[argb.length * 4];
            for (int i = 0; i < argb.length; i++) {
                // Reorders each packed ARGB int into R, G, B, A bytes. For example, 0xFF102030
                // becomes 0x10, 0x20, 0x30, 0xFF. The byte casts keep only the low 8 bits of each
                // shift.
                rgba[i * 4] = (byte) (argb[i] >> 16);
                rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
                rgba[i * 4 + 2] = (byte) argb[i];
                rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
            }
            for (InterfaceCtrl.OnDecoderRgbListener listener : camera.getOnDecoderRgbListeners()) {
                listener.outputDecodeVideoRGBData(camera, rgba, decoded.width, decoded.height, decoded.timestamp, channel, false);
            }
        }
    }
}

/*
 * Decodes the frames a channel's receive thread queues in VideoFrameQueue into I420, using its own
 * MediaDecode with no Surface and no view. The decoder is re-created whenever a frame's codec id
 * changes. Each picture's size is stored in the AVChannel and sent to the frame-data listeners
 * before the video-data listeners receive the picture. When the loop ends, the decoder is released
 * and the queue is emptied.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

/**
 * Decodes the frames the channel's receive thread queues in VideoFrameQueue to I420 (started by
 * TK_startShowWithYUV, for views that draw the picture themselves) and hands each picture to the
 * video-data listeners with receiveFrameData before it, so they know its size.
 */
public class ThreadDecodeVideo extends Thread {

    private final String TAG = "IOTCamera_ThreadDecodeVideo";
    private final AVChannel mAVChannel;
    private final Camera mCamera;
    /**
     * Volatile, because stopThread is called from another thread.
     */
    private volatile boolean mIsRunning = false;

    public ThreadDecodeVideo(AVChannel av, Camera camera) {
        mAVChannel = av;
        mCamera = camera;
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so the loop does not exit at once.
        mIsRunning = true;
        super.start();
    }

    public void stopThread() {
        mIsRunning = false;
    }

    @Override
    public void run() {
        MediaDecode decode = new MediaDecode();
        // 0 matches no frame, so the first frame always triggers init.
        int codec = 0;
        while (mIsRunning) {
            AVFrame frame = mAVChannel.VideoFrameQueue.removeHead();
            if (frame == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // A codec change re-creates the decoder. init releases the old one first.
            if (frame.getCodecId() != codec) {
                codec = frame.getCodecId();
                // Codec id 80 selects HEVC, and any other id selects AVC. On failure the decoder
                // stays unset and decode returns no pictures until the codec id changes again.
                if (!decode.init(codec == 80 ? "video/hevc" : "video/avc", null, true, false, null)) {
                    LogUtils.E(TAG, "no decoder for codec " + codec);
                }
            }
            for (MediaDecode.Decoded decoded : decode.decode(frame)) {
                // The channel's video size tracks the latest picture. It is 0x0 when no format has
                // been reported yet.
                mAVChannel.mVideoWith = decoded.width;
                mAVChannel.mVideoHeight = decoded.height;
                int channel = mAVChannel.getChannel();
                for (InterfaceCtrl.IRegisterIOTCListener listener : mCamera.getmIOTCListeners()) {
                    listener.receiveFrameData(mCamera, channel, decoded.width, decoded.height, decoded.isIFrame);
                }
                for (InterfaceCtrl.IRegisterIOTCListener listener : mCamera.getSimpleIRegisterIOTCListeners()) {
                    listener.receiveFrameData(mCamera, channel, decoded.width, decoded.height, decoded.isIFrame);
                }
                for (InterfaceCtrl.IRegisterVideoDataListener listener : mCamera.getmVideoDataListeners()) {
                    listener.onReceiveVideoData(mCamera, channel, frame.frmData, decoded.i420, decoded.timestamp, decoded.isIFrame);
                }
                for (InterfaceCtrl.IRegisterVideoDataListener listener : mCamera.getSimpleIRegisterVideoDataListeners()) {
                    listener.onReceiveVideoData(mCamera, channel, frame.frmData, decoded.i420, decoded.timestamp, decoded.isIFrame);
                }
            }
        }
        // Runs after a stop or an interrupt, so the codec is released and frames left in the queue
        // are dropped.
        decode.unInit();
        mAVChannel.VideoFrameQueue.removeAll();
        LogUtils.I(TAG, "===ThreadDecodeVideo exit===");
    }
}

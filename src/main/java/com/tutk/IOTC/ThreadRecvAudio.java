/*
 * Receives audio frames from the device over an AV channel and appends them to the channel's
 * AudioFrameQueue for later decoding. When the channel asks for it, the raw bytes also go to the
 * camera's SimpleKYSDK listeners. run waits until the session ID and AV index are valid, clears
 * the library audio buffer and the queue, and queues an audio-start request. It then reads until
 * stopThread or until the channel's threadRecvAudio field points at another thread. Finally it
 * queues an audio-stop request and resets the camera's decode audio time.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

/**
 * 功能：接收音频的线程
 */
public class ThreadRecvAudio extends Thread {
    private final String TAG = "IOTCamera_ThreadRecvAudio";
    private final String TAG_DEBUG = "Debug_ThreadRecvAudio" + ThreadRecvAudio.class.getSimpleName();
    /**
     * Capacity of the reused receive buffer; each read returns at most this many bytes.
     */
    private final int MAX_BUF_SIZE = 1280;
    private int nReadSize = 0;
    /**
     * Volatile so that stopThread from another thread is seen by the loop.
     */
    private volatile boolean bIsRunning = false;
    private boolean mIsListening = false;
    private AVChannel mAVChannel = null;
    private Camera mCamera = null;

    public ThreadRecvAudio(AVChannel av, Camera camera) {
        mAVChannel = av;
        mCamera = camera;
        bIsRunning = true;
    }

    public void setListening(boolean isListening) {
        mIsListening = isListening;
    }

    @Override
    public void run() {
        LogUtils.I(TAG, "=====ThreadRecvAudio   start ===" + "mAVChannel:" + mAVChannel.getChannel());
        if (mCamera == null) {
            LogUtils.E(TAG, "===ThreadRecvAudio   mCamera==null     exit------------------");
            return;
        }
        // Polls with 100 ms timed waits on the camera's connect lock until both IDs are
        // non-negative or the thread is stopped.
        while (bIsRunning && (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)) {
            try {
                synchronized (mCamera.getWaitObjectForConnected()){
                    mCamera.getWaitObjectForConnected().wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAVChannel.AudioBPS = 0;
        byte[] recvBuf = new byte[MAX_BUF_SIZE];
        byte[] frmInfoBuf = new byte[24];
        int[] outFrmNo = new int[1];

        // Drops audio the library already buffered for this AV index.
        if (mCamera.getSID() >= 0 && mAVChannel.getAVIndex() >= 0) {
            AVAPIs.avClientCleanAudioBuf(mAVChannel.getAVIndex());
        }
        // Emptying the queue keeps frames from earlier reception out of decoding; without a queue
        // the thread exits before any start request is sent.
        if (mAVChannel != null && mAVChannel.AudioFrameQueue != null) {
            mAVChannel.AudioFrameQueue.removeAll();
        } else {
            LogUtils.I(TAG, "mAVChannel.AudioFrameQueue==null   so===ThreadRecvAudio exit===");
            return;
        }

        // Skipped when the wait ended because of stopThread.
        if (bIsRunning && mCamera.getSID() >= 0 && mAVChannel.getAVIndex() >= 0 && mAVChannel.getIOCtrlQueue() != null)
            mAVChannel.getIOCtrlQueue().Enqueue(mAVChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART,
                                                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAVChannel.getChannel()));

        // A replacement thread stored in threadRecvAudio ends this loop without stopThread.
        while (bIsRunning && this == mAVChannel.threadRecvAudio) {

            if (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)
                continue;

            nReadSize = AVAPIs.avRecvAudioData(mAVChannel.getAVIndex(), recvBuf,
                    MAX_BUF_SIZE, frmInfoBuf, 24, outFrmNo);

            LogUtils.I(TAG_DEBUG, "=====avRecvAudioData   nReadSize:" + nReadSize + ", channel = " + mAVChannel.getChannel() + "，  getAVIndex:" + mAVChannel.getAVIndex());
            if (nReadSize > 0) {
                // Adds each frame's size to the counter reset at start, so frames of 320 and 640
                // bytes give 960.
                mAVChannel.AudioBPS += nReadSize;
                // A fresh copy is needed because recvBuf is overwritten by the next read.
                byte[] decodeBufIn = new byte[nReadSize];
                System.arraycopy(recvBuf, 0, decodeBufIn, 0, nReadSize);
                AVFrame frame = new AVFrame(outFrmNo[0], (byte) 0, frmInfoBuf, decodeBufIn, nReadSize);
                // If the queue disappears while running, the loop ends and the stop request is
                // still sent.
                if (mAVChannel.AudioFrameQueue == null) {
                    break;
                } else if (frame.frmData != null && frame.frmData.length > 0) {
                    //自建接口回调音频数据
                    if(mAVChannel.isOutputAudioData()){
                        for( int i=0; i < mCamera.getmSimpleKYSDKListeners().size(); i++){
                            if(i<mCamera.getmSimpleKYSDKListeners().size()){
                                // Listeners receive the frame info buffer and the same decodeBufIn
                                // array that was given to the queued frame.
                                mCamera.getmSimpleKYSDKListeners().get(i).TK_ReceiveAudioData(mCamera, mAVChannel.getChannel(), frmInfoBuf, decodeBufIn);
                            }
                        }
                    }
                    // Appending at the tail keeps frames in arrival order for the consumer.
                    mAVChannel.AudioFrameQueue.addLast(frame);
                }
            } else {
                // -20014 is logged as a lost frame and the next read follows at once, -20012 waits
                // 4 ms, and any other code, including 0, waits 33 ms and is logged.
                switch (nReadSize) {
                    case -20014:
                        LogUtils.E(TAG_DEBUG, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
                        break;
                    case -20012:
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        try {
                            Thread.sleep(33);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtils.E(TAG_DEBUG, "avRecvAudioData returns " + nReadSize);
                        break;
                }
            }
        }

        if (mAVChannel.getIOCtrlQueue() != null)
            mAVChannel.getIOCtrlQueue().Enqueue(mAVChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP,
                                                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAVChannel.getChannel()));
        // Runs after the audio-stop request has been queued, on every exit from the loop.
        mCamera.setDecAudioTime(0);
        LogUtils.I(TAG, "===ThreadRecvAudio exit===");

    }


    /**
     * Only clears the flag; run leaves at its next check, after any read in progress returns.
     */
    public void stopThread() {
        bIsRunning = false;
    }

}

/*
 * Receives audio frames from the device over an AV channel and hands each frame's bytes straight
 * to the camera's video-data listeners, with no queue in between. run first waits until the camera
 * session ID and the channel AV index are both non-negative. It then clears buffered audio and
 * queues an audio-start control request. Next it reads frames until stopThread clears the running
 * flag or the channel's threadOnlyRecvAudioData field points at another thread. Finally it queues
 * an audio-stop request and resets the camera's decode audio time.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class ThreadOnlyRecvAudioData extends Thread {
    private final String TAG = "IOTCamera_ThreadOnlyRecvAudioData";

    /**
     * Capacity of the reusable receive buffer passed to avRecvAudioData, so each read yields at
     * most this many bytes.
     */
    private final int MAX_BUF_SIZE = 1280;
    private int nReadSize = 0;
    /**
     * Volatile so that a stopThread call from another thread is seen by the run loop without extra
     * locking.
     */
    private volatile boolean bIsRunning = false;
    private boolean mIsListening = false;
    private AVChannel mAVChannel = null;
    private Camera mCamera = null;

    public ThreadOnlyRecvAudioData(AVChannel av, Camera mCamera) {
        mAVChannel = av;
        this.mCamera = mCamera;
        bIsRunning = true;
    }

    public void setListening(boolean isListening) {
        mIsListening = isListening;
    }

    @Override
    public void run() {
        LogUtils.I(TAG, "=====ThreadOnlyRecvAudioData   start ===");
        if (mCamera == null) {
            LogUtils.E(TAG, "===ThreadOnlyRecvAudioData   mCamera==null     exit------------------");
            return;
        }
        // Polls with 100 ms timed waits on the camera's connect lock, so a notify on that object
        // wakes it early; it ends once both IDs are valid or the thread is stopped.
        while (bIsRunning && (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)) {
            try {
                synchronized (mCamera.getWaitObjectForConnected()){
                    mCamera.getWaitObjectForConnected().wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resets the channel's audio byte counter before reception starts.
        mAVChannel.AudioBPS = 0;
        byte[] recvBuf = new byte[MAX_BUF_SIZE];
        // Receives the per-frame info block, which the AVFrame constructor reads for the timestamp
        // reported to listeners.
        byte[] frmInfoBuf = new byte[24];
        int[] outFrmNo = new int[1];

        if (mCamera.getSID() >= 0 && mAVChannel.getAVIndex() >= 0) {
            // Drops audio the library already buffered for this AV index before listening begins.
            AVAPIs.avClientCleanAudioBuf(mAVChannel.getAVIndex());
        }
        if (mAVChannel == null) {
            LogUtils.I(TAG, "mAVChannel.AudioFrameQueue==null   so===ThreadRecvAudio exit===");
            return;
        }
        // The start request is skipped when the wait above ended because stopThread was called.
        if (bIsRunning && mCamera.getSID() >= 0 && mAVChannel.getAVIndex() >= 0 && mAVChannel.getIOCtrlQueue() != null)
            mAVChannel.getIOCtrlQueue().Enqueue(mAVChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART,
                                                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAVChannel.getChannel()));

        // Comparing against the channel's threadOnlyRecvAudioData field lets a replacement thread
        // end this one without stopThread.
        while (bIsRunning && this == mAVChannel.threadOnlyRecvAudioData) {
            if (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)
                continue;

            // A positive result is the byte count and outFrmNo[0] receives the frame number; a
            // negative result is an error code handled below.
            nReadSize = AVAPIs.avRecvAudioData(mAVChannel.getAVIndex(), recvBuf,
                    MAX_BUF_SIZE, frmInfoBuf, 24, outFrmNo);

            if (nReadSize > 0) {
                // Copies exactly nReadSize bytes because recvBuf is overwritten by the next read,
                // so listeners keep their own array.
                byte[] pcmData = new byte[nReadSize];
                System.arraycopy(recvBuf, 0, pcmData, 0, nReadSize);
                AVFrame frame = new AVFrame(outFrmNo[0], (byte) 0, frmInfoBuf, pcmData, nReadSize);
                LogUtils.I("eddie", "=====avRecvAudioData   AVFrame ==    FrmNo:" + frame.getFrmNo() + "  TimeStamp:" + frame.getTimeStamp());
                if (frame.frmData == null || frame.frmData.length <= 0 ) {
                    LogUtils.I(TAG, "avRecvAudioData frame.frmData==null  || frame.frmData.length <= 0");
                    continue;
                }
                // Each listener list is locked while it is walked; both lists receive the same
                // frame number, timestamp and PCM array.
                synchronized (mCamera.getmVideoDataListeners()) {
                    for(int i=0; i < mCamera.getmVideoDataListeners().size(); i++){
                        mCamera.getmVideoDataListeners().get(i).onRecvAudioData( mCamera, mAVChannel.getChannel(), outFrmNo[0], frame.getTimeStamp(), pcmData);
                    }
                }
                synchronized (mCamera.getSimpleIRegisterVideoDataListeners()) {
                    for(int i=0; i < mCamera.getSimpleIRegisterVideoDataListeners().size(); i++){
                        mCamera.getSimpleIRegisterVideoDataListeners().get(i).onRecvAudioData( mCamera, mAVChannel.getChannel(), outFrmNo[0], frame.getTimeStamp(), pcmData);
                    }
                }
            } else {
                // -20014 is logged as a lost frame and the next read follows at once, -20012 waits
                // 4 ms, and any other code, including 0, waits 33 ms and is logged.
                switch (nReadSize) {
                    case -20014:
                        LogUtils.I(TAG, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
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
                        LogUtils.I(TAG, "avRecvAudioData returns " + nReadSize);
                        break;
                }
            }
        }
        //-------------- 关闭 音频

        if (mAVChannel.getIOCtrlQueue() != null)
            mAVChannel.getIOCtrlQueue().Enqueue(mAVChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP,
                                                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAVChannel.getChannel()));
        // Runs after the audio-stop request has been queued, whichever way the loop ended.
        mCamera.setDecAudioTime(0);
        LogUtils.I(TAG,"===ThreadOnlyRecvAudioData exit===");

    }


    /**
     * Only clears the flag; run leaves at its next loop check, after any read in progress returns.
     */
    public void stopThread() {
        bIsRunning = false;
    }

}

/*
 * Runs a receive loop for one AV channel's video until stopped. It waits for the camera session
 * and channel to connect, optionally clears the device buffer, and queues a start command. It then
 * polls avRecvFrameData2, keeps per-second and per-10-second statistics, and filters frames by
 * codec ID and frame-number continuity. Accepted frames are queued for the channel's decoder and
 * passed to the camera's listeners and local recording. The run method shares state with
 * stopThread and stopThreadWithoutIOCtrl through volatile flags, and queues the stop command on
 * exit unless told not to.
 */
package com.tutk.IOTC;

import android.util.Log;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

/**
 * This thread receives video frames for one AV channel, sends the start and stop commands, and
 * keeps frame statistics. Accepted frames go to the channel's decode queue (while a
 * ThreadDecodeVideo runs) and to the camera's listeners.
 */
public class ThreadMediaCodecRecvVideo extends Thread {
	/**
	 * Video buffer size
	 * */
	private final static int MAX_VIDEO_BUFFER_SIZE = 2073600;

    private final String TAG_DEBUG = "Debug_ThreadMediaCodecRecvVideo" + ThreadMediaCodecRecvVideo.class.getSimpleName();
    private final String TAG = "IOTCamera_ThreadMediaCodecRecvVideo";

    /**
     * The channel supplies the AV index, the IOCtrl queue, the decode queue and the statistics
     * fields that this thread writes and other code reads.
     */
    private AVChannel mAVChannel = null;
    /**
     * Volatile because the stop methods clear it from another thread while run reads it at each
     * loop pass.
     */
    private volatile boolean bIsRunning = false;
    /**
     * Set at every exit of run, including the early exit for a null camera, so the stop methods
     * stop polling even if bIsRunning was never set.
     */
    private volatile boolean bIsExited = false;
    /**
     * The boolean value indicate if send 'IOTYPE_USER_IPCAM_START' IOTCTRL
     * command.
     *
     * @see #setDontSendStart(boolean)
     */
    private boolean mDontSendStart = false;

    /**
     * The boolean value indicate if send 'IOTYPE_USER_IPCAM_STOP' IOTCTRL
     * command.
     *
     * @see #stopThreadWithoutIOCtrl()
     */
    private boolean mDontSendStop = false;

    /**
     * The boolean value indicate if clear video buffer when start the video.
     */
    private boolean clearBufOnStart = false;

    /**
     * When true, every non-I-frame is reported to the decode listeners as dropped and skipped
     * before any queueing or statistics.
     */
    private boolean mDropPframe = false;

    /**
     * Written by run and read then cleared by stopThreadWithoutIOCtrl on another thread, hence
     * volatile.
     */
    private volatile boolean setCmd = false;

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public void dropThePFrame(Boolean bolDropPFrame) {
        mDropPframe = bolDropPFrame;
    }

    /**
     * The camera this thread receives video for
     */
    private Camera mCamera = null;

    /**
     * Instantiate the current thread class.
     *
     * @param ach     Current AVChannel instance
     * @param clear   The flag that indicate if clear video frame buffer
     *                immediately while starting monitor
     * @param camInst The Camera instance
     */
    public ThreadMediaCodecRecvVideo(AVChannel ach, boolean clear,
                                     Camera camInst) {
        // Only stores references; nothing is sent or received until the thread is started and run
        // executes.
        mAVChannel = ach;
        clearBufOnStart = clear;
        mCamera = camInst;
    }

    @Override
    public void run() {

        LogUtils.I(TAG, "===ThreadMediaCodecRecvVideo start===");

        // Without a camera there is no session to wait on, so run marks itself exited at once,
        // letting stop calls return.
        if (mCamera == null) {
            LogUtils.E(TAG, "===ThreadMediaCodecRecvVideo mCamera==null exit===");
            bIsExited = true;
            return;
        }

        System.gc();
        // The stop methods poll for this flag, so a stop issued while the thread is still starting
        // is not lost.
        bIsRunning = true;

        // Waits in steps of at most 100 ms on the camera's connect-wait object until both the
        // session ID and AV index are non-negative, or until a stop clears bIsRunning.
        while (bIsRunning && ((mCamera.getSID() < 0) || (mAVChannel.getAVIndex() < 0))) {
            try {
                synchronized (mCamera.getWaitObjectForConnected()) {
                    mCamera.getWaitObjectForConnected().wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the byte counter so the first one-second report does not include bytes from an
        // earlier session.
        mAVChannel.VideoBPS = 0;
        int serviceType = 0;
        // Filled by the native receive call for each frame; the same 24 is passed as its length,
        // and parse methods on AVFrame read codec, I-frame flag and online count from it.
        byte[] frameInfo = new byte[24];
        // The one-element arrays here and below are out-parameters that avRecvFrameData2 fills.
        int[] frameNumber = new int[1];

        long nowTime = System.currentTimeMillis();

        long reportFrameInfoStartTime = System.currentTimeMillis();

        int[] actualFrameSize = new int[1];
        int[] expectedFrameSize = new int[1];
        int[] outBufSize = new int[1];
        // Starting value no real frame number is expected to follow, so the first accepted frame
        // must normally be an I-frame or codec 79.
        long preFrameNo = 0x0FFFFFFF;
        int frameCount = 0;
        // These counters are cumulative for the thread's life; the 10-second report subtracts the
        // previous total to get one interval.
        int incompleteFrameNumber = 0;
        byte preOnlineNumber = 0;
        /* Complete frame count at the previous 10 seconds report */
        int lastCompleteFrameCount = 0;

        mCamera.setnRecvFrmPreSec(0);

        // Empties the decode queue so frames left from an earlier session are not decoded with the
        // new stream.
        mAVChannel.VideoFrameQueue.removeAll();
        int i = 0;

        if ((mCamera.getSID() >= 0) && (mAVChannel.getAVIndex() >= 0)) {
            if (clearBufOnStart) {
                AVAPIs.avClientCleanBuf(mAVChannel.getAVIndex());
            }
        }

        // If a stop arrived during the connect wait, no start command is sent and the main loop is
        // skipped.
        if (bIsRunning) {

            // The start command is sent only when connected and not suppressed by
            // setDontSendStart(true). setCmd records it so that stopThreadWithoutIOCtrl can report
            // it.
            if ((mCamera.getSID() >= 0) && (mAVChannel.getAVIndex() >= 0) && (!mDontSendStart)) {
                LogUtils.I(TAG, "Send 'IOTYPE_USER_IPCAM_START' command. AVIndex = " + mAVChannel.getAVIndex());

                mCamera.setIpCamStartTime(System.currentTimeMillis());
                // The 10-second report interval starts from the moment the start command is
                // issued.
                reportFrameInfoStartTime = mCamera.getIpCamStartTime();

                // Sending IOCTRL_USER_IPCAM_START.
                if (mAVChannel.getIOCtrlQueue() != null) {
                    mAVChannel.getIOCtrlQueue().Enqueue(
                            mAVChannel.getAVIndex(),
                            AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START,
                            AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAVChannel
                                    .getChannel()));
                }

                setCmd = true;
            }
        }

        // Counts successful receives since this start; divided by elapsed seconds to give
        // VideoAllFPS.
        mAVChannel.videoFrmCount = 0;
        // Starts at 2073600 bytes and only grows, by the same amount each time the receive call
        // returns -20001.
        int rsize = MAX_VIDEO_BUFFER_SIZE;

        while (bIsRunning) {

            // While disconnected the receive step is skipped and each pass reaches only the
            // 10-second report check.
            if ((mCamera.getSID() >= 0) && (mAVChannel.getAVIndex() >= 0)) {

                long nowTime2 = System.currentTimeMillis();
                /* Report frame statistics once per second */
                if (nowTime2 - nowTime > 1000) {

                    nowTime = System.currentTimeMillis();

                    // Example: 300 frames received since startRecvVideoTime with 12 s elapsed
                    // gives VideoAllFPS 300 / 12 = 25; zero elapsed seconds leaves the old value.
                    int elapsedSeconds = (int) (nowTime - mAVChannel.startRecvVideoTime) / 1000;
                    if (elapsedSeconds != 0) {
                        mAVChannel.VideoAllFPS = mAVChannel.videoFrmCount / elapsedSeconds;
                    }

                    i = 0;
                    while (i < mCamera.getmIOTCListeners().size()) {
                        InterfaceCtrl.IRegisterIOTCListener listener =
                                mCamera.getmIOTCListeners().get(i);
                        // Bytes per second become kilobits: for 256000 audio and video bytes,
                        // 256000 * 8 / 1024 = 2000.
                        listener.receiveFrameInfo(mCamera, mAVChannel
                                .getChannel(), (mAVChannel.AudioBPS + mAVChannel.VideoBPS) * 8 / 1024,
                                mAVChannel.VideoFPS, preOnlineNumber,
                                frameCount, incompleteFrameNumber);
                        i++;
                    }

                    i = 0;
                    while (i < mCamera.getSimpleIRegisterIOTCListeners().size()) {
                        InterfaceCtrl.SimpleIRegisterIOTCListener listener =
                                mCamera.getSimpleIRegisterIOTCListeners().get(i);
                        listener.receiveFrameInfo(mCamera, mAVChannel
                                        .getChannel(),
                                (mAVChannel.AudioBPS + mAVChannel.VideoBPS) * 8 / 1024,
                                mAVChannel.VideoFPS, preOnlineNumber,
                                frameCount, incompleteFrameNumber);
                        i++;
                    }

                    // The session check runs only when at least one of these listeners is
                    // registered, since only they receive its mode.
                    if (mCamera.getmSimpleKYSDKListeners().size() > 0) {
                        St_SInfo baseSinfo = new St_SInfo();
                        IOTCAPIs.IOTC_Session_Check(mCamera.getSID(),baseSinfo);
                        i = 0;
                        while (i < mCamera.getmSimpleKYSDKListeners().size()) {
                            InterfaceCtrl.SimpleKYSDKListener listener =
                                    mCamera.getmSimpleKYSDKListeners().get(i);
                            listener.TK_DecodeVideoFramInfo(mCamera.getDevUID(), mAVChannel
                                            .getChannel(),
                                    baseSinfo.Mode, mAVChannel.mVideoWith, mAVChannel.mVideoHeight, mAVChannel.VideoFPS,
                                    (mAVChannel.VideoBPS * 8) / 1024, (mAVChannel.AudioBPS * 8) / 1024,
                                    preOnlineNumber, frameCount, incompleteFrameNumber, mAVChannel.isHwDecode());
                            i++;
                        }
                    }

                    // Cleared after reporting so each report covers about one second.
                    mAVChannel.AudioBPS = 0;
                    mAVChannel.VideoBPS = 0;
                    mAVChannel.VideoFPS = 0;
                }
                // A fresh buffer of the current rsize is allocated on every pass, so an earlier
                // buffer handed to listeners or recording is not overwritten.
                byte[] pFrameBuffer = new byte[rsize];
                int nRet = 0;

                // Returns the frame size in bytes on success or a negative code, and fills the
                // sizes, frameInfo and frameNumber out-parameters.
                nRet = AVAPIs.avRecvFrameData2(mAVChannel.getAVIndex(),
                        pFrameBuffer, rsize, actualFrameSize,
                        expectedFrameSize, frameInfo, 24, outBufSize,
                        frameNumber);

                if (nRet < 0) {
                    // The continue also skips the 10-second report for this pass.
                    if (nRet == -20012) {
                        // No video frame available yet, try again
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        continue;
                    } else if (nRet == -20001) {
                        // Receive buffer too small, enlarge it and try again
                        Log.d("TTT", "error: " + nRet);
                        // Example: the first -20001 raises rsize from 2073600 to 4147200, and the
                        // loop retries at once with the larger buffer.
                        rsize += MAX_VIDEO_BUFFER_SIZE;
                        continue;
                    } else if ((nRet == -20003) || (nRet == -20014)) {
                        // These codes count toward both frameCount and the incomplete count, so
                        // the 10-second average covers only complete frames.
                        incompleteFrameNumber++;
                        frameCount++;
                    } else if (nRet != -20013) {
                        try {
                            Thread.sleep(4);
                        } catch (Exception e2) {
                        }
                    }

                } else {
                    mAVChannel.videoFrmCount++;

                    // Set once, on the first successful frame, as the base for VideoAllFPS.
                    if (mAVChannel.startRecvVideoTime == 0) {
                        mAVChannel.startRecvVideoTime = System
                                .currentTimeMillis();
                    }

                    if (mCamera.getIRegisterFrameInfoListener() != null) {
                        mCamera.getIRegisterFrameInfoListener().frameDataInfo(mAVChannel.getChannel(), frameInfo);
                    }

                    if (mCamera.getSimpleIRegisterFrameInfoListener() != null) {
                        mCamera.getSimpleIRegisterFrameInfoListener().frameDataInfo(mAVChannel.getChannel(), frameInfo);
                    }

                    // Raw byte count; converted to kilobits in the one-second report.
                    mAVChannel.VideoBPS += actualFrameSize[0];

                    frameCount++;

                    short codecId = AVFrame.parseCodecId(frameInfo);
                    // Stored on the channel so other code can read the codec of the latest frame.
                    mAVChannel.mVideoCodec = codecId;
                    preOnlineNumber = AVFrame.parseOnlineNum(frameInfo);

                    // Because of the continue, a skipped P-frame also leaves preFrameNo unchanged.
                    // After dropping ends, P-frames fail the continuity check until the next
                    // I-frame.
                    if (mDropPframe) {
                        boolean isIFrame = AVFrame.parseIfIFrame(frameInfo);
                        if (!isIFrame) {
                            if (mCamera.getOnDecodeListener() != null)
                                mCamera.getOnDecodeListener().onDecodeResult(
                                        mCamera,
                                        mAVChannel.getChannel(),
                                        frameNumber[0],
                                        Packet.byteArrayToInt_Little(frameInfo, 12),
                                        false, true, isIFrame, false);

                            if (mCamera.getSimpleOnDecodeListener() != null) {
                                mCamera.getSimpleOnDecodeListener().onDecodeResult(
                                        mCamera,
                                        mAVChannel.getChannel(),
                                        frameNumber[0],
                                        Packet.byteArrayToInt_Little(frameInfo, 12),
                                        false, true, isIFrame, false);
                            }

                            continue;
                        }
                    }

                    // The frame is trimmed to nRet bytes in a new array; if that allocation fails
                    // the frame is skipped after a GC request.
                    byte[] parseBuffer = null;
                    try {
                        parseBuffer = new byte[nRet];
                    } catch (OutOfMemoryError e) {
                        LogUtils.E(TAG, "Thread:" + getName() + ", OutOfMemoryError:" + e);
                        System.gc();
                        continue;
                    }

                    System.arraycopy(pFrameBuffer, 0, parseBuffer, 0, nRet);

                    // serviceType is always 0 here.
                    AVFrame parsedFrame = new AVFrame(frameNumber[0],
                            (byte) serviceType, frameInfo, parseBuffer,
                            nRet);

                    // KY listeners get the raw frame before the codec filter, so they also see
                    // frames with codecs the filter rejects.
                    if (mAVChannel.isOutputFrameData()) {
                        i = 0;
                        while (i < mCamera.getmSimpleKYSDKListeners().size()) {
                            InterfaceCtrl.SimpleKYSDKListener listener =
                                    mCamera.getmSimpleKYSDKListeners().get(i);
                            listener.TK_ReceiveFrameData(mCamera, mAVChannel.getChannel(), frameInfo, parseBuffer);
                            i++;
                        }
                    }

                    // Every I-frame is handed to an existing local recording as its parser buffer,
                    // whatever its codec.
                    if (AVFrame.parseIfIFrame(frameInfo)) {
                        if (mCamera.getLocalRecording(mAVChannel.getChannel()) != null) {
                            mCamera.getLocalRecording(mAVChannel.getChannel()).setParserBuffer(parseBuffer);
                        }
                    }

                    // Frames with any other codec ID skip everything below, including video data
                    // listeners and snapshots.
                    if (codecId == 78
						    || codecId == 80
						    || codecId == 76
						    || codecId == 81
						    || codecId == 82
						    || codecId == 79) {
                        // Accept I-frames, consecutive frames and codec 79 frames; drop the rest
                        if (AVFrame.parseIfIFrame(frameInfo)
								|| frameNumber[0] == preFrameNo + 1
								|| codecId == 79) {
                            preFrameNo = frameNumber[0];
							mAVChannel.VideoFPS++;
                            // Per-second receive counter kept on the camera, reset to 0 at the
                            // start of run.
                            mCamera.setnRecvFrmPreSec(mCamera.getnRecvFrmPreSec() + 1);

                            // The frame is queued for the channel's decoder, if one runs, before
                            // listeners see it.
                            if (mAVChannel.threadDecVideo != null) {
                                mAVChannel.VideoFrameQueue.addLast(parsedFrame);
                            }

                            i = 0;
                            while (i < mCamera.getmIOTCListeners()
                                    .size()) {
                                InterfaceCtrl.IRegisterIOTCListener listener =
                                        mCamera.getmIOTCListeners().get(i);
                                listener.receiveFrameDataForMediaCodec(
                                        mCamera,
                                        mAVChannel.getChannel(),
                                        parseBuffer,
                                        nRet,
                                        frameNumber[0],
                                        frameInfo,
                                        AVFrame.parseIfIFrame(frameInfo),
                                        codecId);
                                i++;
                            }

                            i = 0;
                            while (i < mCamera.getSimpleIRegisterIOTCListeners().size()) {
                                InterfaceCtrl.SimpleIRegisterIOTCListener listener =
                                        mCamera.getSimpleIRegisterIOTCListeners().get(i);
                                listener.receiveFrameDataForMediaCodec(
                                                mCamera,
                                                mAVChannel
                                                        .getChannel(),
                                                parseBuffer,
                                                nRet,
                                                frameNumber[0],
                                                frameInfo,
                                                AVFrame.parseIfIFrame(frameInfo),
                                                codecId);
                                i++;
                            }

                            // Only codecs 78 and 80 are recorded, and the untrimmed receive buffer
                            // is passed with length nRet.
                            if (mCamera.getLocalRecording(mAVChannel
                                    .getChannel()) != null) {
                                if (mCamera.getLocalRecording(
												mAVChannel.getChannel())
										.isRecording()) {
                                    if (codecId == 78
                                            || codecId == 80) {
                                        mCamera.getLocalRecording(
                                                mAVChannel.getChannel())
                                                .recordVideoFrame(pFrameBuffer, nRet
                                                        , AVFrame.parseIfIFrame(frameInfo));
                                    }
                                }
                            }
                        } else {
                            // Dropped frames are reported to the decode listeners with the same
                            // flag pattern used for skipped P-frames.
                            LogUtils.I(TAG_DEBUG, "Incorrect frame channel " + mAVChannel.getChannel()
                                    + " no(" + frameNumber[0] + "), prev:" + preFrameNo
                                    + " -> drop frame isIFrame: " + AVFrame.parseIfIFrame(frameInfo));
                            if (mCamera.getOnDecodeListener() != null)
                                mCamera.getOnDecodeListener().onDecodeResult(
                                        mCamera,
                                        mAVChannel.getChannel(),
                                        frameNumber[0],
                                        Packet.byteArrayToInt_Little(frameInfo, 12),
                                        false, true, AVFrame.parseIfIFrame(frameInfo), false);

                            if (mCamera.getSimpleOnDecodeListener() != null)
                                mCamera.getSimpleOnDecodeListener().onDecodeResult(
                                        mCamera,
                                        mAVChannel.getChannel(),
                                        frameNumber[0],
                                        Packet.byteArrayToInt_Little(frameInfo, 12),
                                        false, true, AVFrame.parseIfIFrame(frameInfo), false);

                        }

                        // Video data listeners receive every frame that passed the codec filter,
                        // including those the continuity check dropped. Only these lists are
                        // iterated under their own lock.
                        synchronized (mCamera.getmVideoDataListeners()) {
                            i = 0;
                            while (i < mCamera.getmVideoDataListeners()
                                    .size()) {
                                InterfaceCtrl.IRegisterVideoDataListener listener =
                                        mCamera.getmVideoDataListeners().get(i);
                                listener.onReceiveVideoData(mCamera,
                                        mAVChannel.getChannel(),
                                        parseBuffer,
                                        null,
                                        Packet.byteArrayToInt_Little(frameInfo, 12),
                                        AVFrame.parseIfIFrame(frameInfo));
                                i++;
                            }
                        }
                        synchronized (mCamera.getSimpleIRegisterVideoDataListeners()) {
                            i = 0;
                            while (i < mCamera.getSimpleIRegisterVideoDataListeners()
                                    .size()) {
                                InterfaceCtrl.SimpleIRegisterVideoDataListener listener =
                                        mCamera.getSimpleIRegisterVideoDataListeners().get(i);
                                listener.onReceiveVideoData(mCamera,
                                        mAVChannel.getChannel(),
                                        parseBuffer,
                                        null,
                                        Packet.byteArrayToInt_Little(frameInfo, 12),
                                        AVFrame.parseIfIFrame(frameInfo));
                                i++;
                            }
                        }

                        // One snapshot attempt per request: the flag is cleared whether or not
                        // hardSnapshot succeeds, but completion callbacks fire only on success.
                        if (mAVChannel.isSnapshot && mAVChannel.mIHardSnapshot != null) {
                            IHardSnapshot dataListener = mAVChannel.mIHardSnapshot;

                            if (dataListener.hardSnapshot(mAVChannel.snapPath, 1200000,
                                    mAVChannel.mVideoWith, mAVChannel.mVideoHeight)) {
                                if (mCamera.getmCameraListener() != null) {
                                    mCamera.getmCameraListener().OnSnapshotComplete();
                                }

                                if (mCamera.getSimpleCameraListener() != null) {
                                    mCamera.getSimpleCameraListener().OnSnapshotComplete();
                                }
                            }
                            mAVChannel.isSnapshot = false;
                        }
                    }
                }
            }

            // Example: 250 complete frames in this interval over 10000 ms gives (250 * 1000) /
            // 10000 = 25 average FPS.
            if (System.currentTimeMillis() - reportFrameInfoStartTime > 10 * 1000) {
                int completeFrameCount = frameCount - incompleteFrameNumber;
                LogUtils.I(TAG, "Average FPS:" + ((completeFrameCount - lastCompleteFrameCount) * 1000L
                        / (System.currentTimeMillis() - reportFrameInfoStartTime))
                        + "------in this 10 seconds.");

                LogUtils.I(TAG, "Frame count:" + frameCount + ",Incomplete Frame:" + incompleteFrameNumber + ",(in this 10 seconds)");

                reportFrameInfoStartTime = System.currentTimeMillis();
                lastCompleteFrameCount = completeFrameCount;
            }
        }

        // Clears the stored video size so a later session does not report stale dimensions.
        mAVChannel.mVideoWith = 0;
        mAVChannel.mVideoHeight = 0;

        // The stop command is queued only while connected and only if stopThreadWithoutIOCtrl did
        // not set mDontSendStop.
        if (!(mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0 || mDontSendStop)) {
            LogUtils.I(TAG, "Send 'IOTYPE_USER_IPCAM_STOP' command.");
            // Sending IOCTRL_USER_IPCAM_STOP.
            if (mAVChannel.getIOCtrlQueue() != null) {
                mAVChannel.getIOCtrlQueue().Enqueue(
                        mAVChannel.getAVIndex(),
                        AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP,
                        AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAVChannel.getChannel()));
            }
        }

        // Set last, after the stop command, so the stop methods' polling ends only once run has
        // finished its work.
        bIsExited = true;
        LogUtils.I(TAG, "===ThreadMediaCodecRecvVideo exit===");
    }

    /**
     * Takes effect only if called before run reaches the start-command check after connecting.
     */
    public void setDontSendStart(boolean dontSendStart) {
        mDontSendStart = dontSendStart;
    }

    /**
     * Wait until the thread is running, then set bIsRunning to false so this
     * thread will be terminated.
     */
    public void stopThread() {
        // This polls every 500 ms until run has set bIsRunning or has exited, so a stop issued
        // before the wait loop begins is not lost.
        while (!bIsRunning && !bIsExited)
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        // The thread exits at its next loop check; this method does not wait for that to happen.
        bIsRunning = false;
    }

    /**
     * Wait until the thread is running, then set mDontSendStop to true and
     * bIsRunning to false so this thread will be terminated without sending
     * the stop command.
     *
     * @return true if send 'IOTYPE_USER_IPCAM_START' command before, otherwise
     * false.
     */
    public boolean stopThreadWithoutIOCtrl() {
        while (!bIsRunning && !bIsExited) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Set before bIsRunning is cleared, so run sees it when it leaves the loop and skips the
        // stop command.
        mDontSendStop = true;
        bIsRunning = false;
        // Clearing setCmd makes a second call return false even though the start command was sent
        // once.
        if (setCmd) {
            setCmd = false;
            return true;
        }
        return false;
    }
}

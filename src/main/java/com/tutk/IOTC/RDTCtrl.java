/*
 * Manages one RDT data channel on a Camera's session and moves files over it, reporting each step
 * to the listeners the camera holds. Channel setup, teardown, cancel and write each run once on a
 * private thread, guarded by a field that is non-null while that thread is alive, so repeat calls
 * made meanwhile are dropped. connectRDT and downloadData share one pool executor, and
 * downloadData passes its arguments to the pooled task through fields. readRDT reads an 8-byte
 * header and then a face-record blob, splits it into PNG files under a per-UID folder and returns
 * the parsed records. exitRDT stops reading and the pool, then destroys the channel if one is open
 * and otherwise calls RDT_Create_Exit on the session.
 */
package com.tutk.IOTC;

import android.util.Log;

import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterRDTListener;
import com.tutk.rdt.FaceInfo;
import com.tutk.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 传输图片->RDT
 */
public class RDTCtrl {

    private final String TAG = "RDTCtrl";
    /**
     * ReadThread accepts a transfer only if the first 4 bytes of its 8-byte header, decoded as a
     * String, equal this marker.
     */
    private final String HEAD_STR = "IOTC";

    /**
     * download_buff through remainingSize belong to ReadThread: the per-read chunk, the whole
     * assembled blob, the last read result and the bytes still expected.
     */
    private byte[] download_buff;
    private byte[] arrTempBuff;
    private int download_result;
    private int remainingSize;
    /**
     * Blob length taken from bytes 4..7 of the ReadThread header, little-endian; it sizes
     * arrTempBuff and bounds the record parser.
     */
    private int mFileSize = 0;
    /**
     * Largest single RDT_Read request, 102400 bytes, so a 256000-byte file is read as 102400 +
     * 102400 + 51200 when every read returns in full.
     */
    private int MAX_SIZE = 100 * 1024;
    /**
     * Passed as the timeout argument to RDT_Create and to every RDT_Read here.
     */
    private int TIME_OUT = 20 * 1000;
    /**
     * Root folder for face images; each record is written to uidPath/<familarID>/<faceID>.png.
     */
    private String uidPath;
    //--------------------------------------------
    private Camera mCamera = null;
    /**
     * Channel handle from RDT_Create; -1 means no channel, and destroy and create-exit reset it to
     * -1. It is volatile because the create threads write it while other threads read it.
     */
    private volatile int mRDTChannelID = -1;

    /**
     * Each worker field below is non-null only while its thread runs; the thread sets it back to
     * null at the end of run so the next call can start a new one.
     */
    private CreateThread mThreadRDTCreate;

    private WriteThread mThreadRDTWrite;
    private ReadThread mThreadRDTRead;
    private CreateExitThread mThreadRDTCreateExit;
    private DestroyThread mThreadRDTDestroy;

    /**
     * Loop flag for ReadThread; stopThread clears it so the chunk loop ends after its current
     * read.
     */
    private boolean bIsDownloadRunning = false;

    protected RDTCtrl (Camera camera) {
        this.mCamera = camera;
    }

    /**
     * Pool shared by connectRDT and downloadData; whichever call creates it first picks the thread
     * factory, and exitRDT shuts it down and clears the field so the next call builds a new pool.
     */
    private ExecutorService singleThreadExecutor = null;
    /**
     * State for DownloadRun, filled in by downloadData before the task is queued; a second call
     * replaces these values under a task that may still be reading them.
     */
    private byte[] mNewArrTempBuff;
    private boolean mNewBIsDownloadRunning = false;
    private String mNewSavePath;
    private byte[] mNewDownloadBuff;
    private int mNewFileSize;
    private int mNewRemainingSize;
    private int mDownloadResult;
    /**
     * Two core and two max threads with an unbounded queue, so tasks beyond two wait in the queue;
     * AbortPolicy rejects only after shutdown.
     */
    private final int CORE_POOL_SIZE = 2;
    private final int MAXIMUM_POOL_SIZE = 2;
    private final int KEEP_ALIVE_TIME = 60;

    /**
     * Stops the reader, shuts down the pool, then either destroys the open channel or, when no
     * channel id is held, calls RDT_Create_Exit on the session; both finish on their own threads.
     */
    protected void exitRDT() {
        LogUtils.I(TAG, "exitRDT---  mRDTChannelID：" + mRDTChannelID);
        if (mThreadRDTRead != null) {
            LogUtils.I(TAG, "[exitRDT]-mThreadRDTRead.stopThread()");
            // Clearing the flag ends the chunk loop; interrupt cuts short its 100 ms sleep, and
            // join waits at most 300 ms before the field is dropped.
            mThreadRDTRead.stopThread();
            try {
                mThreadRDTRead.interrupt();
                mThreadRDTRead.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThreadRDTRead = null;
        }

        if (singleThreadExecutor != null) {
            // shutdown lets queued and running tasks finish but rejects new ones; the field is
            // nulled so a later connect or download builds a fresh pool.
            singleThreadExecutor.shutdown();
            singleThreadExecutor = null;
        }

        // A channel id of 0 or more means RDT_Create succeeded, so it is destroyed; otherwise the
        // session gets RDT_Create_Exit.
        if (mRDTChannelID >= 0) {
            destroyRDT();
        } else {
            createExitRDT();
        }
    }

    /**
     * Stores the channel index used by ConnectRDTRun and queues that task on the shared pool;
     * unlike createRDT, calls are not dropped while one is running but queue up.
     */
    protected void connectRDT (int RDTChannelIdx) {
        this.DEF_RDTChannelIdx = RDTChannelIdx;
        LogUtils.I(TAG, "connectRDT :" + DEF_RDTChannelIdx);
        if (singleThreadExecutor == null) {
            singleThreadExecutor = new ThreadPoolExecutor(
                    CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ConnectThread(),
                    new ThreadPoolExecutor.AbortPolicy());
        }
        singleThreadExecutor.execute(ConnectRDTRun);
    }

    /**
     * Starts a CreateThread for the given index unless one is still running, in which case the
     * call is ignored.
     */
    protected void createRDT (final int Channel) {
        LogUtils.I(TAG, "[createRDT]-channel = " + Channel + ", mThreadRDTCreate = " + mThreadRDTCreate);
        if (mThreadRDTCreate == null) {
            mThreadRDTCreate = new CreateThread(Channel);
            mThreadRDTCreate.start();
            LogUtils.I(TAG, "[ThreadRDTCreate]-Start");
        }
    }

    /**
     * 连接时使用的RDT通道索引
     **/
    private int DEF_RDTChannelIdx = 0;

    /**
     * Runs RDT_Create_Exit on a thread unless one is already in progress.
     */
    protected void createExitRDT() {
        if (mThreadRDTCreateExit == null) {
            mThreadRDTCreateExit = new CreateExitThread();
            mThreadRDTCreateExit.start();
        }
    }

    /**
     * Runs RDT_Destroy on a thread unless one is already in progress; DestroyThread skips the call
     * when no channel is open.
     */
    protected void destroyRDT() {
        LogUtils.I(TAG, "destroyRDT---");
        if (mThreadRDTDestroy == null) {
            mThreadRDTDestroy = new DestroyThread();
            mThreadRDTDestroy.start();
        }
    }

    /**
     * Records the save folder and starts a ReadThread if none is active; the folder is stored even
     * when the call is ignored, so a running reader writes its later records there.
     */
    protected void readRDT(String uidPath) {
        this.uidPath = uidPath;
        if (mThreadRDTRead == null) {
            mThreadRDTRead = new ReadThread();
            mThreadRDTRead.start();
        }
    }

    /**
     * Copies the target path and size into fields, allocates the receive buffer of fileSize bytes
     * and queues DownloadRun on the shared pool.
     */
    protected void downloadData (final String savePath, final int fileSize) {
        // A non-positive size is only logged here; DownloadRun then returns at once for it.
        if (fileSize <= 0) {
            LogUtils.E(TAG, "[downloadData]-fileSize Error");
        }

        if (singleThreadExecutor == null) {
            singleThreadExecutor = new ThreadPoolExecutor(
                    CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new DownloadThread(),
                    new ThreadPoolExecutor.AbortPolicy());
        }
        this.mNewSavePath = savePath;
        this.mNewFileSize = fileSize;
        this.mNewArrTempBuff = new byte[mNewFileSize];
        singleThreadExecutor.execute(DownloadRun);
    }


    /**
     * Sends the bytes on a WriteThread unless one is running; bytes passed while a write is in
     * flight are dropped, not queued.
     */
    protected void writeRDT(byte[] bytes) {
        if (mThreadRDTWrite == null) {
            mThreadRDTWrite = new WriteThread(bytes);
            mThreadRDTWrite.start();
        }
    }

    /**
     * Initializes the RDT module and hands the result code to every listener through
     * onInitRDTResp.
     */
    public void init() {
        int result = RDTAPIs.RDT_Initialize();
        LogUtils.I(TAG, "[initRDT]-result = " + result);
        synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
            // Listeners are walked by index while holding the list's monitor, so callbacks run on
            // this thread under that lock and null entries are skipped.
            for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                    (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                LogUtils.I(TAG, "[initRDT]-listener = " + listener);
                if (listener != null) {
                    listener.onInitRDTResp(mCamera, result);
                }
            }
        }
    }


    /**
     * 拷贝子线程
     */
    public class DownloadThread implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("DownloadThread");
            return thread;
        }
    }

    /**
     * 連接子线程
     */
    public class ConnectThread implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ConnectThread");
            return thread;
        }
    }

    /**
     * Pooled connect task: with a valid session it creates the channel on DEF_RDTChannelIdx and
     * reports the returned id, which may be negative, through onCreateRDTResp.
     */
    private Runnable ConnectRDTRun = new Runnable() {
        @Override
        public void run() {
            if (mCamera.getSID() >= 0) {

                // The result goes straight into mRDTChannelID, so a failed create leaves a
                // negative id and exitRDT will then take the create-exit path.
                mRDTChannelID = RDTAPIs.RDT_Create(mCamera.getSID(), TIME_OUT, DEF_RDTChannelIdx);
                LogUtils.I(TAG, "ConnectRDTRun --run--mChannelID:" + mRDTChannelID);
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null) {
                            listener.onCreateRDTResp(mCamera, mRDTChannelID);
                        }
                    }
                }
            } else {
                // A negative session id means there is no IOTC connection; listeners get
                // onConnectIOTCError with that id and no channel is created.
                LogUtils.E(TAG, "[ThreadRDTCreate]-mSID = " + mCamera.getSID());
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null) {
                            listener.onConnectIOTCError(mCamera, mCamera.getSID());
                        }
                    }
                }
            }
        }
    };

    /**
     * 拷貝文件
     **/
    private Runnable DownloadRun = new Runnable() {

        // Reads mNewFileSize bytes in chunks into mNewArrTempBuff, reporting percent progress
        // after each chunk, and in finally writes the file to mNewSavePath and reports success or
        // error.
        @Override
        public void run() {
            // Set before the size check so a stop request made earlier is overwritten and the loop
            // starts fresh.
            mNewBIsDownloadRunning = true;
            // Returns before the try block, so no success or error callback is sent for a
            // non-positive size.
            if (mNewFileSize <= 0) {
                return;
            }
            // DownloadPostion is the write offset into mNewArrTempBuff and the count of bytes
            // received; mNewDownloadResult holds the last chunk size, subtracted from the
            // remaining count on the next pass.
            int DownloadPostion = 0;
            mNewRemainingSize = mNewFileSize;
            int mNewDownloadResult = 0;
            try {
                while (mNewBIsDownloadRunning && (DownloadPostion < mNewFileSize)) {
                    // 计算剩余的长度
                    mNewRemainingSize = mNewRemainingSize - mNewDownloadResult;
                    // 如果长度大于最大长度,就返回最大长度数据
                    int maxBuff = mNewRemainingSize >= MAX_SIZE ? MAX_SIZE : mNewRemainingSize;
                    mNewDownloadBuff = new byte[maxBuff];
                    // 读取的时候,需要将剩余的长度放进去
                    mDownloadResult = RDTAPIs.RDT_Read(mRDTChannelID, mNewDownloadBuff, maxBuff,
                            TIME_OUT);
                    LogUtils.I(TAG, "DownloadRun mDownloadResult：" + mDownloadResult);
                    // Only a positive result is copied and advances the offset; -10006 ends the
                    // loop and any other non-positive result goes round again for another read.
                    if (mDownloadResult > 0) {
                        // 将临时的结果copy到ArrTempBuff中
                        System.arraycopy(mNewDownloadBuff, 0, mNewArrTempBuff, DownloadPostion,
                                mDownloadResult);
                        DownloadPostion += mDownloadResult;
                        // Remembered so the next pass subtracts it from mNewRemainingSize before
                        // sizing the following request.
                        mNewDownloadResult = mDownloadResult;
                        try {
                            // Pauses 100 ms between chunks; an interrupt only cuts the pause short
                            // and the loop continues.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Whole percent, truncated: 102400 of 256000 bytes gives 40.0, so 40; with
                        // 51200 more it gives 60.
                        int downloadProgress = Double.valueOf((DownloadPostion * 1.0 / mNewFileSize *
                                100)).intValue();
                        LogUtils.I(TAG, "DownloadRun progress：" + downloadProgress);
                        synchronized (mCamera.getSimpleIRegisterRDTListeners()) {

                            for (int i = 0; i < mCamera.getSimpleIRegisterRDTListeners().size() &&
                                    i < mCamera.getSimpleIRegisterRDTListeners().size(); i++) {
                                SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                                if (listener != null) {
                                    listener.onDownloadProgress(downloadProgress);
                                }
                            }
                        }
                    } else {
                        // This code is the only read failure that ends the loop early; the finally
                        // block then reports the shortfall as an error.
                        if (mDownloadResult == -10006) {
                            LogUtils.E(TAG, "DownloadRun 下载出错，退出RDT");
                            break;
                        }
                    }
                }
            } catch (Exception e1) {
                LogUtils.E(TAG, "DownloadRun Exception msg = " + e1.getMessage() +
                        ", str = " + e1.toString());

            } finally {
                // Complete only when the offset reached the file size; an early break or exception
                // leaves it short and takes the error branch.
                if (DownloadPostion >= mNewFileSize) {
                    boolean saved = true;
                    // try-with-resources closes the stream even when the write throws; a failure
                    // flips saved so listeners get onDownloadError instead of success.
                    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mNewSavePath))) {
                        outputStream.write(mNewArrTempBuff, 0, DownloadPostion);
                        outputStream.flush();
                    } catch (Exception ex) {
                        saved = false;
                        ex.printStackTrace();
                    }

                    synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                        for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                                (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                            SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                            LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null) {
                                mNewBIsDownloadRunning = false;
                                if (saved) {
                                    // A plain download has no face list to return, so success is
                                    // reported with null.
                                    listener.onDownloadSuccess(null);
                                } else {
                                    listener.onDownloadError();
                                }
                            }
                        }
                    }
                } else {
                    // Short transfer: each non-null listener gets onDownloadError and the partial
                    // buffer is not written to disk.
                    synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                        for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                                (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                            SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                            LogUtils.I(TAG, "DownloadRun Error listener：" + listener);
                            if (listener != null) {
                                mNewBIsDownloadRunning = false;
                                listener.onDownloadError();
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * 读取RDT数据并保存人脸图片
     **/
    private class ReadThread extends Thread {

        /**
         * Only clears the loop flag; the thread still finishes its current RDT_Read, which can
         * wait up to TIME_OUT.
         */
        public void stopThread() {
            bIsDownloadRunning = false;
        }

        @Override
        public void run() {
            // Without an open channel the thread does nothing except clear its own field below.
            if (mRDTChannelID >= 0) {
                // Header layout: bytes 0..3 are the marker and bytes 4..7 the blob size,
                // little-endian.
                byte[] info = new byte[8];
                RDTAPIs.RDT_Read(mRDTChannelID, info, info.length, TIME_OUT);
                byte[] headBytes = new byte[4];
                byte[] sizeBytes = new byte[4];

                System.arraycopy(info, 0, headBytes, 0, headBytes.length);
                System.arraycopy(info, 4, sizeBytes, 0, sizeBytes.length);
                String headStr = new String(headBytes);
                mFileSize = Packet.byteArrayToInt_Little(sizeBytes, 0);
                LogUtils.I(TAG, "[ThreadRDTRead]-headStr：" + headStr + ", mFileSize = " + mFileSize);
                // A wrong marker or negative size skips the transfer and sends onDownloadError; a
                // size of 0 passes, so the loop is skipped and success is reported with an empty
                // list.
                if (HEAD_STR.equals(headStr) && mFileSize >= 0) {
                    bIsDownloadRunning = true;
                    // remainingSize starts at the full size and tmp_length at 0, so the first
                    // request asks for min(mFileSize, MAX_SIZE).
                    remainingSize = mFileSize;
                    arrTempBuff = new byte[mFileSize];
                    int sum_count = 0;
                    int tmp_length = 0;
                    try {
                        // Ends when all bytes arrived, when stopThread clears the flag, on result
                        // -10006, or on an exception caught below.
                        while (bIsDownloadRunning && (sum_count < mFileSize)) {
                            // 计算剩余的长度
                            remainingSize = remainingSize - tmp_length;
                            // 如果长度大于最大长度,就返回最大长度数据
                            int maxBuff = remainingSize >= MAX_SIZE ? MAX_SIZE : remainingSize;
                            // A new chunk buffer is allocated for each read, sized to the smaller
                            // of the remaining bytes and MAX_SIZE.
                            download_buff = new byte[maxBuff];
                            // 读取的时候,需要将剩余的长度放进去
                            download_result = RDTAPIs.RDT_Read(mRDTChannelID, download_buff, maxBuff, TIME_OUT);
                            LogUtils.I(TAG, "[ThreadRDTRead]-download_result：" + download_result + ", mRDTChannelID = " + mRDTChannelID);
                            // A positive result is appended at sum_count; a non-positive result
                            // other than -10006 is retried on the next pass.
                            if (download_result > 0) {
                                System.arraycopy(download_buff, 0, arrTempBuff, sum_count, download_result);
                                sum_count += download_result;
                                tmp_length = download_result;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                LogUtils.I(TAG, "[ThreadRDTRead]-downloadProgress" +
                                        Double.valueOf(sum_count * 1.0 / mFileSize * 100).intValue());
                                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                                        LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                                        if (listener != null) {
                                            listener.onDownloadProgress(Double.valueOf(sum_count * 1.0 / mFileSize * 100).intValue());
                                        }
                                    }
                                }
                            } else {
                                // Breaks out so the finally block reports onDownloadError, since
                                // sum_count is short of mFileSize.
                                if (download_result == -10006) {
                                    LogUtils.E(TAG, "ThreadRDTRead 下载出错，退出RDT");
                                    break;
                                }
                            }
                        }
                    } catch (Exception e1) {
                        // 结果统一在finally中处理
                    } finally {
                        LogUtils.I(TAG, "sum_count = " + sum_count + ", mFileSize = " + mFileSize + ", arrTempBuff = " + arrTempBuff);
                        // Parses records only after the whole blob arrived; any shortfall skips
                        // parsing and sends onDownloadError.
                        if (sum_count >= mFileSize) {
                            if (arrTempBuff != null) {
                                final List<FaceInfo> faceInfoList = new ArrayList<>();
                                faceInfoList.clear();
                                // Each record is a 76-byte header of familarID, faceID and image
                                // size as little-endian ints plus a 64-byte name, then that many
                                // image bytes; fileIndex moves to the next record.
                                for (int fileIndex = 0; fileIndex < mFileSize; ) {
                                    // Fewer than 76 bytes left cannot hold a header, so parsing
                                    // stops and the records found so far are still reported.
                                    if (mFileSize - fileIndex < 12 + 64) {
                                        LogUtils.E(TAG, "face record header error！");
                                        break;
                                    }
                                    // Example: with mFileSize 1076 and one record whose size field
                                    // is 1000, the header is bytes 0..75, the image bytes
                                    // 76..1075, and fileIndex ends at 1076.
                                    int familarID = Packet.byteArrayToInt_Little(arrTempBuff, fileIndex);

                                    int faceID = Packet.byteArrayToInt_Little(arrTempBuff, fileIndex + 4);

                                    int filePicSize = Packet.byteArrayToInt_Little(arrTempBuff, fileIndex + 8);


                                    byte[] facePicNameBytes = new byte[64];
                                    System.arraycopy(arrTempBuff, fileIndex + 12, facePicNameBytes, 0, facePicNameBytes.length);
                                    // All 64 name bytes are decoded with the default charset, so
                                    // any trailing padding stays in the string.
                                    String facePicName = new String(facePicNameBytes);

                                    LogUtils.I(TAG, "familarID = " + familarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize +
                                            ", facePicName = " + facePicName);

                                    // fileIndex now points at the first image byte of this record.
                                    fileIndex += 12 + 64;
                                    // A negative size, or one larger than the bytes left, stops
                                    // parsing so the copy below never reads past the blob.
                                    if (filePicSize < 0 || filePicSize > mFileSize - fileIndex) {
                                        LogUtils.E(TAG, "filePicSize error！");
                                        break;
                                    }
                                    // Advanced before the zero check so an empty record is passed
                                    // over and parsing continues at the next header.
                                    fileIndex += filePicSize;
                                    // A size of 0 writes no file and adds no FaceInfo for the
                                    // record.
                                    if (filePicSize <= 0) {
                                        LogUtils.E(TAG, "filePicSize error！");
                                        continue;
                                    }

                                    byte[] fileBuffer = new byte[filePicSize];
                                    LogUtils.I(TAG, "fileIndex = " + fileIndex + ", filePicSize = " + filePicSize + ", arrTempBuffSize = " + arrTempBuff.length);
                                    // fileIndex was already advanced, so fileIndex - filePicSize
                                    // is where the image bytes start.
                                    System.arraycopy(arrTempBuff, fileIndex - filePicSize, fileBuffer, 0, filePicSize);

                                    // Images are grouped in one folder per familarID; mkdir
                                    // creates only that last level, so uidPath must already exist.
                                    File familarDir = new File(uidPath + File.separator + familarID);
                                    if (!familarDir.exists()) {
                                        try {
                                            familarDir.mkdir();
                                        } catch (SecurityException e) {

                                        }
                                    }

                                    // The file is named after faceID and overwrites an earlier
                                    // file with the same ids.
                                    String savePath = familarDir.getAbsoluteFile() + File.separator + faceID + ".png";
                                    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(savePath))) {
                                        outputStream.write(fileBuffer, 0, filePicSize);
                                        outputStream.flush();
                                        LogUtils.I(TAG, "[ThreadRDTRead]-savePath：" + savePath);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // The record is added to the list even if writing its file
                                    // failed, since that exception is only printed.
                                    FaceInfo faceInfo = new FaceInfo();
                                    faceInfo.setFamilarId(familarID);
                                    faceInfo.setFaceId(faceID);
                                    faceInfo.setFilePicSize(filePicSize);
                                    faceInfo.setFacePicName(facePicName);
                                    faceInfo.setChecked(false);
                                    faceInfoList.add(faceInfo);

                                    LogUtils.I(TAG, "[ThreadRDTRead]-familarID = " + familarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize +
                                            ", facePicName = " + facePicName);
                                }

                                // Every listener gets the same list; the flag is cleared inside
                                // the loop, so it stays set when no non-null listener is present.
                                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                                        LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                                        if (listener != null) {
                                            bIsDownloadRunning = false;
                                            listener.onDownloadSuccess(faceInfoList);
                                        }
                                    }
                                }
                            }
                        } else {

                            // Short or aborted transfer: each non-null listener gets
                            // onDownloadError and nothing is parsed or saved.
                            synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                                for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                                        (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                                    SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                                    LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        bIsDownloadRunning = false;
                                        listener.onDownloadError();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Header check failed: no data is read beyond the 8 header bytes and each
                    // non-null listener gets onDownloadError.
                    synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                        for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                                (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                            SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                            LogUtils.I(TAG, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null) {
                                bIsDownloadRunning = false;
                                listener.onDownloadError();
                            }
                        }
                    }
                }
            }
            // Clears the field only if it still points to this thread, because exitRDT may already
            // have nulled it or readRDT may have started another reader.
            if (mThreadRDTRead == this) {
                mThreadRDTRead = null;
            }
        }
    }

    /**
     * Destroys the open channel, sets the id back to -1 and reports the result through
     * onDestroyRDTResp; with no channel it only clears its guard field.
     */
    private class DestroyThread extends Thread {
        @Override
        public void run() {
            if (mRDTChannelID >= 0) {
                LogUtils.I(TAG, "[RDT_Destroy]-销毁RDT--mRDTChannelID：" + mRDTChannelID);
                int result = RDTAPIs.RDT_Destroy(mRDTChannelID);
                // Reset right after RDT_Destroy, whatever its result, so later writes and reads
                // see no channel.
                mRDTChannelID = -1;
                LogUtils.I(TAG, "[RDT_Destroy]-销毁RDT");
                LogUtils.I(TAG, "[ThreadRDTDestroy]-result = " + result);
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTDestroy]-listener = " + listener);
                        if (listener != null) {
                            listener.onDestroyRDTResp(mCamera, result);
                        }
                    }
                }
            }
            // Cleared on every path so destroyRDT can start a new destroy thread later.
            mThreadRDTDestroy = null;
        }
    }

    /** 创建RDT通道 */
    private class CreateThread extends Thread {
        /**
         * Channel index handed to RDT_Create; unlike ConnectRDTRun this path does not use
         * DEF_RDTChannelIdx.
         */
        int mChannel = 0;

        CreateThread(int Channel){
            this.mChannel = Channel;
        }

        @Override
        public void run() {
            // Needs a session id of 0 or more; otherwise listeners get onConnectIOTCError and no
            // channel is created.
            if (mCamera != null && mCamera.getSID() >= 0) {
                // Stored directly, so a failed create leaves a negative id and a later exitRDT
                // takes the create-exit path.
                mRDTChannelID = RDTAPIs.RDT_Create(mCamera.getSID(), TIME_OUT, mChannel);

                LogUtils.I(TAG, "[ThreadRDTCreate]-mRDTChannelID = " + mRDTChannelID + ", mSID = " + mCamera.getSID() + ", mChannel = " + mChannel);
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null) {
                            listener.onCreateRDTResp(mCamera, mRDTChannelID);
                        }
                    }
                }
            } else {
                LogUtils.E(TAG, "[ThreadRDTCreate]-mSID = " + mCamera.getSID());
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        Log.i(TAG, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null) {
                            listener.onConnectIOTCError(mCamera, mCamera.getSID());
                        }
                    }
                }
            }
            // Cleared after the callbacks so createRDT can start a new create attempt.
            mThreadRDTCreate = null;
        }
    }

    /**
     * Calls RDT_Create_Exit on the session when no channel id is held, clears the channel id and
     * reports the result through onCreateExitRDTResp.
     */
    private class CreateExitThread extends Thread {
        @Override
        public void run() {
            if (mCamera.getSID() >= 0) {
                // Runs only with a session id of 0 or more; otherwise no call is made and no
                // listener hears from this thread.
                int result = RDTAPIs.RDT_Create_Exit(mCamera.getSID(), 1);
                LogUtils.I(TAG, "[RDT_Create_Exit]-退出RDT");
                // Any channel id is dropped here, so later reads and writes skip until a new
                // create succeeds.
                mRDTChannelID = -1;
                LogUtils.I(TAG, "[ThreadRDTCreateExit]-result = " + result);
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTCreateExit]-listener = " + listener);
                        if (listener != null) {
                            listener.onCreateExitRDTResp(mCamera, result);
                        }
                    }
                }
            }
            // Cleared on every path so createExitRDT can run again later.
            mThreadRDTCreateExit = null;
        }
    }

    /**
     * Sends one buffer with a single RDT_Write and reports the returned code through onUploadResp;
     * nothing is sent when no channel is open.
     */
    private class WriteThread extends Thread {
        byte[] buffer;

        /** 写入数据到RDT通道
         * @param buffer 要写入的数据 */
        public WriteThread(byte[] buffer){
            this.buffer = buffer;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because this thread was built without a Runnable.
            super.run();
            if (mRDTChannelID >= 0) {
                // The whole buffer is passed in one call; the result code goes to listeners as is,
                // with no retry for a partial write.
                int result = RDTAPIs.RDT_Write(mRDTChannelID, buffer, buffer.length);
                synchronized (mCamera.getSimpleIRegisterRDTListeners()) {
                    for (int i = 0; (i < mCamera.getSimpleIRegisterRDTListeners().size()) &&
                            (i < mCamera.getSimpleIRegisterRDTListeners().size()); ++i) {
                        SimpleIRegisterRDTListener listener = mCamera.getSimpleIRegisterRDTListeners().get(i);
                        LogUtils.I(TAG, "[ThreadRDTWrite]-listener = " + listener);
                        if (listener != null) {
                            listener.onUploadResp(mCamera, result);
                        }
                    }
                }
                LogUtils.I(TAG, "上传结果：" + result);
            }
            // Cleared on every path so writeRDT can start the next write.
            mThreadRDTWrite = null;
        }
    }
}

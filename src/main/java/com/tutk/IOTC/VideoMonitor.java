/*
 * Shows one camera channel's video in a TextureView and saves snapshots of it. It registers for
 * frame callbacks from an attached Camera and queues frames meant for the media codec in mFrmList.
 * A MediaDecodeThread then drains that queue through MediaDecode onto the view's Surface. The view
 * is handed to the camera only once both the surface is available and a camera is attached, so
 * whichever of onSurfaceTextureAvailable and TK_attachCamera runs second does it. The first codec
 * frame after each teardown picks the MIME type and builds the decoder, and mediaDecodeUnInit
 * re-arms that step. A separate path renders raw YUV420p buffers through an FFmpeg object bound to
 * this view's texture.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class VideoMonitor extends TextureView {
    private final String TAG = "VideoMonitor";
    /**
     * -1 means no channel is attached; codec frames from any other channel are dropped, and detach
     * and surface destruction set it back to -1.
     */
    private int mAVChannel = -1;
    private int setCount = 0;
    private Camera mCamera;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * While true, the next codec frame triggers decoder setup; that setup clears it, and
     * mediaDecodeUnInit, surface availability and YUV attach set it again.
     */
    private boolean isHWDecodeReady = false;
    private boolean isStartDecode = false;//代表是否有接收到数据，有数据才会保存图片
    private boolean isSurfaceDestroyed = false;
    /**
     * Set by receiveFrameData and cleared when the hardware decoder is built; saveImage uses it to
     * decide whether the video size must already be known.
     */
    private boolean runSoftwareDecode = false;
    private Surface mSurface;
    private boolean mbEnablePTZ = true;
    /**
     * Producer/consumer queue between the frame callback and the decode thread; addLast and
     * removeHeadList take the view's monitor, as do the init and teardown that clear it.
     */
    public volatile LinkedList<AVFrame> mFrmList = new LinkedList<>();
    private final String VIDEOFORMAT_H264 = "video/avc";    //H.264
    private final String VIDEOFORMAT_MPEG4 = "video/mp4v-es";   //MPEG-4
    private final String VIDEOFORMAT_HEVC = "video/hevc";    //H.265
    private final String VIDEOFORMAT_MJPEG = "video/mjpeg"; //MJPEG
    private final String VIDEOFORMAT_VP8 = "video/x-vnd.on2.vp8"; //VP8
    private final String VIDEOFORMAT_VP9 = "video/x-vnd.on2.vp9"; //VP9
    private String mMimeType = "video/avc";   //设置默认格式为h264
    private MediaDecode mMediaDecode = null;
    private InterfaceCtrl.OnDecodeListener mDecodeListener = null;
    private InterfaceCtrl.SimpleOnDecodeListener mSimpleOnDecodeListener = null;
    private InterfaceCtrl.SimpleMonitorListener mSimpleMonitorListener = null;
    private ViewMontorListener mViewMontorListener = null;
    private MediaDecodeThread mMediaDecodeThread = null;
    private FFmpeg mFFmpeg = null;
    private InterfaceCtrl.OnDisplayYuvListener onDisplayYuvListener = null;

    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoMonitor(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mViewMontorListener = new ViewMontorListener(context, this);
        this.setOnTouchListener(mViewMontorListener);
        this.setSurfaceTextureListener(mListener);
        mMediaDecode = new MediaDecode();
    }

    /**
     * Bound to the Looper of the thread that constructs the view; used only to delay the restart
     * in mediaDecodeUnavailable.
     */
    private Handler mHandler = new Handler();

    private TextureView.SurfaceTextureListener mListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LogUtils.I(TAG, "surfaceCreated  isAttachCamera:" + isAttachCamera + "  isViewAvailable:"
                    + isViewAvailable + "  mAVChannel:" + mAVChannel);
            isViewAvailable = true;
            // Wraps the new texture so MediaDecode can render into it; released again when the
            // texture is destroyed.
            mSurface = new Surface(VideoMonitor.this.getSurfaceTexture());
            // Arms decoder setup so the next codec frame builds a decoder against this new
            // surface.
            isHWDecodeReady = true;
            isSurfaceDestroyed = false;
            LogUtils.I(TAG, "1 - isViewAvailable = " + isViewAvailable
                    + ", isAttachCamera = " + isAttachCamera + ", mCamera = " + mCamera);
            // Covers the case where the camera was attached before the surface existed;
            // TK_attachCamera covers the opposite order.
            if (isViewAvailable && isAttachCamera && mCamera != null) {
                mCamera.setTextureView(VideoMonitor.this, mAVChannel);
                LogUtils.I(TAG, "1 - 设置TextureView");
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LogUtils.I(TAG, "surfaceDestroyed  mAVChannel:" + mAVChannel);
            // 反初始化
            mediaDecodeUnInit();
            // Makes mediaDecodeInit return early until a new texture is available.
            isSurfaceDestroyed = true;
            // With the channel at -1, codec frames are rejected until a camera is attached again.
            mAVChannel = -1;
            if (mSurface != null) {
                mSurface.release();
            }
            // Returning true tells TextureView to release the SurfaceTexture itself when it
            // is destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private Context mContext;
    /**
     * Registers this view's frame and snapshot callbacks and copies the camera's decode listeners,
     * keeping any already held when the camera returns null. It marks the camera attached and
     * binds the view only if the surface is ready, then gives the touch listener the same camera
     * and channel.
     */
    public void TK_attachCamera(Camera camera, int avChannel) {
        mAVChannel = avChannel;
        mCamera = camera;
        mCamera.TK_registerIOTCListener(mSimpleIRegisterIOTCListener);
        mCamera.registerHardSnapshot(mIHardSnapshot, mAVChannel);
        if (mCamera.getSimpleOnDecodeListener() != null) {
            mSimpleOnDecodeListener = mCamera.getSimpleOnDecodeListener();
        }
        if (mCamera.getOnDecodeListener() != null) {
            mDecodeListener = mCamera.getOnDecodeListener();
        }
        isAttachCamera = true;
        LogUtils.I(TAG, "2 - isViewAvailable = " + isViewAvailable
                + ", isAttachCamera = " + isAttachCamera + ", mCamera = " + mCamera);
        if (isViewAvailable && isAttachCamera) {
            mCamera.setTextureView(this, avChannel);
            LogUtils.I(TAG, "2 - 设置TextureView");
        }
        if (mViewMontorListener != null) {
            mViewMontorListener.setCamera(mCamera, avChannel);
        }
    }

    private boolean isAttachCamera = false;
    private boolean isViewAvailable = false;
    private InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
    /**
     * The loop keeps only the last YUV listener in the camera's list; with none, nothing is
     * attached. Unlike TK_attachCamera, this binds the view at once, does not set isAttachCamera
     * and registers no snapshot callback.
     */
    public void TK_attachCameraWithYUV(Camera camera, int avChannel) {
        if(camera != null) {
            for (int i = 0; i < camera.getOnDecoderYuvListeners().size(); i++) {
                onDecoderYuvListener = camera.getOnDecoderYuvListeners().get(i);
                LogUtils.I(TAG, "---[TK_attachCameraWithYUV]-onDecoderYuvListener---" + onDecoderYuvListener);
            }
            if (onDecoderYuvListener != null) {
                isHWDecodeReady = true;
                mAVChannel = avChannel;
                mCamera = camera;
                mCamera.TK_registerIOTCListener(mSimpleIRegisterIOTCListener);
                mCamera.setTextureView(VideoMonitor.this, avChannel);
                LogUtils.I(TAG, "3 - 设置TextureView");
            }else{
                LogUtils.E(TAG, "3 - 设置TextureView失败, onDecoderYuvListener null");
            }
        }else{
            LogUtils.E(TAG, "3 - 设置TextureView失败, camera null");
        }
    }

    /**
     * Only unregisters when a camera was set, but always resets the channel and tears the decoder
     * down.
     */
    public void TK_deattachCamera() {
        if (mCamera != null) {
            mCamera.TK_unregisterIOTCListener(mSimpleIRegisterIOTCListener);
            mCamera.unregisterHardSnapshot(mAVChannel);
            mSimpleOnDecodeListener = null;
            mDecodeListener = null;
        }
        mAVChannel = -1;
        mediaDecodeUnInit();
    }

    public void TK_setMonitorListener(InterfaceCtrl.SimpleMonitorListener simpleMonitorListener) {
        mSimpleMonitorListener = simpleMonitorListener;
    }

    private boolean monitorIsReady = false;

    /**
     * Snapshot entry points the camera calls for this channel; the four-argument form always adds
     * the file to the gallery, because that saveImage overload does so unconditionally.
     */
    private IHardSnapshot mIHardSnapshot = new IHardSnapshot() {
        @Override
        public boolean hardSnapshot(String path, long maxSize, int width, int height) {
            return saveImage(path, maxSize, width, height);
        }

        @Override
        public boolean hardSnapshot(String path, long maxSize, int width, int height, boolean addToGallery) {
            return saveImage(path, maxSize, width, height, addToGallery);
        }
    };


    /**
     * time, count and countOver measure how many codec frames arrive in each TIME-millisecond
     * window.
     */
    private long time = 0;
    private int countOver = 0;
    private int count = 0;
    private final int TIME = 2000;
    private InterfaceCtrl.SimpleIRegisterIOTCListener mSimpleIRegisterIOTCListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, final int length, int frameNumber, byte[] frmInfoBuf, boolean isIFrame, final int codecId) {
            if (mAVChannel != avChannel) {
                LogUtils.E(TAG, "[receiveFrameDataForMediaCodec]-mAvChannel != avChannel UID: " + camera.getDevUID() + ", this.mAvChannel: " + mAVChannel + ", avChannel:" + avChannel);
                return;
            }
            // Runs once per decode session: codec 80 selects HEVC, the ids listed go to
            // mediaDecodeUnavailable, and any other id selects H.264.
            if (isHWDecodeReady) {
                // 76、79、81、82 不走硬解，80 为 H.265，其余按 H.264
                switch (codecId) {
                    case 76:
                    case 79:
                    case 81:
                    case 82:
                        mediaDecodeUnavailable();
                        return;
                    case 80:
                        mMimeType = VIDEOFORMAT_HEVC;
                        break;
                    default:
                        mMimeType = VIDEOFORMAT_H264;

                }

                // Cleared before init so later frames skip this block, even if init returns early
                // because the surface is gone.
                isHWDecodeReady = false;
                runSoftwareDecode = false;
                mediaDecodeInit();
            }
            // 统计每 TIME 毫秒内收到的帧数
            if (System.currentTimeMillis() - time > TIME) {
                countOver = count;
                count = 0;
                time = System.currentTimeMillis();
            }
            ++count;
            AVFrame avFrame = new AVFrame(frameNumber, (byte) 0, frmInfoBuf, buf, length);
            avFrame.receiveTime = System.currentTimeMillis();
            addLast(avFrame);
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width,
                                     int height, boolean isIFrame) {
            // Each flag is set once per session; monitorIsReady makes the listener fire once until
            // mediaDecodeUnInit resets it.
            if (!runSoftwareDecode) {
                runSoftwareDecode = true;
            }

            if (!isStartDecode) {
                isStartDecode = true;
            }
            if (!monitorIsReady) {
                monitorIsReady = true;
                if (getSimpleMonitorListener() != null) {
                    getSimpleMonitorListener().monitorIsReady(getmAVChannel(), true);
                }
            }
        }
    };

    protected void TK_YUVTo264(byte[] data, int width, int height){
    }

    private byte[] yData;
    private byte[] uData;
    private byte[] vData;

    /**
     * Splits planar YUV420p data: a full-size Y plane followed by U and V planes of a quarter size
     * each. For 640x480, ySize is 307200 and uvSize 76800, U starts at 307200 and V at 384000, so
     * the buffer must hold at least 460800 bytes or arraycopy throws IndexOutOfBoundsException.
     */
    private void splitYuv(byte[] yuv420p, int width, int height) {
        int ySize = width * height;
        int uvSize = width * height / 4;
        yData = new byte[ySize];
        uData = new byte[uvSize];
        vData = new byte[uvSize];

        System.arraycopy(yuv420p, 0, yData, 0, ySize);
        System.arraycopy(yuv420p, ySize, uData, 0, uvSize);
        System.arraycopy(yuv420p, ySize + uvSize, vData, 0, uvSize);
    }

    /**
     * Adds a MediaStore row that points at the existing file through the DATA column; it does
     * nothing without a context.
     */
    private void addImage2Gallery(String imagePath) {
        if (mContext == null) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imagePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Fails early unless decoding has started and the target size is positive, and in hardware
     * mode the video size must also be known. getBitmap fills the temporary bitmap with the view's
     * current content at the target size, so the scale below is normally 1.
     */
    protected boolean saveImage(String path, long maxSize, int resolutionWidth, int resolutionHeight, boolean addToGallery) {
        long start = System.currentTimeMillis();

        if (isRunSoftwareDecode()) {
            if (resolutionWidth <= 0 || resolutionHeight <= 0 || !isStartDecode) {
                LogUtils.E(TAG, "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + isStartDecode);
                return false;
            }
        } else {
            if (getVideoWidth() <= 0 || getVideoHeight() <= 0 || resolutionWidth <= 0 || resolutionHeight <= 0 || !isStartDecode) {
                LogUtils.E(TAG, "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + isStartDecode);
                return false;
            }
        }
        Bitmap tmpBitmap = Bitmap.createBitmap(resolutionWidth, resolutionHeight, Bitmap.Config.RGB_565);
        Bitmap bitmap = getBitmap(tmpBitmap);


        Bitmap result = null;
        FileOutputStream foutput = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if ((width > 0) && (height > 0)) {
                float scaleWidth = (float)resolutionWidth / width;
                float scaleHeight = (float)resolutionHeight / height;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                // With an identity matrix covering the whole source, createBitmap may return the
                // source object itself; the isRecycled checks in finally allow for that.
                result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } else {
                LogUtils.E(TAG, "saveImage error width or height <= 0");
                return false;
            }

            File file = new File(path);
            // Removes an existing file at the path so the JPEG replaces it.
            if (file.exists()) {
                file.delete();
            }
            foutput = new FileOutputStream(file);
            int quality = 100;
            if (maxSize <= 0)                                                  //配置图像质量，如果传进来-1，使用默认大小-大约1.2M，quanlity：1-100
                maxSize = 1200000;
            // The loop compares the uncompressed pixel bytes scaled by quality, not the real JPEG
            // size, against the budget, dropping quality 5 at a time to a floor of 10. For
            // 1920x1080 RGB_565 (4147200 bytes) and the 1200000 default, 30 gives 1244160 (too
            // big), so 25 is used.
            while (result.getByteCount() * ((float)quality / 100) > maxSize) { //循环改变压缩率
                if (quality == 10) {
                    break;
                }
                quality -= 5;
            }
            result.compress(Bitmap.CompressFormat.JPEG, quality, foutput);
            foutput.flush();
            foutput.close();
            LogUtils.I(TAG, "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - start) + " quality = " + (float) quality);


            if (addToGallery) {            //是否加到图库
                this.addImage2Gallery(path);
            }
            return true;

        } catch (IOException e) {
            LogUtils.E(TAG, e.toString());
            return false;
        } finally {
            // Covers the exception path; after the normal close, a second close of a
            // FileOutputStream has no effect.
            if (foutput != null) {
                try {
                    foutput.close();
                } catch (IOException e) {
                    LogUtils.E(TAG, e.toString());
                }
            }
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same checks, scaling and quality search as the overload above, but the file is always added
     * to the gallery.
     */
    protected boolean saveImage(String path, long maxSize, int resolutionWidth, int resolutionHeight) {
        long startTime = System.currentTimeMillis();

        if (isRunSoftwareDecode()) {
            if (resolutionWidth <= 0 || resolutionHeight <= 0 || !isStartDecode) {
                LogUtils.E(TAG, "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + isStartDecode);
                return false;
            }
        } else {
            if (getVideoWidth() <= 0 || getVideoHeight() <= 0 || resolutionWidth <= 0 || resolutionHeight <= 0 || !isStartDecode) {
                LogUtils.E(TAG, "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + isStartDecode);
                return false;
            }
        }

        Bitmap tmpBitmap = Bitmap.createBitmap(resolutionWidth, resolutionHeight, Bitmap.Config.RGB_565);
        Bitmap bitmap = getBitmap(tmpBitmap);


        Bitmap result = null;
        FileOutputStream foutput = null;
        try {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if ((width > 0) && (height > 0)) {
                float scaleWidth = (float)resolutionWidth / width;
                float scaleHeight = (float)resolutionHeight / height;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } else {
                LogUtils.E(TAG, "saveImage error width or height <= 0");
                return false;
            }

            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            foutput = new FileOutputStream(file);
            int quality = 100;
            if (maxSize <= 0)                                                  //配置图像质量，如果传进来-1，使用默认大小-大约1.2M，quanlity：1-100
                maxSize = 1200000;
            while (result.getByteCount() * ((float)quality / 100) > maxSize) { //循环改变压缩率
                if (quality == 10) {
                    break;
                }
                quality -= 5;
            }
            result.compress(Bitmap.CompressFormat.JPEG, quality, foutput);
            foutput.flush();
            foutput.close();
            LogUtils.I(TAG, "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - startTime) + " quality = " + (float) quality);
            this.addImage2Gallery(path);
            return true;
        } catch (IOException e) {
            LogUtils.E(TAG, e.toString());
            return false;
        } finally {
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (foutput != null) {
                try {
                    foutput.close();
                } catch (IOException e) {
                    LogUtils.E(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Scales a bitmap to the current video size and returns the input unchanged when either size
     * is unknown; for example, 640x360 with video 1280x720 scales by 2.
     */
    private Bitmap setbitmap(Bitmap bitmap) {
        Bitmap newbm = null;

        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int width = VideoMonitor.this.getVideoWidth();
        int height = VideoMonitor.this.getVideoHeight();
        if ((w > 0) && (h > 0) && (width > 0) && (height > 0)) {
            float scaleWidth = (float)VideoMonitor.this.getVideoWidth() / w;
            float scaleHeight = (float)VideoMonitor.this.getVideoHeight() / h;

            Matrix m = new Matrix();
            m.postScale(scaleWidth, scaleHeight);
            newbm = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        } else {
            newbm = bitmap;
        }
        return newbm;
    }

    public boolean isStartDecode() {
        return isStartDecode;
    }

    public void setStartDecode(boolean startDecode) {
        this.isStartDecode = startDecode;
    }

    protected boolean getPTZ() {
        return mbEnablePTZ;
    }

    public void setPTZ(boolean enable) {
        mbEnablePTZ = enable;
    }

    public void scaleReset() {
        if (mViewMontorListener != null) {
            mViewMontorListener.scaleReset();
        }
    }

    @Override
    @SuppressLint("PrivateApi")
    public void setTransform(Matrix transform) {
        // invalidate forces a redraw so the new matrix shows at once.
        super.setTransform(transform);
        invalidate();
    }

    protected InterfaceCtrl.SimpleMonitorListener getSimpleMonitorListener() {
        return mSimpleMonitorListener;
    }

    protected InterfaceCtrl.SimpleOnDecodeListener getSimpleOnDecodeListener() {
        return mSimpleOnDecodeListener;
    }

    protected InterfaceCtrl.OnDecodeListener getmDecodeListener() {
        return mDecodeListener;
    }

    protected void setmDecodeListener(InterfaceCtrl.OnDecodeListener decodeListener) {
        this.mDecodeListener = decodeListener;
    }

    protected int getmAVChannel() {
        return mAVChannel;
    }

    protected Camera getmCamera() {
        return mCamera;
    }

    protected LinkedList<AVFrame> getmFrmList() {
        return mFrmList;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    protected void setVideoWidth(int mVideoWidth) {
        this.mVideoWidth = mVideoWidth;
    }


    public int getVideoHeight() {
        return mVideoHeight;
    }


    protected void setVideoHeight(int mVideoHeight) {
        this.mVideoHeight = mVideoHeight;
    }


    public boolean isSurfaceDestroyed() {
        return isSurfaceDestroyed;
    }


    protected void setSurfaceDestroyed(boolean surfaceDestroyed) {
        this.isSurfaceDestroyed = surfaceDestroyed;
    }

    public boolean isRunSoftwareDecode() {
        return runSoftwareDecode;
    }

    protected String getmMimeType() {
        return mMimeType;
    }

    /**
     * Shares the view's monitor with mediaDecodeUnInit and the queue methods, so setup cannot
     * interleave with teardown or queue access. Each loop keeps the last registered listener, and
     * an RGB listener takes precedence over a YUV one. The YUV case passes true in the first flag
     * and the RGB case in the second.
     */
    private synchronized void mediaDecodeInit() {
        if (isSurfaceDestroyed()) {
            return;
        }
        LogUtils.I(TAG, "[mediaDecodeInit]");

        InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
        InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener = null;
        if(mCamera != null) {
            for (int i = 0; i < mCamera.getOnDecoderYuvListeners().size(); i++) {
                onDecoderYuvListener = mCamera.getOnDecoderYuvListeners().get(i);
                LogUtils.I(TAG, "---硬解 onDecoderYuvListener---" + onDecoderYuvListener);
            }
        }

        if(mCamera != null) {
            for (int i = 0; i < mCamera.getOnDecoderRgbListeners().size(); i++) {
                onDecoderRgbListener = mCamera.getOnDecoderRgbListeners().get(i);
                LogUtils.I(TAG, "---硬解 onDecoderRgbListener---" + onDecoderRgbListener);
            }
        }

        if(onDecoderRgbListener != null){
            mMediaDecode.init(mMimeType, mSurface, false, true, this);
        }else if(onDecoderYuvListener != null) {
            mMediaDecode.init(mMimeType, mSurface, true, false, this);
        }else{
            mMediaDecode.init(mMimeType, mSurface, false, false, this);
        }

        // Drops frames queued before setup so the new decoder starts from fresh data.
        if (mFrmList != null) {
            mFrmList.clear();
        }
        // 开启线程
        mMediaDecodeThread = new MediaDecodeThread(this, mMediaDecode);
        mMediaDecodeThread.start();
        runSoftwareDecode = false;
    }

    /**
     * Waits at most 500 ms for the decode thread to end, then resets the decoder and re-arms
     * isHWDecodeReady so the next codec frame rebuilds it. Called on surface destruction, detach
     * and unavailable codecs.
     */
    protected synchronized void mediaDecodeUnInit() {
        // 停止线程
        if (mMediaDecodeThread != null) {
            mMediaDecodeThread.stopThread();
            try {
                mMediaDecodeThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMediaDecodeThread = null;
        }
        monitorIsReady = false;
        mMediaDecode.unInit();
        isHWDecodeReady = true;
        mFrmList.clear();
    }

    protected void mediaDecodeUnavailable() {
        // The early return needs both a null camera and channel -1.
        if ((mCamera == null) && (mAVChannel == -1)) return;
        mCamera.TK_stopShow(mAVChannel);
        mediaDecodeUnInit();
        monitorIsReady = false;
        // Restarts the stream one second after stopping it; the runnable checks the camera and
        // channel again because the view may have been detached in between.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mCamera == null || mAVChannel == -1) {
                    return;
                }
                if (isViewAvailable && isAttachCamera) {
                    mCamera.setTextureView(VideoMonitor.this, mAVChannel);
                }
                mCamera.TK_startShow(mAVChannel, true, true, false);
            }
        }, 1000);
    }

    protected synchronized void addLast(AVFrame avFrame) {
        mFrmList.addLast(avFrame);
    }

    /**
     * Returns null on an empty queue rather than throwing.
     */
    protected synchronized AVFrame removeHeadList() {
        if (mFrmList.size() == 0) return null;
        else
            return mFrmList.removeFirst();
    }



    /**
     * Ignores null data or non-positive sizes. The first valid call only creates the FFmpeg object
     * and binds it to a new Surface over this view's texture, so that call's frame is not
     * rendered. Later calls split the buffer into planes and pass them on with isNV21 false.
     */
    public void TK_displayYUV420pData(byte[] dataYuv, int width, int height) {
        if ((dataYuv == null) || (width <= 0) | (height <= 0)) {
            return;
        }
        LogUtils.I(TAG, "---渲染YUV数据---");
        if(mFFmpeg == null){
            mFFmpeg = new FFmpeg();
            mFFmpeg.d(0);
            Surface surface = new Surface(getSurfaceTexture());
            mFFmpeg.g(surface);
        }else {
            if ((dataYuv == null) || (width <= 0) | (height <= 0)) {
                return;
            }

            splitYuv(dataYuv, width, height);
            if (yData == null || uData == null || vData == null) {
                return;
            }

            if (mFFmpeg != null) {
                boolean isNV21 = false;
                mFFmpeg.f(yData, uData, vData, width, height, isNV21);
            }
        }
    }
}

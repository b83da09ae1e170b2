/*
 * Wraps one Android MediaCodec decoder. init chooses between rendering straight into a Surface and
 * producing pictures, decode pushes one compressed frame in and drains every picture that is
 * ready, and unInit releases everything. Input frames wait in a FIFO, so each output picture takes
 * the timestamp and I-frame flag of the oldest frame not yet matched, pairing outputs with inputs
 * in order. All public methods are synchronized, so a decode never runs against a codec that init
 * or unInit is tearing down on another thread. When the codec enters its error state, it releases
 * itself and posts mediaDecodeUnavailable to the view.
 */
package com.tutk.IOTC;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Hardware (MediaCodec) decoder of one H.264/H.265 stream. Without YUV or RGB output it renders
 * straight into the view's Surface; with either, it decodes to I420, which the caller hands to the
 * listeners, and draws that picture into the Surface itself.
 */
public class MediaDecode {

    private final String TAG = "MediaDecode";

    /** One decoded picture: its size, the frame's timestamp and I-frame flag, and the I420 data when asked for. */
    public static class Decoded {
        public int width;
        public int height;
        public long timestamp;
        public boolean isIFrame;
        public byte[] i420;
    }

    /**
     * Null before init, after unInit, and after a failed init or a codec error. decode returns an
     * empty list while it is null.
     */
    private MediaCodec mCodec = null;
    /**
     * True when pictures must be copied out as I420 instead of rendered by the codec. This is the
     * case when YUV or RGB output is asked for, or when there is no Surface to render into.
     */
    private boolean mPictureOut = false;
    /**
     * Set only in picture-out mode with a Surface, where the I420 picture has to be drawn into the
     * Surface here.
     */
    private FFmpeg mRenderer = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Frames queued into the codec whose picture has not come out yet. The head is paired with the
     * next output buffer.
     */
    private final LinkedList<AVFrame> mPending = new LinkedList<>();
    /**
     * Reused for every dequeueOutputBuffer call. It is written by the codec and not read here.
     */
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    /**
     * Kept so a codec error can be reported to the view that owns this decoder. It may be null, as
     * with ThreadDecodeVideo.
     */
    private VideoMonitor mMonitor = null;

    /** False when no decoder for the MIME type could be started. */
    public synchronized boolean init(String mimeType, Surface surface, boolean yuvOut, boolean rgbOut, VideoMonitor monitor) {
        // Releases any earlier codec first, so calling init again, for example on a codec change,
        // never leaks a decoder.
        unInit();
        mMonitor = monitor;
        mPictureOut = yuvOut || rgbOut || surface == null;
        try {
            // 1920x1080 is only a starting size for configure. The real size is read when the
            // codec reports INFO_OUTPUT_FORMAT_CHANGED.
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1920, 1080);
            mCodec = MediaCodec.createDecoderByType(mimeType);
            if (mPictureOut) {
                // Flexible YUV420 makes getOutputImage return YUV_420_888 images, which toI420 can
                // read plane by plane.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                mCodec.configure(format, null, null, 0);
                if (surface != null) {
                    mRenderer = new FFmpeg();
                    mRenderer.d(0);
                    mRenderer.g(surface);
                }
            } else {
                // With a Surface and no picture output, the codec draws each picture itself when
                // its buffer is released with render set to true.
                mCodec.configure(format, surface, null, 0);
            }
            mCodec.start();
            return true;
        } catch (Exception e) {
            LogUtils.E(TAG, "init " + mimeType + " failed: " + e);
            // Drops a half-configured codec, so mCodec is null and later decode calls return
            // nothing.
            unInit();
            return false;
        }
    }

    public synchronized void unInit() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                LogUtils.E(TAG, "stop: " + e);
            }
            // Release runs even if stop threw, so the codec's resources are always freed.
            mCodec.release();
            mCodec = null;
        }
        mRenderer = null;
        mPending.clear();
        mWidth = 0;
        mHeight = 0;
    }

    /** Feeds one frame and returns the pictures that came out (often one, sometimes none). */
    public synchronized List<Decoded> decode(AVFrame frame) {
        List<Decoded> result = new ArrayList<>();
        if (mCodec == null) {
            return result;
        }
        try {
            // Waits at most 10 ms (the timeout is in microseconds) for an input buffer. If none is
            // free, this frame is dropped and never enters mPending.
            int in = mCodec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = mCodec.getInputBuffer(in);
                buffer.clear();
                buffer.put(frame.frmData, 0, frame.getFrmSize());
                // The frame's timestamp times 1000 is given as the presentation time. The size
                // comes from getFrmSize, so frmData may be longer than the frame.
                mCodec.queueInputBuffer(in, 0, frame.getFrmSize(), frame.getTimeStamp() * 1000L, 0);
                // Added only after a successful queue, so mPending stays in step with what the
                // codec holds.
                mPending.add(frame);
            }
            while (true) {
                // A timeout of 0 drains what is ready without blocking. The loop ends at the first
                // negative code other than a format change.
                int out = mCodec.dequeueOutputBuffer(mInfo, 0);
                // The new width and height apply to this and all later pictures. In picture-out
                // mode each image's own size overrides them.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = mCodec.getOutputFormat();
                    mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    continue;
                }
                if (out < 0) {
                    break;
                }
                // Falls back to the current frame if outputs outnumber queued inputs, so a picture
                // is never left without a timestamp.
                AVFrame source = mPending.isEmpty() ? frame : mPending.removeFirst();
                Decoded decoded = new Decoded();
                decoded.timestamp = source.getTimeStamp();
                // Bit 0 of the frame flags marks an I-frame.
                decoded.isIFrame = (source.getFlags() & 1) == 1;
                if (mPictureOut) {
                    Image image = mCodec.getOutputImage(out);
                    if (image != null) {
                        decoded.i420 = toI420(image);
                        mWidth = image.getWidth();
                        mHeight = image.getHeight();
                        // The Image is closed before its buffer is released, because its planes
                        // point into that output buffer.
                        image.close();
                    }
                    // render is false here: the picture was copied out, and the codec has no
                    // Surface to draw into.
                    mCodec.releaseOutputBuffer(out, false);
                } else {
                    mCodec.releaseOutputBuffer(out, true);
                }
                decoded.width = mWidth;
                decoded.height = mHeight;
                // Splits the planar I420 into three arrays for the renderer. For example, 1280x720
                // gives a Y plane of 921600 bytes and U and V planes of 230400 bytes each, taken
                // from offsets 0, 921600 and 1152000.
                if (decoded.i420 != null && mRenderer != null) {
                    int ySize = mWidth * mHeight;
                    byte[] y = new byte[ySize];
                    byte[] u = new byte[ySize / 4];
                    byte[] v = new byte[ySize / 4];
                    System.arraycopy(decoded.i420, 0, y, 0, ySize);
                    System.arraycopy(decoded.i420, ySize, u, 0, ySize / 4);
                    System.arraycopy(decoded.i420, ySize + ySize / 4, v, 0, ySize / 4);
                    mRenderer.f(y, u, v, mWidth, mHeight, false);
                }
                result.add(decoded);
            }
        } catch (IllegalStateException e) {
            // The decoder is in its error state and gives no more pictures: it is released, and
            // the view is told on its own thread, which restarts the show as for a codec that has
            // no hardware decoder.
            LogUtils.E(TAG, "decode: " + e);
            unInit();
            final VideoMonitor monitor = mMonitor;
            if (monitor != null) {
                monitor.post(new Runnable() {
                    @Override
                    public void run() {
                        monitor.mediaDecodeUnavailable();
                    }
                });
            }
        } catch (Exception e) {
            // Any other failure is only logged, and the pictures collected so far are still
            // returned.
            LogUtils.E(TAG, "decode: " + e);
        }
        return result;
    }

    /** Copies a YUV_420_888 image into planar I420 (Y, then U, then V). */
    private static byte[] toI420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // I420 is a full-size Y plane plus two quarter-size chroma planes, so 640x480 needs 460800
        // bytes.
        byte[] out = new byte[width * height * 3 / 2];
        // Any other format yields an all-zero buffer of the right size, not a failure.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return out;
        }
        int offset = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            // Plane 0 is Y at full size. Planes 1 and 2 are U and V at half width and half height.
            int w = p == 0 ? width : width / 2;
            int h = p == 0 ? height : height / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    // Row and pixel strides let one loop read padded rows and interleaved chroma.
                    // For example, with a pixel stride of 2, every second byte is taken.
                    out[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        return out;
    }
}

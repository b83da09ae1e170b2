/*
 * Holds the callback types a Camera reports through, each as an interface, an adapter class, or a
 * plain class with empty methods. Listeners can extend an adapter and override only the events
 * they need. The view and decode classes here call them on their own threads, not on the main
 * thread. For example, MediaDecodeThread and ThreadDecodeVideo call receiveFrameData before they
 * hand out pictures, and ViewMontorListener calls the monitor events from touch handling. The RGB
 * listener's two default methods chain, so implementing either one is enough.
 */
package com.tutk.IOTC.camera;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.rdt.FaceInfo;

import java.util.List;

/**
 * The listener types Camera reports to. Each Simple* class implements its interface with empty
 * bodies, so a listener overrides only what it needs.
 */
public class InterfaceCtrl {

    /**
     * Session, channel, frame and IOCTRL events of a camera. Session and channel states: 1
     * connecting, 2 connected, 3 disconnected, 4 unknown device, 5 wrong password, 6 timeout, 8
     * connect failed, 9-13 the other connect errors ThreadConnectDev maps.
     */
    public interface IRegisterIOTCListener {
        /**
         * MediaDecodeThread and ThreadDecodeVideo call it on their decode threads after each
         * decoded picture, with the picture's size, before any picture data is handed out.
         */
        void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame);

        /**
         * Carries a compressed frame together with its raw frame-info bytes and codec id.
         */
        void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNumber,
                                           byte[] frameInfo, boolean isIFrame, int codecId);

        /**
         * Reports stream statistics, with counts of all frames and incomplete frames.
         */
        void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber,
                              int frameCount, int incompleteFrameCount);

        /**
         * resultCode is one of the session states listed above.
         */
        void receiveSessionInfo(Camera camera, int resultCode);

        /**
         * resultCode is one of the channel states listed above.
         */
        void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

        void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

        /**
         * response is an array, so more than one reply can be returned for a single request.
         */
        void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response,
                                   int timeoutSec, int result);

        void retStartChannel(Camera camera, int avChannel, int result);

        /**
         * isDecoding is a boxed Boolean, so it can be null.
         */
        void retStartListen(Camera camera, int avChannel, Boolean isDecoding);

        void debugSessionInfo(Camera camera, int sid);

        void debugChannelInfo(Camera camera, int avChannel, int avIndex);

        void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data);
    }

    /**
     * Every method is empty, so a subclass overriding only receiveFrameData ignores all other
     * events.
     */
    public static class SimpleIRegisterIOTCListener implements IRegisterIOTCListener {
        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNumber,
                                                  byte[] frameInfo, boolean isIFrame, int codecId) {
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber,
                                     int frameCount, int incompleteFrameCount) {
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        }

        @Override
        public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response,
                                          int timeoutSec, int result) {
        }

        @Override
        public void retStartChannel(Camera camera, int avChannel, int result) {
        }

        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean isDecoding) {
        }

        @Override
        public void debugSessionInfo(Camera camera, int sid) {
        }

        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {
        }

        @Override
        public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {
        }
    }

    /** Frames as received; decodedFrame is the I420 picture when a decoder produced one, else null. */
    public interface IRegisterVideoDataListener {
        /**
         * ThreadDecodeVideo passes the current frame's bytes with the I420 picture, the picture's
         * timestamp and its I-frame flag.
         */
        void onReceiveVideoData(Camera camera, int avChannel, byte[] frame, byte[] decodedFrame, long timestamp,
                                boolean isIFrame);

        /**
         * Reports a received frame by size and bytes, with no decoded picture.
         */
        void onRecvVideoFrame(Camera camera, int avChannel, int size, long timestamp, boolean isIFrame, byte[] frame);

        void onRecvAudioData(Camera camera, int avChannel, int frameNumber, long timestamp, byte[] data);
    }

    public static class SimpleIRegisterVideoDataListener implements IRegisterVideoDataListener {
        @Override
        public void onReceiveVideoData(Camera camera, int avChannel, byte[] frame, byte[] decodedFrame, long timestamp,
                                       boolean isIFrame) {
        }

        @Override
        public void onRecvVideoFrame(Camera camera, int avChannel, int size, long timestamp, boolean isIFrame,
                                     byte[] frame) {
        }

        @Override
        public void onRecvAudioData(Camera camera, int avChannel, int frameNumber, long timestamp, byte[] data) {
        }
    }

    /** A VideoMonitor's events: first decoded frame, tap, and pinch scale. */
    public static class SimpleMonitorListener {
        /**
         * NewMediaCodecMonitor forwards this to MediaCodecListener.monitorIsReady and drops
         * avChannel.
         */
        public void monitorIsReady(int avChannel, boolean isReady) {
        }

        /**
         * ViewMontorListener calls it once a single tap is confirmed, not on the first tap of a
         * double tap.
         */
        public void OnClick() {
        }

        /**
         * ViewMontorListener calls it on every pinch step with the total scale, from 1 to 4.
         */
        public void returnScaleLevel(float scale) {
        }
    }

    public static class SimpleCameraListener implements CameraListener {
        @Override
        public void OnSnapshotComplete() {
        }
    }

    public interface OnDecoderYuvListener {
        /**
         * yuv is planar I420 of width times height times 3/2 bytes, as MediaDecode's toI420 lays
         * it out.
         */
        void outputDecodeVideoYUVData(Camera camera, byte[] yuv, int width, int height, long timestamp, int avChannel);
    }

    /** Decoded RGB frames; a listener implements either name, the first hands on to the second. */
    public interface OnDecoderRgbListener {
        /**
         * MediaDecodeThread calls it with RGBA bytes, 4 per pixel, and isRgb565 false. By default
         * it passes the bytes on to onDecoderRgbReturned and drops the other arguments.
         */
        default void outputDecodeVideoRGBData(Camera camera, byte[] rgb, int width, int height, long timestamp,
                                              int avChannel, boolean isRgb565) {
            onDecoderRgbReturned(rgb);
        }

        /**
         * Empty by default, so a listener that overrides neither method receives nothing.
         */
        default void onDecoderRgbReturned(byte[] rgb) {
        }
    }

    /**
     * Declares no methods.
     */
    public interface OnDisplayYuvListener {
    }

    public interface OnDecodeListener {
        /**
         * decoded and dropped report one frame's fate, and isSoftware tells which decoder handled
         * it.
         */
        void onDecodeResult(Camera camera, int avChannel, int frameNumber, int timestamp, boolean decoded,
                            boolean dropped, boolean isIFrame, boolean isSoftware);
    }

    public static class SimpleOnDecodeListener implements OnDecodeListener {
        @Override
        public void onDecodeResult(Camera camera, int avChannel, int frameNumber, int timestamp, boolean decoded,
                                   boolean dropped, boolean isIFrame, boolean isSoftware) {
        }
    }

    /** PCM heard from the device, and PCM captured for it, when the app handles audio itself. */
    public interface OnAudioListener {
        /**
         * pcm holds length valid bytes from the device.
         */
        void didRecvAudioOutput(byte[] pcm, int length, int avChannel);

        /**
         * codecId is the codec the captured PCM will be sent with.
         */
        void didSendAudioOutput(byte[] pcm, int length, int codecId, int avChannel);
    }

    public static class SimpleOnAudioListener implements OnAudioListener {
        @Override
        public void didRecvAudioOutput(byte[] pcm, int length, int avChannel) {
        }

        @Override
        public void didSendAudioOutput(byte[] pcm, int length, int codecId, int avChannel) {
        }
    }

    public interface IRegisterFrameInfoListener {
        /**
         * frameInfo is the raw frame-info bytes for one frame on the channel.
         */
        void frameDataInfo(int avChannel, byte[] frameInfo);
    }

    public static class SimpleIRegisterFrameInfoListener implements IRegisterFrameInfoListener {
        @Override
        public void frameDataInfo(int avChannel, byte[] frameInfo) {
        }
    }

    /**
     * A plain class, not an interface, so a listener extends it and overrides only what it needs.
     */
    public static class SimpleKYSDKListener {
        public void TK_DecodeVideoFramInfo(String uid, int avChannel, int mode, int width, int height, int fps,
                                           int videoKbps, int audioKbps, int onlineNumber, int frameCount,
                                           int incompleteFrameCount, boolean isHwDecode) {
        }

        public void TK_ReceiveFrameData(Camera camera, int avChannel, byte[] frameInfo, byte[] frame) {
        }

        public void TK_ReceiveAudioData(Camera camera, int avChannel, byte[] frameInfo, byte[] data) {
        }
    }

    /**
     * A plain class with empty methods, so a subclass overrides only the steps it follows.
     */
    public static class SimpleIRegisterRDTListener {
        public void onInitRDTResp(Camera camera, int result) {
        }

        public void onCreateRDTResp(Camera camera, int result) {
        }

        public void onConnectIOTCError(Camera camera, int sid) {
        }

        public void onDownloadProgress(int progress) {
        }

        /**
         * Receives the list of FaceInfo objects that was downloaded.
         */
        public void onDownloadSuccess(List<FaceInfo> faces) {
        }

        public void onDownloadError() {
        }

        public void onDestroyRDTResp(Camera camera, int result) {
        }

        public void onCreateExitRDTResp(Camera camera, int result) {
        }

        public void onUploadResp(Camera camera, int result) {
        }
    }
}

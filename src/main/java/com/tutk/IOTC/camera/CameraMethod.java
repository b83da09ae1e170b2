package com.tutk.IOTC.camera;

import android.content.Context;

/**
 * 对外提供的接口
 */
public abstract class CameraMethod {

    /**
     * Connect to device
     */
    public abstract void TK_connect(String uid, String viewAccount, String viewPasswd, String authKey);

    /**
     * Same as the four-argument TK_connect but without an authKey.
     */
    public abstract void TK_connect(String uid, String viewAccount, String viewPasswd);

    /**
     * Start show video
     * <br>Use different way according to the way in setting in {@link #TK_setAudioPalyTheWay(Context, int)}
     */
    public abstract void TK_startShow(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio);

    /**
     * With Show RGB
     */
    public abstract void TK_startShowWithRGB(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio);

    /**
     * With Show YUV
     * <br>Use system way to play audio
     */
    public abstract void TK_startShowWithYUV(int channelIndex, boolean restart, boolean needAudio, boolean needRecvAudio);

    /**
     * Stop show video
     */
    public abstract void TK_stopShow();

    /**
     * The no-argument TK_stopShow takes no channel index, while this one stops only the given
     * channel.
     */
    public abstract void TK_stopShow(int channelIndex);

    /**
     * disconnect
     */
    public abstract void TK_disconnect();

    /**
     * register {@link InterfaceCtrl.SimpleIRegisterIOTCListener}
     */
    public abstract boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener);

    /**
     * Start speak audio data to device
     */
    public abstract void TK_startSendAudioChannel(int channelIndex);

    /**
     * Start receive audio data from device
     */
    public abstract void TK_startRecvAudio(int channelIndex);

    /**
     * Stop speak audio data to device
     */
    public abstract void TK_stopSendAudioChannel(int channelIndex);

    /**
     * Stop receive audio data from device
     */
    public abstract void TK_stopRecvAudio(int channelIndex);

    /**
     * Send IO command message to device
     */
    public abstract void TK_sendIOCtrlToChannel(int channelIndex, int iotype, byte[] data);

    /**
     * Send IO Json command to device
     */
    public abstract void TK_sendJsonIOCtrlToChannel(int channelIndex, String jsonRequest, String[] jsonResponse, int timeoutSec);

    /**
     * UnRegister {@link InterfaceCtrl.SimpleIRegisterIOTCListener}
     */
    public abstract boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener);

    /**
     * Register {@link InterfaceCtrl.SimpleIRegisterVideoDataListener}
     */
    public abstract boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener);

    /**
     * UnRegister {@link InterfaceCtrl.SimpleIRegisterVideoDataListener}
     */
    public abstract boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener);

    /**
     * Start recording
     * <p>Need call after start show video
     */
    public abstract boolean TK_startRecordingForChannel(String path, boolean needN, int channelIndex, long timeStamp);

    /**
     * Start recording by RGB
     * <p>Need call after start show video
     */
    public abstract boolean TK_startRecordingWithoutAudio(String path, boolean needFrame, int channelIndex, long timeStamp);

    /**
     * Stop recording
     */
    public abstract boolean TK_stopRecording(int channelIndex);

    /**
     * Start real-time data transfer
     * include audio and video
     */
    public abstract void TK_startRecvFrame(int channelIndex, boolean needRecvAudio);

    /**
     * Stop receive audio/video data
     */
    public abstract void TK_stopRecvFrame(int channelIndex);

    /**
     * Set snapshot image
     * <br> Video need be started
     */
    public abstract void TK_setSnapshot(int iSessionChannelIndex, String filepath);

    /**
     * Accoring bitmap set Snapshot image
     * <p> Video need be started
     */
    public abstract boolean TK_setSnapshotByCurrentBitmap(int iSessionChannelIndex, String filepath, long maxSize);

    /**
     * Accoring bitmap set Snapshot image
     * <p> Video need be started
     */
    public abstract boolean TK_setSnapshotByCurrentBitmap(int iSessionChannelIndex, String filepath, long maxSize, boolean isRGBbyte);

    /**
     * Verify if the session is connected to device
     */
    public abstract boolean TK_isSessionConnected();

    /**
     * Verify if the channel is built
     */
    public abstract boolean TK_isChannelConnected(int channelIndex);

    /**
     * Destroy real-time data trasnfer
     */
    public abstract void TK_destroyRDT();

    /**
     * Start listening RDT service
     */
    public abstract void TK_initRDT();

    /**
     * Start listening RDT service for builing channel
     */
    public abstract int TK_getFreeChannelCommand();

    /**
     * Create RDT channel
     */
    public abstract void TK_createRDT(int channelIndex);

    /**
     * Stop listening RDT service
     */
    public abstract void TK_createExitRDT();

    /**
     * Stop listening RDT service
     */
    public abstract void TK_exitRDT();

    /**
     * Connect to RDT service
     */
    public abstract void TK_connectRDT(int channelIndex);

    /**
     * Request RDT send data
     */
    public abstract void TK_readRDT(String dirPath);

    /**
     * Sends raw bytes and takes no channel index, unlike most calls here. Pairs with TK_readRDT,
     * which takes a directory path instead of data.
     */
    public abstract void TK_writeRDT(byte[] sendData);

    /**
     * Spelled "unRegister" with a capital U, unlike TK_unregisterIOTCListener, so callers must
     * match each name exactly.
     */
    public abstract boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener);

    public abstract boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener);

    public abstract void TK_startSoundToDevice(int channelIndex, boolean resend);
    /**
     * Same as the two-argument overload plus useAec, passed as an int rather than a boolean.
     */
    public abstract void TK_startSoundToDevice(int channelIndex, boolean resend, int useAec);

    public abstract void TK_stopSoundToDevice(int channelIndex);

    /**
     * Counterpart of TK_startSoundToDevice for the other direction. Stop it with
     * TK_stopSoundToPhone on the same channel.
     */
    public abstract void TK_startSoundToPhone(int channelIndex, boolean listening);

    public abstract void TK_stopSoundToPhone(int channelIndex);

    /**
     * For Player
     */
    public abstract void TK_start(int channelIndex);

    /**
     * Same as TK_start(int) with an explicit authType.
     */
    public abstract void TK_start(int channelIndex, int authType);

    public abstract void TK_stop(int channelIndex);

    public abstract void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener listener);

    public abstract void TK_setOutputFrameData(int channelIndex, boolean isOutput);

    /**
     * Returns void, so the caller gets no success result, unlike the boolean YUV and RGB
     * registrations below.
     */
    public abstract void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener);

    /**
     * Takes no listener, so it cannot pick which registered frame-info listener to remove.
     */
    public abstract void TK_unRegisterFrameInfoListener();

    public abstract boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener);

    public abstract boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener);

    public abstract boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener onDisplayYuvListener);

    public abstract boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener onDisplayYuvListener);

    public abstract boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener);

    public abstract boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener);

    public abstract void TK_setOutputAudioData(int channelIndex, boolean isOutput);

    public abstract void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener audioListener);

    /**
     * Takes no listener, like TK_unRegisterFrameInfoListener.
     */
    public abstract void TK_unregisterAudioListener();

    /**
     * The way set here decides how TK_startShow plays audio, so call it before TK_startShow.
     */
    public abstract void TK_setAudioPalyTheWay(Context mContext, int channelIndex);

    public abstract void TK_setAudioInputCodecId(int channelIndex, int audio_code);

    /**
     * Reads back the value stored by TK_setAudioInputCodecId. The output codec id has only a
     * getter, TK_getAudioOutputCodecId.
     */
    public abstract int TK_getAudioInputCodecId(int channelIndex);

    /**
     * All four audio format values are plain ints, so nothing here checks that bufferSize fits the
     * rate, channel config and format.
     */
    public abstract void TK_setAudioSpeakFormats(int channelIndex, int ECHO_SAMPLE_RATE, int ECHO_CHANNEL_CONFIG, int ECHO_AUDIO_FORMAT, int bufferSize);

    public abstract void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener onDecodeListener);

    public abstract void TK_startAcousticEchoCanceler();

    public abstract void TK_stopAcousticEchoCanceler();

    /**
     * Only length bytes starting at offset in PcmBuffer are used. offset plus length must stay
     * within the array.
     */
    public abstract void TK_playAECAudio(byte[] PcmBuffer, int offset, int length, boolean needCancel);

    /**
     * length gives how many bytes of audioSpeakData to send, so the array may be larger than the
     * data.
     */
    public abstract void TK_sendAecAudio(int channelIndex, byte[] audioSpeakData, int length, boolean needCancel);

    public abstract void TK_setAcousticEchoCancelerDelaySize(int channelIndex, int delaySize);

    public abstract void TK_setDtls(String modulus, int encryptionType);

    /**
     * Returns a long, unlike the other per-channel getters, which return int.
     */
    public abstract long TK_getServiceTypeOfChannel(int channelIndex);

    public abstract int TK_getAVChannelCount();

    public abstract boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener);

    public abstract boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener);

    public abstract void TK_downloadData(String savePath, int fileSize);

    public abstract int TK_getVideoCodecId(int channelIndex);

    public abstract int TK_getAudioOutputCodecId(int channelIndex);
}

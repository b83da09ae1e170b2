/*
 * Holds the state of one device channel: its channel number, AV index, service type, sample rate,
 * flow counters, decode and output flags, and the current TextureView. It also owns the queues
 * that link the worker threads, and holds references to those threads. The constructor creates the
 * IO control, JSON IO control, video frame and audio frame queues, and the recorder. The thread
 * fields start null and are assigned by other code. The AV index, service channel, sample rate and
 * service type are read and written through synchronized accessors. setServiceType also picks the
 * speak codec from one bit of the value.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.view.TextureView;

import com.tutk.utils.LogUtils;

/**
 * Device information and Device physical channel, video,
 * audio data waiting queues and all the structure threads
 *
 */
public class AVChannel {
    private final String TAG = AVChannel.class.getSimpleName();
    private volatile int mChannel = -1;
    /**
     * Starts at -1; ThreadCheckDevStatus treats any negative AV index as "not started yet" and
     * waits until some channel holds an index of 0 or more.
     */
    private volatile int mAVIndex = -1;
    /**
     * Public and volatile, so it can be written directly and skip the synchronized setter below.
     */
    public volatile int mAvservchannel = 0;
    private long mServiceType = -1;
    private int mDeviceSample_rate = 0;

    /**
     * for showing each flow info
     */
    public int flowInfoInterval = 0;
    public int videoFrmCount;
    public long startRecvVideoTime;
    public int AudioBPS = 0;
    public int VideoBPS = 0;
    public int VideoFPS = 0;
    public int VideoAllFPS = 0;
    public int mVideoWith = 0;
    public int mVideoHeight = 0;
    public int mVideoCodec = 0;
    public int mAudioListenerCodec = 0;
    public int mAudioSpeakCodec = 0;//等于 0x008d 表示 pcm 格式，等于 0x008b 表示 g711 格式
    public AVFrameQueue VideoFrameQueue;
    public AVFrameQueue AudioFrameQueue;
    private boolean isHwDecode = false;
    private boolean isListening = false;
    private boolean isOutputFrameData = false;
    private boolean isOutputAudioData = false;
    /**
     * Set when a new TextureView is assigned, so the rendering thread can pick it up.
     */
    private volatile boolean mIsChanged = false;
    private volatile TextureView mTextureView = null;
    public int channelConfig = 0;
    public int audioFormat = 0;
    public LocalRecording mLocalRecording = null;
    public ThreadOnlyRecvAudioData threadOnlyRecvAudioData = null;
    public ThreadOnlyRecvVideoFrame threadOnlyRecvVideoFrame = null;
    public ThreadStartDev threadStartDev = null;
    public ThreadRecvIOCtrl threadRecvIOCtrl = null;
    public ThreadSendIOCtrl threadSendIOCtrl = null;
    public ThreadRecvAudio threadRecvAudio = null;
    public ThreadDecodeAudio threadDecodeAudio = null;
    public ThreadPlayAudio mThreadPlayAudio = null;
    public ThreadRecvVideo threadRecvVideo = null;
    public ThreadDecodeVideo threadDecVideo = null;
    public ThreadMediaCodecRecvVideo threadMediaCodecRecvVideo = null;
    public ThreadSendAudio mThreadSendAudio = null;
    public ThreadSendAudioForAEC mThreadSendAudioForAEC = null;
    public ThreadSendJsonIOCtrl threadSendJsonIOCtrl = null;
    public IOCtrlQueue IOCtrlQueue;
    public JsonIOCtrlQueue jsonIOCtrlQueue;

    public boolean isCustomFormat;

    /**
     * Resets the service type to -1 and the flow counters, then allocates every queue and the
     * LocalRecording. The thread fields stay null, so callers must check them before use.
     */
    public  AVChannel(int channel)
    {
        mChannel = channel;
        mServiceType = -1;
        flowInfoInterval = 0;
        AudioBPS = 0;
        VideoBPS = 0;
        VideoFPS = 0;

        IOCtrlQueue = new IOCtrlQueue();
        jsonIOCtrlQueue = new JsonIOCtrlQueue();
        VideoFrameQueue = new AVFrameQueue();
        AudioFrameQueue = new AVFrameQueue();

        // for record
        mLocalRecording = new LocalRecording();
    }
    /**
     * This getter, and the other synchronized getters and setters below, lock on this AVChannel
     * instance, so they also serialize against each other.
     */
    public synchronized int getAVIndex()
    {
        return mAVIndex;
    }
    public synchronized int getAvservchannel() {
        return mAvservchannel;
    }

    public int getChannel()
    {
        return mChannel;
    }

    public IOCtrlQueue getIOCtrlQueue()
    {
        return IOCtrlQueue;
    }

    public JsonIOCtrlQueue getJsonIOCtrlQueue() {
        return jsonIOCtrlQueue;
    }

    public synchronized int getSampleRate() {
        return mDeviceSample_rate;
    }

    public synchronized long getServiceType()
    {
        return mServiceType;
    }

    public TextureView getmTextureView() {
        return mTextureView;
    }

    public boolean isHwDecode() {
        return isHwDecode;
    }

    public boolean isListening() {
        return isListening;
    }

    public boolean isOutputAudioData() {
        return isOutputAudioData;
    }

    public boolean isOutputFrameData() {
        return isOutputFrameData;
    }

    public boolean ismIsChanged() {
        return mIsChanged;
    }

    /**
     * Stores the callback in the public field mIHardSnapshot. unregisterHardSnapshot sets that
     * field back to null, so readers must null-check it.
     */
    public void registerHardSnapshot(IHardSnapshot hardSnapshot)
    {
        mIHardSnapshot = hardSnapshot;
    }
    public synchronized void setAVIndex(int avIndex)
    {
        mAVIndex = avIndex;
    }
    public synchronized void setAvservchannel(int avservchannel) {
        mAvservchannel = avservchannel;
    }
    public void setHwDecode(boolean hwDecode) {
        isHwDecode = hwDecode;
    }

    public void setListening(boolean listening) {
        isListening = listening;
    }

    protected void setOutputAudioData(boolean outputAudioData) {
        isOutputAudioData = outputAudioData;
    }

    protected void setOutputFrameData(boolean outputFrameData) {
        isOutputFrameData = outputFrameData;
    }

    public synchronized void setSampleRate(int sample_rate) {
        mDeviceSample_rate = sample_rate;
    }

    /**
     * mAudioSpeakCodec is overwritten on every call. For example, 0x1003 has bit 0x1000 set and
     * selects G711, while 0x0003 selects PCM.
     */
    public synchronized void setServiceType(long serviceType)
    {
        mServiceType = serviceType;
        // bit 0x1000 of the service type selects the speak codec
        if((serviceType & 0x1000L)== 0){
            mAudioSpeakCodec = AVFrame.MEDIA_CODEC_AUDIO_PCM;
        } else {
            mAudioSpeakCodec = AVFrame.MEDIA_CODEC_AUDIO_G711;
        }
    }
    /**
     * Unlike setmTextureView, this raises mIsChanged. The flag stays true until someone calls
     * setmIsChanged(false), so a consumer that never clears it will see a change on every check.
     */
    public void setTextureView(TextureView textureView) {
        this.mTextureView = textureView;
        mIsChanged = true;
        LogUtils.I("VideoMonitor", "setTextureView  .mIsChanged:" + mIsChanged);
    }

    public void setmIsChanged(boolean mIsChanged)
    {
        this.mIsChanged = mIsChanged;
    }

    /**
     * Replaces the view without raising mIsChanged, so a watcher of the flag will not notice the
     * swap.
     */
    public void setmTextureView(TextureView mTextureView)
    {
        this.mTextureView = mTextureView;
    }

    public void unregisterHardSnapshot()
    {
        mIHardSnapshot = null;
    }
    // for hard thread snapshot
    public IHardSnapshot mIHardSnapshot;
    public String snapPath;

    public boolean isSnapshot;

    public Bitmap bitmapDVR;

}

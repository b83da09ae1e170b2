/*
 * An AudioTrack that keeps its own playback parameters and a FIFO of PCM frames. Every constructor
 * passes the channel mask, encoding and sample rate to setData, which derives a channel count, a
 * bits-per-sample value and a rate figure. addAuFrame, removeHead and dataClear each change the
 * frame list and the running byte total together. getAudioBuffTime divides that total by the rate
 * to estimate how much audio is waiting.
 */
package com.tutk.IOTC;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.tutk.utils.LogUtils;

import java.util.LinkedList;

public class IOTCAudioTrack extends AudioTrack{
    private final String TAG = IOTCAudioTrack.class.getSimpleName();
    private int bitsPerSample = 0;
    private int channelCount = 0;
    private int sampleRateInHz = 0;
    private int dataBitrate = 0;
    /**
     * The list and mAuFrameLength must move in step. Changes made through the list returned by
     * getListData do not update the total.
     */
    private volatile LinkedList<AuFrame> listData = new LinkedList();
    private int mAuFrameLength = 0;
    public IOTCAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) throws IllegalArgumentException {
        super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
        setData(channelConfig, audioFormat, sampleRateInHz);
    }

    public IOTCAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int sessionId) throws IllegalArgumentException {
        super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, sessionId);
        setData(channelConfig, audioFormat, sampleRateInHz);
    }

    /**
     * Reads the mask, encoding and rate back out of the AudioFormat, so setData sees the same
     * values the platform track got.
     */
    public IOTCAudioTrack(AudioAttributes attributes, AudioFormat format, int bufferSizeInBytes, int mode, int sessionId) throws IllegalArgumentException {
        super(attributes, format, bufferSizeInBytes, mode, sessionId);
        setData(format.getChannelMask(), format.getEncoding(), format.getSampleRate());
    }

    /**
     * Only CHANNEL_IN_STEREO yields 2 channels, and any other mask counts as 1. Only
     * ENCODING_PCM_8BIT yields 8 bits, and every other encoding counts as 16.
     */
    private void setData(int channelConfig,int audioFormat,int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
        if(channelConfig == AudioFormat.CHANNEL_IN_STEREO){
            this.channelCount = 2;
        } else {
            this.channelCount = 1;
        }
        if(audioFormat == AudioFormat.ENCODING_PCM_8BIT){
            this.bitsPerSample = 8;
        } else {
            this.bitsPerSample = 16;
        }
        // Integer arithmetic truncates. For example, 8000 Hz × 16 bits × 1 channel / 1024 = 125,
        // and 44100 × 16 × 2 / 1024 = 1378.
        this.dataBitrate = this.sampleRateInHz * this.bitsPerSample * this.channelCount / 1024;
    }

    /**
     *   add data of the Au Frame
     * @param auFrame
     */
    public void addAuFrame(AuFrame auFrame){
        listData.add(auFrame);
        mAuFrameLength += auFrame.getPcmLength();
        LogUtils.I(TAG, "=====addAuFrame " + "  size:" + listData.size());
    }
    /**
     * Remove all queued frames
     */
    public void dataClear() {
        listData.clear();
        mAuFrameLength = 0;
    }

    /**
     *  Get the buffered audio length divided by the bit rate
     */
    public int getAudioBuffTime(){
        // A zero rate returns 0 instead of dividing by zero. For example, 2500 queued bytes at a
        // rate of 125 give 20.
        int leng = 0;
        if(getBitrate() != 0){
            leng = mAuFrameLength / getBitrate();
        }
        LogUtils.I(TAG, "getAudioBuffTime------" + "leng:" + leng + "    sampleRateInHz:" + sampleRateInHz + "   mAuFrameLength:" + mAuFrameLength + "  listData.size:" + listData.size());

        return leng;
    }

    /**
     * Overrides the platform getter, which normally returns an encoding constant, so it returns
     * the bits per sample, 8 or 16.
     */
    @Override
    public int getAudioFormat() {
        return bitsPerSample;
    }

    /**
     *  get the bit rate
     * @return  bit rate
     */
    public int getBitrate() {
        return dataBitrate;
    }

    /**
     * Number of channels (1 or 2)
     */
    public int getChannelConfig() {
        return channelCount;
    }

    public LinkedList<AuFrame> getListData() {
        return listData;
    }

    public int getSampleRateInHz() {
        return sampleRateInHz;
    }

    /**
     *  remove the first element of linkedlist
     */
    public AuFrame removeHead() {
        // Returns null on an empty list. The clamp keeps the total at zero or above, for example
        // if setPcmLength changed a frame after it was queued.
        if(listData.size() == 0)
            return null;
        AuFrame auFrame = listData.pollFirst();
        if(auFrame != null){
            mAuFrameLength -= auFrame.getPcmLength();
            if(mAuFrameLength < 0){
                mAuFrameLength = 0;
            }
        }
        return auFrame;
    }

    /**
     * PCM buffer with its valid length
     */
    public static class AuFrame {
        private byte[] pcmBytes;
        private int pcmLength;

        public AuFrame(byte[] pcmBytes, int pcmLength) {
            this.pcmBytes = pcmBytes;
            this.pcmLength = pcmLength;
        }

        public byte[] getPcmBytes() {
            return pcmBytes;
        }

        public int getPcmLength() {
            return pcmLength;
        }

        public void setPcmBytes(byte[] pcmBytes) {
            this.pcmBytes = pcmBytes;
        }

        public void setPcmLength(int pcmLength) {
            this.pcmLength = pcmLength;
        }
    }
}

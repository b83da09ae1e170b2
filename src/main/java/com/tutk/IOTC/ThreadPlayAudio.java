/*
 * Plays PCM frames queued in the camera's IOTCAudioTrack. run sets up the AudioTrack through
 * audioDev_init. It then repeatedly takes the head frame with removeHead, drops frames while more
 * than 1500 is buffered, and passes the rest to playAudio. playAudio feeds the echo canceller,
 * reports listening status to listeners at most once a second, and writes to the track. The track
 * and its initialised flag are held by the Camera, so audioDev_init and audioDev_stop test that
 * flag rather than a field of this thread. After stopThread the loop ends and audioDev_stop
 * releases the track.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

/**
 * 功能：音频播放线程，从AudioTrack缓冲中取出PCM帧并播放<br>
 */
public class ThreadPlayAudio extends Thread {
    private final String TAG = "IOTCamera_ThreadPlayAudio";

    private final String TAG_DEBUG = "Debug_ThreadPlayAudio" + ThreadPlayAudio.class.getSimpleName();

    private Camera mCamera = null;
    private AVChannel mAVChannel = null;
    private volatile boolean bIsRunning = false;
    /**
     * True once audioDev_init has succeeded for this thread; while false, run attempts init again
     * on every pass.
     */
    private boolean bInitAudio = false;
    /**
     * While false, playAudio returns at once, so frames taken from the buffer are discarded
     * unplayed until setListening(true).
     */
    private boolean mIsListening = false;
    private boolean isDecode = false;
    /**
     * Time in milliseconds of the last retStartListen broadcast; starting at 0 makes the first
     * played frame trigger one.
     */
    private long nLastDecodeTimeStamp = 0;

    private int nSamplerate, nStereo, nDatabits;

    public ThreadPlayAudio(Camera camera, AVChannel av, int sampleRate, int stereo, int databits) {
        super();
        this.mCamera = camera;
        this.mAVChannel = av;
        this.nSamplerate = sampleRate;
        this.nStereo = stereo;
        this.nDatabits = databits;
        bIsRunning = true;
    }

    /**
     * 功能：开启AudioTrack作为音频的输出源；<br>
     */
    private synchronized boolean audioDev_init(int samplerate, int stereo, int databits) {

        // Returns false when the camera already marks a track as initialised, so no second track
        // is made; run then keeps bInitAudio false and tries again each pass.
        if (mCamera.isInitPlayAudio()) {
            return false;
        }
        int channelConfig;
        int audioFormat;
        // stereo 1 gives two output channels and any other value mono; databits 1 gives 16-bit
        // PCM and any other value 8-bit.
        if (stereo == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        if (databits == 1) {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }

        // The minimum size for the chosen rate, channel layout and encoding is also used as the
        // track's buffer size below.
        int minSize = AudioTrack.getMinBufferSize(samplerate,
                channelConfig,
                audioFormat);

        // An error code means the format is not supported; returning false leaves run to try again
        // on its next pass.
        if (minSize == AudioTrack.ERROR_BAD_VALUE || minSize == AudioTrack.ERROR)
            return false;

        try {
            String playbackString = String.format("Audio Track : %s Hz , %d ch , %d format", samplerate, channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2, audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8);
            LogUtils.I(TAG, playbackString);
            // The new track replaces the camera's reference; an IllegalArgumentException from the
            // constructor is caught below and reported as failure.
            mCamera.setAudioTrack(new IOTCAudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelConfig, audioFormat, minSize, AudioTrack.MODE_STREAM));
            LogUtils.I(TAG, "init AudioTrack with SampleRate:" + samplerate + " "
                    + (databits == 1 ? String.valueOf(16) : String.valueOf(8))
                    + "bit " + (stereo == 1 ? "Stereo" : "Mono"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        mCamera.getAudioTrack().setStereoVolume(1.0f, 1.0f);
        mCamera.getAudioTrack().write(new byte[0], 0, 0);//启动AudioTrack
        mCamera.getAudioTrack().play();
        // Setting the flag lets audioDev_stop release this track and makes later audioDev_init
        // calls return false.
        mCamera.setInitPlayAudio(true);

        return true;
    }

    /**
     * Called from run for each frame; disableEchoCancel set to true skips the echo canceller even
     * when AEC is enabled and a recorder exists.
     */
    public void playAudio(byte[] buffer, int size, boolean disableEchoCancel) {
        if(!mIsListening){
            return;
        }
        if (mCamera == null || mAVChannel == null) {
            return;
        }
        // Echo Cancelling
        if (mCamera.isUseAEC() && mCamera.getAudioRecord() != null && !disableEchoCancel){
            // The canceller is created on first use and opened with the current track's sample
            // rate and bit depth, 8 for PCM_8BIT and 16 otherwise.
            if (mCamera.getAcousticEchoCanceler() == null) {
                mCamera.setAcousticEchoCanceler(new AcousticEchoCanceler());


                mCamera.getAcousticEchoCanceler().Open(mCamera.getAudioTrack().getSampleRate(), mCamera.getAudioTrack().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);

            }
            // Each frame goes to Capture before it is written to the track.
            mCamera.getAcousticEchoCanceler().Capture(buffer, size);
        }
        // Echo Cancelling

        //Decode callback
        isDecode = true;
        // Throttles the listening callback: with a broadcast at 0 ms, frames at 500 ms and 1000 ms
        // send nothing, while a frame at 1200 ms broadcasts again.
        if (System.currentTimeMillis() - nLastDecodeTimeStamp > 1000) {
            nLastDecodeTimeStamp = System.currentTimeMillis();
            for(int i=0; i < mCamera.getmIOTCListeners().size(); i++){
                // The index is checked again against the current size in case the list shrinks
                // while callbacks run.
                if(i<mCamera.getmIOTCListeners().size()){
                    mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                }
            }
            for(int i=0; i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++){
                if(i<mCamera.getSimpleIRegisterIOTCListeners().size()){
                    mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                }
            }
        }
        //Decode callback

        if (mCamera.getAudioTrack() != null) {
            // In MODE_STREAM, writing the bytes is what plays them.
            mCamera.getAudioTrack().write(buffer, 0, size);
        }
    }

    private synchronized void audioDev_stop() {

        // Nothing to release when no track was set up.
        if (!mCamera.isInitPlayAudio())
            return;
        if (mCamera.getAudioTrack() != null) {
            mCamera.getAudioTrack().stop();
            // After release the reference is cleared, so playAudio no longer writes to this track.
            mCamera.getAudioTrack().release();
            mCamera.setAudioTrack(null);
        }

        mCamera.setInitPlayAudio(false);
    }

    @Override
    public void run() {

        LogUtils.I(TAG, "---ThreadPlayAudio start---");
        IOTCAudioTrack.AuFrame mAuFrame = null;
        while (bIsRunning) {
            if (!bInitAudio) {
                bInitAudio = audioDev_init(nSamplerate, nStereo, nDatabits);
                if (mCamera.getAudioTrack() != null) {
                    // Discards frames buffered before playback was set up.
                    mCamera.getAudioTrack().dataClear();
                }
            }
            try {
                // Any exception from taking a frame is logged and the loop goes on.
                mAuFrame = mCamera.getAudioTrack().removeHead();
            } catch (Exception e) {
                LogUtils.E(TAG_DEBUG, "removeHead----getAudioBuffTime" + "   mAuFrame==null:" + (mAuFrame == null));
                e.printStackTrace();
            }
            // An empty buffer waits 4 ms before the next poll.
            if (mAuFrame == null) {
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                LogUtils.I(TAG_DEBUG, "PlayAudio count < 0" + "  no data");
                continue;
            }
            if (!mCamera.isInitPlayAudio()) {
                LogUtils.E(TAG, "ThreadPlayAudio audioPlay" + " isInitAudioTrack:" + mCamera.isInitPlayAudio());
                continue;
            } else if (mCamera.getAudioTrack().getAudioBuffTime() > 1500) {
                LogUtils.I(TAG_DEBUG, " 超过1.5S开始丢帧");
                continue;
            }
            playAudio(mAuFrame.getPcmBytes(), mAuFrame.getPcmLength(), false);

        }

        // Runs only after stopThread ends the loop, releasing the track this or another thread
        // created.
        audioDev_stop();
        LogUtils.I(TAG, "---ThreadPlayAudio end---");

    }

    public void setListening(boolean isListening) {
        mIsListening = isListening;
    }

    /**
     * Only clears the flag; the loop exits on its next check.
     */
    public void stopThread() {
        bIsRunning = false;
    }

}

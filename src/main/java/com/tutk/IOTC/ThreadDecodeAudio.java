/*
 * Runs a per-channel worker thread that drains the channel's audio frame queue, sets up decoding
 * from the first usable frame, and sends each decoded buffer either to registered audio listeners
 * or to a play thread through the camera's audio track queue. The loop polls the queue, sleeping 4
 * ms when it is empty, and keeps going until stopThread clears the running flag or the channel's
 * threadDecodeAudio field points to another thread. Audio device state lives on the shared Camera
 * (init flag, audio track, echo canceller), so setup happens only while that flag is false, and
 * teardown after the loop releases the track and the echo canceller. Listen status goes to both
 * listener lists at most once a second.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ThreadDecodeAudio extends Thread {
    private final String TAG_DEBUG = "Debug_ThreadDecodeAudio"+ThreadDecodeAudio.class.getSimpleName();
    private final String TAG = "IOTCamera_ThreadDecodeAudio";
    /**
     * Volatile because stopThread is called from another thread and the run loop must see the
     * change on its next check.
     */
    private volatile boolean bIsRunning = true;
    /**
     * Gates playAudio output and whether decoded frames are queued to the audio track;
     * setListening also forwards it to the play thread.
     */
    private boolean mIsListening = false;
    /**
     * Reset at the top of each loop pass and set to true after a successful decode or a playAudio
     * call; its value is what retStartListen reports.
     */
    private boolean isDecode = false;
    /**
     * Last time playAudio reported listen status, used to keep those reports at least 1000 ms
     * apart.
     */
    private long nLastDecodeTimeStamp = 0;
    private AVChannel mAVChannel = null;
    private Camera mCamera = null;
    private com.tutk.ffmpeg.FFmpeg ffmpeg;
    public ThreadDecodeAudio(AVChannel channel, Camera camera){
        mAVChannel = channel;
        mCamera = camera;
        ffmpeg = new com.tutk.ffmpeg.FFmpeg();
    }

    /**
     * Does nothing and returns false when the camera already has audio initialized; otherwise it
     * sets up the camera's AudioProcess decoder with the same parameters (note the different
     * argument order) and returns the result of ffmpeg.h.
     */
    private synchronized boolean audioDev_init(int nSamplerate, int nStereo, int nDatabits, int nCodec_id)
    {
        boolean ret = false;
        if(mCamera.isInitAudio()==false)
        {
            mCamera.getAudioProcess().mDecode.init(nCodec_id,nSamplerate,nDatabits,nStereo);
            ret = ffmpeg.h(nCodec_id, nSamplerate, nDatabits, nStereo);					//初始化音频解码pcm
        }
        return ret;
    }

    /**
     * Runs only when the camera's init flag is set: it stops, releases and detaches the shared
     * audio track, calls ffmpeg.k, drops the decoder reference and clears the flag, so a later
     * thread can set audio up again.
     */
    private synchronized void audioDev_stop()
    {
        if(mCamera.isInitAudio()==true)
        {
            if(mCamera.getAudioTrack() != null){
                mCamera.getAudioTrack().stop();
                mCamera.getAudioTrack().release();
                mCamera.setAudioTrack(null);
            }
            ffmpeg.k();
            ffmpeg = null;
            mCamera.setInitAudio(false);
        }
    }

    /**
     * Needs listening on and both camera and channel present; when AEC is enabled, a recorder
     * exists and this is not playback, the PCM is also passed to the echo canceller's Capture
     * before it is written to the audio track.
     */
    public void playAudio(byte[] pcmByte, int pcmLen, boolean isPlayback) {
        if (mIsListening && mCamera != null && mAVChannel != null) {
            if (mCamera.isUseAEC() && mCamera.getAudioRecord() != null && !isPlayback) {
                // The canceller is created lazily on first use, with the track's sample rate and 8
                // bits for 8-bit PCM or 16 bits otherwise.
                if (mCamera.getAcousticEchoCanceler() == null) {
                    mCamera.setAcousticEchoCanceler(new AcousticEchoCanceler());
                    mCamera.getAcousticEchoCanceler()
                            .Open(mCamera.getAudioTrack().getSampleRate(),
                                    mCamera.getAudioTrack().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
                }
                mCamera.getAcousticEchoCanceler().Capture(pcmByte, pcmLen);
            }
            isDecode = true;
            // Throttles listen-status callbacks to at most one per second while audio keeps
            // arriving.
            if (System.currentTimeMillis() - nLastDecodeTimeStamp > 1000) {
                nLastDecodeTimeStamp = System.currentTimeMillis();
                for (int i = 0; i < mCamera.getmIOTCListeners().size()
                        && i < mCamera.getmIOTCListeners().size(); i++) {
                    mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                }
                for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()
                        && i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                    mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                }
            }
            mCamera.getAudioTrack().write(pcmByte, 0, pcmLen);
        }
    }

    @Override
    public void run() {
        LogUtils.I(TAG, "===ThreadDecodeAudio run===");
        if(mCamera == null){
            LogUtils.E(TAG, "===ThreadDecodeAudio mCamera==null exit===");
            return;
        }
        System.gc();
        AVFrame avFrame = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH mm:ss|SSS");
        sdf.setTimeZone(TimeZone.getDefault());

        long		nLastNoDataTime = 0;
        boolean		bFirst          = true;
        boolean		bInitAudio      = false;
        // Defaults only; the first supported frame overwrites them before any decode happens.
        int			nSamplerate     = 44100;
        int			nDatabits       = 1;
        int			nStereo         = 1;
        int nAudio_get_out_buf_size = 0;
        // Comparing against the channel's current decoder thread lets a replacement thread retire
        // this one without calling stopThread.
        while(bIsRunning == true && this == mAVChannel.threadDecodeAudio)
        {
            isDecode = false;
            int size = 0;
            if(mAVChannel != null){
                AVFrameQueue frameQueue = mAVChannel.AudioFrameQueue;
                if(frameQueue != null)
                    size = frameQueue.getCount();
            }
            if(size > 0)
            {
                // The count check happens first, so a null head is logged and the pass retried.
                avFrame = mAVChannel.AudioFrameQueue.removeHead();
                if(avFrame==null)
                {
                    LogUtils.I(TAG_DEBUG, "ThreadDecodeAudio avFrame == null");
                    continue;
                }

                int nFrameSize = avFrame.getFrmSize();
                if(nFrameSize > 0)
                {
                    mAVChannel.mAudioListenerCodec = avFrame.getCodecId();
                    // Setup runs only once per thread, on the first frame whose codec is supported
                    // while the camera's audio is not yet initialized; for an unsupported codec
                    // bInitAudio stays false and every frame ends up in the logging else branch.
                    if(bFirst==true && mCamera.isInitAudio()==false && AVFrame.MediaCodecSupportCheck(mAVChannel.mAudioListenerCodec))
                    {
                        // flags: bit 1 = 16-bit samples, bit 0 = stereo
                        nSamplerate = AVFrame.getSamplerate(avFrame.getFlags());
                        // For example flags 3 give nDatabits 1 and nStereo 1, so nChannel becomes
                        // 2 and nSampleBit 16.
                        nDatabits   = (avFrame.getFlags() & 2) == 2 ? 1 : 0;
                        nStereo     =  avFrame.getFlags() & 1;

                        int nChannel = (nStereo == 0)?1:2;
                        int nSampleBit = (nDatabits == 0)?8:16;
                        // The local recorder gets the audio format before any decoded frame is
                        // passed to it.
                        if(mCamera.getLocalRecording(mAVChannel.getChannel()) != null){
                            mCamera.getLocalRecording(mAVChannel.getChannel()).setAudioEnvironment(nSamplerate, nChannel, nSampleBit);
                        }
                        bInitAudio = audioDev_init(nSamplerate, nStereo, nDatabits, mAVChannel.mAudioListenerCodec);
                        LogUtils.I(TAG, "ThreadDecodeAudio bInitAudio  == "+bInitAudio+" nSamplerate == " + nSamplerate + " nDatabits == " + nDatabits + " mAVChannel.mAudioListenerCodec == " + mAVChannel.mAudioListenerCodec);
                        int nOutBuf_size = mCamera.getAudioProcess().mDecode.getOutputBufferSize();
                        byte[] nOutBuf = new byte[nOutBuf_size];

                        nAudio_get_out_buf_size = nOutBuf_size == 0 ? 0 : nChannel * nSamplerate *  nSampleBit/8 / nOutBuf_size;

                        if(bInitAudio == true && nOutBuf_size != 0)
                        {
                            bFirst = false;
                        }
                        else
                        {
                            LogUtils.E(TAG, " LiveView bInitAudio == " + bInitAudio+" nOutBuf == "+(nOutBuf == null ? " null ": "" + nOutBuf_size));
                            // A failed init or a zero output buffer size ends the loop, so the
                            // cleanup after it runs and the thread exits.
                            break;
                        }
                    }

                    if(avFrame == null)
                        continue;

                    byte[] frameData = avFrame.frmData;
                    // Frames with no payload are skipped without decoding or status updates.
                    if(frameData==null || frameData.length <= 0){
                        continue;
                    }

                    if(bInitAudio == true) {
                        int ret = -1;
                        // A null result leaves ret at -1, so the frame produces no output and
                        // isDecode stays false.
                        byte[] pDecode = ffmpeg.b(frameData, nFrameSize);

                        if (pDecode != null) {
                            ret = pDecode.length;
                            if(mCamera.getLocalRecording(mAVChannel.getChannel()) != null && mCamera.getLocalRecording(mAVChannel.getChannel()).isRecording()){
                                // For example ret 1280 at 8000 Hz with 16-bit samples gives 1280 /
                                // (1 * 16) = 80.
                                int numSamples = ret/((nSamplerate/8000)*(nDatabits==0?8:16));
                                mCamera.getLocalRecording(mAVChannel.getChannel()).recodeAudioFrame(pDecode,ret, numSamples);
                            }
                        }

                        if(ret >= 0)
                        {
                            // With no audio listener registered, playback goes through
                            // ThreadPlayAudio and the track's frame queue; otherwise the decoded
                            // buffer goes only to the listeners and no play thread is started.
                            if(mCamera.getOnAudioListener()==null && mCamera.getSimpleOnAudioListener()==null) {
                                if (mAVChannel.mThreadPlayAudio == null) {
                                    mAVChannel.mThreadPlayAudio = new ThreadPlayAudio(mCamera, mAVChannel, nSamplerate, nStereo, nDatabits);
                                    mAVChannel.mThreadPlayAudio.setListening(mIsListening);
                                    mAVChannel.mThreadPlayAudio.start();
                                } else if (!(mAVChannel.mThreadPlayAudio.isAlive())) {
                                    if(mCamera.getAudioTrack() != null){
                                        mCamera.getAudioTrack().dataClear();
                                        mCamera.setAudioTrack(null);
                                    }
                                    LogUtils.I(TAG, "ThreadDecodeAudio audio 当播放线程异常退出时清掉播放队列，重新启动播放声音线程");
                                    mAVChannel.mThreadPlayAudio = new ThreadPlayAudio(mCamera, mAVChannel, nSamplerate, nStereo, nDatabits);
                                    mAVChannel.mThreadPlayAudio.setListening(mIsListening);
                                    mAVChannel.mThreadPlayAudio.start();
                                    continue;
                                }
                                if (mCamera.getAudioTrack() != null && mIsListening) {
                                    if(pDecode.length < ret)
                                        continue;
                                    // The queued frame gets its own copy, sized exactly to ret.
                                    byte[] tmpData = new byte[ret];
                                    System.arraycopy(pDecode, 0, tmpData, 0, ret);
                                    mCamera.getAudioTrack().addAuFrame(new IOTCAudioTrack.AuFrame(tmpData, ret));
                                }
                            }else{
                                if(mCamera.getOnAudioListener()!=null) {
                                    mCamera.getOnAudioListener().didRecvAudioOutput(pDecode, ret, mAVChannel.getChannel());
                                }
                                if(mCamera.getSimpleOnAudioListener()!=null) {
                                    mCamera.getSimpleOnAudioListener().didRecvAudioOutput(pDecode, ret, mAVChannel.getChannel());
                                }
                            }

                            int nChannel = (nStereo == 0)?1:2;
                            int nSampleBit = (nDatabits == 0)?8:16;
                            nAudio_get_out_buf_size = ret == 0 ? 0 : nChannel * nSamplerate *  nSampleBit/8 / ret;
                            isDecode = true;
                        }
                    }
                    else
                    {
                        LogUtils.E(TAG, "ThreadDecodeAudio audio bInitAudio:" + bInitAudio
                                + "   mAudioListenerCodec:" + mAVChannel.mAudioListenerCodec + "   bFirst:" + bFirst);
                        continue;
                    }
                }

                // Drops the payload reference once the frame has been handled.
                if(avFrame!=null){
                    avFrame.frmData = null;
                    avFrame = null;
                }

                // Reports a failed or skipped decode to both listener lists, at most once per
                // second.
                if(isDecode == false) {
                    if (System.currentTimeMillis() - nLastNoDataTime > 1000) {
                        nLastNoDataTime = System.currentTimeMillis();
                        for (int i = 0; i < mCamera.getmIOTCListeners().size()
                                && i < mCamera.getmIOTCListeners().size(); i++) {
                            mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                        }
                        for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()
                                && i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                            mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                        }
                    }
                }
            }
            else
            {
                // An empty queue reports not-decoding at most once per second, then sleeps 4 ms so
                // polling does not spin the CPU.
                if (System.currentTimeMillis() - nLastNoDataTime > 1000) {
                    nLastNoDataTime = System.currentTimeMillis();
                    for (int i = 0; i < mCamera.getmIOTCListeners().size()
                            && i < mCamera.getmIOTCListeners().size(); i++) {
                        mCamera.getmIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                    }
                    for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()
                            && i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                        mCamera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(mCamera, mAVChannel.getChannel(), isDecode);
                    }
                }
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.E(TAG_DEBUG, "ThreadDecodeAudio audio no Data");
            }
        }
        // Shared audio resources are released only here, after the loop ends by stop, replacement
        // or failed init.
        audioDev_stop();
        if(mCamera.getAcousticEchoCanceler() != null){
            mCamera.getAcousticEchoCanceler().close();
            mCamera.setAcousticEchoCanceler(null);
        }
        LogUtils.I(TAG, "===ThreadDecodeAudio exit===");
    }

    /**
     * Also forwards the flag to the channel's play thread when one exists, so both threads gate
     * output the same way.
     */
    public void setListening(boolean isListening)
    {
        mIsListening = isListening;
        if(mAVChannel.mThreadPlayAudio != null)
            mAVChannel.mThreadPlayAudio.setListening(isListening);
    }

    /**
     * Only clears the flag; the loop exits at its next condition check, which comes after at most
     * one frame or one 4 ms sleep.
     */
    public void stopThread()
    {
        bIsRunning = false;
    }

}

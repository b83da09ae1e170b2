/*
 * Runs a thread that encodes queued PCM audio and streams it to the device over a separate channel
 * on the camera's session. First, run() takes a free IOTC channel and sends SPEAKERSTART carrying
 * that channel index. It then starts an AV server on the channel, reports the outcome to both
 * listener lists and sets up the FFmpeg encoder for the channel's speak codec. Producers call
 * add() from any thread, and the loop takes entries in FIFO order, encodes each one and sends it
 * with a frame header. Use start() rather than calling run() directly, because start() sets the
 * running flag. stopThread() clears that flag, and the end of run() releases the encoder, stops
 * the server and turns the channel off.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;

public class ThreadSendAudioForAEC extends Thread {

	/**
	 * Used only until run() replaces it with the rate derived from the channel's sample rate.
	 */
	private static final int SAMPLE_RATE_IN_HZ_DEFAULT = 8000;

	private final String TAG = "IOTCamera_ThreadSendAudioForAEC";

	/**
	 * Allocated from the encoder's output size once setup succeeds, then replaced by each array
	 * that encodeAudio returns.
	 */
	private byte[] outBuffer;

	private int     mAudioSample_rate = SAMPLE_RATE_IN_HZ_DEFAULT;
	/**
	 * Code packed into the frame-info flags byte; stays 3 until run() asks the camera's encoder
	 * for it.
	 */
	private int     mAudioSample = 3;
	/**
	 * Volatile so that a stopThread() call on another thread is seen by the send loop.
	 */
	private volatile boolean       m_bIsRunning = false;
	private AVChannel     mAVChannel = null;
	private Camera        mCamera = null;

	/**
	 * FIFO queue shared by add() callers and the run loop; every access locks the list itself.
	 */
	private ArrayList<SendAudioInfo> list = new ArrayList<SendAudioInfo>();
	private FFmpeg ffmpeg;

	public ThreadSendAudioForAEC(AVChannel av, Camera camera) {
		mAVChannel = av;
		mCamera = camera;
		ffmpeg  = new FFmpeg();
	}


	/**
	 * The flags byte puts the sample code above the two low bits and sets bit 1, so with
	 * mAudioSample 3 it is (3 << 2) | 2 = 14. The timestamp is milliseconds cast to int, and 16 is
	 * passed as the frame-info length. The call relies on avIndexForSendAudio having been set by
	 * run().
	 */
	private void sendAudioData(int audioCodec, byte[] audioData, int length) {
		byte[] frameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short) audioCodec,
				(byte) ((mAudioSample << 2) | 2 | 0), (byte) 0, (byte) 0,
				(int) System.currentTimeMillis());

		AVAPIs.avSendAudioData(avIndexForSendAudio, audioData, length, frameInfo, 16);
	}

	/**
	 * Safe to call from any thread; the loop removes entries in the order they were added.
	 */
	public void add(SendAudioInfo info){

		synchronized (list) {
			list.add(info);
		}

	}

	/**
	 * AV server index for sending; -1 whenever no server is running, which the cleanup code
	 * checks.
	 */
	private int avIndexForSendAudio = -1;
	/**
	 * IOTC channel taken from the session; -1 when none is held.
	 */
	private int chIndexForSendAudio = -1;

	@Override
	public void run() {
		super.run();
		LogUtils.I(TAG, "=== ThreadSendAudioForAEC start" +"    mAVChannel:"+mAVChannel.getChannel());
		// Without a session nothing is allocated; listeners are told and the thread ends. The
		// second list receives chIndexForSendAudio, which is still -1 at this point.
		if (mCamera.getSID() < 0) {
			for(int j=0; j< mCamera.getmIOTCListeners().size() && j < mCamera.getmIOTCListeners().size(); j++ ){
				InterfaceCtrl.IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(j);
				LogUtils.E(TAG, "[retStartChannel]-1-mSID = "+ mCamera.getSID());
				l.retStartChannel(mCamera, mAVChannel.getChannel(), mCamera.getSID());

			}
			for(int j=0; j< mCamera.getSimpleIRegisterIOTCListeners().size() && j < mCamera.getSimpleIRegisterIOTCListeners().size(); j++ ){
				InterfaceCtrl.SimpleIRegisterIOTCListener l = mCamera.getSimpleIRegisterIOTCListeners().get(j);
				LogUtils.E(TAG, "[retStartChannel]-2-chIndexForSendAudio = "+ chIndexForSendAudio);
				l.retStartChannel(mCamera, mAVChannel.getChannel(), chIndexForSendAudio);

			}

			LogUtils.I(TAG, "=== ThreadSendAudio exit because SID < 0 ===");
			return;
		}


		chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(mCamera.getSID());
		// No free channel: both listener lists receive the negative index before the thread ends.
		if (chIndexForSendAudio < 0) {
			for(int j=0; j< mCamera.getmIOTCListeners().size() && j < mCamera.getmIOTCListeners().size(); j++ ){
				InterfaceCtrl.IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(j);
				LogUtils.E(TAG, "[retStartChannel]-2-chIndexForSendAudio = "+ chIndexForSendAudio);
				l.retStartChannel(mCamera, mAVChannel.getChannel(), chIndexForSendAudio);
			}
			for(int j=0; j< mCamera.getSimpleIRegisterIOTCListeners().size() && j < mCamera.getSimpleIRegisterIOTCListeners().size(); j++ ){
				InterfaceCtrl.SimpleIRegisterIOTCListener l = mCamera.getSimpleIRegisterIOTCListeners().get(j);
				LogUtils.E(TAG, "[retStartChannel]-2-chIndexForSendAudio = "+ chIndexForSendAudio);
				l.retStartChannel(mCamera, mAVChannel.getChannel(), chIndexForSendAudio);
			}

			LogUtils.I(TAG, "=== ThreadSendAudio exit becuase no more channel for connection ===");
			return;
		}
		if(mAVChannel == null){
			LogUtils.I(TAG, "=== ThreadSendAudio mAVChannel==null===");
			return ;
		}
		// Both the effective sample rate and the packed sample code come from the camera's encoder
		// for the channel's rate.
		int samplerate = mAVChannel.getSampleRate();
		mAudioSample_rate = mCamera.getAudioProcess().mEncode.getAudioSampleRate(samplerate);
		mAudioSample = mCamera.getAudioProcess().mEncode.getAudioSample(samplerate);

		// Sent before avServStart2 so that the device learns which channel index the audio server
		// will use.
		mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));

		LogUtils.I(TAG, "start avServerStart(" + mCamera.getSID() + ", " + chIndexForSendAudio + ") mAudioSample_rate = " + mAudioSample_rate + " mAudioSample = " + mAudioSample);
		String username = new String();
		String password = new String();
		int timeout_sec = 10;

		avIndexForSendAudio = AVAPIs.avServStart2(mCamera.getSID(), username, password, timeout_sec, 0, chIndexForSendAudio);

		// Listeners get the channel index before the server result is checked, so they are
		// notified even if the start fails below.
		for(int j=0; j< mCamera.getmIOTCListeners().size() && j < mCamera.getmIOTCListeners().size(); j++ ){
			InterfaceCtrl.IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(j);
			LogUtils.E(TAG, "[retStartChannel]-2-chIndexForSendAudio = "+ chIndexForSendAudio);
			l.retStartChannel(mCamera, mAVChannel.getChannel(), chIndexForSendAudio);

		}
		for(int j=0; j< mCamera.getSimpleIRegisterIOTCListeners().size() && j < mCamera.getSimpleIRegisterIOTCListeners().size(); j++ ){
			InterfaceCtrl.SimpleIRegisterIOTCListener l = mCamera.getSimpleIRegisterIOTCListeners().get(j);
			LogUtils.E(TAG, "[retStartChannel]-2-chIndexForSendAudio = "+ chIndexForSendAudio);
			l.retStartChannel(mCamera, mAVChannel.getChannel(), chIndexForSendAudio);
		}


		// On failure the channel is released and both indices are reset, so stopThread() and the
		// later cleanup skip them.
		if (avIndexForSendAudio < 0) {
			LogUtils.I(TAG, "false avServerStart(" + mCamera.getSID() + ", " + chIndexForSendAudio + ") : " + avIndexForSendAudio);
			if (chIndexForSendAudio >= 0)
				IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSID(), chIndexForSendAudio);
			avIndexForSendAudio = -1;
			chIndexForSendAudio = -1;
			return ;
		} else {
			LogUtils.I(TAG, "true avServerStart(" + mCamera.getSID() + ", " + chIndexForSendAudio + ") : " + avIndexForSendAudio);
		}

			mCamera.getAudioProcess().mEncode.setAudioSizePCM(512, 512);

			LogUtils.E(TAG,"ThreadSendAudioFor Codec = "+ mAVChannel.mAudioSpeakCodec);

			mCamera.getAudioProcess().mEncode.init(mAVChannel.mAudioSpeakCodec, mAudioSample_rate, 1, 0);



		boolean isEncInit=ffmpeg.initAudioEncoder(mAVChannel.mAudioSpeakCodec, mAudioSample_rate, 1, 0);




					LogUtils.I(TAG, "isEncInit = " + isEncInit + "Audio Codec = " + mAVChannel.mAudioSpeakCodec + ", Sample Rate = " + mAudioSample_rate);
					// On encoder failure, listeners receive -99 and setup is undone: stop the
					// server, send SPEAKERSTOP, then turn the channel off.
					if(!isEncInit) {
						for(int j=0; j< mCamera.getmIOTCListeners().size() && j < mCamera.getmIOTCListeners().size(); j++ ){
							InterfaceCtrl.IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(j);
							LogUtils.E(TAG, "[retStartChannel]-4-99");
							l.retStartChannel(mCamera, mAVChannel.getChannel(), -99);

						}
						for(int j=0; j< mCamera.getSimpleIRegisterIOTCListeners().size() && j < mCamera.getSimpleIRegisterIOTCListeners().size(); j++ ){
							InterfaceCtrl.SimpleIRegisterIOTCListener l = mCamera.getSimpleIRegisterIOTCListeners().get(j);
							LogUtils.E(TAG, "[retStartChannel]-4-99");
							l.retStartChannel(mCamera, mAVChannel.getChannel(), -99);

						}
						LogUtils.E(TAG, "Can not find this encode format ( " + mAVChannel.mAudioSpeakCodec + ")");
						AVAPIs.avServStop(avIndexForSendAudio);
						mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));
						IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSID(), chIndexForSendAudio);
						avIndexForSendAudio = -1;
						chIndexForSendAudio = -1;
						return;

					}




		outBuffer = new byte[ mCamera.getAudioProcess().mEncode.getOutputBufferSize() ];


		while(m_bIsRunning){

			SendAudioInfo info;
			// Only the removal happens under the lock, so add() is not blocked while an entry is
			// being encoded and sent.
			synchronized (list) {
				if(list.size() <= 0)
					continue;
				info = list.remove(0);
			}
			if(info == null)
				continue;

			sendAudio(info.pcmBytes, info.length);

		}


		// Runs once the flag is cleared; the server and channel are released only if their indices
		// are still valid.
		ffmpeg.releaseAudioEncoder();
		ffmpeg=null;

		if (avIndexForSendAudio >= 0)
			AVAPIs.avServStop(avIndexForSendAudio);
		if (chIndexForSendAudio >= 0)
			IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSID(), chIndexForSendAudio);
		avIndexForSendAudio = -1;
		chIndexForSendAudio = -1;

		LogUtils.I(TAG, "===ThreadSendAudio exit===" +" mAVChannel:"+mAVChannel.getChannel());
	}


	/**
	 * Nothing is sent when the encoder returns null or an empty array.
	 */
	public void sendAudio(byte[] data,int length){
		if(data == null || mCamera == null){
			return ;
		}

		outBuffer=ffmpeg.encodeAudio(data,length);
		if ((outBuffer != null) && (outBuffer.length > 0)) {
			sendAudioData(mAVChannel.mAudioSpeakCodec, outBuffer, outBuffer.length);
		}

	}



	@Override
	public void start() {

		// The flag is set before the thread starts, so the loop's first check already sees true.
		m_bIsRunning = true;
		super.start();
	}


	/**
	 * SPEAKERSTOP is sent only while both the session and the channel are valid. Clearing the flag
	 * lets run() finish its own cleanup on the worker thread.
	 */
	public void stopThread() {
		if (mCamera.getSID() >= 0  && chIndexForSendAudio >= 0) {
			AVAPIs.avServExit(mCamera.getSID(), chIndexForSendAudio);
			mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));
		}
		m_bIsRunning = false;
	}
}

/*
 * Captures microphone audio on a background thread and streams it to a connected camera over a
 * TUTK AV channel. run() checks the camera session and picks an IOTC channel: it reuses the AV
 * channel's index when avservchannel is 1, or otherwise takes a free channel and starts its own AV
 * server on it. It then sends a speaker-start control message, sets up mEncode, ffmpeg and the
 * AudioRecord shared through Camera, and loops reading PCM. Each read goes either to the camera's
 * audio listeners or to sendAudio, which applies echo cancellation and noise-suppression gating
 * before sendAudioData adds a frame header. stopThread() clears the volatile running flag, after
 * which run() releases the recorder, echo canceller and AV resources; listeners learn the startup
 * outcome through retStartChannel.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterIOTCListener;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;
import com.tutk.webrtc.NoiseSuppressor;

import java.util.ArrayList;

public class ThreadSendAudio extends Thread {
	private final String TAG="ThreadSendAudio";
	private final String TAG_DEBUG ="Debug_ThreadSendAudio"+ThreadSendAudio.class.getSimpleName();
	
	private AVChannel mAVChannel;
	/* audio used */
	private volatile boolean bIsRunning = true;
	
	/**
	 * Set just before the read loop from the noise suppressor's answer for the recorder's sample
	 * rate; while false, sendAudio never consults the suppressor.
	 */
	private boolean supportNS = false;
	/**
	 * Selects resend = 1 in the AVAPI3 start config, or avServStart3 instead of avServStart2 on
	 * the older start path.
	 */
	private boolean isResend = false;
	
	private FFmpeg ffmpeg;
	
	/**
	 * Bytes per AudioRecord read when positive; zero or negative falls back to the encoder's input
	 * buffer size.
	 */
	private int captureSize;
	
	private final int SAMPLE_RATE_IN_HZ_DEFAULT = 8000;
	
	/**
	 * -1 means no server is running; every cleanup path tests >= 0 before calling avServStop, and
	 * it is only assigned when avservchannel is 0.
	 */
	private int avIndexForSendAudio = -1;	// avIndex
	/**
	 * Holds either a free IOTC channel taken in run() or, when avservchannel is 1, the AV
	 * channel's existing index; only the first kind is switched off on exit.
	 */
	private int chIndexForSendAudio = -1;   // IOTC channel ID
	private int mAudioSample_rate = SAMPLE_RATE_IN_HZ_DEFAULT;  // default sampling rate is 8k
	/**
	 * Goes into bits 2 and up of the frame flags byte; the default 3 is replaced in run() from the
	 * channel's sample-rate setting.
	 */
	private int mAudioSample = 3;
	/**
	 * With 0 this thread starts its own AV server and sends through avIndexForSendAudio; with 1 it
	 * sends through chIndexForSendAudio directly and starts no server.
	 */
	private int avservchannel;
	
	private Camera mCamera = null;
	private NoiseSuppressor noiseSuppressor = null;
	
	private byte[] outBuffer = null;
	
	/**
	 * Clipping bounds for amplifyPCMData, a little inside the full 16-bit range.
	 */
	short SHRT_MAX = 32512;
	short SHRT_MIN = -32512;

	private ArrayList<Object> identity_list;
	
	public ThreadSendAudio(AVChannel ch, Camera camera, boolean resend, int capturesize) {
		this.mAVChannel =  ch;
		this.mCamera = camera;
		this.isResend = resend;
		this.captureSize = capturesize;
		ffmpeg = new FFmpeg();
		identity_list = new ArrayList<Object>();
	}

	/**
	 * Scales each little-endian 16-bit sample by rate and clamps it to ±32512, e.g. sample 1000
	 * with rate 2.0 becomes 2000. For any bitRate other than 16 it returns a zero-filled array of
	 * len bytes.
	 */
	private byte[] amplifyPCMData(byte[] pcmBuf, int len, int bitRate, float rate) { 
		byte[] out = new byte[len]; 
		if (16 == bitRate) { 
			for (int i = 0; i < len; i += 2) { 
				short temp = getShort(pcmBuf, i); 
				temp *= rate; 
				if (temp < SHRT_MIN) { // 防止爆音 
					temp = SHRT_MIN; 
				} else if (temp > SHRT_MAX) { 
					temp = SHRT_MAX; 
				} 
				out[i] = (byte) (temp & 0xff); 
				out[i + 1] = (byte) ((temp >> 8) & 0xff); 
			} 
		} 
		return out; 
	} 

	/** 
	 * 按小端序从 buf 中读取一个 short 值 
	 * @param offset buf中待取数据的起始位置 
	 */ 
	private short getShort(byte[] buf, int offset) { 
		// The low byte is masked to 0..255 and the high byte is sign-extended by the shift, so
		// bytes 0x34,0x12 give 4660 and 0xFF,0xFF give -1.
		return (short) ((buf[offset] & 0xff) | (buf[offset + 1] << 8)); 
	}
	
	private void sendAudioData(int AudioType, byte[] audioData, int dataSize) {
		int result;
		int sample_bit = 1; // 16-bit samples
		byte FrameInfo[];

		// prepare the audio data frame information
		int ftype_samplebit_channel = 0 & 0xffffffff;  // store audio codec id
		// Custom format packs audioFormat into bit 1 and channelConfig into bit 0; e.g.
		// audioFormat 1, mAudioSample 3, channelConfig 0 gives 2 | 12 = 14.
		if ( mAVChannel.isCustomFormat ) {
			ftype_samplebit_channel |= (mAVChannel.audioFormat << 1);
			ftype_samplebit_channel |= (mAudioSample << 2);
			ftype_samplebit_channel |= mAVChannel.channelConfig;
		} else {
			// Default path: with mAudioSample 3 the flags are (3 << 2) | (1 << 1) | 0 = 14, the
			// same byte as the custom 16-bit mono case.
			ftype_samplebit_channel |= (mAudioSample << 2);
			ftype_samplebit_channel |= (sample_bit << 1);	//  sampling bit
			ftype_samplebit_channel |= 0x00;  // channel number
		}
		// The timestamp is the wall-clock time in milliseconds truncated to int.
		FrameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short)AudioType, (byte)ftype_samplebit_channel, (byte) 0, (byte) 0, (int)System.currentTimeMillis());		
		// audio codec
		result = avservchannel == 0 ? AVAPIs.avSendAudioData(avIndexForSendAudio, audioData, dataSize, FrameInfo, 16) : AVAPIs.avSendAudioData(chIndexForSendAudio, audioData, dataSize, FrameInfo, 16);
		// On -20006 the buffer of the same index used for the send is reset; the frame itself is
		// not sent again.
		if ( result == -20006 ) {
			int resultBuff = avservchannel == 0 ? AVAPIs.avServResetBuffer(avIndexForSendAudio, 1, 30) : AVAPIs.avServResetBuffer(chIndexForSendAudio, 1, 30);
			LogUtils.E(TAG,"avServResetBuffer resetResult = " + resultBuff);
		}
	} 
	
	@Override
	public void run() {

        LogUtils.I(TAG,"=====ThreadSendAudio start ===");

		// These two early exits return without notifying any listener.
		if (mCamera == null) {
			LogUtils.E(TAG,"===ThreadSendAudio mCamera==null exit===");
			return;
		}
		if (mAVChannel == null) {
        	LogUtils.E(TAG,"=== ThreadSendAudio mAVChannel==null===");
			return;
		}

		// With no valid session, every registered listener of both kinds receives the negative SID
		// as the start result.
		if (mCamera.getSID() < 0) {
		    for (int i = 0 ; i < mCamera.getmIOTCListeners().size() && (i < this.mCamera.getmIOTCListeners().size()) ; i++)
			{
				IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
				listener.retStartChannel(mCamera,mAVChannel.getChannel(), mCamera.getSID());
			}

			for (int i = 0 ; i < mCamera.getSimpleIRegisterIOTCListeners().size() && (i < this.mCamera.getSimpleIRegisterIOTCListeners().size()) ; i++)
			{
				SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
				listener.retStartChannel(mCamera,mAVChannel.getChannel(), mCamera.getSID());
			}
			
            LogUtils.I(TAG,"=== ThreadSendAudio exit because SID < 0 ==="+mCamera.getSID());
			return;
		}

		// Read once per run; the index choice, server start, cleanup and sendAudioData all branch
		// on this value.
		avservchannel = mAVChannel.getAvservchannel();
		int sampleRate = mAVChannel.getSampleRate();
		mAudioSample_rate = mCamera.getAudioProcess().mEncode.getAudioSampleRate(sampleRate);
        mAudioSample= mCamera.getAudioProcess().mEncode.getAudioSample(sampleRate);
		LogUtils.E(TAG,"avservchannel = "+avservchannel);
		// when avservchannel is 1, reuse the AV channel's index
		
		if (1 == avservchannel ) {
			// Reuses the AV channel's own index, so no AV server is started and the channel is not
			// switched off later.
			chIndexForSendAudio = mAVChannel.getAVIndex();
            LogUtils.I(TAG,"SID = " + mCamera.getSID() + ", 1 chIndexForSendAudio = " + chIndexForSendAudio);
        } else {
			// A negative result here means the session has no free channel.
			chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(mCamera.getSID());
            LogUtils.I(TAG,"SID = " + mCamera.getSID() + ", 2 chIndexForSendAudio = " + chIndexForSendAudio);
        }
		// Listeners receive the negative channel index itself as the start result.
		if (chIndexForSendAudio < 0) {

		    for (int i = 0 ; i < mCamera.getmIOTCListeners().size() && (i < this.mCamera.getmIOTCListeners().size()) ; i++)
			{
				IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
				listener.retStartChannel(mCamera,mAVChannel.getChannel(), chIndexForSendAudio);
			}

			for (int i = 0 ; i < mCamera.getSimpleIRegisterIOTCListeners().size() && (i < this.mCamera.getSimpleIRegisterIOTCListeners().size()) ; i++)
			{
				SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
				listener.retStartChannel(mCamera,mAVChannel.getChannel(), chIndexForSendAudio);
			}
			
			LogUtils.E(TAG,"=== ThreadSendAudio exit becuase no more channel for connection ===");
			return;
		}
		
		// The speaker-start control message carries chIndexForSendAudio and goes out before any AV
		// server is started on that channel.
		this.mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));

		// i is still 0 when passed to avServStart3 and is later reused as a loop counter.
		int i = 0;
		LogUtils.I(TAG,"start avServerStart(" + mCamera.getSID() + ", " + chIndexForSendAudio + ") mAudioSample_rate = "+mAudioSample_rate+" mAudioSample = "+ mAudioSample);

		if (0 == avservchannel ) {
			String account=new String();
			String password = new String();
			// AVAPI3 starts the server from a config object with callback handlers; otherwise the
			// older start calls take account, password, a 10-second timeout and the channel.
			if (Camera.isAVAPI3) {
				// AVAPI start
				St_AVServStartInConfig stAvServStartInConfig = new St_AVServStartInConfig();
				St_AVServStartOutConfig stAvServStartOutConfig = new St_AVServStartOutConfig();
				stAvServStartInConfig.iotc_session_id = mCamera.getSID();
				stAvServStartInConfig.iotc_channel_id = chIndexForSendAudio;
				// The AVAPI3 start uses a 30-second timeout.
				stAvServStartInConfig.timeout_sec = 30;
				// server type
				stAvServStartInConfig.server_type = 0x00;

				if (isResend) {
					stAvServStartInConfig.resend = 1;
				} else {
					stAvServStartInConfig.resend = 0;
				}

                // Security mode is stored per device UID plus channel number; 2 is used when
                // nothing has been saved.
                int sp_security_mode = (int) SPUtil.get(Camera.SP_SECURITY_MODE + mCamera.getDevUID() + mAVChannel.getChannel(), 2);
				stAvServStartInConfig.security_mode = sp_security_mode;

				// password check
				PasswordAuthHandler password_auth_handler = new PasswordAuthHandler();
				stAvServStartInConfig.password_auth = password_auth_handler;

				// server token
				TokenAuthHandler token_auth_handler = new TokenAuthHandler();
				stAvServStartInConfig.token_auth = token_auth_handler;

				// server talk new login
                TokenRequestHandler token_request_handler = new TokenRequestHandler();
                stAvServStartInConfig.token_request = token_request_handler;
        
                // server talk logout
                TokenDeleteHandler token_delete_handler = new TokenDeleteHandler();
                stAvServStartInConfig.token_delete = token_delete_handler;
        
                // server talk id provider
                IdentityArrayRequestHandler identity_handler = new IdentityArrayRequestHandler();
                stAvServStartInConfig.identity_array_request = identity_handler;
        
                // server talk ability provider
                AbilityRequestHandler ability_handler = new AbilityRequestHandler();
                stAvServStartInConfig.ability_request = ability_handler;

                // server change password notify
                ChangePasswordHandler change_password_handler = new ChangePasswordHandler();
                stAvServStartInConfig.change_password_request = change_password_handler;
                //custom command handler
                stAvServStartInConfig.json_request = new JsonRequestHandler();
                
				// The returned AV index, or a negative error, feeds both the listener notification
				// and the failure check below.
				avIndexForSendAudio = AVAPIs.avServStartEx(stAvServStartInConfig, stAvServStartOutConfig);
                LogUtils.I(TAG,"start avServerStart--securtyMode:"+sp_security_mode);
			} else {
				if (isResend) {
					avIndexForSendAudio = AVAPIs.avServStart3(mCamera.getSID(), account, password, 10, i, chIndexForSendAudio, mCamera.getTalkResend());
				} else {
					avIndexForSendAudio = AVAPIs.avServStart2(mCamera.getSID(), account, password, 10, 0, chIndexForSendAudio);
				}
			} 
			
			LogUtils.I(TAG_DEBUG,"[AVAPIs.avServStart]"+"-chIndexForSendAudio = " + chIndexForSendAudio + ", avIndexForSendAudio = " + avIndexForSendAudio+" ,  mAudioSpeakCodec:"+mAVChannel.mAudioSpeakCodec);

			// send audio channel state changed
		    for (i = 0 ; i < mCamera.getmIOTCListeners().size() && (i < this.mCamera.getmIOTCListeners().size()) ; i++)
			{
				// Listeners get the server-start result even when it is negative, before the
				// failure branch runs.
				IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
				listener.retStartChannel(mCamera,mAVChannel.getChannel(), avIndexForSendAudio);
			}

			for (i = 0 ; i < mCamera.getSimpleIRegisterIOTCListeners().size() && (i < this.mCamera.getSimpleIRegisterIOTCListeners().size()) ; i++)
			{
				SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
				listener.retStartChannel(mCamera,mAVChannel.getChannel(), avIndexForSendAudio);
			}

			if (avIndexForSendAudio < 0) {
				// Only a channel taken with IOTC_Session_Get_Free_Channel is switched off; both
				// indexes are reset to -1 so later cleanup skips them.
				if (chIndexForSendAudio >= 0 &&  0 == avservchannel) {
					IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSID(), chIndexForSendAudio);
				}
				
				avIndexForSendAudio = -1;
				chIndexForSendAudio = -1;

				return;
			}
		}

		// 512 is passed to setAudioSizePCM as both of its sizes before mEncode is initialised.
		int buffSize = 512;

		mCamera.getAudioProcess().mEncode.setAudioSizePCM(buffSize, buffSize);

		boolean isEncInit;
        Log.i(TAG,"======= isCustomFormat = " + mAVChannel.isCustomFormat);
        if ( mAVChannel.isCustomFormat ) {
			mCamera.getAudioProcess().mEncode.init(mAVChannel.mAudioSpeakCodec, mAudioSample_rate,  mAVChannel.audioFormat, mAVChannel.channelConfig);
		    isEncInit = ffmpeg.j(mAVChannel.mAudioSpeakCodec, mAudioSample_rate,  mAVChannel.audioFormat, mAVChannel.channelConfig);
		} else {
			// Arguments 1 and 0 match the 16-bit mono mapping used for the custom recorder below,
			// and the non-custom recorder is mono 16-bit as well.
			mCamera.getAudioProcess().mEncode.init(mAVChannel.mAudioSpeakCodec, mAudioSample_rate, 1, 0);	//  encode audio format
            isEncInit = ffmpeg.j(mAVChannel.mAudioSpeakCodec, mAudioSample_rate, 1, 0);
		}
        LogUtils.I(TAG,"isEncInit = " + isEncInit + "Audio Codec = " + mAVChannel.mAudioSpeakCodec + ", Sample Rate = " + mAudioSample_rate);

		// Listeners receive -99 when the encoder cannot be set up. The server and channel opened
		// above are released on this exit path.
		if ( !isEncInit ) {

			for (int j = 0 ; j < mCamera.getmIOTCListeners().size() && (j < this.mCamera.getmIOTCListeners().size()) ; j++)
			{
				IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(j);
				listener.retStartChannel(mCamera, mAVChannel.getChannel(), -99);
			}

			for (int j = 0 ; j < mCamera.getSimpleIRegisterIOTCListeners().size() && (j < this.mCamera.getSimpleIRegisterIOTCListeners().size()) ; j++)
			{
				SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(j);
				listener.retStartChannel(mCamera, mAVChannel.getChannel(), -99);
			}

			LogUtils.E(TAG,"Can not find this encode format ( " + mAVChannel.mAudioSpeakCodec+"), -99");

			if (avIndexForSendAudio >= 0) {
				AVAPIs.avServStop(avIndexForSendAudio);
			}
			if (chIndexForSendAudio >= 0) {
				// As in stopThread(), a speaker-stop message is sent whenever a channel index was
				// obtained, whichever avservchannel mode is active.
				mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));
				if (0 == avservchannel) {
					IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSID(), chIndexForSendAudio);
				}
			}
			avIndexForSendAudio = -1;
			chIndexForSendAudio = -1;

			return;
		}

		// start to send audio
		if (mCamera.getAudioRecord() == null) {

            // A recorder already held by Camera is reused as is, so the format chosen here applies
            // only when a new one is created.
            if ( mAVChannel.isCustomFormat ) {
                int channelConfig;
                if ( mAVChannel.channelConfig == 0 ) {
                    channelConfig = AudioFormat.CHANNEL_IN_MONO;
                } else {
                    channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                }
                // audioFormat 1 maps to 16-bit PCM and any other value to 8-bit; channelConfig 0
                // maps to mono and any other value to stereo.
                int audioFormat = (1 == mAVChannel.audioFormat )?AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT;
                // The recorder's buffer is the platform minimum for the chosen rate, channel
                // layout and encoding.
                mCamera.setAudioRecord( new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mAudioSample_rate, channelConfig, audioFormat,
                        AudioRecord.getMinBufferSize(mAudioSample_rate,  channelConfig, audioFormat)) );
            } else {
                mCamera.setAudioRecord( new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mAudioSample_rate, 
                		AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        AudioRecord.getMinBufferSize(mAudioSample_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) );
            }
            // Only a newly created recorder is started here; a reused one is left in whatever
            // state it already has.
            mCamera.getAudioRecord().startRecording();
        }

		// With captureSize 640 each read asks for 640 bytes; with captureSize 0 the size comes
		// from mEncode.getInputBufferSize().
		int inputbuffsize = captureSize > 0?captureSize:mCamera.getAudioProcess().mEncode.getInputBufferSize();
		byte[] inBuffer = new byte[inputbuffsize];
		LogUtils.I(TAG,"captureSize = " + captureSize + ", inBuffer = " + inputbuffsize);
		int readedSize = 0;
		// Preallocated from the encoder's output size, but sendAudio replaces this field with
		// whatever array ffmpeg.a returns.
		outBuffer = new byte[mCamera.getAudioProcess().mEncode.getOutputBufferSize()];

        noiseSuppressor = new NoiseSuppressor();
        // Keyed on the recorder's actual sample rate, which can differ from mAudioSample_rate when
        // Camera already held a recorder.
        supportNS = noiseSuppressor.a(mCamera.getAudioRecord().getSampleRate());

		while (bIsRunning) {

			if ( !isEncInit )
				continue;

			// Zero or negative read results are skipped without any pause, and the loop reads
			// again until bIsRunning turns false.
			readedSize = mCamera.getAudioRecord().read(inBuffer, 0, inputbuffsize);

			if ( readedSize <= 0 ) {
				continue;
			}

			// If either audio listener is registered, raw PCM goes only to the listeners and
			// nothing is sent here; they can pass it on through sendAudio.
			if ((null == mCamera.getOnAudioListener())&&(null == mCamera.getSimpleOnAudioListener())) {
				sendAudio(inBuffer, readedSize, false);
			} else {

				if (null != mCamera.getOnAudioListener())
					mCamera.getOnAudioListener()
							.didSendAudioOutput(inBuffer, readedSize, mAVChannel.mAudioSpeakCodec, mAVChannel.getChannel());
				if (null != mCamera.getSimpleOnAudioListener())
					mCamera.getSimpleOnAudioListener()
							.didSendAudioOutput(inBuffer, readedSize,mAVChannel.mAudioSpeakCodec, mAVChannel.getChannel());
			}

		} // while (bIsRunning)

		// Cleanup runs only after stopThread() clears the flag: suppressor and ffmpeg first, then
		// the recorder, the echo canceller and the AV resources.
		noiseSuppressor.b();
		ffmpeg.m();
		ffmpeg = null;
		
		// The recorder lives on Camera, so it is also cleared there, and the next run() builds a
		// fresh one.
		if ( mCamera.getAudioRecord() != null ) {

			mCamera.getAudioRecord().stop();
			mCamera.getAudioRecord().release();
			mCamera.setAudioRecord(null);
		}

		// Releases the echo canceller that sendAudio creates lazily.
		if (null != mCamera.getAcousticEchoCanceler()) {
			mCamera.getAcousticEchoCanceler().close();
			mCamera.setAcousticEchoCanceler(null);
		}

		if (avIndexForSendAudio >= 0) {
			AVAPIs.avServStop(avIndexForSendAudio);
		}

		// Mirrors startup: only a free channel taken by this thread is switched off.
		if (chIndexForSendAudio >= 0 &&  0 == avservchannel ) {
			IOTCAPIs.IOTC_Session_Channel_OFF(mCamera.getSID(), chIndexForSendAudio);
		}

		avIndexForSendAudio = -1;
		chIndexForSendAudio = -1;
        LogUtils.I(TAG,"===ThreadSendAudio exit===");
	}

    /**
     * Public entry point used by the read loop with isUserSender false, or by outside callers
     * holding PCM; each call handles one buffer.
     */
    public void sendAudio(byte[] data, int dataSize, boolean isUserSender) {
		// Captured audio is passed to the echo canceller only while playback (an AudioTrack)
		// exists and the data did not come from a user sender.
		if (mCamera.isUseAEC() && (mCamera.getAudioTrack() != null) && (!isUserSender)) {
			if (mCamera.getAcousticEchoCanceler() == null) {
				mCamera.setAcousticEchoCanceler(new AcousticEchoCanceler());
				// The canceller is opened with the recorder's rate and 8 bits for 8-bit PCM,
				// otherwise 16.
				mCamera.getAcousticEchoCanceler().Open(mCamera.getAudioRecord().getSampleRate(), (mCamera.getAudioRecord().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT)?8:16);
			}

			mCamera.getAcousticEchoCanceler().Play(data, dataSize);
		}

	
		byte [] tmpData = data;
		int len = dataSize;

		// When the suppressor is active, a false result from its check drops the whole buffer; on
		// true the data passes on unchanged.
		if (supportNS) {
				boolean transmit = noiseSuppressor.c(data);
				if (transmit){
	                tmpData = data;
					len = dataSize;
				} else {
					return;               
				}
		}

		// Only a null data argument reaches this return.
		if (tmpData == null)
			return;

		// An empty or null result skips sending without any error signal.
		outBuffer = ffmpeg.a(tmpData, len);

		if (outBuffer != null && outBuffer.length > 0) {
			sendAudioData(mAVChannel.mAudioSpeakCodec, outBuffer, outBuffer.length);
		}
    }

	/**
	 * Called from another thread: it exits the AV server and sends speaker-stop at once, then
	 * clears the volatile flag so run()'s loop ends after its current read.
	 */
	public void stopThread() {
        LogUtils.I(TAG,"=====ThreadSendAudio   stopThread() ===");

		// Skipped when the session or channel was never obtained, since the channel index stays
		// -1.
		if (mCamera.getSID() >= 0 && chIndexForSendAudio >= 0) {
			AVAPIs.avServExit(mCamera.getSID(), chIndexForSendAudio);
			mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));
		}
        bIsRunning = false;
    }
	
	
	
	//avPasswordAuthFn
	private class PasswordAuthHandler implements AVAPIs.avPasswordAuthFn {

		@Override
		public int password_auth(String account, String[] password) {
            LogUtils.I(TAG,"avPasswordAuthFn_implement     account:"+account);
			// A non-empty account receives the camera's view password in the first slot; otherwise
			// the slot is set to an empty string.
			if (!TextUtils.isEmpty(account) && (password != null)) {
                 password[0] = mCamera.getViewPwd();;
			} else {
				password[0] = "";
			}
			
			return 0;
		}	
       
	}
	
    //avTokenAuthFn
	private class TokenAuthHandler implements AVAPIs.avTokenAuthFn {
        
		@Override
		public int token_auth(String token, String[] password) {
                // Every token is answered with the camera's view password and result 0.
                password[0] = mCamera.getViewPwd();
           
			return 0;
		}

		
	}
	
	//avJsonCtrlRequestFn
	private class JsonRequestHandler implements AVAPIs.avJsonCtrlRequestFn
	{
		@Override
		public int json_request(int av_index, String cmd_json, String account, String[] reply_json)
		{
			// Custom JSON commands are accepted with result 0 and no reply is written.
			return 0;
		}
	}
	
	//avTokenRequestFn
	private class TokenRequestHandler implements AVAPIs.avTokenRequestFn
    {
        @Override
        public int token_request(int av_index, String account, String token, String[] password)
        {
            // Token requests return 1 without filling the password slot.
            return 1;
        }
    }
	
	//avTokenDeleteFn
    private class TokenDeleteHandler implements AVAPIs.avTokenDeleteFn 
    {
        @Override
        public int token_delete(int av_index, String token)
        {
            // Token deletions return 1 with no other action.
            return 1;
        }
    }
	
	//avIdentityArrayRequestFn
    private class IdentityArrayRequestHandler implements AVAPIs.avIdentityArrayRequestFn
    {
        @Override
        public void identity_array_request(int av_index, ArrayList<St_AvIdentity> identity_array, int[] count)
        {
        }    
    }
	
	//avAbilityRequestFn
    private class AbilityRequestHandler implements AVAPIs.avAbilityRequestFn
    {
        @Override
        public void ability_request(int av_index, String[] request)
        {
        }
    }
	
	//avChangePasswordRequestFn
    private class ChangePasswordHandler implements AVAPIs.avChangePasswordRequestFn
    {
        @Override
        public int change_password_request(int av_index, String account, String old_password, String new_password, String new_iotc_authkey)
        {
            LogUtils.I(TAG," account = " + account);
            // Only the account is logged; the passwords are not stored and the handler returns 1.
            return 1;
        }
    }
}

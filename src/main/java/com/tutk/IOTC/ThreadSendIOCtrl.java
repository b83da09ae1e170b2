/*
 * Runs a thread that delivers the AV channel's queued binary ioctrl commands to the device. It
 * waits on the camera's connected-wait object in one-second steps until both the session ID and
 * the AV index are valid, then sends an initial 0x00FF ioctrl with four zero bytes. After that it
 * polls the queue every 50 ms, sends each dequeued set and retries every 200 ms while the return
 * is -20029. Every result, failures included, goes to both listener lists through debugIOCtrlData
 * and is logged. stopThread() clears the flag and calls avSendIOCtrlExit on the current AV index.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ThreadSendIOCtrl extends Thread {

	private final String TAG_DEBUG = "Debug_ThreadSendIOCtrl" + MediaDecodeThread.class.getSimpleName();
	private final String TAG = "IOTCamera_ThreadSendIOCtrl";
	private volatile boolean       bIsRunning = false;
	private AVChannel				mAVChannel = null;	
	private Camera  				mCamera = null;
	/**
	 * Lookup table that getHex indexes with each nibble.
	 */
	private final String HEXES = "0123456789ABCDEF";
	
	public ThreadSendIOCtrl(AVChannel av, Camera camera) {
		mAVChannel = av;
		mCamera = camera;
		bIsRunning = true;
	}

	/**
	 * Emits two uppercase hex digits and a space per byte, stopping after nSize bytes; for example
	 * {0x1A, 0x05} gives "1A 05 ". The count is checked after appending, so an nSize of 0 or less
	 * still prints the first byte.
	 */
	private String getHex(byte[] bytes, int nSize) {
		if(bytes == null)
			return null;
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		int nCount = 0;
		for ( byte b : bytes ) {
		    hex.append(HEXES.charAt((b & 0xF0) >> 4));
		    hex.append(HEXES.charAt(b & 0x0F));
		    hex.append(" ");
		    nCount++;
		    
		    if (nCount >= nSize) {
		    	break;
		    }
		}
		return hex.toString();
	}
	
	@Override
	public void run() {
		LogUtils.I(TAG, "=====ThreadSendIOCtrl" + "   start ===");		

		int ret = 0;
		if(mCamera == null){
			LogUtils.E(TAG, "===ThreadSendIOCtrl mCamera==null exit===");
       		return ;
		}	

		// Timed waits recheck the connection at least once a second, even if the wait object is
		// never notified.
		while (bIsRunning && (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)) {
			try {
				synchronized (mCamera.getWaitObjectForConnected()) {
					mCamera.getWaitObjectForConnected().wait(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bIsRunning && mCamera.getSID() >= 0 && mAVChannel.getAVIndex() >= 0){
			ret = AVAPIs.avSendIOCtrl(mAVChannel.getAVIndex(), 0x00FF, Packet.intToByteArray_Little(0), 4);
			LogUtils.I(TAG, "avSendIOCtrl("+mAVChannel.getAVIndex()+", 0x" + Integer.toHexString(0x00FF) + ", " + getHex(Packet.intToByteArray_Little(0), 4) + ")" + "  return " + ret);
			// The same payload is resent after each 200 ms wait until the return differs from
			// -20029.
			while (ret == -20029) {
				try {
					synchronized (mCamera.getWaitObjectForConnected()) {
						mCamera.getWaitObjectForConnected().wait(200);
					}	
					ret = AVAPIs.avSendIOCtrl(mAVChannel.getAVIndex(), 0x00FF, Packet.intToByteArray_Little(0), 4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		while(bIsRunning) {			
			// Sleeps while the session or AV index is invalid, so no queued command is lost during
			// a disconnect.
			if (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if(mAVChannel.getIOCtrlQueue().isEmpty()){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			IOCtrlQueue.IOCtrlSet mIOCtrlSet = mAVChannel.getIOCtrlQueue().Dequeue();
			// Rechecks the flag after dequeuing, so a command taken just after stopThread() is
			// dropped, not sent.
			if (bIsRunning == false || mIOCtrlSet == null) {
				continue;
			}
			
			ret = AVAPIs.avSendIOCtrl(mAVChannel.getAVIndex(), mIOCtrlSet.IOCtrlType, mIOCtrlSet.IOCtrlBuf, mIOCtrlSet.IOCtrlBuf.length); 
			
			// Retries the same set with its full buffer length.
			while (ret == -20029) {
				try {
					synchronized (mCamera.getWaitObjectForConnected()) {
						mCamera.getWaitObjectForConnected().wait(200);
					}
					ret = AVAPIs.avSendIOCtrl(mAVChannel.getAVIndex(), mIOCtrlSet.IOCtrlType, mIOCtrlSet.IOCtrlBuf, mIOCtrlSet.IOCtrlBuf.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Listeners receive the final return code, including negative ones.
			for(int j=0; j< mCamera.getmIOTCListeners().size() && j < mCamera.getmIOTCListeners().size(); j++ ){
				InterfaceCtrl.IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(j);
			 	l.debugIOCtrlData(mCamera, mAVChannel.getAVIndex(), mIOCtrlSet.IOCtrlType, ret, mIOCtrlSet.IOCtrlBuf);

			}
			for(int j=0; j< mCamera.getSimpleIRegisterIOTCListeners().size() && j < mCamera.getSimpleIRegisterIOTCListeners().size(); j++ ){
				InterfaceCtrl.SimpleIRegisterIOTCListener l =  mCamera.getSimpleIRegisterIOTCListeners().get(j);
				l.debugIOCtrlData(mCamera, mAVChannel.getAVIndex(), mIOCtrlSet.IOCtrlType, ret, mIOCtrlSet.IOCtrlBuf);
			}
			if(ret >= 0){
				LogUtils.I(TAG, "---avSendIOCtrl("+mAVChannel.getAVIndex()+", 0x" + Integer.toHexString(mIOCtrlSet.IOCtrlType) + ", " + getHex(mIOCtrlSet.IOCtrlBuf, mIOCtrlSet.IOCtrlBuf.length) + ")" + "  return " + ret);
			}else {
				LogUtils.E(TAG, "---avSendIOCtrl failed : " + ret);
			}
			
		}
		LogUtils.I(TAG, "===ThreadSendIOCtrl exit===");
      
	}
	
	/**
	 * The flag is cleared first so the loop ends once the current send returns.
	 */
	public void stopThread() {
		bIsRunning = false;
        if (mAVChannel.getAVIndex() >= 0) {
    		LogUtils.I(TAG, "avSendIOCtrlExit(" + mAVChannel.getAVIndex() + ")");
    		AVAPIs.avSendIOCtrlExit(mAVChannel.getAVIndex());
        }
	}
}

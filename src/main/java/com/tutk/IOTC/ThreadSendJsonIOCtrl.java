/*
 * Runs a thread that sends the AV channel's queued JSON requests to the device and passes each
 * reply to the listeners. Like the binary ioctrl thread, it waits in one-second steps until the
 * session and AV index are valid and polls its queue every 50 ms. Each dequeued set is sent once
 * with avSendJSONCtrlRequest, using the set's own timeout, and there is no retry. The return code
 * and response array then go to both listener lists and are logged.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ThreadSendJsonIOCtrl extends Thread {

	private final String TAG = "IOTCamera_ThreadSendJsonIOCtrl";
	private volatile boolean       bIsRunning = false;
	private AVChannel				mAVChannel = null;	
	private Camera  				mCamera = null;
	
	public ThreadSendJsonIOCtrl(AVChannel av, Camera camera) {
		mAVChannel = av;
		mCamera = camera;
		bIsRunning = true;
	}
	
	@Override
	public void run() {
		LogUtils.I(TAG, "=====ThreadSendJsonIOCtrl" + "   start ===");		

		if(mCamera == null){
			LogUtils.E(TAG, "===ThreadSendJsonIOCtrl mCamera==null exit===");
       		return ;
		}	

		// Timed waits on the camera's connected-wait object recheck the connection at least once a
		// second.
		while (bIsRunning && (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)) {
			try {
				synchronized (mCamera.getWaitObjectForConnected()) {
					mCamera.getWaitObjectForConnected().wait(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		while(bIsRunning) {			
			// Sleeps while disconnected, leaving queued requests in place until the link returns.
			if (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if(mAVChannel.getJsonIOCtrlQueue().isEmpty()){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			JsonIOCtrlQueue.JsonIOCtrlSet mIOCtrlSet = mAVChannel.getJsonIOCtrlQueue().Dequeue();
			if (bIsRunning == false || mIOCtrlSet == null) {
				continue;
			}

			String pJsonRequest = mIOCtrlSet.mJsonRequest;
			// This array receives the reply; the success log reads element 0, so each set must
			// supply at least one element.
			String[] pJsonResponse = mIOCtrlSet.mJsonResponse;
			int nTimeoutSec = mIOCtrlSet.mTimeoutSec;
			
			int ret = AVAPIs.avSendJSONCtrlRequest(mAVChannel.getAVIndex(), pJsonRequest, pJsonResponse, nTimeoutSec); 

			// Listeners receive the same response array, together with the return code, whether or
			// not the call succeeded.
			for(int j=0; j< mCamera.getmIOTCListeners().size() && j < mCamera.getmIOTCListeners().size(); j++ ){
				InterfaceCtrl.IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(j);
				l.receiveJsonIOCtrlData(mCamera, mAVChannel.getAVIndex(), pJsonRequest, pJsonResponse, nTimeoutSec,  ret);

			}
			for(int j=0; j< mCamera.getSimpleIRegisterIOTCListeners().size() && j < mCamera.getSimpleIRegisterIOTCListeners().size(); j++ ){
				InterfaceCtrl.SimpleIRegisterIOTCListener l =  mCamera.getSimpleIRegisterIOTCListeners().get(j);
				l.receiveJsonIOCtrlData(mCamera, mAVChannel.getAVIndex(), pJsonRequest, pJsonResponse, nTimeoutSec,  ret);
			}
			if(ret >= 0){
				LogUtils.I(TAG, "avSendJsonIOCtrl("+mAVChannel.getAVIndex()+", request = " + pJsonRequest + ", response = "+ pJsonResponse[0] + ")" + "  return = " + ret);
			}else {
				LogUtils.E(TAG, "avSendJsonIOCtrl failed : " + ret);
			}
		}
		LogUtils.I(TAG, "===ThreadSendJsonIOCtrl exit===");
      
	}
	
	/**
	 * Only the flag is cleared; a request already in progress finishes first, and the loop ends at
	 * its next check.
	 */
	public void stopThread() {
		bIsRunning = false;
		LogUtils.I(TAG, "===Stop Send Json IOCtrl===");
	}
}

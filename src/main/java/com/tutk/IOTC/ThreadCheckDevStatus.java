/*
 * A background thread that first waits until any of the camera's channels has an AV index of 0 or
 * more. It then checks the IOTC session every 5 seconds for as long as the camera's SID is 0 or
 * more. A successful check copies a changed session mode into the camera. A failed check replaces
 * the SID with the negative result and notifies both listener lists. stopThread ends either phase,
 * and the second phase wakes at once.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl.IRegisterIOTCListener;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterIOTCListener;
import com.tutk.utils.LogUtils;

/**
 * Polls the IOTC session state and reports lost sessions to the listeners.
 */
public class ThreadCheckDevStatus extends Thread {

	private final String TAG = "IOTCamera_ThreadCheckDevStatus";
	private volatile boolean mIsRunning = true;
	private Camera mCamera = null;
	/**
	 * Shared by the 5 second poll wait and stopThread's notify, so a stop request cuts that wait
	 * short.
	 */
	private Object m_waitObjForCheckDevStatus = new Object();

	public ThreadCheckDevStatus(Camera camera) {
		mCamera = camera;

	}

	/**
	 * Sets the flag before notifying, so a woken loop sees false and exits. The first phase waits
	 * on the camera's object instead, so it only notices the stop within its 1 second timeout.
	 */
	public void stopThread() {
		mIsRunning = false;
		synchronized (m_waitObjForCheckDevStatus) {
			m_waitObjForCheckDevStatus.notify();
		}
	}

	@Override
	public void run() {
		int result;
		St_SInfo st_sInfo = new St_SInfo();
		if(mCamera == null){
			LogUtils.E(TAG, "===ThreadCheckDevStatus mCamera==null exit===");
			return;
		}

		// wait until any channel has a valid AV index
		while (mIsRunning) {
			int avIndex = -1;
			// The size is re-read on each step, and the inner check keeps get(i) from running past
			// the end if the list shrinks while it is scanned.
			for (int i = 0; i < mCamera.getmAVChannels().size(); i++) {
				if (mCamera.getmAVChannels().size() > 0 && mCamera.getmAVChannels().size() > i) {
					if (mCamera.getmAVChannels().get(i).getAVIndex() >= 0) {
						avIndex = mCamera.getmAVChannels().get(i).getAVIndex();
						break;
					}
				}
			}
			if (avIndex >= 0)
				break;

			try {
				synchronized (mCamera.getWaitObjectForConnected()) {
					// Either a connection notify on the camera's object or the 1 second timeout
					// starts a new scan.
					mCamera.getWaitObjectForConnected().wait(1 * 1000);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}



		while (mIsRunning) {

			if (mCamera.getSID() >= 0) {
				result = IOTCAPIs.IOTC_Session_Check(mCamera.getSID(), st_sInfo);
				if (result >= 0) {
					// The mode is written only when it differs from the stored one.
					if (mCamera.getSessionMode() != st_sInfo.Mode) {
						mCamera.setSessionMode(st_sInfo.Mode);

					}
				} else {

					// From here on the camera's SID holds the negative result code instead of a
					// session ID.
					mCamera.setSID(result);
					LogUtils.E(TAG, "[IOTCAPIs.IOTC_Session_Check]-result = " + result + ", sid = " + mCamera.getSID());

					// Results -13 and -23 report state 6 to every listener, and any other negative
					// result reports 8. Each listener gets the raw code through debugSessionInfo
					// first, and the IRegisterIOTCListener list is notified before the simple
					// list.
					if (result == -13 || result == -23) {
						for (int i = 0; i < mCamera.getmIOTCListeners().size() && i < mCamera.getmIOTCListeners().size(); i++) {
							IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(i);
							l.debugSessionInfo(mCamera, result);
							l.receiveSessionInfo(mCamera, 6);
						}
						for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size() && i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
							SimpleIRegisterIOTCListener l = mCamera.getSimpleIRegisterIOTCListeners().get(i);
							l.debugSessionInfo(mCamera, result);
							l.receiveSessionInfo(mCamera, 6);
						}
					} else {
						for (int i = 0; i < mCamera.getmIOTCListeners().size() && i < mCamera.getmIOTCListeners().size(); i++) {
							IRegisterIOTCListener l = mCamera.getmIOTCListeners().get(i);
							l.debugSessionInfo(mCamera, result);
							l.receiveSessionInfo(mCamera, 8);
						}
						for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size() && i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
							SimpleIRegisterIOTCListener l = mCamera.getSimpleIRegisterIOTCListeners().get(i);
							l.debugSessionInfo(mCamera, result);
							l.receiveSessionInfo(mCamera, 8);
						}
					}
				}
			}

			synchronized (m_waitObjForCheckDevStatus) {
				try {
					// Waits 5000 ms between checks unless stopThread notifies first. An interrupt
					// is only printed, and the loop goes on.
					m_waitObjForCheckDevStatus.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		LogUtils.I(TAG,  "===ThreadCheckDevStatus exit===");

	}

}

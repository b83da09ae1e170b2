/*
 * Opens one connection to a camera through the IOTC API on its own thread and reports each stage
 * to the camera's two listener lists. run gets a session ID and stores it in the camera as a
 * pending ID. It then connects with the auth key or with the parallel call, and writes the result
 * into the camera's SID. A nonnegative SID ends the loop once the listeners and a thread waiting
 * on the camera's connected monitor are told. stopConnect and stopThread, called from another
 * thread, cancel the pending connect through that shared pending ID.
 */
package com.tutk.IOTC;

import android.text.TextUtils;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ThreadConnectDev extends Thread {

	private Camera mCamera = null;
	/**
	 * Both stop methods notify this monitor, so a thread waiting on it wakes when a stop is
	 * requested.
	 */
	private Object m_waitForStopConnectThread;
	/**
	 * Read once in the constructor; a null or empty key makes every attempt use the parallel
	 * connect.
	 */
	private String mAuthKey;
	/**
	 * Set by stopConnect from another thread; run checks it only after a connect call has returned
	 * and its result has been stored.
	 */
	private volatile boolean isStopConnect = false;
	/**
	 * Records which call made the last attempt. The -69, -19, -13 and -23 branches retry only
	 * while it is true, so after one parallel attempt the same failure is reported instead of
	 * retried.
	 */
	private boolean isConnectByUIDEx = true;
	/**
	 * Once true it stays true for the rest of run, so later passes skip the status-1 notice and
	 * always use the parallel call.
	 */
	private boolean isReConnectByParallel = false;
	private static final int TIME_OUT = 10;
	private volatile boolean mIsRunning = false;
	private final String TAG = "IOTCamera_ThreadConnectDev";

	public ThreadConnectDev(Camera camera) {
		m_waitForStopConnectThread = new Object();
		mCamera = camera;
		mAuthKey = camera.getAuthKey();
		// Set here rather than in run, so stopThread called before start makes run skip the loop
		// entirely.
		mIsRunning = true;
	}

	@Override
	public void run() {
		if (mCamera == null) {
			LogUtils.E(TAG, "===ThreadConnectDev mCamera==null exit===");
			return;
		}
		isReConnectByParallel = false;
		while (mIsRunning) {
			// A nonnegative SID means the camera is connected; this is also how the loop ends
			// after a successful pass continues from the bottom.
			if (!(mCamera.getSID() < 0))
				break;
			// Status 1 goes out before the first attempt only; a parallel retry does not announce
			// itself again.
			if(!isReConnectByParallel){
				for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
					InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
					listener.receiveSessionInfo(mCamera, 1);
				}
				for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
					InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
					listener.receiveSessionInfo(mCamera, 1);
				}
			}
			// Kept in the camera rather than a local so that stopConnect and stopThread on another
			// thread can cancel the connect that uses this ID.
			mCamera.setnGet_SID(IOTCAPIs.IOTC_Get_SessionID());
			LogUtils.I(TAG, "[IOTCAPIs.IOTC_Get_SessionID]" + "-" + "sid = "
					+ mCamera.getnGet_SID() + ", uid = " + mCamera.getDevUID());
			// If IOTC_Get_SessionID returns a negative value, no connect is made and the camera's
			// SID keeps its earlier value, which the checks below then report on.
			if (mCamera.getnGet_SID() >= 0) {
				int result;
				LogUtils.I(TAG, "   isReConnectByParallel:"+isReConnectByParallel
						+"  ,mAuthKey==null:"+TextUtils.isEmpty(mAuthKey));
				// Example: with key "abc" the first pass calls IOTC_Connect_ByUIDEx; if that
				// yields -19, the next pass has isReConnectByParallel true and calls
				// IOTC_Connect_ByUID_Parallel with a fresh session ID.
				if(isReConnectByParallel||TextUtils.isEmpty(mAuthKey)){
					result = IOTCAPIs.IOTC_Connect_ByUID_Parallel(
							mCamera.getDevUID(), mCamera.getnGet_SID());
					isConnectByUIDEx = false;
				}else{
					St_IOTCConnectInput connectInput = new St_IOTCConnectInput();
					// The auth key and TIME_OUT are passed to the connect call through this input
					// structure.
					connectInput.authenticationType = 0;
					connectInput.authKey = mAuthKey;
					connectInput.timeout = TIME_OUT;
					result = IOTCAPIs.IOTC_Connect_ByUIDEx(mCamera.getDevUID(),
							mCamera.getnGet_SID(), connectInput);
					isConnectByUIDEx = true;
				}
				mCamera.setSID(result);
				// Clearing the pending ID once the call returns keeps the stop methods from
				// cancelling an ID that has already produced a result.
				mCamera.setnGet_SID(-1);
			}
			
			// By this point the camera's SID holds whatever the finished or cancelled attempt
			// returned, and it is logged before the loop ends without notifying listeners.
			if (isStopConnect){
				LogUtils.I(TAG, "isStopConnect---[IOTC_Connect]-" + "result = "
						+ mCamera.getSID() + ", UID = " + mCamera.getDevUID()
						+ ", SID = " + mCamera.getnGet_SID());
				break;
			}

			if (mCamera.getSID() >= 0) {
				St_SInfoEx info = new St_SInfoEx();
				// The return code is only logged; the one value taken from the check is
				// isUseAuthkey, copied into the camera.
				int ret = IOTCAPIs.IOTC_Session_Check_Ex(mCamera.getSID(), info);
				mCamera.setIsUseAuthkey(info.isUseAuthkey);
				LogUtils.I(TAG, "isStopConnect---isUseAuthkey:"+info.isUseAuthkey+", checkCode = "+ret);
				LogUtils.I(TAG, "[IOTC_Connect]-" + "result = "
						+ mCamera.getSID() + ", UID = " + mCamera.getDevUID()
						+ ", SID = " + mCamera.getnGet_SID());
				for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
					InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
					listener.receiveSessionInfo(mCamera, 2);
					listener.debugSessionInfo(mCamera, mCamera.getSID());
				}
				for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
					InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
					listener.receiveSessionInfo(mCamera, 2);
					listener.debugSessionInfo(mCamera, mCamera.getSID());
				}
				// notify must run while holding the monitor or it throws
				// IllegalMonitorStateException; it wakes one thread waiting for the connection.
				synchronized (mCamera.getWaitObjectForConnected()) {
					mCamera.getWaitObjectForConnected().notify();
				}
				// Back at the loop top the nonnegative SID triggers the break, so a success
				// notifies exactly once.
				continue;
			} else {
				LogUtils.E(TAG, "[IOTC_Connect]-" + "result = "
						+ mCamera.getSID() + ", UID = " + mCamera.getDevUID()
						+ ", SID = " + mCamera.getnGet_SID());
				// Each failure code maps to one status sent after debugSessionInfo; -19 and -42
				// both give 12, and -69 gives 8 like the final else branch.
				if (mCamera.getSID() == -22) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 3);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 3);
					}
					break;
				} else if (mCamera.getSID() == -69) {
					// the auth-key connect failed: retry with the parallel connect
					if(isConnectByUIDEx){
						isReConnectByParallel = true;
						continue;
					}
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 8);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 8);
					}
				} else if (mCamera.getSID() == -19) {
					// Same single fallback as for -69: an auth-key failure is retried once by the
					// parallel call before status 12 is sent.
					if(isConnectByUIDEx){
						isReConnectByParallel = true;
						continue;
					}
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 12);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 12);
					}
				} else if (mCamera.getSID() == -10) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 9);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 9);
					}
				} else if (mCamera.getSID() == -13 || mCamera.getSID() == -23) {
					// Both codes share one fallback: retry once by the parallel call, then send
					// status 6.
					if(isConnectByUIDEx){
						isReConnectByParallel = true;
						continue;
					}
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 6);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 6);
					}
				} else if (mCamera.getSID() == -15) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 4);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 4);
					}
				} else if (mCamera.getSID() == -40) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 7);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 7);
					}
				} else if (mCamera.getSID() == -64) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 10);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 10);
					}
				} else if (mCamera.getSID() == -48) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 11);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 11);
					}
				} else if (mCamera.getSID() == -42) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 12);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 12);
					}
				} else if (mCamera.getSID() == -46 || mCamera.getSID() == -68) {
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 13);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 13);
					}
				} else {
					// Any negative code not listed above reports status 8.
					for (int i = 0; i < mCamera.getmIOTCListeners().size()&&i<mCamera.getmIOTCListeners().size(); i++) {
						InterfaceCtrl.IRegisterIOTCListener listener =mCamera.getmIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 8);
					}
					for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size()&&i<mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
						InterfaceCtrl.SimpleIRegisterIOTCListener listener =  mCamera.getSimpleIRegisterIOTCListeners().get(i);
						listener.debugSessionInfo(mCamera, mCamera.getSID());
						listener.receiveSessionInfo(mCamera, 8);
					}
				}
				// Every failure branch that does not continue reaches this break, so one reported
				// failure ends the thread.
				break;
			}
		}
		LogUtils.I(TAG, "===ThreadConnectDev exit===");
	}

	/**
	 * Lets the current attempt finish or be cancelled, after which run breaks without reporting a
	 * result; it does not touch mIsRunning.
	 */
	public void stopConnect() {
		isStopConnect = true;
		// The pending ID is nonnegative only between IOTC_Get_SessionID and the return of the
		// connect call, so a stop outside that window cancels nothing.
		if (mCamera.getnGet_SID() >= 0) {
			IOTCAPIs.IOTC_Connect_Stop_BySID(mCamera.getnGet_SID());
			LogUtils.I(TAG, "ThreadConnectDev stopConnect Stop [IOTCAPIs.IOTC_Connect_Stop_BySID]-sid = "
							+ mCamera.getnGet_SID());
			mCamera.setnGet_SID(-1);
		}
		synchronized (m_waitForStopConnectThread) {
			m_waitForStopConnectThread.notify();
		}
	}
	
	/**
	 * Clears mIsRunning so no new pass starts; unlike stopConnect, an attempt cancelled here still
	 * returns a negative code that the failure branches report to listeners before the break.
	 */
	public void stopThread() {
		mIsRunning = false;
		if (mCamera.getnGet_SID() >= 0) {
			IOTCAPIs.IOTC_Connect_Stop_BySID(mCamera.getnGet_SID());
			LogUtils.I(TAG, "ThreadConnectDev Stop [IOTCAPIs.IOTC_Connect_Stop_BySID]-sid = "
							+ mCamera.getnGet_SID());
			mCamera.setnGet_SID(-1);
		}
		synchronized (m_waitForStopConnectThread) {
			m_waitForStopConnectThread.notify();
		}
	}
}

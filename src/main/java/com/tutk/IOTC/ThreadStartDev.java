/*
 * Opens an AV client session on one camera channel on its own thread and reports the outcome to
 * the camera's two listener lists. run waits until the camera has a non-negative session id. It
 * then announces status 1, calls either avClientStartEx or avClientStart2 depending on
 * Camera.isAVAPI3, and on success stores the returned index and service type on the channel before
 * announcing status 2. A failed start is reported as status 6, 5 or 3, chosen by the result code.
 * stopThread may be called from another thread; it clears the running flag and stops or exits the
 * AV client for this channel.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;

public class ThreadStartDev extends Thread {
    private final String TAG = "IOTCamera_ThreadStartDev";
    /**
     * Volatile so that the write in stopThread, made on another thread, is seen by the loop in
     * run.
     */
    private volatile boolean mIsRunning = true;
    private AVChannel mAVChannel = null;
    private Object mWaitObject = new Object();
    private Camera mCamera = null;
    /**
     * Stays 0 unless the three-argument constructor is used, and is passed to the device only on
     * the avClientStartEx path.
     */
    private int mAuthType = 0;

    public ThreadStartDev(AVChannel avChannel, Camera camera) {
        mAVChannel = avChannel;
        mCamera = camera;
    }

    public ThreadStartDev(AVChannel avChannel, Camera camera, int authType) {
        mAVChannel = avChannel;
        mCamera = camera;
        mAuthType = authType;
    }

    public void stopThread() {
        mIsRunning = false;

        // A non-negative index means a start already succeeded, so that session is stopped.
        // Otherwise avClientExit is called with the session id and channel number, which covers
        // the case where no start has succeeded yet.
        if (mAVChannel.getAVIndex() >= 0) {
            AVAPIs.avClientStop(mAVChannel.getAVIndex());
            LogUtils.I(TAG, "ThreadStartDev Stop [AVAPIs.avClientStop]-avIndex = " + mAVChannel.getAVIndex());
        } else {
            AVAPIs.avClientExit(mCamera.getSID(), mAVChannel.getChannel());
            LogUtils.I(TAG, "ThreadStartDev Stop [AVAPIs.avClientExit]-sid = " + mCamera.getSID()
                         + ", avChannel = " + mAVChannel.getChannel());
        }

        synchronized (mWaitObject) {
            mWaitObject.notify();
        }
    }

    @Override
    public void run() {
        // Both the camera and the channel are needed; without either, the thread ends at once.
        if (null == mCamera) {
            LogUtils.E(TAG, "===ThreadStartDev mCamera==null exit===");
            return;
        }

        if (null == mAVChannel) {
            LogUtils.E(TAG, "===ThreadStartDev mAVChannel==null exit===");
            return;
        }

        while (mIsRunning) {
            // A negative session id means the camera is not connected yet. The thread waits at
            // most 100 ms on the camera's connect lock, then rechecks mIsRunning. A stop request
            // is therefore noticed within about 100 ms while waiting here.
            if (mCamera.getSID() < 0) {
                try {
                    synchronized (mCamera.getWaitObjectForConnected()) {
                        mCamera.getWaitObjectForConnected().wait(100);
                    }
                } catch (Exception exe) {
                    exe.printStackTrace();
                }

                continue;
            }

            int index = 0;
            // Every listener in both lists gets status 1 for this channel before the start call is
            // made.
            for (index = 0; index < mCamera.getmIOTCListeners().size() && index < mCamera.getmIOTCListeners().size(); index++)
                mCamera.getmIOTCListeners().get(index).receiveChannelInfo(mCamera, mAVChannel.getChannel(), 1);

            for (index = 0; index < mCamera.getSimpleIRegisterIOTCListeners().size() && index < mCamera.getSimpleIRegisterIOTCListeners().size(); index++)
                mCamera.getSimpleIRegisterIOTCListeners().get(index).receiveChannelInfo(mCamera, mAVChannel.getChannel(), 1);

            // Single-element array used as an out parameter for avClientStart2. On the
            // avClientStartEx path nothing fills it, so the logs print -1 there.
            int[] servType = new int[] { -1 };
            long serviceType = 0;
            int result = -1;
            LogUtils.I(TAG, "[ThreadStartDev]-isAVAPI3 = " + Camera.isAVAPI3  + ", authType = " + mAuthType);
            if (Camera.isAVAPI3) {
                // The security mode is remembered per device and channel under the key prefix +
                // UID + channel number, defaulting to 2. A stored -1 is also replaced by 2 before
                // use.
                int security_mode = (Integer) SPUtil.get(Camera.SP_SECURITY_MODE + mCamera.getDevUID() + mAVChannel.getChannel(),2);
                if (security_mode == -1)
                    security_mode = 2;
                St_AVClientStartInConfig av_client_in_config = new St_AVClientStartInConfig();
                St_AVClientStartOutConfig av_client_out_config = new St_AVClientStartOutConfig();
                av_client_in_config.iotc_session_id = mCamera.getSID();
                av_client_in_config.iotc_channel_id = mAVChannel.getChannel();
                av_client_in_config.timeout_sec = 30;
                av_client_in_config.account_or_identity = mCamera.getViewAcc();
                av_client_in_config.password_or_token = mCamera.getViewPwd();
                av_client_in_config.resend = 1;
                av_client_in_config.security_mode = security_mode;
                LogUtils.I(TAG, "[AVAPIs.avClientStart]-    av_client_in_config.security_mode =  " + security_mode+ "    ,getDevUID   :"+mCamera.getDevUID());
                av_client_in_config.auth_type = mAuthType;
                // A non-negative result is the AV index; a negative one is an error code.
                result = AVAPIs.avClientStartEx(av_client_in_config, av_client_out_config);
                if (result >= 0) {
                    // Saves the mode the device actually answered with, so the next start on this
                    // device and channel begins from it instead of the default.
                    SPUtil.put(Camera.SP_SECURITY_MODE + mCamera.getDevUID() + mAVChannel.getChannel(),av_client_out_config.security_mode);
                    LogUtils.I(TAG, "[AVAPIs.avClientStart]-Camera.SECURITY_MODE = " +av_client_out_config.security_mode);
                } 
                serviceType = av_client_out_config.server_type;
            } else {
                // Older call path: the service type comes back through servType, and the camera's
                // resend array is passed in as well.
                result = AVAPIs.avClientStart2(mCamera.getSID(), mCamera.getViewAcc(), mCamera.getViewPwd(), 30, servType, mAVChannel.getChannel(), mCamera.getResend());
                serviceType = servType[0];
            }
            // Keeps the raw result, so on failure listeners receive the negative error code
            // through debugChannelInfo.
            int avIndex = result;

            // The index and service type are stored on the channel before any listener hears
            // status 2, so a listener that reads the channel sees the new index. A later
            // stopThread then takes the avClientStop branch.
            if (result >= 0) {
                LogUtils.I(TAG, "[AVAPIs.avClientStart]-result = " + result + ", sid = " + mCamera.getSID()
                             + ", servType = " + servType[0] + ", avChannel = " + mAVChannel.getChannel() + ", resend = " + mCamera.getResend()[0]);
                mAVChannel.setAVIndex(result);
                mAVChannel.setServiceType(serviceType);

                for (index = 0; index < mCamera.getmIOTCListeners().size() && index < mCamera.getmIOTCListeners().size(); index++) {
                    IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 2);
                }

                for (index = 0; index < mCamera.getSimpleIRegisterIOTCListeners().size() && index < mCamera.getSimpleIRegisterIOTCListeners().size(); index++) {
                    InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 2);
                }

                // One successful start ends the loop and the thread.
                break;
            }
            // Any failed start resets the remembered security mode to 2, discarding a value saved
            // by an earlier success.
            SPUtil.put(Camera.SP_SECURITY_MODE + mCamera.getDevUID() + mAVChannel.getChannel(),2);
            LogUtils.E(TAG, "[AVAPIs.avClientStart]-error  -result = " + result + ", sid = " + mCamera.getSID() + ", servType = "
                    + servType[0] + ", avChannel = " + mAVChannel.getChannel() + ", resend = " + mCamera.getResend()[0]);

            // With no listener registered in either list, the failure is not reported. The loop
            // instead tries the start again on its next pass, as long as mIsRunning stays true.
            if (mCamera.getmIOTCListeners().size() == 0 && mCamera.getSimpleIRegisterIOTCListeners().size() == 0) {
                LogUtils.E(TAG, "===ThreadStartDev   mIOTCListeners.size() == 0   ");
                continue;
            }

            // The failure status depends on the result code: -20016 or -20011 gives 6, -20009 or
            // -20040 gives 5, and any other code gives 3. For example, a result of -20009 sends
            // status 5 with avIndex -20009. Each branch breaks, so when listeners exist a failure
            // ends the thread after that single attempt.
            if (result == -20016 || result == -20011) {
                for (index = 0; index < mCamera.getmIOTCListeners().size() && index < mCamera.getmIOTCListeners().size(); index++) {
                    IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 6);
                }

                for (index = 0; index < mCamera.getSimpleIRegisterIOTCListeners().size() && index < mCamera.getSimpleIRegisterIOTCListeners().size(); index++) {
                    InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 6);
                }

                break;
            } else if (result == -20009 || result == -20040) {
                for (index = 0; index < mCamera.getmIOTCListeners().size() && index < mCamera.getmIOTCListeners().size(); index++) {
                    IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 5);
                }

                for (index = 0; index < mCamera.getSimpleIRegisterIOTCListeners().size() && index < mCamera.getSimpleIRegisterIOTCListeners().size(); index++) {
                    InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 5);
                }

                break;
            } else {
                for (index = 0; index < mCamera.getmIOTCListeners().size() && index < mCamera.getmIOTCListeners().size(); index++) {
                    IRegisterIOTCListener listener = mCamera.getmIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 3);
                }

                for (index = 0; index < mCamera.getSimpleIRegisterIOTCListeners().size() && index < mCamera.getSimpleIRegisterIOTCListeners().size(); index++) {
                    InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIRegisterIOTCListeners().get(index);
                    listener.debugChannelInfo(mCamera, mAVChannel.getChannel(), avIndex);
                    listener.receiveChannelInfo(mCamera, mAVChannel.getChannel(), 3);
                }

                break;
            }
        }

        // Reached after a success, after a reported failure, or when stopThread cleared the flag
        // while the thread was waiting or retrying.
        LogUtils.I(TAG, "===ThreadStartDev exit===");
    }
}

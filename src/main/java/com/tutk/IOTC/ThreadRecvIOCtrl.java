/*
 * Runs as a background thread that receives IO-control messages on one AV channel of a camera,
 * handles a few message types itself, and passes every received message to the camera's listeners.
 * run() first waits on the camera's connection lock until both the session ID and the AV index are
 * non-negative, then loops on avRecvIOCtrl with a 10-second timeout. Audio-format and flow-info
 * messages update the matching AVChannel in the camera's channel list, and flow-info also sends a
 * reply. stopThread clears a flag that both loops check, so a thread blocked in avRecvIOCtrl stops
 * only after that call returns.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;

import java.util.Iterator;

public class ThreadRecvIOCtrl extends Thread {
    private final String TAG_DEBUG = "Debug_ThreadRecvIOCtrl" + ThreadRecvIOCtrl.class.getSimpleName();
    private final String TAG = "IOTCamera_ThreadRecvIOCtrl";
    private AVChannel mAVChannel = null;
    private final int TIME_OUT = 10000;
    /**
     * Volatile so that a stopThread call from another thread is seen by the loops in run.
     */
    private volatile boolean bIsRunning = false;
    private Camera mCamera = null;

    public ThreadRecvIOCtrl(AVChannel av, Camera camera) {
        mAVChannel = av;
        mCamera = camera;
        bIsRunning = true;
    }

    private StringBuilder hex;
    private final String HEXES = "0123456789ABCDEF";

    /**
     * Formats at most len bytes as uppercase hex pairs, each followed by a space; for example
     * {0x1A, 0xFF} with len 2 gives "1A FF ". The bound is checked after appending, so a len of 0
     * or less still prints one byte.
     */
    private String getHex(byte[] raw, int len) {
        if (raw == null)
            return null;

        hex = new StringBuilder(2 * raw.length);

        int size = 1;
        for (byte b : raw) {
            // Masking with 0xF0 and 0x0F keeps negative bytes from sign-extending, so both indexes
            // stay within 0 to 15.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
            if (size++ >= len)
                break;
        }
        return hex.toString();

    }

    public void run() {
        LogUtils.I(TAG, "=====ThreadRecvIOCtrl   start ===");
        if (mCamera == null) {
            LogUtils.E(TAG, "===ThreadRecvIOCtrl mCamera==null exit===");
            return;
        }

        // Waits with a one-second limit instead of relying only on a notify, so the flag and the
        // connection state are checked again every second.
        while (bIsRunning && (mCamera.getSID() < 0 || mAVChannel.getAVIndex() < 0)) {

            try {
                synchronized (mCamera.getWaitObjectForConnected()) {
                    mCamera.getWaitObjectForConnected().wait(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        while (bIsRunning) {
            if (mCamera.getSID() >= 0 && mAVChannel.getAVIndex() >= 0) {
                int[] ioType = new int[1];
                byte[] ioBuf = new byte[1024];
                // ret is the payload length on success and negative on failure or timeout;
                // payloads are read into a 1024-byte buffer.
                int ret = AVAPIs.avRecvIOCtrl(mAVChannel.getAVIndex(), ioType, ioBuf, ioBuf.length, TIME_OUT);
                if (ret >= 0) {
                    LogUtils.I(TAG, "avRecvIOCtrl(" + mAVChannel.getAVIndex() + ", 0x" + Integer.toHexString(ioType[0]) + ", " + getHex(ioBuf, ret) + ")");
                    // Trims the payload to its received length, so handlers and listeners never
                    // see the unused tail of the buffer.
                    byte[] reviodata = new byte[ret];
                    System.arraycopy(ioBuf, 0, reviodata, 0, reviodata.length);
                    switch (ioType[0]) {
                        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP:
                            // Expects a little-endian int channel, an int codec, then four single
                            // bytes; shorter payloads skip this handling but still reach the
                            // listeners.
                            if (reviodata.length < 12)
                                break;
                            int channel = Packet.byteArrayToInt_Little(reviodata, 0);
                            int codec = Packet.byteArrayToInt_Little(reviodata, 4);
                            byte sample = reviodata[8];
                            byte bitdata = reviodata[9];
                            byte channels = reviodata[10];
                            byte avservchannel = reviodata[11];
                            LogUtils.I(TAG, "IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP" + " channel = " + channel + ", format = " + codec + ", sample = " + sample + ", bitdata = " + bitdata + ", channels = " + channels + ", avservchannel = " + avservchannel);
                            for (AVChannel avChannel : mCamera.getmAVChannels()) {
                                if (avChannel.getChannel() == channel) {
                                    // Reads the custom-format flag of this thread's channel but
                                    // writes the codec and sample rate to the matched channel; the
                                    // server channel is updated either way.
                                    if (!mAVChannel.isCustomFormat) {
                                        avChannel.mAudioSpeakCodec = codec;
                                        avChannel.setSampleRate(sample);
                                    }
                                    avChannel.setAvservchannel(avservchannel);
                                    break;
                                }
                            }
                            break;
                        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FLOWINFO_REQ:
                            if (reviodata.length < 8)
                                break;
                            channel = Packet.byteArrayToInt_Little(reviodata, 0);
                            int interval = Packet.byteArrayToInt_Little(reviodata, 4);
                            for (AVChannel avChannel : mCamera.getmAVChannels()) {
                                if (avChannel.getChannel() == channel) {
                                    avChannel.flowInfoInterval = interval;
                                    // The reply goes out on this thread's channel and echoes the
                                    // requested channel and interval.
                                    mCamera.TK_sendIOCtrlToChannel(mAVChannel.getChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FLOWINFO_RESP,
                                            AVIOCTRLDEFs.SMsgAVIoctrlGetFlowInfoResp.parseContent(
                                                    channel, avChannel.flowInfoInterval));
                                    break;
                                }
                            }
                            break;
                        case 32770:
                            // device share authorization response: remember the security mode for this channel
                            SPUtil.put(Camera.SP_SECURITY_MODE + mCamera.getDevUID() + mAVChannel.getChannel(), 2);
                            break;
                    }
                    // Uses an index instead of an iterator and re-reads the size on each pass, so
                    // listeners added or removed during a callback do not break the loop.
                    for (int i = 0; i < mCamera.getmIOTCListeners().size(); i++) {
                        if (i >= mCamera.getmIOTCListeners().size())
                            break;

                        mCamera.getmIOTCListeners().get(i).receiveIOCtrlData(mCamera, mAVChannel.getChannel(), ioType[0], reviodata);
                    }
                    // This second listener group is called after the first, with the same
                    // arguments.
                    for (int i = 0; i < mCamera.getSimpleIRegisterIOTCListeners().size(); i++) {
                        if (i >= mCamera.getSimpleIRegisterIOTCListeners().size())
                            break;

                        mCamera.getSimpleIRegisterIOTCListeners().get(i).receiveIOCtrlData(mCamera, mAVChannel.getChannel(), ioType[0], reviodata);
                    }
                } else {
                    try {
                        // Pauses 100 ms after a failed receive, so repeated errors do not keep the
                        // loop busy.
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        LogUtils.I(TAG, "===ThreadRecvIOCtrl exit===");
    }

    /**
     * Only clears the flag; it neither interrupts nor joins the thread.
     */
    public void stopThread() {
        bIsRunning = false;
    }

}

/*
 * Maps the app's AV calls onto StandInP2P, which keeps the channels: client starts, IOCTRL sends
 * and receives, frame reads and buffer cleaning all go to it by AV index, and server starts wait
 * there until the device joins that channel for talk. Several arguments are ignored here, such as
 * timeouts, frame-info sizes, accounts and auth callbacks of server starts. avClientStart2 sets
 * resend to 1 on success, avGetAVApiVer returns a fixed version, and avSendIOCtrlExit and
 * avServResetBuffer return 0 with no effect.
 */
package com.tutk.IOTC;

import java.util.ArrayList;

/**
 * Stand-in for the vendor's native AV API (AV channels over an IOTC session); StandInP2P holds
 * the channels and plays the device. Only the calls and callback types the app uses.
 */
public class AVAPIs {

    public interface avPasswordAuthFn {
        int password_auth(String account, String[] password);
    }

    public interface avTokenAuthFn {
        int token_auth(String token, String[] password);
    }

    public interface avTokenRequestFn {
        int token_request(int av_index, String account, String token, String[] password);
    }

    public interface avTokenDeleteFn {
        int token_delete(int av_index, String token);
    }

    public interface avIdentityArrayRequestFn {
        void identity_array_request(int av_index, ArrayList<St_AvIdentity> identity_array, int[] count);
    }

    public interface avAbilityRequestFn {
        void ability_request(int av_index, String[] request);
    }

    public interface avChangePasswordRequestFn {
        int change_password_request(int av_index, String account, String old_password, String new_password, String new_iotc_authkey);
    }

    public interface avJsonCtrlRequestFn {
        int json_request(int av_index, String cmd_json, String account, String[] reply_json);
    }

    /** Version a.b.c.d packed one byte each, a in the top byte. */
    public static int avGetAVApiVer() {
        return 0x01000000;
    }

    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        int[] serviceType = new int[1];
        int avIndex = StandInP2P.clientStart(in.iotc_session_id, in.iotc_channel_id,
                in.account_or_identity, in.password_or_token, serviceType);
        if (avIndex >= 0) {
            out.security_mode = in.security_mode;
            out.server_type = serviceType[0];
        }
        return avIndex;
    }

    public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] serviceType,
                                     int channel, int[] resend) {
        int avIndex = StandInP2P.clientStart(sid, channel, account, password, serviceType);
        if (avIndex >= 0) {
            resend[0] = 1;
        }
        return avIndex;
    }

    public static int avClientStop(int avIndex) {
        return StandInP2P.stop(avIndex);
    }

    /** Ends a client start still waiting on that channel; starts here never wait. */
    public static int avClientExit(int sid, int channel) {
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int length) {
        return StandInP2P.sendIOCtrl(avIndex, type, data, length);
    }

    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buffer, int max, int timeoutMs) {
        return StandInP2P.recvIOCtrl(avIndex, type, buffer, max, timeoutMs);
    }

    public static int avSendIOCtrlExit(int avIndex) {
        return 0;
    }

    /** The stand-in devices take no JSON commands. */
    public static int avSendJSONCtrlRequest(int avIndex, String request, String[] response, int timeoutSec) {
        return StandInP2P.AV_ER_NOT_SUPPORTED;
    }

    public static int avRecvFrameData2(int avIndex, byte[] buffer, int size, int[] actualSize, int[] expectedSize,
                                       byte[] frameInfo, int infoSize, int[] outBufSize, int[] frameNumber) {
        int ret = StandInP2P.recvFrame(avIndex, true, buffer, size, actualSize, frameInfo, frameNumber);
        if (ret >= 0) {
            expectedSize[0] = actualSize[0];
            outBufSize[0] = ret;
        }
        return ret;
    }

    public static int avRecvAudioData(int avIndex, byte[] buffer, int size, byte[] frameInfo, int infoSize,
                                      int[] frameNumber) {
        return StandInP2P.recvFrame(avIndex, false, buffer, size, new int[1], frameInfo, frameNumber);
    }

    public static int avClientCleanBuf(int avIndex) {
        return StandInP2P.cleanBuffers(avIndex, true, true);
    }

    public static int avClientCleanVideoBuf(int avIndex) {
        return StandInP2P.cleanBuffers(avIndex, true, false);
    }

    public static int avClientCleanAudioBuf(int avIndex) {
        return StandInP2P.cleanBuffers(avIndex, false, true);
    }

    public static int avServStartEx(St_AVServStartInConfig in, St_AVServStartOutConfig out) {
        return StandInP2P.serverStart(in.iotc_session_id, in.iotc_channel_id, in.timeout_sec);
    }

    public static int avServStart2(int sid, String account, String password, int timeoutSec, int serviceType, int channel) {
        return StandInP2P.serverStart(sid, channel, timeoutSec);
    }

    public static int avServStart3(int sid, String account, String password, int timeoutSec, int serviceType, int channel,
                                   int[] resend) {
        return StandInP2P.serverStart(sid, channel, timeoutSec);
    }

    public static int avSendAudioData(int avIndex, byte[] data, int length, byte[] frameInfo, int infoSize) {
        return StandInP2P.sendAudio(avIndex, data, length);
    }

    public static int avServResetBuffer(int avIndex, int target, int timeoutMs) {
        return 0;
    }

    public static int avServStop(int avIndex) {
        return StandInP2P.stop(avIndex);
    }

    public static int avServExit(int sid, int channel) {
        return StandInP2P.serverExit(sid, channel);
    }
}

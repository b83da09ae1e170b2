package com.tutk.IOTC;

/**
 * Stand-in for the vendor's native IOTC (P2P session) API; StandInP2P holds the network and the
 * devices. Only the calls the app makes: session ids and errors are ints, errors negative.
 */
public class IOTCAPIs {

    /** Passes the licence key and code to the network, which refuses every key. */
    public static int IOTC_Initialize_WithLicense(String licenseKey, String licenseCode) {
        return StandInP2P.initialize(licenseKey, licenseCode);
    }

    public static int IOTC_DeInitialize() {
        StandInP2P.deinitialize();
        return 0;
    }

    /** The stand-in network has one master server, so any region is accepted. */
    public static int IOTC_Set_Master_Region(int region) {
        return 0;
    }

    /** Stand-in sessions stay alive until closed or their device goes offline. */
    public static int IOTC_Setup_Session_Alive_Timeout(int timeoutSec) {
        return 0;
    }

    /** Stand-in devices never sleep. */
    public static int IOTC_WakeUp_Setup_Auto_WakeUp(int enable) {
        return 0;
    }

    /** Version a.b.c.d packed one byte each, a in the top byte. */
    public static void IOTC_Get_Version(int[] version) {
        version[0] = 0x01000000;
    }

    /** NAT type of this side; the stand-in network has no NAT. */
    public static int IOTC_Get_Nat_Type() {
        return 0;
    }

    public static int IOTC_Get_SessionID() {
        return StandInP2P.newSession();
    }

    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return StandInP2P.connect(uid, sid, null);
    }

    public static int IOTC_Connect_ByUIDEx(String uid, int sid, St_IOTCConnectInput input) {
        return StandInP2P.connect(uid, sid, input.authKey);
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        return StandInP2P.stopConnect(sid);
    }

    public static int IOTC_Session_Close(int sid) {
        return StandInP2P.closeSession(sid);
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        return StandInP2P.checkSession(sid, info);
    }

    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        return StandInP2P.checkSessionEx(sid, info);
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        return StandInP2P.freeChannel(sid);
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        return StandInP2P.channelOff(sid, channel);
    }

    /** Devices answering on the local network, which are awaited for the whole timeout; null before the SDK is open. */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int timeoutMs) {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return StandInP2P.lanSearch();
    }
}

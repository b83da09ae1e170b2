package com.tutk.IOTC;

/**
 * Stand-in for the vendor's native RDT (reliable data transfer) API. The stand-in devices offer
 * no RDT service, so every call fails with RDT_ER_NOT_SUPPORTED.
 */
public class RDTAPIs {

    static final int RDT_ER_NOT_SUPPORTED = -10006;

    public static int RDT_Initialize() {
        return RDT_ER_NOT_SUPPORTED;
    }

    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        return RDT_ER_NOT_SUPPORTED;
    }

    public static int RDT_Read(int rdtId, byte[] buffer, int max, int timeoutMs) {
        return RDT_ER_NOT_SUPPORTED;
    }

    public static int RDT_Write(int rdtId, byte[] buffer, int length) {
        return RDT_ER_NOT_SUPPORTED;
    }

    public static int RDT_Destroy(int rdtId) {
        return RDT_ER_NOT_SUPPORTED;
    }

    public static int RDT_Create_Exit(int sid, int channel) {
        return RDT_ER_NOT_SUPPORTED;
    }
}

package com.tutk.IOTC;

/** Stand-in for the vendor SDK's connect-by-UID input struct. */
public class St_IOTCConnectInput {
    public int authenticationType;
    public String authKey;
    public int timeout;
}

package com.tutk.IOTC;

/** Stand-in for the vendor SDK's AV client start output struct: the accepted security mode and the device's service type. */
public class St_AVClientStartOutConfig {
    public int security_mode;
    public int server_type;
}

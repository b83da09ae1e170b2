package com.tutk.IOTC;

/** Stand-in for the vendor SDK's LAN search result: device UID and IP as bytes, and port. */
public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}

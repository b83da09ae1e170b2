package com.tutk.IOTC;

/** Stand-in for the vendor SDK's session-info struct: connection mode (0 P2P, 1 relay, 2 LAN) and NAT type. */
public class St_SInfo {
    public byte Mode;
    public byte NatType;
}

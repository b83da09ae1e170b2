package com.tutk.IOTC;

/** Stand-in for the vendor SDK's extended session-info struct. */
public class St_SInfoEx {
    public int isUseAuthkey;
}

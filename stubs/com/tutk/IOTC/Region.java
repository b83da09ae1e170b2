package com.tutk.IOTC;

/** Stand-in for the vendor SDK's master-server regions. */
public enum Region {
    REGION_ALL(0), REGION_CN(1), REGION_EU(2), REGION_US(3);

    private final int value;

    Region(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

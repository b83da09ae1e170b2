package com.tutk.IOTC;

/** A tap on a monitor view. */
public interface MonitorClickListener {
    void OnClick();
}

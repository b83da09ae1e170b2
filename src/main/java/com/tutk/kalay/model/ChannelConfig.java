package com.tutk.kalay.model;

/**
 * Plain holder for a Wi-Fi network's encryption type, Wi-Fi mode, signal level and SSID label.
 * Setters store values as given, with no range check.
 */
public class ChannelConfig {

    private byte encType;
    private byte wifiMode;
    private String label;
    private byte signalLevel;

    public byte getEncType() {
        return encType;
    }

    public void setEncType(byte e) {
        encType = e;
    }

    public byte getWifiMode() {
        return wifiMode;
    }

    public void setWifiMode(byte w) {
        wifiMode = w;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String l) {
        label = l;
    }

    public byte getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(byte s) {
        signalLevel = s;
    }
}

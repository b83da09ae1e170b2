package com.tutk.kalay.model;

/**
 * Plain holder for a byte mode, level and state and a label. Setters store values as given, with
 * no range check.
 */
public class ChannelConfig {

    private byte mode;
    private byte level;
    private String label;
    private byte state;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte m) {
        mode = m;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte l) {
        level = l;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String l) {
        label = l;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte s) {
        state = s;
    }
}

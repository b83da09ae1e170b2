package com.tutk.IOTC;

import java.util.LinkedList;

/** First-in first-out queue of frames, shared between a receiving and a decoding thread. */
public class AVFrameQueue {

    private final LinkedList<AVFrame> frames = new LinkedList<>();

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized void addLast(AVFrame frame) {
        frames.addLast(frame);
    }

    /** Null when empty. */
    public synchronized AVFrame removeHead() {
        return frames.pollFirst();
    }

    public synchronized void removeAll() {
        frames.clear();
    }
}

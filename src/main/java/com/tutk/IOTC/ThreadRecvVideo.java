package com.tutk.IOTC;

/**
 * Type of AVChannel.threadRecvVideo, a receive thread nothing starts: ThreadMediaCodecRecvVideo
 * receives every channel's video.
 */
public class ThreadRecvVideo extends Thread {
}

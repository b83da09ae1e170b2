package com.tutk.IOTC;

/**
 * Type of AVChannel.threadOnlyRecvVideoFrame, a receive thread nothing starts: TK_startRecvFrame
 * uses ThreadMediaCodecRecvVideo.
 */
public class ThreadOnlyRecvVideoFrame extends Thread {
}

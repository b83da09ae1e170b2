package com.tutk.IOTC;

/**
 * One received audio or video frame with the fields of its 24-byte frame info: codec id (short,
 * little-endian) at 0, flags at 2 (video: bit 0 = I-frame; audio: sample-rate code from bit 2,
 * bit 1 = 16-bit, bit 0 = stereo), online count at 4, timestamp (int, little-endian) at 12.
 */
public class AVFrame {

    public static final int MEDIA_CODEC_AUDIO_G711 = 139;
    public static final int MEDIA_CODEC_AUDIO_PCM = 141;

    /** Sample rates by the code carried in the audio flags. */
    static final int[] SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    private final long frmNo;
    private final short codecId;
    private final byte flags;
    private final byte onlineNum;
    private final int timeStamp;
    private final int frmSize;
    public byte[] frmData;
    public long receiveTime;

    /** The frame info is read here, so the caller may reuse its buffer. */
    public AVFrame(long frmNo, byte state, byte[] frameInfo, byte[] data, int size) {
        this.frmNo = frmNo;
        this.codecId = parseCodecId(frameInfo);
        this.flags = frameInfo[2];
        this.onlineNum = parseOnlineNum(frameInfo);
        this.timeStamp = Packet.byteArrayToInt_Little(frameInfo, 12);
        this.frmData = data;
        this.frmSize = size;
    }

    public int getFrmSize() {
        return frmSize;
    }

    public short getCodecId() {
        return codecId;
    }

    public byte getFlags() {
        return flags;
    }

    public long getFrmNo() {
        return frmNo;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    /** Whether the audio decoder handles this codec. */
    public static boolean MediaCodecSupportCheck(int audioCodec) {
        return audioCodec == MEDIA_CODEC_AUDIO_G711 || audioCodec == MEDIA_CODEC_AUDIO_PCM;
    }

    /** The sample rate in Hz that audio flags carry; 8000 for an unknown code. */
    public static int getSamplerate(byte flags) {
        int code = (flags & 0xff) >> 2;
        return code < SAMPLE_RATES.length ? SAMPLE_RATES[code] : SAMPLE_RATES[0];
    }

    public static short parseCodecId(byte[] frameInfo) {
        return (short) ((frameInfo[0] & 0xff) | (frameInfo[1] << 8));
    }

    public static boolean parseIfIFrame(byte[] frameInfo) {
        return (frameInfo[2] & 1) == 1;
    }

    public static byte parseOnlineNum(byte[] frameInfo) {
        return frameInfo[4];
    }
}

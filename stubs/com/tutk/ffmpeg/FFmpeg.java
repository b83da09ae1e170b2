package com.tutk.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

/**
 * Stand-in for the vendor's native FFmpeg wrapper (its obfuscated member names kept): the audio
 * codecs the IOTC threads use, PCM (141) and G.711 mu-law (139), in Java; I420 to ARGB; and
 * drawing I420 pictures into a Surface through a Canvas.
 */
public class FFmpeg {

    private static final int CODEC_G711 = 139;
    private static final int CODEC_PCM = 141;

    private int decoderCodec = 0;
    private int encoderCodec = 0;
    private Surface surface = null;

    /** Opens the audio decoder; false for a codec other than PCM or G.711. */
    public boolean h(int codecId, int sampleRate, int dataBits, int stereo) {
        decoderCodec = codecId == CODEC_G711 || codecId == CODEC_PCM ? codecId : 0;
        return decoderCodec != 0;
    }

    /** Decodes one frame to 16-bit little-endian PCM (PCM frames pass as they are). */
    public byte[] b(byte[] data, int length) {
        if (decoderCodec == CODEC_PCM) {
            byte[] pcm = new byte[length];
            System.arraycopy(data, 0, pcm, 0, length);
            return pcm;
        }
        if (decoderCodec != CODEC_G711) {
            return null;
        }
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            int sample = ulawToLinear(data[i]);
            pcm[i * 2] = (byte) sample;
            pcm[i * 2 + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Closes the audio decoder. */
    public void k() {
        decoderCodec = 0;
    }

    /** Opens the audio encoder; false for a codec other than PCM or G.711. */
    public boolean j(int codecId, int sampleRate, int dataBits, int channels) {
        encoderCodec = codecId == CODEC_G711 || codecId == CODEC_PCM ? codecId : 0;
        return encoderCodec != 0;
    }

    /** Encodes 16-bit little-endian PCM. */
    public byte[] a(byte[] pcm, int length) {
        if (encoderCodec == CODEC_PCM) {
            byte[] out = new byte[length];
            System.arraycopy(pcm, 0, out, 0, length);
            return out;
        }
        if (encoderCodec != CODEC_G711) {
            return null;
        }
        byte[] out = new byte[length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = linearToUlaw((short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8)));
        }
        return out;
    }

    /** Closes the audio encoder. */
    public void m() {
        encoderCodec = 0;
    }

    public boolean initAudioEncoder(int codecId, int sampleRate, int dataBits, int channels) {
        return j(codecId, sampleRate, dataBits, channels);
    }

    public byte[] encodeAudio(byte[] pcm, int length) {
        return a(pcm, length);
    }

    public void releaseAudioEncoder() {
        m();
    }

    /** Prepares the picture renderer; the type is not needed here. */
    public void d(int type) {
        surface = null;
    }

    /** Binds the renderer to the Surface it draws into. */
    public void g(Surface target) {
        surface = target;
    }

    /** Draws one planar picture (Y, U, V; with nv21 the U plane holds V and U interleaved) scaled to the Surface. */
    public void f(byte[] y, byte[] u, byte[] v, int width, int height, boolean nv21) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        byte[] i420 = new byte[width * height * 3 / 2];
        int quarter = width * height / 4;
        System.arraycopy(y, 0, i420, 0, width * height);
        for (int i = 0; i < quarter; i++) {
            i420[width * height + i] = nv21 ? u[i * 2 + 1] : u[i];
            i420[width * height + quarter + i] = nv21 ? u[i * 2] : v[i];
        }
        int[] argb = new int[width * height];
        nativeI420ToArgb(i420, argb, width, height);
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
        bitmap.recycle();
    }

    /** BT.601 conversion of a planar I420 picture to ARGB pixels. */
    public static void nativeI420ToArgb(byte[] i420, int[] argb, int width, int height) {
        int uStart = width * height;
        int vStart = uStart + uStart / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int chroma = (row / 2) * (width / 2) + col / 2;
                int c = (i420[row * width + col] & 0xff) - 16;
                int d = (i420[uStart + chroma] & 0xff) - 128;
                int e = (i420[vStart + chroma] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    private static int ulawToLinear(byte code) {
        int u = ~code & 0xff;
        int sample = (((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7);
        sample -= 0x84;
        return (u & 0x80) != 0 ? -sample : sample;
    }

    private static byte linearToUlaw(short pcm) {
        int sample = pcm;
        int sign = sample < 0 ? 0x80 : 0;
        if (sign != 0) {
            sample = -sample;
        }
        sample = Math.min(sample, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}

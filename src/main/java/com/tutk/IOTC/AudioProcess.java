package com.tutk.IOTC;

/**
 * Buffer sizes and sample-rate codes of the audio codecs (PCM and G.711) for the listen and talk
 * threads; the coding itself is FFmpeg's.
 */
public class AudioProcess {

    /** The largest audio frame a device sends. */
    private static final int MAX_FRAME_SIZE = 1280;

    public final Decode mDecode = new Decode();
    public final Encode mEncode = new Encode();

    public static class Decode {
        private int outputBufferSize;

        /** G.711 doubles a frame into 16-bit PCM; an unknown codec leaves the size 0. */
        public void init(int codecId, int sampleRate, int dataBits, int stereo) {
            if (codecId == AVFrame.MEDIA_CODEC_AUDIO_G711) {
                outputBufferSize = MAX_FRAME_SIZE * 2;
            } else if (codecId == AVFrame.MEDIA_CODEC_AUDIO_PCM) {
                outputBufferSize = MAX_FRAME_SIZE;
            } else {
                outputBufferSize = 0;
            }
        }

        public int getOutputBufferSize() {
            return outputBufferSize;
        }
    }

    public static class Encode {
        private int pcmInputSize;
        private int pcmOutputSize;
        private int inputBufferSize;
        private int outputBufferSize;

        /** The rate in Hz of a device's sample-rate code; 8000 for an unknown code. */
        public int getAudioSampleRate(int rateCode) {
            return AVFrame.SAMPLE_RATES[getAudioSample(rateCode)];
        }

        /** The sample-rate code for the talk frame flags; 0 (8000 Hz) for an unknown code. */
        public int getAudioSample(int rateCode) {
            return rateCode >= 0 && rateCode < AVFrame.SAMPLE_RATES.length ? rateCode : 0;
        }

        /** PCM bytes read per frame and, for the PCM codec, sent per frame. */
        public void setAudioSizePCM(int inputSize, int outputSize) {
            pcmInputSize = inputSize;
            pcmOutputSize = outputSize;
        }

        /** G.711 halves 16-bit PCM. */
        public void init(int codecId, int sampleRate, int dataBits, int channels) {
            inputBufferSize = pcmInputSize;
            outputBufferSize = codecId == AVFrame.MEDIA_CODEC_AUDIO_G711 ? pcmInputSize / 2 : pcmOutputSize;
        }

        public int getInputBufferSize() {
            return inputBufferSize;
        }

        public int getOutputBufferSize() {
            return outputBufferSize;
        }
    }
}

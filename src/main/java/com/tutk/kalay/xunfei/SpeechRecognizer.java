package com.tutk.kalay.xunfei;

/**
 * The live view's voice assistant. No speech SDK is served and nothing in the app starts
 * recognition, so there is nothing to stop: only the members the live view names are here.
 */
public class SpeechRecognizer {

    public void stop() {
    }

    /**
     * Recognition results would come through here; the live view implements none of them.
     */
    public interface SpeechListener {
    }
}

package com.tutk.kalay.network;

import java.io.IOException;

import okhttp3.Response;

/**
 * The firmware (OTA) lookup's types; {@link com.tutk.kalay.util.CloudApi#getOtaInformation} makes
 * the request.
 */
public class OtaApi {

    /** Called on an okhttp thread with the firmware server's answer, or the failure to reach it. */
    public interface OtaCallback {
        void onFailure(IOException e);

        void onResponse(Response response) throws IOException;
    }
}

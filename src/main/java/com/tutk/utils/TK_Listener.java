package com.tutk.utils;

/** Progress of Camera.TK_initIOTCWithLicenseKey: started, then success or the SDK's error code. */
public interface TK_Listener {
    void doInBackground();

    void success();

    void failure(int result);
}

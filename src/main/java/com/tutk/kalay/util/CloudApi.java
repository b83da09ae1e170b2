package com.tutk.kalay.util;

import android.content.Context;

import com.tutk.kalay.network.OtaApi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's calls to its servers: the account server (AM: OAuth2 tokens and the account), the
 * device manager (DM: its own tokens from the account server's codes) and the firmware (OTA)
 * servers, one for mainland China and one for the rest. Every call is asynchronous; the callback
 * runs on an okhttp thread with the response as the server sent it, so callers check the code and
 * parse the JSON body themselves.
 * <p>
 * The hosts are placeholders. The system property {@link #HOSTS_PROPERTY} points them elsewhere,
 * e.g. at the stand-in servers on this machine: "auth.example=http://127.0.0.1:8080,..." replaces
 * each named host (of these and of the login pages) by the base address given.
 */
public class CloudApi {

    public static final String HOSTS_PROPERTY = "kalay.cloud.hosts";

    public static final String AM_BASE_URL = "https://auth.example";
    public static final String DM_BASE_URL = "https://dm.example";
    public static final String OTA_BASE_URL = "https://global.ota.example";
    public static final String OTA_CN_BASE_URL = "https://mainland.ota.example";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The url with its placeholder host replaced by the base address that {@link #HOSTS_PROPERTY}
     * gives for it; the url itself when the property names none.
     */
    public static String url(String url) {
        String hosts = System.getProperty(HOSTS_PROPERTY, "");
        for (String entry : hosts.split(",")) {
            String[] hostAndBase = entry.trim().split("=", 2);
            String placeholder = "https://" + hostAndBase[0];
            if (hostAndBase.length == 2 && (url.equals(placeholder) || url.startsWith(placeholder + "/"))) {
                return hostAndBase[1] + url.substring(placeholder.length());
            }
        }
        return url;
    }

    /** Trades a code of the login page for AM tokens: JSON access_token, refresh_token. */
    public static void getAMToken(String authCode, Callback callback) {
        requestToken(AM_BASE_URL, "authorization_code", "code", authCode, callback);
    }

    /** Trades the second code of the login page for DM tokens: JSON access_token, refresh_token. */
    public static void getDMToken(String authCode, Callback callback) {
        requestToken(DM_BASE_URL, "authorization_code", "code", authCode, callback);
    }

    public static void refreshAMToken(String refreshToken, Callback callback) {
        requestToken(AM_BASE_URL, "refresh_token", "refresh_token", refreshToken, callback);
    }

    public static void refreshDMToken(String refreshToken, Callback callback) {
        requestToken(DM_BASE_URL, "refresh_token", "refresh_token", refreshToken, callback);
    }

    /** JSON email, username, uid; code 401 when the server no longer knows the token. */
    public static void getAccountInfo(String accessToken, Callback callback) {
        Request request = new Request.Builder().url(url(AM_BASE_URL) + "/api/accounts/me/")
                .header("Authorization", "Bearer " + accessToken).build();
        client.newCall(request).enqueue(callback);
    }

    /** Renames the account uid; the JSON answer holds the account's username afterwards. */
    public static void changeUserName(String accessToken, String username, String email, Long uid, Callback callback) {
        RequestBody body = new FormBody.Builder().add("username", username).add("email", email).build();
        Request request = new Request.Builder().url(url(AM_BASE_URL) + "/api/accounts/" + uid + "/")
                .header("Authorization", "Bearer " + accessToken).put(body).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Asks the firmware server of the device's region for its latest firmware: code 200 with JSON
     * productmodel {version, file_checksum, file_size, url, summary, description, ...}.
     */
    public static void getOtaInformation(Context context, String company, String deviceName, String model,
                                         boolean isCN, final OtaApi.OtaCallback callback) {
        HttpUrl url = HttpUrl.get(url(isCN ? OTA_CN_BASE_URL : OTA_BASE_URL) + "/api/firmware/latest/").newBuilder()
                .addQueryParameter("company", company)
                .addQueryParameter("device_name", deviceName)
                .addQueryParameter("model", model).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(response);
            }
        });
    }

    /** An OAuth2 token grant at the server of baseUrl. */
    private static void requestToken(String baseUrl, String grantType, String name, String value, Callback callback) {
        RequestBody body = new FormBody.Builder().add("grant_type", grantType).add(name, value)
                .add("client_id", CLIENT_ID).add("client_secret", CLIENT_SECRET).build();
        client.newCall(new Request.Builder().url(url(baseUrl) + "/auth/token/").post(body).build()).enqueue(callback);
    }
}

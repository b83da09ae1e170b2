/*
 * Exercises CloudApi's account, token and firmware calls over HTTP against local AccountServer and
 * FirmwareServer instances, which the HOSTS_PROPERTY system property maps the API's host names to.
 * Each call is bridged to a blocking {code, body} result through a CompletableFuture, and token
 * answers are stored in SharedPrefs under the keys StartTest also writes. The login code comes
 * from the authorize redirect, read without following it.
 */
package com.tutk.kalay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tutk.kalay.SharedPrefs;
import com.tutk.kalay.network.OtaApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.AccountServer;
import standin.FirmwareServer;

/** CloudApi against the stand-in account and firmware servers, with callbacks doing what the screens do. */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServer accounts;
    private FirmwareServer globalFirmware;
    private FirmwareServer mainlandFirmware;

    @Before
    public void startServers() throws IOException {
        accounts = AccountServer.start(0);
        globalFirmware = FirmwareServer.start(0);
        mainlandFirmware = FirmwareServer.start(0);
        // The auth, dm and sandbox hosts all map to the one account server, while each OTA region
        // host maps to its own firmware server, so a lookup succeeds only on the server that holds
        // the entry.
        System.setProperty(CloudApi.HOSTS_PROPERTY, "auth.example=" + accounts.url() + ",dm.example=" + accounts.url()
                + ",sandbox.example=" + accounts.url() + ",global.ota.example=" + globalFirmware.url()
                + ",mainland.ota.example=" + mainlandFirmware.url());
    }

    @After
    public void stopServers() {
        // The property is process-wide, so it is cleared here to keep the host mapping from
        // reaching later tests.
        System.clearProperty(CloudApi.HOSTS_PROPERTY);
        accounts.stop();
        globalFirmware.stop();
        mainlandFirmware.stop();
    }

    @Test
    public void loginTradesTwoCodesForTokensThatReadTheAccount() throws Exception {
        // Each token request takes its own fresh login code.
        String[] am = call(callback -> CloudApi.getAMToken(loginCode(), callback));
        // am[1] is the response body; the status in am[0] is not checked, but storeTokens throws
        // if the body lacks either token.
        storeTokens("sp_am_", am[1]);
        String[] dm = call(callback -> CloudApi.getDMToken(loginCode(), callback));
        storeTokens("sp_dm_", dm[1]);

        assertNotEquals("", SharedPrefs.get(context, "sp_dm_access_token", ""));
        // The account lookup uses the AM access token, not the DM one.
        String[] info = call(callback -> CloudApi.getAccountInfo((String) SharedPrefs.get(context, "sp_am_access_token", ""), callback));
        assertEquals("200", info[0]);
        JSONObject account = new JSONObject(info[1]);
        assertEquals("user@example.com", account.optString("email"));
        assertEquals(1L, account.optLong("uid"));
    }

    @Test
    public void startRefreshReplacesTheStoredTokens() throws Exception {
        storeTokens("sp_am_", call(callback -> CloudApi.getAMToken(loginCode(), callback))[1]);
        storeTokens("sp_dm_", call(callback -> CloudApi.getDMToken(loginCode(), callback))[1]);
        String oldAccess = (String) SharedPrefs.get(context, "sp_am_access_token", "");
        String oldRefresh = (String) SharedPrefs.get(context, "sp_am_refresh_token", "");

        // The old refresh token was read before this call overwrites it in SharedPrefs.
        storeTokens("sp_am_", call(callback -> CloudApi.refreshAMToken(oldRefresh, callback))[1]);
        String dmRefresh = (String) SharedPrefs.get(context, "sp_dm_refresh_token", "");
        storeTokens("sp_dm_", call(callback -> CloudApi.refreshDMToken(dmRefresh, callback))[1]);

        assertNotEquals(dmRefresh, SharedPrefs.get(context, "sp_dm_refresh_token", ""));
        String newAccess = (String) SharedPrefs.get(context, "sp_am_access_token", "");
        assertEquals("200", call(callback -> CloudApi.getAccountInfo(newAccess, callback))[0]);
        // the replaced token is unknown now: the screens' 401 path
        assertEquals("401", call(callback -> CloudApi.getAccountInfo(oldAccess, callback))[0]);
        // a used refresh token brings no tokens: the start's JSON error path to login
        String[] again = call(callback -> CloudApi.refreshAMToken(oldRefresh, callback));
        assertEquals("400", again[0]);
        // isNull is true whether access_token is missing or JSON null, so either form of error
        // body passes.
        assertTrue(new JSONObject(again[1]).isNull("access_token"));
    }

    @Test
    public void renameEchoesTheNewNameAndTheAccountKeepsIt() throws Exception {
        // The token is taken straight from the body and not stored, since the rename and lookup
        // only need it as an argument.
        String token = new JSONObject(call(callback -> CloudApi.getAMToken(loginCode(), callback))[1]).getString("access_token");

        String[] renamed = call(callback -> CloudApi.changeUserName(token, "Kitchen owner", "user@example.com", 1L, callback));
        // The rename answer echoes the new name, and the later account lookup shows the server
        // kept it.
        assertEquals("Kitchen owner", new JSONObject(renamed[1]).optString("username"));
        String[] info = call(callback -> CloudApi.getAccountInfo(token, callback));
        assertEquals("Kitchen owner", new JSONObject(info[1]).optString("username"));
        // An unknown token gets 401 from the rename call, as it does from the account lookup.
        assertEquals("401", call(callback -> CloudApi.changeUserName("unknown", "x", "user@example.com", 1L, callback))[0]);
    }

    @Test
    public void otaLookupAsksTheRegionsServerAndParsesItsEntry() throws Exception {
        mainlandFirmware.put("Vendor", "IPCAM", "M1", new JSONObject().put("version", "v2.5.1")
                .put("file_checksum", "abc123").put("file_size", 1048576).put("url", "http://fw.example/m1.bin"));

        // true asks the mainland server, which holds the entry, so the answer is 200 with a
        // productmodel object.
        String[] found = otaCall(true);
        assertEquals("200", found[0]);
        JSONObject product = new JSONObject(found[1]).optJSONObject("productmodel");
        assertEquals("v2.5.1", product.optString("version"));
        assertEquals("abc123", product.optString("file_checksum"));
        assertEquals(1048576, product.optInt("file_size"));
        assertEquals("http://fw.example/m1.bin", product.optString("url"));
        // false asks the global server, which has no entry for this model, so it answers 404.
        assertEquals("404", otaCall(false)[0]);

        mainlandFirmware.stop();
        // With the mainland server stopped the request gets no HTTP answer, so
        // OtaCallback.onFailure runs and the result code is "failure".
        assertEquals("failure", otaCall(true)[0]);
    }

    /** Signs in at the authorize page and takes the code from where it redirects, as LoginActivity does. */
    private String loginCode() throws IOException {
        // Redirects are not followed, so the 3xx answer and its Location header stay readable.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        String authorize = CloudApi.url(CloudApi.AM_BASE_URL) + "/auth/authorize/?response_type=code&state=1234&client_id="
                + CloudApi.CLIENT_ID + "&client_secret=" + CloudApi.CLIENT_SECRET;
        try (Response response = browser.newCall(new Request.Builder().url(authorize).build()).execute()) {
            String location = response.header("Location");
            assertTrue(location, location.startsWith(CloudApi.url("https://sandbox.example/playground/authorization-code.html")));
            // The code sits between "code=" and "&state="; for "...?code=abc&state=1234" the start
            // index plus 5 skips "code=" and the result is "abc".
            return location.substring(location.indexOf("code=") + 5, location.indexOf("&state="));
        }
    }

    /** What LoginActivity and ClareSplashScreenActivity do with a token answer. */
    private void storeTokens(String prefix, String body) throws Exception {
        JSONObject tokens = new JSONObject(body);
        SharedPrefs.put(context, prefix + "access_token", tokens.getString("access_token"));
        SharedPrefs.put(context, prefix + "refresh_token", tokens.getString("refresh_token"));
        // The token time is set to now, as StartTest does before its launch with fresh tokens.
        SharedPrefs.put(context, prefix + "token_time", System.currentTimeMillis());
    }

    /** Runs a call and waits for its callback: {code, body}. */
    private static String[] call(IoConsumer<Callback> request) throws Exception {
        // The callback may run on another thread; the future hands its result back to this one.
        CompletableFuture<String[]> result = new CompletableFuture<>();
        request.accept(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.complete(new String[]{"failure", e.toString()});
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole body and closes it.
                result.complete(new String[]{String.valueOf(response.code()), response.body().string()});
            }
        });
        // Waits at most 10 s; a callback that never comes raises TimeoutException and fails the
        // test.
        return result.get(10, TimeUnit.SECONDS);
    }

    private String[] otaCall(boolean isCN) throws Exception {
        CompletableFuture<String[]> result = new CompletableFuture<>();
        // Same bridging as call, through OtaCallback, whose methods take no Call.
        CloudApi.getOtaInformation(context, "Vendor", "IPCAM", "M1", isCN, new OtaApi.OtaCallback() {
            @Override
            public void onFailure(IOException e) {
                result.complete(new String[]{"failure", e.toString()});
            }

            @Override
            public void onResponse(Response response) throws IOException {
                result.complete(new String[]{String.valueOf(response.code()), response.body().string()});
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Unlike java.util.function.Consumer, accept may throw IOException, so the lambdas can pass
     * CloudApi calls that declare it.
     */
    private interface IoConsumer<T> {
        void accept(T t) throws IOException;
    }
}

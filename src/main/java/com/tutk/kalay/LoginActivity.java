/*
 * Runs a cloud-account login, or a change-password page, inside a WebView and swaps the
 * authorization codes it sees for tokens kept in SharedPrefs. initViews sets up the WebView and
 * picks a start URL from the "web_type" extra. Every URL is loaded through the static urlHandler,
 * which acts only while the static webView is set. On the first "code=" redirect, with no AM token
 * stored, the code is exchanged for AM tokens and the authorization page is reloaded. The second
 * code then goes to the DM exchange, which opens NewMultiViewActivity. Network failures from any
 * callback reach the UI thread through postNetworkError, and the dialog's OK reloads the start
 * page.
 */
package com.tutk.kalay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.util.CloudApi;
import com.tutk.kalay.util.NetworkUtil;
import com.tutk.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OkDialog.DismissListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private static final String ACM_BASE_URL = CloudApi.AM_BASE_URL;
    /**
     * The client_secret is not part of this constant; it is appended each time the URL is loaded
     * (see requestAMToken and loadUrlForType).
     */
    private static final String AM_AUTHORIZATION_URL = ACM_BASE_URL + "/auth/authorize/?response_type=code&state=1234&client_id=" + CloudApi.CLIENT_ID;
    private static final String AM_CLIENT_SECRET = CloudApi.CLIENT_SECRET;
    private static final String ACTION_AUTHORIZATION_CODE = "https://sandbox.example/playground/authorization-code.html";

    /**
     * Static so the static urlHandler can reach it. onDestroy clears it only when it still holds
     * this activity's view.
     */
    private static WebView webView;
    private TextView titleView;

    // Network connect
    private OkDialog networkDialog;
    private RelativeLayout loadingLayout;

    /**
     * Only messages with what == 1 are handled, and obj must be a String URL. Messages posted from
     * OkHttp callback threads are loaded here instead of on those threads, because WebView calls
     * belong on the thread that owns the view.
     */
    public static Handler urlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1 && webView != null) {
                String webUrl = (String) message.obj;
                webView.loadUrl(webUrl);
            }
            return false;
        }
    });

    /**
     * Chooses the UI-thread action by connectivity: offline shows the error dialog; online makes
     * the web view visible again, since showNetworkError hides it.
     */
    private void checkNetwork(String url) {
        if (!NetworkUtil.isNetworkConnected(LoginActivity.this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNetworkError();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading url = " + url);
            // Each navigation is checked for an authorization code first; a change-password
            // profile URL is checked only when no code is found.
            String code = parseLoginCode(url);
            Log.i(TAG, "解析code = " + code);
            if (code != null) {
                // The stored AM token chooses the phase. When it is empty, this is the first code
                // and it goes to the AM exchange; otherwise the code is for the DM exchange.
                String amToken = (String) SharedPrefs.get(LoginActivity.this, "sp_am_access_token", "");
                if (!TextUtils.isEmpty(amToken)) {
                    requestDMToken(code);
                } else {
                    requestAMToken(code);
                }
            } else {
                String changePwdUrl = parseChangePwdUrl(url);
                if (changePwdUrl != null) checkToken();
            }
            // Returning true stops the WebView from loading any URL that contains the redirect
            // target. All other URLs get the default handling.
            boolean intercept = url.contains(CloudApi.url(ACTION_AUTHORIZATION_CODE));
            if (intercept) com.tutk.utils.LogUtils.E(TAG, "停止请求");
            return intercept || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading overlay stays shown from each page start until onPageFinished hides it,
            // and every page start checks connectivity again.
            loadingLayout.setVisibility(View.VISIBLE);
            checkNetwork(null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingLayout.setVisibility(View.GONE);
            Log.i(TAG, "onPageFinished url = " + url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        // The callbacks run on an OkHttp worker thread, not the UI thread.
        private void requestAMToken(String authCode) {
            CloudApi.getAMToken(authCode, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "[getAMToken] onFailure :" + e.toString());
                    postNetworkError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String result = null;
                        if (response.body() != null) result = response.body().string();
                        Log.i(TAG, "[getAMToken] result received");
                        JSONObject object = new JSONObject(result);
                        // getString throws JSONException when a key is missing, so a reply without
                        // both tokens takes the network-error path.
                        String accessToken = object.getString("access_token");
                        String refreshToken = object.getString("refresh_token");
                        Log.i(TAG, "access_token and refresh_token received");
                        SharedPrefs.put(LoginActivity.this, "sp_am_access_token", accessToken);
                        SharedPrefs.put(LoginActivity.this, "sp_am_refresh_token", refreshToken);
                        SharedPrefs.put(LoginActivity.this, "sp_am_token_time", System.currentTimeMillis());
                        try {
                            // This blocks the callback thread for 2 s before the authorization
                            // page is reloaded. With the AM token now stored, the next code from
                            // that page is routed to requestDMToken.
                            Thread.sleep(2000);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = CloudApi.url(AM_AUTHORIZATION_URL) + "&client_secret=" + AM_CLIENT_SECRET;
                            urlHandler.sendMessage(msg);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getAMToken error = " + e.getMessage());
                        postNetworkError();
                    }
                }
            });
        }

        private void requestDMToken(String authCode) {
            CloudApi.getDMToken(authCode, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "[getDMToken] onFailure :" + e.toString());
                    Log.e(TAG, "[getDMToken] call.hashCode :" + call.request().hashCode());
                    Log.e(TAG, "[getDMToken] call :" + call.request().toString());
                    e.printStackTrace();
                    postNetworkError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = null;
                    try {
                        if (response.body() != null) result = response.body().string();
                        Log.i(TAG, "[getDMToken] result received");
                        JSONObject object = new JSONObject(result);
                        String accessToken = object.getString("access_token");
                        String refreshToken = object.getString("refresh_token");
                        Log.i(TAG, "access_token and refresh_token received");
                        SharedPrefs.put(LoginActivity.this, "sp_dm_access_token", accessToken);
                        SharedPrefs.put(LoginActivity.this, "sp_dm_refresh_token", refreshToken);
                        SharedPrefs.put(LoginActivity.this, "sp_dm_token_time", System.currentTimeMillis());
                        // On success the main screen opens with CLEAR_TOP and this activity
                        // finishes, so back does not return to the login page.
                        Intent intent = new Intent(LoginActivity.this, NewMultiViewActivity.class);
                        intent.putExtras(new Bundle());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getDMToken error = " + e.getMessage());
                        postNetworkError();
                    }

                }
            });
        }

        // Returns null unless the URL contains "/accounts/profile"; the caller uses only whether
        // the result is null.
        private String parseChangePwdUrl(String url) {
            Log.e(TAG, "parseUrlForChangePWD url = " + url);
            try {
                int index = url.indexOf("/accounts/profile");
                if (index == -1) return null;
                return url.substring(index + 5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Example: "…?code=abc&state=1234" finds "code=", takes "abc&state=1234", sees "&state=",
        // and cuts there to give "abc". For "…?code=xyz" the whole remainder "xyz" is returned.
        private String parseLoginCode(String url) {
            Log.e(TAG, "parseUrlForLogin url = " + url);
            try {
                int index = url.indexOf("code=");
                if (index == -1) return null;
                String code = url.substring(index + 5);
                if (!code.contains("&state=")) return code;
                int lastIndex = url.indexOf("&state=");
                if (lastIndex != -1) {
                    Log.i(TAG, "index = " + index + ", lastIndex = " + lastIndex);
                    code = url.substring(index + 5, lastIndex);
                    return code;
                }
                return code;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Without a stored AM token it returns without finishing. Otherwise every account-info reply
     * finishes the activity, and status 500 or 401 first sets result 200 so the caller can start a
     * new login.
     */
    private void checkToken() {
        String token = (String) SharedPrefs.get(this, "sp_am_access_token", "");
        if (TextUtils.isEmpty(token)) {
            LogUtils.E(TAG, "Token为空！");
            return;
        }
        CloudApi.getAccountInfo(token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "[getAccountInfo] onFailure :" + e.toString());
                postNetworkError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i(TAG, "checkToken onResponse: " + response.code());
                // The body is never read; closing releases the connection, and code() still works
                // because it comes from the status line.
                response.close();
                if (response.code() == 500 || response.code() == 401) {
                    Log.i(TAG, "重新登录！");
                    setResult(200);
                }
                finish();
            }
        });
    }

    /**
     * Called from background callbacks. The null check covers a webView already cleared by
     * onDestroy.
     */
    private void postNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) showNetworkError();
            }
        });
    }

    private void initViews() {
        Log.e("SplashScreenActivity","进入登录界面");
        loadingLayout = findViewById(R.id.layout_loading);
        titleView = findViewById(R.id.tv_title);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Along with JavaScript and DOM storage, this lets the login pages keep state between
        // loads.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(webViewClient);

        // With no extras nothing is loaded, and the WebView stays blank.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String type = bundle.getString("web_type", "");
            LogUtils.I(TAG, "登录类型：" + type);
            loadUrlForType(type);
        }
    }

    /**
     * "login" opens the authorization page with the secret and "change_password" opens the AM
     * change-password page. Either way the URL goes through urlHandler, the same path as the
     * reload after the AM exchange.
     */
    private void loadUrlForType(String type) {
        String url = "";
        switch (type) {
            case "login":
                titleView.setText(getString(R.string.login_title));
                url = CloudApi.url(AM_AUTHORIZATION_URL) + "&client_secret=" + AM_CLIENT_SECRET;
                break;
            case "change_password":
                titleView.setText(getString(R.string.account_change_pwd));
                url = CloudApi.url(ACM_BASE_URL) + "/accounts/change_password/";
                break;
        }

        Log.i(TAG, "loadingUrl url: " + url);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = url;
        urlHandler.sendMessage(msg);
    }

    /**
     * Does nothing once finishing. Otherwise it hides the web view and replaces any open dialog,
     * so only one error dialog is shown at a time.
     */
    private void showNetworkError() {
        if (!isFinishing()) {
            webView.setVisibility(View.GONE);
            dismissNetworkDialog();
            networkDialog = new OkDialog(this, getString(R.string.tips_failed_connect_network), getString(R.string.ok));
            networkDialog.addListener(this);
            networkDialog.show();
        } else {
            Log.e(TAG, "Activity is finish!");
        }
    }

    /**
     * Clearing the field lets the next showNetworkError build a new dialog.
     */
    private void dismissNetworkDialog() {
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog.removeListener(this);
            networkDialog = null;
        }
    }

    /**
     * The result value is ignored. After 3000 ms the start page is rebuilt from the same
     * "web_type" extra, as in initViews.
     */
    @Override
    public void onResult(int result) {
        networkDialog.dismiss();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    String type = bundle.getString("web_type", "");
                    loadUrlForType(type);
                }
            }
        }, 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissNetworkDialog();
        // The identity check clears the static field and drops pending loads only when it still
        // points to this activity's WebView.
        if (webView == findViewById(R.id.web_view)) {
            urlHandler.removeMessages(1);
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history first; the default back handling runs only when the
        // WebView has no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

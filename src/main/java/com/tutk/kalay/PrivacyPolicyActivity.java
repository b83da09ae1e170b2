/*
 * Shows the privacy policy in a WebView that is built in code with the application context and
 * placed inside a layout container. The page is picked from the system language tag: one page for
 * zh-CN, another for zh-TW, zh-HK and zh-MO, and a default for everything else. On destroy the
 * view is removed from its container before it is destroyed.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.util.AppInfoHelper;

public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();
    private WebView webView;
    private FrameLayout container;

    private void setupWebView() {
        container = (FrameLayout) findViewById(R.id.web_view_container);

        webView = new WebView(getApplicationContext());

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        // A plain WebViewClient keeps links opened from the page loading inside this WebView
        // rather than an external browser.
        webView.setWebViewClient(new WebViewClient());

        container.addView(webView);

        String language = AppInfoHelper.getSystemLanguage(this);
        Log.i(TAG, "当前语言：" + language);

        // Tags are compared exactly, so a tag such as "zh" without a region, or a different case,
        // gets the default page.
        if ("zh-CN".equals(language)) {
            webView.loadUrl("https://www.privacy-cn.example/app_privacy.html");
        } else if ("zh-TW".equals(language) || "zh-HK".equals(language) || "zh-MO".equals(language)) {
            webView.loadUrl("https://www.privacy-tw.example/app_privacy.html");
        } else {
            webView.loadUrl("https://www.privacy.example/app_privacy.html");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching before destroy means the WebView is no longer attached to the view tree when
        // destroy is called.
        container.removeAllViews();
        webView.destroy();
    }
}

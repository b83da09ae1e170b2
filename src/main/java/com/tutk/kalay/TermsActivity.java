/*
 * Shows the app agreement page in a WebView chosen by system language: one page for zh-CN, another
 * for zh-TW, zh-HK and zh-MO, and a default page for everything else. onCreate sets the layout and
 * builds the WebView; onDestroy detaches and destroys it.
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

public class TermsActivity extends Activity {

    private FrameLayout webContainer;
    private WebView webView;

    private static final String TAG = TermsActivity.class.getSimpleName();

    private void setupWebView() {

        webContainer = (FrameLayout) findViewById(R.id.web_view_container);
        // The WebView is built in code with the application context and added to the container, so
        // onDestroy can remove it before destroying it.
        webView = new WebView(getApplicationContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webContainer.addView(webView);
        String systemLanguage = AppInfoHelper.getSystemLanguage(this);
        Log.i(TAG, "当前语言：" + systemLanguage);

        if ("zh-CN".equals(systemLanguage)) {

            webView.loadUrl("http://www.vendor-cn.example/app_agreement.html");

        } else if ("zh-TW".equals(systemLanguage) ||
                "zh-HK".equals(systemLanguage) || "zh-MO".equals(systemLanguage)) {

            webView.loadUrl("https://www.vendor-tw.example/app_agreement.html");

        } else {
            // 如果都不是设定一个默认的
            webView.loadUrl("https://www.vendor.example/app_agreement.html");

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_activity);

        setupWebView();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The WebView is removed from its parent first, then destroyed.
        webContainer.removeAllViews();
        webView.destroy();

    }

}

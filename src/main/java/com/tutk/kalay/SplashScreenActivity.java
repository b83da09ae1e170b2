/*
 * Shows the splash layout and, after a delay, either ends the process, opens the multi-view
 * screen, or first asks the user to accept the privacy terms. onCreate decides from the package
 * name whether to hide the version label and whether to skip the privacy check, then posts
 * launchRunnable on uiHandler. onDestroy removes the pending post so a closed splash never
 * launches anything. checkPrivacy compares the stored acceptance flag and version code with the
 * installed version, so the dialog returns after each version change even if it was accepted
 * before. Both dialog buttons store the current version code; only Enter stores acceptance and
 * continues.
 */
package com.tutk.kalay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.view.PrivacyDialog;

public class SplashScreenActivity extends SherlockActivity {

    /**
     * Static, so it lasts for the life of the process: only the first splash after the process
     * starts waits 2000 ms, and later ones wait 500 ms.
     */
    private static boolean firstLaunch = true;
    private boolean versionHidden;
    /**
     * Static copies of the stored and installed values, refreshed on every checkPrivacy call and
     * read by the button handlers.
     */
    private static boolean privacyAccepted;
    /**
     * Preference key for the acceptance flag, written as true by Enter and false by Exit.
     */
    public static String privacyKey = "sp_privacy";
    private static long savedVersionCode;
    private static long currentVersionCode;
    /**
     * Preference key for the version code under which the dialog was last answered.
     */
    public static String versionCodeKey = "sp_version_code";

    /**
     * Cleared in onCreate when external storage is not mounted; the delayed launch then ends the
     * process instead of continuing.
     */
    private boolean permissionGranted = true;
    /**
     * Package names for which the version label is hidden, matched exactly against
     * getPackageName().
     */
    private String[] versionHiddenPackages = {"com.tutk.shamolang"};

    // Packages that go straight to the main screen without the privacy dialog
    private String[] bypassPackages = {"com.tutk.shamolang", "com.technaxx.easyip", "com.misumi.omniviewer"};

    private boolean bypassPrivacy;

    /**
     * Created on the thread that builds the activity and used only to post and remove
     * launchRunnable; its callback consumes plain messages without acting on them.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return true;
        }
    });

    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable already runs on uiHandler's thread, so runOnUiThread executes this body
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // killProcess ends the app right here, so the branches below run only when
                    // storage was mounted.
                    if (!permissionGranted)
                        Process.killProcess(Process.myPid());
                    if (bypassPrivacy) {
                        openMainActivity();
                    } else
                        checkPrivacy();
                }
            });
        }
    };

    /**
     * The dialog is shown when acceptance is missing or was stored under another version. Example:
     * accepted under version 10 and now running 11, savedVersionCode 10 != 11, so the dialog
     * appears again. On first run the defaults 0L and false also lead to the dialog.
     */
    private void checkPrivacy() {
        currentVersionCode = AppInfoHelper.getVersionCode(this);
        savedVersionCode = (Long) SharedPrefs.get(this, versionCodeKey, 0L);
        privacyAccepted = (boolean) SharedPrefs.get(this, privacyKey, false);
        if (!privacyAccepted || savedVersionCode != currentVersionCode) {
            showPrivacyDialog();
        } else {
            openMainActivity();
        }
    }

    /**
     * Called before posting in onCreate so only one launch is queued, and in onDestroy so it
     * cannot fire after the activity is gone.
     */
    private void cancelLaunch() {
        if (launchRunnable != null) uiHandler.removeCallbacks(launchRunnable);
    }

    /**
     * Builds the dialog, marks two key phrases in the tips text as larger highlighted links, sizes
     * the window to the display and wires both buttons.
     */
    private void showPrivacyDialog() {
        final PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tvPrivacyTips = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
        TextView btnExit = (TextView) dialog.findViewById(R.id.btn_exit);
        TextView btnEnter = (TextView) dialog.findViewById(R.id.btn_enter);
        dialog.show();
        String tips = getResources().getString(R.string.privacy_tips);
        String tips1 = getResources().getString(R.string.privacy_tips_key1);
        String tips2 = getResources().getString(R.string.privacy_tips_key2);
        // Each key phrase is expected to occur inside the tips text, because its index is the
        // start of every span set below.
        int key1Start = tips.indexOf(tips1);
        int key2Start = tips.indexOf(tips2);
        SpannableString spannableString = new SpannableString(tips);
        ForegroundColorSpan color1 = new ForegroundColorSpan(getResources().getColor(R.color.color_custom_content_text_highlight));
        spannableString.setSpan(color1, key1Start, key1Start + tips1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan color2 = new ForegroundColorSpan(getResources().getColor(R.color.color_custom_content_text_highlight));
        spannableString.setSpan(color2, key2Start, key2Start + tips2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The true flag makes 18 a size in density-independent pixels rather than raw pixels.
        AbsoluteSizeSpan absoluteSizeSpan1 = new AbsoluteSizeSpan(18, true);
        spannableString.setSpan(absoluteSizeSpan1, key1Start, key1Start + tips1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan absoluteSizeSpan2 = new AbsoluteSizeSpan(18, true);
        spannableString.setSpan(absoluteSizeSpan2, key2Start, key2Start + tips2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The first key phrase opens the license terms page in an external viewer; updateDrawState
        // drops the default underline, so only color and size mark the link.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/home-automation/home-premium/eula/"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, key1Start, key1Start + tips1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The second key phrase opens the privacy policy page in the same way.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.vendor.example/home-automation/privacy-policy/"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, key2Start, key2Start + tips2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // A transparent highlight hides the tap flash on the spans, and LinkMovementMethod is what
        // routes taps to ClickableSpan.onClick.
        tvPrivacyTips.setHighlightColor(Color.TRANSPARENT);
        tvPrivacyTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyTips.setText(spannableString);

        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();

        // Sets the dialog width to 80% of the display width; for example, a 1080 px display gives
        // (int)(1080 * 0.8) = 864 px.
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(p);

        // Exit stores the current version with acceptance false and finishes the splash, so the
        // next launch shows the dialog again.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPrefs.put(SplashScreenActivity.this, versionCodeKey, currentVersionCode);
                SharedPrefs.put(SplashScreenActivity.this, privacyKey, false);
                finish();
            }
        });
        // Enter stores acceptance for this version, so later launches of the same version skip the
        // dialog.
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPrefs.put(SplashScreenActivity.this, versionCodeKey, currentVersionCode);
                SharedPrefs.put(SplashScreenActivity.this, privacyKey, true);
                openMainActivity();
            }
        });

    }

    /**
     * Finishes the splash so Back does not return to it, and applies the fade animations to this
     * transition.
     */
    private void openMainActivity(){
        Intent in = new Intent(this, NewMultiViewActivity.class);
        startActivity(in);
        finish();
        overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Without mounted storage the user sees a toast, and the delayed launch later ends the
        // process.
        if (AppUtils.isExternalStorageMounted() == false) {
            CharSequence text = getText(R.string.txt_permission);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            permissionGranted = false;
        }
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        String pkgName = this.getPackageName();
        for (int i = 0; i < versionHiddenPackages.length; i++) {
            if (pkgName.equals(versionHiddenPackages[i])) {
                versionHidden = true;
                break;
            }
        }

        if (versionHidden) {

            tvVersion.setVisibility(View.GONE);

        } else {

            String versionName = "";

            try {

                // If the lookup fails, the label keeps the empty string.
                PackageInfo pinfo = this.getPackageManager().getPackageInfo(pkgName, 0);
                versionName = pinfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {

            }

            tvVersion.setText(versionName);

        }

        for (int i = 0; i < bypassPackages.length; i++) {
            if (pkgName.equals(bypassPackages[i])) {
                bypassPrivacy = true;
                break;
            }
        }

        cancelLaunch();
        // Uses a 2000 ms delay on the first launch in this process and 500 ms afterwards.
        uiHandler.postDelayed(launchRunnable, firstLaunch ? 2000 : 500);
        firstLaunch = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelLaunch();
    }

}

package com.tutk.kalay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.util.CloudApi;
import com.tutk.tutkpush.PushManager;
import com.tutk.tutkpush.tutk.TutkPushProvider;
import com.tutk.utils.IOTCameraProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;
import standin.FirmwareServer;
import tpns.TpnsServer;

/**
 * The start: runs the app as its host does, under Robolectric, with the stand-in account, firmware
 * and push servers of stubs/ on this machine, and prints what each screen shows. A first launch
 * shows the privacy dialog; Enter leads to the login page (no stored tokens); signing in there on
 * the stand-in account server leads to the device list. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private AccountServer account;
    private FirmwareServer firmware;
    private TpnsServer push;

    @Before
    public void startServersAndProcess() throws Exception {
        account = AccountServer.start(0);
        firmware = FirmwareServer.start(0);
        push = TpnsServer.start(0);
        System.setProperty(CloudApi.HOSTS_PROPERTY, "auth.example=" + account.url() + ",dm.example=" + account.url()
                + ",sandbox.example=" + account.url() + ",global.ota.example=" + firmware.url()
                + ",mainland.ota.example=" + firmware.url());
        System.setProperty(PushManager.HOST_SETTING, push.url());
        startProcess();
    }

    /**
     * What a phone and the host give the app: shared storage mounted, an Android id, and the
     * manifest's providers created when the process starts.
     */
    static void startProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Robolectric.setupContentProvider(IOTCameraProvider.class);
        Robolectric.setupContentProvider(TutkPushProvider.class);
    }

    @After
    public void stopServers() {
        System.clearProperty(CloudApi.HOSTS_PROPERTY);
        System.clearProperty(PushManager.HOST_SETTING);
        account.stop();
        firmware.stop();
        push.stop();
    }

    @Test
    public void start() throws Exception {
        ClareSplashScreenActivity splash = launch();
        print("Start screen", splash);
        Activity login = open(enter(splash));
        print("After Enter", login);
        System.out.println("   page:   " + shadowOf((WebView) login.findViewById(R.id.web_view)).getLastLoadedUrl());
        Activity main = open(signIn(login));
        print("After signing in", main);
    }

    /** Launches the launcher activity and waits out its delay, as a first launch does. */
    static ClareSplashScreenActivity launch() {
        ClareSplashScreenActivity splash = Robolectric.buildActivity(ClareSplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        return splash;
    }

    /** Taps Enter in the privacy dialog; gives the screen the app moves to. */
    static Intent enter(Activity splash) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(splash).getNextStartedActivity();
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * What a user does on the login page: the page the app loads signs in on the account server,
     * which redirects with a code; the app trades it for the account token, loads the page again for
     * the device-manager code, and then opens the device list.
     */
    private Intent signIn(Activity login) throws Exception {
        WebView page = login.findViewById(R.id.web_view);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirectOf(shadowOf(page).getLastLoadedUrl()));
        long deadline = System.currentTimeMillis() + 20000;
        while (!LoginActivity.urlHandler.hasMessages(1) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirectOf(shadowOf(page).getLastLoadedUrl()));
        Intent next = null;
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            next = shadowOf(login).getNextStartedActivity();
        }
        return next;
    }

    private static String redirectOf(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** Prints the screen's visible texts, the dialog over it and the last toast. */
    static void print(String step, Activity screen) {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + step + ": " + screen.getClass().getSimpleName()
                + (screen.getTitle() == null ? "" : " \"" + screen.getTitle() + "\""));
        System.out.println("   screen: " + visibleTexts(screen.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast:  " + ShadowToast.getTextOfLatestToast());
        }
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

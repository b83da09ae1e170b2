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

import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.StandInP2P;
import com.tutk.kalay.util.AppInfoHelper;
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

    private Servers servers;

    @Before
    public void startServersAndProcess() throws Exception {
        servers = Servers.start();
        startProcess();
    }

    /** The stand-in account, firmware and push servers on this machine, with the app pointed at them. */
    public static final class Servers {
        public AccountServer account;
        public FirmwareServer firmware;
        public TpnsServer push;

        public static Servers start() throws Exception {
            Servers servers = new Servers();
            servers.account = AccountServer.start(0);
            servers.firmware = FirmwareServer.start(0);
            servers.push = TpnsServer.start(0);
            String account = servers.account.url();
            String firmware = servers.firmware.url();
            System.setProperty(CloudApi.HOSTS_PROPERTY, "auth.example=" + account + ",dm.example=" + account
                    + ",sandbox.example=" + account + ",global.ota.example=" + firmware
                    + ",mainland.ota.example=" + firmware);
            System.setProperty(PushManager.HOST_SETTING, servers.push.url());
            return servers;
        }

        public void stop() {
            System.clearProperty(CloudApi.HOSTS_PROPERTY);
            System.clearProperty(PushManager.HOST_SETTING);
            account.stop();
            firmware.stop();
            push.stop();
        }
    }

    /**
     * What a phone and the host give the app: shared storage mounted, an Android id, and the
     * manifest's providers created when the process starts, as in a new process.
     */
    public static void startProcess() throws Exception {
        // a new process: SPUtil (the P2P threads' store) keeps no earlier test's preferences
        java.lang.reflect.Field store = com.tutk.utils.SPUtil.class.getDeclaredField("mSP");
        store.setAccessible(true);
        store.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Robolectric.setupContentProvider(IOTCameraProvider.class);
        Robolectric.setupContentProvider(TutkPushProvider.class);
    }

    @After
    public void stopServers() {
        servers.stop();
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

    /**
     * The device list as a signed-in user finds it: consent given and fresh tokens stored, the
     * launcher opens the main screen, whose own SDK start the stand-in refuses; the user presses
     * Back on "Could not connect to the network" (its Cancel would close the screen), and the
     * stand-in SDK is opened as a licensed start would (StandInP2P.reset() and openSdk()).
     * Devices stored before this call are on the list.
     */
    public static NewMultiViewActivity mainScreen() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SharedPrefs.put(app, ClareSplashScreenActivity.PRIVACY_KEY, true);
        SharedPrefs.put(app, ClareSplashScreenActivity.VERSION_KEY, AppInfoHelper.getVersionCode(app));
        SharedPrefs.put(app, "sp_am_access_token", "access");
        SharedPrefs.put(app, "sp_am_refresh_token", "refresh");
        SharedPrefs.put(app, "sp_am_token_time", System.currentTimeMillis());
        NewMultiViewActivity main = (NewMultiViewActivity) open(shadowOf(launch()).getNextStartedActivity());
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_dialog_cancel) != null;
        }, 5000);
        ShadowDialog.getLatestDialog().onBackPressed();
        StandInP2P.reset();
        StandInP2P.openSdk();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the tile of the device at that place on the main screen's list; gives the screen the app moves to. */
    public static Intent tapTile(NewMultiViewActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_image).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds (replies handled on other threads post to it),
     * moving its clock by 50 ms a step; fails after timeoutMs of real time.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Launches the launcher activity and waits out its delay, as a first launch does. */
    public static ClareSplashScreenActivity launch() {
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

    /** Opens the screen an intent names, as the system would start it. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * What a user does on the login page: the page the app loads signs in on the account server,
     * which redirects with a code; the app trades it for the account token, loads the page again for
     * the device-manager code, and then opens the device list.
     */
    static Intent signIn(Activity login) throws Exception {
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
    public static void print(String step, Activity screen) {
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

    public static List<String> visibleTexts(View view) {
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

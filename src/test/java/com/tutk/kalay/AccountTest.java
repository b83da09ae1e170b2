/*
 * Drives the launch, login and account screens under Robolectric against the account server that
 * ServerScreenTest provides. Outcomes are read from stored preferences, toasts and the intents
 * each activity starts. signIn chains the launch steps: splash, then Enter in the privacy dialog,
 * then the login page. nextScreen and openAccount block in AppStart.waitFor until the server's
 * answers have been handled. Tests share the app field and its preferences, and pref reads a token
 * or name back as "" when it is missing.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.view.PrivacyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start (privacy, sign-in, token refresh) and the Account screen, on the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerScreenTest {

    @Test
    public void exitInThePrivacyDialogAsksAgainOnTheNextLaunch() {
        ClareSplashScreenActivity splash = AppStart.launch();
        // the splash names the app's version (the manifest's versionName)
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        // Exit in the privacy dialog finishes the splash without starting any other screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The shadow is reset so getLatestDialog can only return a dialog from the second launch.
        // With no consent stored, that must be the privacy dialog again.
        ShadowDialog.reset();
        AppStart.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
    }

    @Test
    public void signingInStoresBothTokensAndOpensTheDeviceList() throws Exception {
        Intent next = signIn();

        assertEquals(NewMultiViewActivity.class.getName(), next.getComponent().getClassName());
        // Both token kinds must be stored, and non-empty, after the sign-in.
        assertNotEquals("", pref("sp_am_access_token"));
        assertNotEquals("", pref("sp_dm_access_token"));
    }

    @Test
    public void tokensOlderThanThreeHoursAreRefreshedOnTheWayToTheDeviceList() throws Exception {
        signIn();
        String am = pref("sp_am_access_token");
        String dm = pref("sp_dm_access_token");
        // Sets the token time to three hours and one minute ago. The next launch must replace both
        // tokens before it opens the device list.
        SharedPrefs.put(app, "sp_am_token_time", System.currentTimeMillis() - 3 * 3600_000L - 60_000L);

        assertEquals(NewMultiViewActivity.class.getName(), nextScreen(AppStart.launch()));
        assertNotEquals(am, pref("sp_am_access_token"));
        assertNotEquals(dm, pref("sp_dm_access_token"));
    }

    @Test
    public void aRefusedTokenRefreshLeadsToTheLoginPage() throws Exception {
        // consent given, and tokens the account server does not know, with no time stored: due for refresh
        SharedPrefs.put(app, ClareSplashScreenActivity.PRIVACY_KEY, true);
        SharedPrefs.put(app, ClareSplashScreenActivity.VERSION_KEY, AppInfoHelper.getVersionCode(app));
        SharedPrefs.put(app, "sp_am_access_token", "unknown-access");
        SharedPrefs.put(app, "sp_am_refresh_token", "unknown-refresh");
        // The server refuses the refresh, so the launch ends on the login page instead of the
        // device list.
        assertEquals(LoginActivity.class.getName(), nextScreen(AppStart.launch()));
    }

    @Test
    public void accountShowsTheUserRefusesAnEmptyNameAndRenamesOnBack() throws Exception {
        signIn();
        String token = pref("sp_am_access_token");
        NewMultiViewActivity main = AppStart.mainScreen();
        // the user signed in earlier: the account screen reads that session
        SharedPrefs.put(app, "sp_am_access_token", token);

        Activity account = openAccount(main);
        // The server's name for the signed-in user fills the nickname field.
        assertEquals("user", name(account).getText().toString());

        name(account).setText("");
        // An empty name is refused on back: a toast appears and the screen stays open.
        back(account);
        assertEquals(app.getString(R.string.account_username_not_allow_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());

        name(account).setText("Alice");
        // A non-empty name lets back finish the screen at once. The rename is confirmed later by a
        // toast after the server answers, and a newly opened account screen shows the new name.
        back(account);
        assertTrue(account.isFinishing());
        AppStart.waitFor(() -> app.getString(R.string.account_change_username_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Alice", name(openAccount(main)).getText().toString());
    }

    @Test
    public void aRefusedTokenKeepsTheCachedAccountAndSaysSo() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        SharedPrefs.put(app, "sp_am_user_name", "user");
        main.findViewById(R.id.btn_account).performClick();
        Activity account = AppStart.open(shadowOf(main).getNextStartedActivity());
        // The token in place is refused by the server. The screen shows the network-failure toast,
        // keeps the cached name and leaves the email view hidden.
        AppStart.waitFor(() -> app.getString(R.string.tips_failed_connect_network).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("user", pref("sp_am_user_name"));
        assertFalse(account.findViewById(R.id.tv_email).isShown());
    }

    @Test
    public void logoutClearsTheSessionAndTheDeviceListGoesToLogin() throws Exception {
        NewMultiViewActivity main = AppStart.mainScreen();
        main.findViewById(R.id.btn_account).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        Activity account = AppStart.open(opened.intent);

        account.findViewById(R.id.tv_logout).performClick();
        // Confirming the logout dialog sets result code 200 and empties the stored tokens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(200, shadowOf(account).getResultCode());
        assertEquals("", pref("sp_am_access_token"));
        assertEquals("", pref("sp_dm_refresh_token"));

        // Handing that result back to the main screen makes it start the login page with web_type
        // "login".
        shadowOf(main).receiveResult(opened.intent, shadowOf(account).getResultCode(), null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("web_type"));
    }

    /** A first launch: Enter in the privacy dialog, then signing in on the login page; gives the screen it opens. */
    private Intent signIn() throws Exception {
        return AppStart.signIn(AppStart.open(AppStart.enter(AppStart.launch())));
    }

    /** The screen the activity opens once its server calls are answered. */
    private static String nextScreen(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda return the intent it found. getNextStartedActivity
        // consumes the intent, so it is kept here instead of being asked for again.
        Intent[] next = new Intent[1];
        AppStart.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return next[0].getComponent().getClassName();
    }

    /** Taps Account in the main screen's drawer and waits for the account to show. */
    private static Activity openAccount(NewMultiViewActivity main) throws Exception {
        main.findViewById(R.id.btn_account).performClick();
        Activity account = AppStart.open(shadowOf(main).getNextStartedActivity());
        // The email appearing among the visible texts shows that the server's account data has
        // loaded.
        AppStart.waitFor(() -> AppStart.visibleTexts(account.getWindow().getDecorView()).contains("user@example.com"), 10000);
        return account;
    }

    private static EditText name(Activity account) {
        return account.findViewById(R.id.edit_nickname);
    }

    /**
     * Down and up together make one back press. Idling the main looper runs what the press posts,
     * such as the toast or the finish.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private String pref(String key) {
        // Every key read through here holds a String, and a missing key comes back as "".
        return (String) SharedPrefs.get(app, key, "");
    }
}

/*
 * Runs the splash screen from a fresh process under Robolectric, once with empty preferences and
 * once with consent, version code and tokens already stored, and checks which screen it opens
 * next.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.tutk.kalay.util.AppInfoHelper;
import com.tutk.kalay.view.PrivacyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startProcess() throws Exception {
        AppStart.startProcess();
    }

    @Test
    public void firstLaunchAsksForConsentThenOpensTheLoginPage() {
        ClareSplashScreenActivity splash = AppStart.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());

        Intent next = AppStart.enter(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("web_type"));
        // Entering through the dialog also records consent, stored as a Boolean under PRIVACY_KEY.
        assertEquals(Boolean.TRUE, SharedPrefs.get(splash, ClareSplashScreenActivity.PRIVACY_KEY, false));
    }

    @Test
    public void consentGivenAndFreshTokensOpenTheDeviceList() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SharedPrefs.put(app, ClareSplashScreenActivity.PRIVACY_KEY, true);
        // The stored version code matches the running app's, so the launch meets no version change
        // along with the stored consent.
        SharedPrefs.put(app, ClareSplashScreenActivity.VERSION_KEY, AppInfoHelper.getVersionCode(app));
        SharedPrefs.put(app, "sp_am_access_token", "access");
        SharedPrefs.put(app, "sp_am_refresh_token", "refresh");
        // The token time is now, so the stored tokens count as fresh.
        SharedPrefs.put(app, "sp_am_token_time", System.currentTimeMillis());

        ClareSplashScreenActivity splash = AppStart.launch();
        // Null means no dialog at all was shown during this launch, the consent prompt included.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(NewMultiViewActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

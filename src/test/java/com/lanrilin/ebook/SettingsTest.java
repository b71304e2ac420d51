/*
 * Opens MainActivity, switches to the settings tab and waits until the version row is shown, then
 * checks the version text, the rate and share intents, and the privacy page. Launched activities
 * are inspected through Robolectric shadows rather than run. The exception is PrivacyActivity,
 * which is built from the captured intent so that its WebView callbacks and progress bar can be
 * driven.
 */
package com.lanrilin.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.activity.PrivacyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 11: the settings tab of the main screen and the privacy page it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_ll).performClick();
        // The version row may not exist right after the tab click, so the null check comes before
        // isShown.
        TestSupport.waitFor(() -> main.findViewById(R.id.version_tv) != null
                && main.findViewById(R.id.version_tv).isShown());
    }

    @Test
    public void settingsTabShowsVersionRatesAndShares() throws Exception {
        String pkg = main.getPackageName();
        assertEquals(main.getPackageManager().getPackageInfo(pkg, 0).versionName,
                ((TextView) main.findViewById(R.id.version_tv)).getText().toString());

        main.findViewById(R.id.rate_app_ll).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + pkg, rate.getDataString());

        main.findViewById(R.id.share_ll).performClick();
        // Sharing wraps an ACTION_SEND intent in a chooser; its text begins with share_title and
        // ends with the details link for the package.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(main.getString(R.string.share_title)));
        assertTrue(text, text.endsWith("details?id=" + pkg));
    }

    @Test
    public void privacyRowOpensPolicyPageWithProgressAndBack() {
        main.findViewById(R.id.privacy_ll).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webview));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/reader/privacy.html"));
        ProgressBar bar = (ProgressBar) privacy.findViewById(R.id.psb1);
        // Progress callbacks are fed by hand: below 100 the bar is visible and shows the value,
        // and at 100 it becomes GONE.
        web.getWebChromeClient().onProgressChanged(null, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web.getWebChromeClient().onProgressChanged(null, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // The back icon in the title bar finishes the privacy page.
        privacy.findViewById(R.id.title_back_iv).performClick();
        assertTrue(privacy.isFinishing());
    }
}

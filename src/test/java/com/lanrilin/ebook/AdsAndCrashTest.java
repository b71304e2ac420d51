/*
 * Robolectric tests that open MainActivity and follow the ad and crash paths. A banner must appear
 * once its row or screen loads and disappear when its close button is clicked. Returning from a
 * book must record the interstitial's time in the SETTING_PRE preferences, and a return less than
 * a minute after that time must leave it alone. An uncaught exception must be written to a
 * crash-<digits>.log file and still reach the default handler that was in place before the
 * application's onCreate ran. Each test starts from TestSupport.reset, and the shop helpers need
 * openShop to have run first.
 */
package com.lanrilin.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookAlbumActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.config.CrashHandler;
import com.lanrilin.ebook.config.LogPaths;
import com.lanrilin.ebook.util.PrefUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 12 (banners, interstitial and its cool-down) and job 13 (crash log). */
@RunWith(RobolectricTestRunner.class)
public class AdsAndCrashTest {

    /**
     * The preference key whose long value the interstitial code writes; the tests seed and read it
     * to follow the cool-down.
     */
    private static final String KEY = PrefUtils.UserPrefKeys.LAST_INTERSTITIAL_SHOW.key;

    private MainActivity main;
    private RecyclerView shop;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void openShop() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shop = (RecyclerView) main.findViewById(R.id.main_rv);
        // The shop's rows appear only after its data has loaded, so the test waits for the list to
        // be on screen with at least one row.
        TestSupport.waitFor(() -> shop.isShown() && shop.getChildCount() > 0);
    }

    /** The first shop row on screen that holds a view with this id, or null. */
    private View shopRowWith(int id) {
        // Only rows the RecyclerView has laid out are searched, so a row scrolled off screen is
        // not found and null comes back.
        for (int i = 0; i < shop.getChildCount(); i++) {
            if (shop.getChildAt(i).findViewById(id) != null) {
                return shop.getChildAt(i);
            }
        }
        return null;
    }

    private static void assertBannerShownThenClosed(View screen) {
        View banner = screen.findViewById(R.id.admob_banner_rl);
        // The banner is loaded before it shows, so visibility is awaited; the close click acts at
        // once, so GONE is asserted without waiting.
        TestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.ad_close_iv).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannersAppearOnLoadAndCloseOnShopRowAndAlbumScreen() {
        openShop();
        // the user drags the list until the first album's end is mid-screen: the ad row follows it
        shop.scrollBy(0, shop.getChildAt(0).getBottom() - shop.getHeight() / 2);
        TestSupport.waitFor(() -> shopRowWith(R.id.adView) != null);
        assertBannerShownThenClosed(shopRowWith(R.id.adView));
        shopRowWith(R.id.more_tv).findViewById(R.id.more_tv).performClick();
        // getNextStartedActivity removes the intent the click started, which is then checked and
        // used to build the album screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EbookAlbumActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent, so the album screen gets whatever extras the shop row put
        // in it.
        Activity album = Robolectric.buildActivity(EbookAlbumActivity.class, next).setup().get();
        assertBannerShownThenClosed(album.getWindow().getDecorView());
    }

    private SharedPreferences prefs() {
        // The test reads the same private preferences file the interstitial code writes to.
        return main.getSharedPreferences("SETTING_PRE", Context.MODE_PRIVATE);
    }

    /** Opens the first book of the shop and comes back from it, as the detail screen's back does. */
    private void openBookAndReturn() {
        shopRowWith(R.id.ebook_item1).findViewById(R.id.ebook_item1).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        // The shop must start the detail screen for result with request code 9; receiveResult then
        // feeds RESULT_OK back to the main screen's onActivityResult.
        assertEquals(9, detail.requestCode);
        shadowOf(main).receiveResult(detail.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void returningFromABookShowsInterstitialAndStoresItsTime() {
        openShop();
        long before = System.currentTimeMillis();
        openBookAndReturn();
        // A stored time at or after the moment taken before the return shows the value was written
        // during this return.
        assertTrue(prefs().getLong(KEY, 0) >= before);
    }

    @Test
    public void interstitialWaitsAMinuteAfterTheLastOne() {
        openShop();
        long recent = System.currentTimeMillis() - 30 * 1000;
        // Thirty seconds ago is inside the one-minute cool-down, so after the return the stored
        // time must still equal this value.
        prefs().edit().putLong(KEY, recent).commit();
        openBookAndReturn();
        assertEquals(recent, prefs().getLong(KEY, 0));

        // Sixty-one seconds ago is past the cool-down, so the next return writes the current time
        // again.
        long old = System.currentTimeMillis() - 61 * 1000;
        prefs().edit().putLong(KEY, old).commit();
        long before = System.currentTimeMillis();
        openBookAndReturn();
        assertTrue(prefs().getLong(KEY, 0) >= before);
    }

    /** The text of the one crash-<time>.log file in the crash log folder, or "" before it is there. */
    private static String crashLog() {
        // Only names like crash-42.log match; other files in the folder are ignored.
        File[] logs = new File(LogPaths.crashLogPath).listFiles((d, name) -> name.matches("crash-\\d+\\.log"));
        try {
            // A missing folder, or zero or several matching files, reads as "", so waitFor keeps
            // waiting and a stray second log fails the test.
            return logs == null || logs.length != 1 ? "" : new String(Files.readAllBytes(logs[0].toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        // Saved so the finally block can put it back; later tests in the same JVM share the
        // default handler.
        Thread.UncaughtExceptionHandler jvmDefault = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        try {
            Field instance = CrashHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the static field lets onCreate, run below, set the crash handler up again
            // after this test's catcher is installed, so the new handler has the catcher to hand
            // exceptions to.
            instance.set(null, null);
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
            ((EbookApplication) RuntimeEnvironment.getApplication()).onCreate();

            RuntimeException crash = new IllegalStateException("crash for the log");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The handing-on happens on the crashing thread, so once join returns the catcher must
            // already hold the exact exception.
            thread.join();
            assertSame(crash, handedOn.get());

            // written by a thread of its own: the message, then the stack frames
            TestSupport.waitFor(() -> crashLog().contains(AdsAndCrashTest.class.getName()));
            // The log text is the assertion message, so a failure shows what the file held.
            assertTrue(crashLog(), crashLog().startsWith("crash for the log"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvmDefault);
        }
    }
}

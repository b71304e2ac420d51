/*
 * Runs the splash screen and moves the main looper's clock on by one second, so its delayed
 * hand-over runs, then checks that the splash finishes and starts MainActivity. The started intent
 * then builds the main screen, which must open on BookShopFragment with the shop tab coloured as
 * selected and the settings tab in the plain tab colour.
 */
package com.lanrilin.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.activity.SplashActivity;
import com.lanrilin.ebook.fragment.BookShopFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void splashHandsOverToMainWithShopTabSelected() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertFalse(splash.isFinishing());
        // idleFor runs every task due within the next second of looper time. Since the splash is
        // still open before this and finishing after it, its hand-over waits on a delay of at most
        // one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof BookShopFragment);
        int selected = main.getResources().getColor(R.color.tab_color_select);
        assertEquals(selected, ((TextView) main.findViewById(R.id.book_shop_tv)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.tab_color),
                ((TextView) main.findViewById(R.id.setting_tv)).getCurrentTextColor());
    }
}

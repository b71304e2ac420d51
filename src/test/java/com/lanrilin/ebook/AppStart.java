/*
 * Drives the launch path once under Robolectric's native graphics on a 360x640dp xhdpi screen. The
 * splash activity is created, its main looper is moved on so it starts the next screen, and
 * MainActivity is built from that intent and waited on until the shop list has rows. The visible
 * texts are then printed depth-first, and the decor view is drawn into a bitmap saved as a PNG.
 */
package com.lanrilin.ebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here (see README): the launcher activity with the real application,
 * the splash handing over to the main screen, whose texts are printed and whose picture is written
 * to target/main-screen.png. Left out of the test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Prints the base URL of the book server that TestSupport runs, so the output shows where
        // the shop's data came from.
        System.out.println("Book server: " + TestSupport.server().baseUrl());
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash hands over after a delay; moving the main looper's clock one second runs what
        // was posted to be due by then, so the next-activity intent exists when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final RecyclerView shop = (RecyclerView) main.findViewById(R.id.main_rv);
        TestSupport.waitFor(() -> shop.isShown() && shop.getChildCount() > 0);
        // Two more seconds of looper time let work posted after the first rows run before the
        // texts and picture are taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen texts:");
        printTexts(screen);
        // The qualifiers give 360x640dp at xhdpi, twice the base density, so a window filling the
        // screen draws into a bitmap of about 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not shown cuts off its whole subtree, since none of its children can be
        // shown either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Helpers the tests share for moving between screens and acting on them. main builds the main
 * screen and drains its started-activity list; clickBook finds a visible cell by the book tagged
 * on it, and started and next wait for the activity a screen launches. The reader helpers read the
 * reader fragment's private fields by reflection and send taps and drags as touch events at
 * fractions of the display width. Most helpers idle the main looper after acting, so assertions
 * see the work the action posted.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.activity.EbookReaderActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.util.PageRenderer;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The user's ways between the screens of jobs 6 to 10, shared by the tests. */
final class Flows {

    private Flows() {
    }

    /** The main screen, with its storage permission request (job 1) taken off the started list. */
    static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each getNextStartedActivity call removes one intent, so the empty loop runs until the
        // list is empty; later calls then see only what the test itself starts.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
        return main;
    }

    /** Clicks the shown cell (shop or shelf) that holds the book and returns the intent it starts. */
    static Intent clickBook(Activity host, String identity) {
        // A one-element array lets the lambda store the found view, since a lambda can only
        // capture effectively final locals.
        final View[] cell = new View[1];
        // The condition both searches and records, so it is retried until the cell has been laid
        // out and the click can follow.
        waitFor(() -> (cell[0] = tagged(host.getWindow().getDecorView(), identity)) != null);
        cell[0].performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Depth-first in child order: a shown view whose tag_data tag is an EbookBean with this
     * identity matches, and a matching parent wins before its children.
     */
    private static View tagged(View view, String identity) {
        Object tag = view.getTag(R.id.tag_data);
        if (view.isShown() && tag instanceof EbookBean && identity.equals(((EbookBean) tag).identity)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), identity);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shop's book, opened in the detail screen once its chapters have come. */
    static EbookDetailActivity detail(String identity) {
        Intent intent = clickBook(main().get(), identity);
        EbookDetailActivity detail = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
        // The chapter row shows only after the chapters have come, so returned screens are ready
        // for start and catalogue clicks.
        waitFor(() -> detail.findViewById(R.id.chapter_ll).isShown());
        return detail;
    }

    /** Waits for the activity that {@code from} starts and checks its class. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // peek leaves the intent in place while waiting; the get below then removes it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names, so the wrong screen fails here and not in a later build.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup();
    }

    static ChapterBean chapterOf(Intent readerIntent) {
        // Reads the chapter bean the screens put in the reader's intent under intent_chapter_bean.
        return readerIntent.getParcelableExtra("intent_chapter_bean");
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs every main-looper task due now, so effects posted by the click are in place on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws the window once, as a frame would, so running animations move on. */
    static void frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is thrown away; only the draw pass, which advances running animations,
        // matters.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The back key; a reader that finishes on it is then paused and destroyed as the system does. */
    static void back(ActivityController<EbookReaderActivity> reader) {
        // onKeyDown is called directly, bypassing dispatch, so the reader's own back handling
        // decides what happens.
        reader.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (reader.get().isFinishing()) {
            // A reader that handles back itself without finishing stays resumed.
            reader.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass throws and becomes an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object fragment(EbookReaderActivity reader) {
        // The reader's page fragment is the one in ebook_reader_container; the helpers below read
        // its private fields.
        return reader.getSupportFragmentManager().findFragmentById(R.id.ebook_reader_container);
    }

    static PageRenderer loader(EbookReaderActivity reader) {
        // The fragment's private currentLoader field, cast to PageRenderer.
        return (PageRenderer) field(fragment(reader), "currentLoader");
    }

    static String chapter(EbookReaderActivity reader) {
        return ((ChapterBean) field(fragment(reader), "currentChapter")).identity;
    }

    static int start(EbookReaderActivity reader) {
        // The loader's start offset of the page now shown, which tests compare across page turns.
        return loader(reader).getStartOffset();
    }

    static View page(EbookReaderActivity reader) {
        // The first child of the reader container is the view that gets the touch events.
        return ((ViewGroup) reader.findViewById(R.id.reader)).getChildAt(0);
    }

    /** A tap at x, a fraction of the screen width, on the page. */
    static void tap(EbookReaderActivity reader, float x) {
        // With zero moves, the finger goes down and up at the same x 20 ms apart.
        drag(reader, x, x, 0);
    }

    /** A finger put down at fromX and lifted at toX after some moves (fractions of the width). */
    static void drag(EbookReaderActivity reader, float fromX, float toX, int moves) {
        View page = page(reader);
        // Fractions become pixels against the display width: 0.9 on a 720-pixel width is 648.
        int width = reader.getWindowManager().getDefaultDisplay().getWidth();
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * width, 200, 0));
        for (int i = 1; i <= moves; i++) {
            // Moves step evenly to toX: from 0.8 to 0.2 in 3 moves gives 0.6, 0.4 and 0.2.
            float x = fromX + (toX - fromX) * i / moves;
            // Each move is 20 ms after the last, all at y = 200, so gestures keep a steady speed.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x * width, 200, 0));
        }
        // The lift comes 20 ms after the last move, at t + 20 with no moves.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * moves + 20, MotionEvent.ACTION_UP, toX * width, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the e-book reader through Robolectric on a short w320dp-h240dp screen, so that one
 * chapter spans many pages. Before each test, shared test state is reset and the detail screen of
 * book b01 is opened. Every test reaches the reader from that screen, either with the
 * start-reading button or through the second catalogue row. It then acts with taps at horizontal
 * fractions of the page, drags and menu clicks. The checks cover start offsets, chapter ids,
 * toasts, stored preferences and read records, with offsets comparable to those of the reader's
 * PageRenderer.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.Flows.chapter;
import static com.lanrilin.ebook.Flows.click;
import static com.lanrilin.ebook.Flows.drag;
import static com.lanrilin.ebook.Flows.loader;
import static com.lanrilin.ebook.Flows.start;
import static com.lanrilin.ebook.Flows.tap;
import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookChapterActivity;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.activity.EbookReaderActivity;
import com.lanrilin.ebook.adapter.ChapterDrawer;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;
import com.lanrilin.ebook.fragment.TxtReaderFragment;
import com.lanrilin.ebook.util.PageRenderer;
import com.lanrilin.ebook.util.PrefUtils;
import com.lanrilin.ebook.views.SlidePageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the reader, opened from the book detail screen (on a short screen, for more pages). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /**
     * Detail screen of book b01, rebuilt before every test; the helpers start the reader from it,
     * so tests that open the reader twice go back through this same activity.
     */
    private EbookDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the detail screen is built, so the screen is created against the
        // cleared state.
        TestSupport.reset();
        detail = Flows.detail("b01");
    }

    /**
     * Clicks start reading and returns the controller of the reader the detail screen launched;
     * which chapter and page it opens depends on any saved read record, and
     * assertReadingAgainResumesAt relies on that.
     */
    private ActivityController<EbookReaderActivity> startReading() {
        click(detail, R.id.start_book_tv);
        return Flows.next(detail, EbookReaderActivity.class);
    }

    /** The long chapter 2, opened from the catalogue. */
    private ActivityController<EbookReaderActivity> chapterTwo() {
        click(detail, R.id.chapter_ll);
        EbookChapterActivity catalogue = Flows.next(detail, EbookChapterActivity.class).get();
        ListView list = (ListView) catalogue.findViewById(R.id.app_listview);
        // The catalogue fills its list asynchronously; waiting for at least three rows makes sure
        // row index 1, chapter 2, exists before it is clicked.
        waitFor(() -> list.getChildCount() >= 3);
        list.getChildAt(1).findViewById(R.id.app_root).performClick();
        return Flows.next(catalogue, EbookReaderActivity.class);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tapsAndDragsTurnPagesAndHandOverBetweenChapters() {
        // The reader begins on chapter 1's first page; a tap at the left tenth there cannot go
        // back, so it only raises the first-page toast and leaves the offset at 0.
        EbookReaderActivity reader = startReading().get();
        assertEquals(0, start(reader));
        tap(reader, 0.1f);
        assertEquals(reader.getString(R.string.book_firstpage_toast), toast());
        assertEquals(0, start(reader));

        // the next chapter is fetched in the background while chapter 1 is read
        File second = new File(((EbookBean) Flows.field(detail, "ebook")).chapters.get(1).filePath);
        waitFor(second::exists);
        int last = -1;
        // Turns forward at most ten times while still in chapter 1, checking that each start
        // offset strictly grows; the cap stops an endless loop if the hand-over never happens, and
        // the assertion after the loop then fails.
        for (int i = 0; i < 10 && chapter(reader).equals("b01-c1"); i++) {
            assertTrue(start(reader) > last);
            last = start(reader);
            tap(reader, 0.9f);
        }
        // The hand-over opens the next chapter at offset 0 and toasts its title.
        assertEquals("b01-c2", chapter(reader));
        assertEquals(0, start(reader));
        assertEquals("Chapter 2: What the Light Remembers", toast());

        tap(reader, 0.9f);
        int page2 = start(reader);
        assertTrue(page2 > 0);
        // A leftward drag from 0.7 to 0.2 of the width, in 4 steps, turns forward like a right
        // tap; the reverse drag must land on exactly page2, so forward and backward paging share
        // the same boundaries.
        drag(reader, 0.7f, 0.2f, 4);
        assertTrue(start(reader) > page2);
        drag(reader, 0.2f, 0.7f, 4);
        assertEquals(page2, start(reader));
        tap(reader, 0.1f);
        assertEquals(0, start(reader));
        // Turning back from the first page of chapter 2 enters chapter 1 from its end: the
        // renderer's end offset equals the file length, so the last page is shown.
        tap(reader, 0.1f);
        assertEquals("b01-c1", chapter(reader));
        assertEquals(loader(reader).getFileLength(), loader(reader).getEndOffset());
        assertEquals("Chapter 1: The Drowned Steps", toast());

        View top = reader.findViewById(R.id.reader_top);
        // A middle tap toggles the reader_top menu bar: the first tap shows it, the second hides
        // it.
        tap(reader, 0.5f);
        assertTrue(top.isShown());
        tap(reader, 0.5f);
        assertFalse(top.isShown());
    }

    @Test
    public void menuSettingsApplyAtOnceAndAreKept() {
        ActivityController<EbookReaderActivity> controller = chapterTwo();
        EbookReaderActivity reader = controller.get();
        // A middle tap opens the menu; end records where the current page ends before any setting
        // changes.
        tap(reader, 0.5f);
        int end = loader(reader).getEndOffset();
        click(reader, R.id.ebook_reader_setting_value2);
        assertTrue(reader.findViewById(R.id.reader_setting1_id).isShown());
        // A larger font fits less text on the page, so the end offset moves earlier; the same
        // check then holds for wider line spacing.
        click(reader, R.id.fontsize_value5);
        assertTrue(loader(reader).getEndOffset() < end);
        end = loader(reader).getEndOffset();
        click(reader, R.id.linespace_value4);
        assertTrue(loader(reader).getEndOffset() < end);
        click(reader, R.id.ebook_reader_setting_value3);
        // Choosing the second flip mode swaps the page view for a SlidePageView at once, without
        // reopening the reader.
        click(reader, R.id.flipmode_value2);
        assertTrue(Flows.page(reader) instanceof SlidePageView);

        click(reader, R.id.ebook_reader_setting_value1);
        SeekBar seek = (SeekBar) reader.findViewById(R.id.reader_seeker);
        assertTrue(seek.isShown());
        // Setting the progress alone does not move the reader; the jump happens when tracking
        // stops, so the listener's onStopTrackingTouch is called by hand. Progress 50 must land on
        // the page holding the file's middle, e.g. for length 10000 the start must be below 5000
        // and the end at or above 5000.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        PageRenderer page = loader(reader);
        assertTrue(page.getStartOffset() < page.getFileLength() / 2 && page.getFileLength() / 2 <= page.getEndOffset());
        int seekStart = page.getStartOffset();

        // The fourth menu item turns night mode on and also closes the menu.
        click(reader, R.id.ebook_reader_setting_value4);
        assertFalse(reader.findViewById(R.id.reader_top).isShown());
        int night = reader.getResources().getColor(R.color.ebook_text_night_bg_color);
        View root = reader.findViewById(R.id.layout_home_slide);
        assertEquals(night, ((ColorDrawable) root.getBackground()).getColor());
        // the page itself is painted in the night colour, beside its text
        Bitmap shown = (Bitmap) Flows.field(Flows.fragment(reader), "currentBitmap");
        Bitmap nightPixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        nightPixel.eraseColor(night);
        // Erasing a 1x1 RGB_565 bitmap gives the night colour after 16-bit rounding; the page
        // pixel at the right edge, half-way down, is expected to match it as background rather
        // than text.
        assertEquals(nightPixel.getPixel(0, 0), shown.getPixel(shown.getWidth() - 1, shown.getHeight() / 2));
        // Stored values are zero-based indexes: fontsize_value5 is kept as 4, linespace_value4 as
        // 3 and flipmode_value2 as 1.
        assertEquals(4, PrefUtils.getInt(reader, "EBOOK", PrefUtils.AppPrefKeys.FONT_SIZE.key, 0));
        assertEquals(3, PrefUtils.getInt(reader, "EBOOK", PrefUtils.AppPrefKeys.LINE_SPACE.key, 0));
        assertEquals(1, PrefUtils.getInt(reader, "EBOOK", PrefUtils.AppPrefKeys.FLIP_MODE.key, 0));
        assertTrue(PrefUtils.getBoolean(reader, "EBOOK", PrefUtils.AppPrefKeys.NIGHT_STYLE.key, false));

        // After back and a fresh start reading, the flip mode, the night background and the seek
        // position must all be restored.
        Flows.back(controller);
        EbookReaderActivity again = startReading().get();
        assertTrue(Flows.page(again) instanceof SlidePageView);
        assertEquals(night, ((ColorDrawable) again.findViewById(R.id.layout_home_slide).getBackground()).getColor());
        assertEquals(seekStart, start(again));
    }

    @Test
    public void catalogueDrawerMarksTheChapterBackClosesItAndRowsOpenChapters() {
        ActivityController<EbookReaderActivity> controller = startReading();
        EbookReaderActivity reader = controller.get();
        // pageController is kept so that its isOpen flag can be polled after back, beside the
        // DrawerLayout's own state.
        ChapterDrawer chapterDrawer = ((TxtReaderFragment) Flows.fragment(reader)).pageController;
        DrawerLayout drawerLayout = (DrawerLayout) reader.findViewById(R.id.layout_home_slide);
        View drawer = reader.findViewById(R.id.rootLayout);
        tap(reader, 0.5f);
        click(reader, R.id.ebook_reader_setting_value5);
        // Each poll runs Flows.frame before checking, letting the drawer's opening move on between
        // checks.
        waitFor(() -> {
            Flows.frame(reader);
            return drawerLayout.isDrawerOpen(drawer);
        });
        ListView rows = (ListView) drawer.findViewById(R.id.app_listview);
        int current = reader.getResources().getColor(R.color.blue_nav);
        // The row of the chapter being read, row 0 for chapter 1 here, shows its title in
        // blue_nav; other rows, such as row 2, use a different colour.
        assertEquals(current, ((TextView) rows.getChildAt(0).findViewById(R.id.chapter_tv)).getCurrentTextColor());
        assertTrue(current != ((TextView) rows.getChildAt(2).findViewById(R.id.chapter_tv)).getCurrentTextColor());

        // Back while the drawer is open only closes it; the reader must not be finishing
        // afterwards.
        Flows.back(controller);
        waitFor(() -> {
            Flows.frame(reader);
            return !chapterDrawer.isOpen;
        });
        assertFalse(reader.isFinishing());

        click(reader, R.id.ebook_reader_setting_value5);
        waitFor(() -> {
            Flows.frame(reader);
            return drawerLayout.isDrawerOpen(drawer);
        });
        // Clicking row 2 starts a new reader on chapter 3 and finishes this one, so only one
        // reader remains.
        rows.getChildAt(2).findViewById(R.id.app_root).performClick();
        EbookReaderActivity third = Flows.next(reader, EbookReaderActivity.class).get();
        assertTrue(reader.isFinishing());
        assertEquals("b01-c3", chapter(third));
    }

    @Test
    public void backSavesTheProgressAndReadingAgainResumesThere() {
        ActivityController<EbookReaderActivity> controller = chapterTwo();
        EbookReaderActivity reader = controller.get();
        tap(reader, 0.9f);
        tap(reader, 0.9f);
        int page = start(reader);
        // Back finishes the reader; the read record may be stored later, hence the wait for
        // exactly one record, belonging to b01.
        Flows.back(controller);
        assertTrue(reader.isFinishing());
        waitFor(() -> EbookDao.getReadRecords(detail).size() == 1);
        assertEquals("b01", EbookDao.getReadRecords(detail).get(0).identity);

        // "start reading" on the detail screen opens the saved chapter at the saved page
        assertReadingAgainResumesAt(page);
    }

    /** "start reading" on the detail screen opens chapter 2 at this page. */
    private void assertReadingAgainResumesAt(int page) {
        EbookReaderActivity again = startReading().get();
        assertEquals("b01-c2", chapter(again));
        assertEquals(page, start(again));
    }

    @Test
    public void pausingTheReaderAloneSavesTheCurrentPage() {
        ActivityController<EbookReaderActivity> controller = chapterTwo();
        EbookReaderActivity reader = controller.get();
        tap(reader, 0.9f);
        tap(reader, 0.9f);
        int page = start(reader);
        // Takes the reader through pause, stop and destroy without a back press, then drains the
        // main looper so anything posted on the way runs before the reader is opened again.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertReadingAgainResumesAt(page);
    }

    @Test
    public void pausingAfterAHandOffSavesThePageOfTheNewChapter() {
        ActivityController<EbookReaderActivity> controller = startReading();
        EbookReaderActivity reader = controller.get();
        File second = new File(((EbookBean) Flows.field(detail, "ebook")).chapters.get(1).filePath);
        waitFor(second::exists);
        // Turns until the hand-over to chapter 2, capped at ten taps as in the first test.
        for (int i = 0; i < 10 && chapter(reader).equals("b01-c1"); i++) {
            tap(reader, 0.9f);
        }
        // a page into chapter 2, reached by turning on from chapter 1
        tap(reader, 0.9f);
        int page = start(reader);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertReadingAgainResumesAt(page);
    }

    /** Moves the clock on by ms and lets the page view compute its scroll, as a frame does. */
    private static float offsetAfter(View page, int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        page.computeScroll();
        // Reads the view's private offsetX field by reflection, after this scroll step.
        return (Float) Flows.field(page, "offsetX");
    }

    @Test
    public void aTurnSlidesAlongItsAnimationToAFullPageInBothFlipModes() {
        // Runs once with FLIP_MODE stored as 0 and once as 1, each time opening a fresh reader so
        // the stored mode is read when it starts.
        for (int mode = 0; mode < 2; mode++) {
            PrefUtils.putInt(detail, "EBOOK", PrefUtils.AppPrefKeys.FLIP_MODE.key, mode);
            EbookReaderActivity reader = startReading().get();
            View page = Flows.page(reader);
            float width = reader.getWindowManager().getDefaultDisplay().getWidth();
            tap(reader, 0.9f);
            float offset = 0;
            // Ten steps of 100 ms move the clock on 1000 ms in all; ms only counts the steps, and
            // each call advances by 100.
            for (int ms = 100; ms <= 1000; ms += 100) {
                offset = offsetAfter(page, 100);
            }
            // a third into its 3 s animation the old page is more than half away, but not yet gone
            assertTrue(offset > width / 2 && offset < width);
            // Twenty-one more steps bring the total to 3100 ms, past the 3 s end, where the offset
            // must equal the display width exactly.
            for (int ms = 1100; ms <= 3100; ms += 100) {
                offset = offsetAfter(page, 100);
            }
            assertEquals(width, offset, 0f);
        }
    }
}

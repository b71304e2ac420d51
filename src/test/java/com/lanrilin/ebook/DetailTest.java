/*
 * Robolectric tests of the book detail screen and the ways it opens chapters. Most start from
 * Flows.detail, which clicks a shop book and waits for its chapters. They check the book's texts,
 * the shelf toggle saved through EbookDao, which chapter each button hands the reader, the loading
 * dialog around a first download, and the toast shown when a download cannot complete. The failure
 * test points a chapter's content address at a closed port and at a missing path on the test
 * server.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.Flows.chapterOf;
import static com.lanrilin.ebook.Flows.click;
import static com.lanrilin.ebook.Flows.started;
import static com.lanrilin.ebook.Flows.text;
import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookChapterActivity;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.activity.EbookReaderActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the book detail screen and opening a chapter from it. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void detailShowsTheBookThenItsChaptersAndShelvesIt() {
        // clickBook waits for the b01 cell on the main screen, clicks it and returns the detail
        // intent it started.
        Intent intent = Flows.clickBook(Flows.main().get(), "b01");
        EbookDetailActivity detail = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
        assertEquals("The Lantern Keeper", text(detail, R.id.ebook_title_tv));
        assertEquals("Mara Ellison", text(detail, R.id.ebook_author_tv));
        // The chapter row is shown only once the chapter list has arrived, so the chapter count
        // and latest title are checked after it.
        waitFor(() -> detail.findViewById(R.id.chapter_ll).isShown());
        assertEquals(detail.getString(R.string.chaper_size, 3), text(detail, R.id.chapter_num_tv));
        assertEquals("Chapter 3: The Clerk Returns", text(detail, R.id.last_chapter_tv));

        String add = detail.getString(R.string.add_self);
        String remove = detail.getString(R.string.delete_self);
        assertEquals(add, text(detail, R.id.add_self_tv));
        // Adding to the shelf flips the label to the remove text, and the book is then the first
        // one EbookDao returns.
        click(detail, R.id.add_self_tv);
        waitFor(() -> text(detail, R.id.add_self_tv).equals(remove));
        assertEquals("b01", EbookDao.getAllEbooks(detail).get(0).identity);

        // A second detail screen built from the same intent reads the shelf again, so it starts
        // with the remove label.
        EbookDetailActivity again = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
        waitFor(() -> text(again, R.id.add_self_tv).equals(remove));
        click(again, R.id.add_self_tv);
        waitFor(() -> text(again, R.id.add_self_tv).equals(add));
        // Removing from the shelf leaves EbookDao with no books.
        assertTrue(EbookDao.getAllEbooks(again).isEmpty());
    }

    @Test
    public void startLatestAndCatalogueOpenTheirChapters() {
        EbookDetailActivity detail = Flows.detail("b01");
        // Start reading must hand the reader the first chapter, and the latest-chapter row the
        // third.
        click(detail, R.id.start_book_tv);
        assertEquals("b01-c1", chapterOf(started(detail, EbookReaderActivity.class)).identity);
        click(detail, R.id.last_ll);
        assertEquals("b01-c3", chapterOf(started(detail, EbookReaderActivity.class)).identity);

        click(detail, R.id.chapter_ll);
        EbookChapterActivity catalogue = Flows.next(detail, EbookChapterActivity.class).get();
        assertEquals("The Lantern Keeper", text(catalogue, R.id.title_tv));
        ListView list = (ListView) catalogue.findViewById(R.id.app_listview);
        // Rows are indexed from zero, so row 1 holds chapter 2 once at least three rows are on
        // screen.
        waitFor(() -> list.getChildCount() >= 3);
        assertEquals("Chapter 2: What the Light Remembers",
                ((TextView) list.getChildAt(1).findViewById(R.id.chapter_tv)).getText().toString());
        list.getChildAt(1).findViewById(R.id.app_root).performClick();
        assertEquals("b01-c2", chapterOf(started(catalogue, EbookReaderActivity.class)).identity);

        // the catalogue's view made again, as on a return from the back stack, lists each chapter once
        int rows = list.getAdapter().getCount();
        // commitNow runs each transaction at once, so the fragment's view is torn down and built
        // again before the count is read; a doubled list of three chapters would count 6 here.
        FragmentManager fragments = catalogue.getSupportFragmentManager();
        Fragment shown = fragments.findFragmentById(R.id.base_container);
        fragments.beginTransaction().detach(shown).commitNow();
        fragments.beginTransaction().attach(shown).commitNow();
        assertEquals(rows, ((ListView) catalogue.findViewById(R.id.app_listview)).getAdapter().getCount());
    }

    @Test
    public void aBookWithoutChaptersSaysTheyAreNotReady() {
        EbookBean gone = new EbookBean();
        gone.identity = "b99";
        gone.title = "A book the server no longer has";
        // Saved straight to the shelf with no chapters, so the detail screen has nothing to open.
        EbookDao.saveEbook(RuntimeEnvironment.getApplication(), gone);
        MainActivity main = Flows.main().get();
        // Switches the main screen to the shelf, where the saved book's cell appears.
        click(main, R.id.book_self_ll);
        Intent intent = Flows.clickBook(main, "b99");
        EbookDetailActivity detail = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
        click(detail, R.id.start_book_tv);
        // Only the toast appears; no reader is started.
        assertEquals(detail.getString(R.string.chapter_data_no_ready), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aChapterIsDownloadedBehindTheLoadingDialogThenOpensFromDisk() {
        EbookDetailActivity detail = Flows.detail("b02");
        // performClick without idling the looper, so the loading dialog is checked while the
        // download is still pending.
        detail.findViewById(R.id.start_book_tv).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // started waits for the reader; by then the dialog is closed and the chapter file holds
        // the downloaded text.
        ChapterBean chapter = chapterOf(started(detail, EbookReaderActivity.class));
        assertFalse(loading.isShowing());
        assertEquals("b02-c1", chapter.identity);
        assertTrue(new File(chapter.filePath).length() > 0);

        detail.findViewById(R.id.start_book_tv).performClick();
        // The second start uses getNextStartedActivity without waiting: the chapter is already on
        // disk, so the reader starts during the click and no new dialog is made.
        assertEquals("b02-c1", chapterOf(shadowOf(detail).getNextStartedActivity()).identity);
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedDownloadSaysTheDataCouldNotLoad() throws Exception {
        EbookDetailActivity detail = Flows.detail("b03");
        // The detail screen's private ebook field gives the same chapter bean its start button
        // uses, so changing its content changes the address downloaded.
        ChapterBean first = ((EbookBean) Flows.field(detail, "ebook")).chapters.get(0);
        URI server = URI.create(TestSupport.server().baseUrl());
        int closedPort;
        // Opening and closing a socket on port 0 yields a port number with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Keeps the test server's host and a real chapter path and changes only the port, so the
        // failure comes from the connection alone.
        assertStartFails(detail, first,
                new URI("http", null, server.getHost(), closedPort, "/chapter/b03/1", null, null).toString());

        // a chapter the server does not have (404) fails the same way
        ShadowToast.reset();
        // The server answers 404 for a chapter it lacks, which HttpClient reports as
        // ERROR_REQUEST_FAILED.
        assertStartFails(detail, first, TestSupport.server().baseUrl() + "/chapter/b03/99");
    }

    /**
     * "start reading" with the first chapter at this address: the loading dialog goes, a toast
     * says the data could not load, and nothing opens.
     */
    private static void assertStartFails(EbookDetailActivity detail, ChapterBean first, String content) {
        // The change stays in the shared bean, so each call replaces the address the previous one
        // set.
        first.content = content;
        detail.findViewById(R.id.start_book_tv).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertEquals(detail.getString(R.string.data_load_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        // A failed download must leave no chapter file behind, partial or empty.
        assertFalse(new File(first.filePath).exists());
    }
}

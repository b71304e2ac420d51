/*
 * Drives the main screen's shelf tab through Robolectric. The first test starts on an empty shelf
 * whose picture returns to the shop, then adds books from their detail screens and checks they
 * appear on the shelf three to a row. The second fills the reading-history screen by opening books
 * in the reader. Each test begins with TestSupport.reset, which clears the static EbookDbHelper
 * instance and sticky events. Flows clicks views and catches the activities they start, and
 * waitFor turns the main looper until the app's background loading has finished.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.Flows.click;
import static com.lanrilin.ebook.Flows.started;
import static com.lanrilin.ebook.Flows.text;
import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.activity.EbookReadRecordActivity;
import com.lanrilin.ebook.activity.EbookReaderActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.activity.SearchActivity;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 9 and 10: the bookshelf tab and the reading history it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds the detail screen from the intent Flows.clickBook returns for the book with this
     * identity. It returns once chapter_ll is shown, so callers can click the detail's buttons
     * straight away.
     */
    private static EbookDetailActivity detail(MainActivity main, String identity) {
        Intent intent = Flows.clickBook(main, identity);
        EbookDetailActivity detail = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.chapter_ll).isShown());
        return detail;
    }

    /**
     * Shelf cells and history rows both carry R.id.ebook_title_tv, so one helper reads the title
     * of either.
     */
    private static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.ebook_title_tv)).getText().toString();
    }

    /**
     * Adds b01 and b02 and expects them in the first two cells of one shelf row with the third
     * left empty. It then checks that a cell, search and history each lead to the right screen.
     */
    @Test
    public void shelfShowsSavedBooksInRowsOfThreeAndLeadsOn() {
        ActivityController<MainActivity> controller = Flows.main();
        MainActivity main = controller.get();
        click(main, R.id.book_self_ll);
        waitFor(() -> main.findViewById(R.id.empty_iv) != null && main.findViewById(R.id.empty_iv).isShown());
        // Clicking the empty picture switches to the shop: its list is shown and the shop tab's
        // label takes the selected colour.
        click(main, R.id.empty_iv);
        assertTrue(main.findViewById(R.id.main_rv).isShown());
        assertEquals(main.getResources().getColor(R.color.tab_color_select),
                ((TextView) main.findViewById(R.id.book_shop_tv)).getCurrentTextColor());

        // The main screen is paused and stopped while the detail screens run, as a real switch of
        // activities would do. Restarting and resuming it below gives the shelf its chance to show
        // what was saved meanwhile.
        controller.pause().stop();
        for (String identity : new String[] {"b01", "b02"}) {
            EbookDetailActivity detail = detail(main, identity);
            click(detail, R.id.add_self_tv);
            // The add button's text turning to the delete label is the sign that the book is now
            // stored on the shelf.
            waitFor(() -> text(detail, R.id.add_self_tv).equals(detail.getString(R.string.delete_self)));
        }
        controller.restart().resume();
        click(main, R.id.book_self_ll);
        ListView shelf = (ListView) main.findViewById(R.id.app_listview);
        // The second cell being shown proves both saved books reached the list, so the ListView's
        // first child is then the first row of three.
        waitFor(() -> shelf.isShown() && shelf.findViewById(R.id.ebook_item_content_2) != null
                && shelf.findViewById(R.id.ebook_item_content_2).isShown());
        View row = shelf.getChildAt(0);
        assertEquals("The Lantern Keeper", title(row.findViewById(R.id.ebook_item_content_1)));
        assertEquals("Fog over Harrow Lane", title(row.findViewById(R.id.ebook_item_content_2)));
        // Two books in a row of three leave the unused third cell INVISIBLE, which keeps the row's
        // spacing, rather than GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ebook_item_content_3).getVisibility());
        assertFalse(main.findViewById(R.id.empty_iv) != null && main.findViewById(R.id.empty_iv).isShown());

        // Only the intent is checked here: its target class and the EbookBean it carries under
        // intent_ebookbean. No detail screen is built.
        Intent detail = Flows.clickBook(main, "b02");
        assertEquals(EbookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("b02", ((EbookBean) detail.getParcelableExtra("intent_ebookbean")).identity);
        click(main, R.id.search_ll);
        started(main, SearchActivity.class);
        click(main, R.id.ebook_read_record_tv);
        started(main, EbookReadRecordActivity.class);
    }

    /**
     * Opens history while nothing has been read, then reads b02 and after it b01. b01, read last,
     * must head the list.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyListsTheBooksReadNewestFirst() {
        MainActivity main = Flows.main().get();
        click(main, R.id.book_self_ll);
        click(main, R.id.ebook_read_record_tv);
        // Flows.next builds the activity the last click started, so this is a fresh history
        // screen, and with no reads it must show its no-data view.
        EbookReadRecordActivity none = Flows.next(main, EbookReadRecordActivity.class).get();
        waitFor(() -> none.findViewById(R.id.no_data_view).isShown());

        // The shop tab is selected again before detail() picks books, as in the first test, where
        // the shop was showing when clickBook was called.
        click(main, R.id.book_shop_ll);
        for (String identity : new String[] {"b02", "b01"}) {
            EbookDetailActivity detail = detail(main, identity);
            click(detail, R.id.start_book_tv);
            Flows.back(Flows.next(detail, EbookReaderActivity.class));
        }
        // Read records are written off the main thread, so the test waits on the database itself
        // before opening history. Two different books read give exactly two records.
        waitFor(() -> EbookDao.getReadRecords(main).size() == 2);

        click(main, R.id.book_self_ll);
        click(main, R.id.ebook_read_record_tv);
        EbookReadRecordActivity history = Flows.next(main, EbookReadRecordActivity.class).get();
        ListView list = (ListView) history.findViewById(R.id.app_listview);
        waitFor(() -> list.isShown() && list.getChildCount() >= 2);
        assertEquals("The Lantern Keeper", title(list.getChildAt(0)));
        assertEquals("Fog over Harrow Lane", title(list.getChildAt(1)));
        assertFalse(history.findViewById(R.id.no_data_view).isShown());
    }
}

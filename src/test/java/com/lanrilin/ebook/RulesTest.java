/*
 * Checks, without launching the reader, the pieces it builds on: PageRenderer paging over a UTF-8
 * text file, EbookShelfAdapter grouping books three to a row, and EbookDao keeping read records.
 * Each test starts from TestSupport.reset and works with the application context. Books are plain
 * EbookBeans carrying only an identity and a title.
 */
package com.lanrilin.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.adapter.EbookShelfAdapter;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;
import com.lanrilin.ebook.util.PageRenderer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules jobs 8 to 10 rest on: paging a chapter file, the shelf's rows, the history's order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private static EbookBean book(String identity, String title) {
        EbookBean book = new EbookBean();
        book.identity = identity;
        book.title = title;
        return book;
    }

    @Test
    public void pageRendererPagesForwardAndBackOverAFile() throws Exception {
        // The text mixes 80 short paragraphs that contain accented characters with one paragraph
        // of 120 repeats. The accents make byte offsets differ from character counts. The long
        // paragraph is far longer than a page, which forces a break inside a paragraph.
        StringBuilder text = new StringBuilder("Chapter 9: Rules\n");
        for (int i = 0; i < 80; i++) {
            text.append("Paragraph ").append(i).append(" — a café line, naïve and long enough to wrap.\n");
        }
        for (int i = 0; i < 120; i++) {
            text.append("one long paragraph ");
        }
        text.append("\nThe end.\n");
        File file = new File(context.getFilesDir(), "chapter.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        // Renderer for a 320 by 470 pixel page; the Canvas drawn on below has the same size.
        PageRenderer renderer = new PageRenderer(context, 320, 470);
        assertTrue(renderer.open(file.getPath()));
        int length = renderer.getFileLength();
        // From offset 0 the first nextPage lays out the first page, and pages are recorded until
        // isAtEnd; a nextPage past the last page leaves the renderer on it and only sets isAtEnd.
        renderer.setPosition(0);
        List<int[]> pages = new ArrayList<>();
        renderer.nextPage();
        while (!renderer.isAtEnd()) {
            pages.add(new int[] {renderer.getStartOffset(), renderer.getEndOffset()});
            renderer.nextPage();
        }
        assertTrue(pages.size() > 3);
        assertEquals(0, pages.get(0)[0]);
        // Pages are contiguous: each starts at the byte where the previous one ended, and the last
        // ends at the file length.
        for (int i = 1; i < pages.size(); i++) {
            assertEquals(pages.get(i - 1)[1], pages.get(i)[0]);
        }
        int[] last = pages.get(pages.size() - 1);
        assertEquals(length, last[1]);
        assertEquals(last[0], renderer.getStartOffset());
        renderer.setNightMode(false);
        // getPercent is checked after drawing the last page, where it must read 100.
        renderer.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.RGB_565)), 0, "Chapter 9");
        assertEquals(100, renderer.getPercent());

        // Walking back from the second-to-last page must reproduce the start and end of every
        // recorded page; one more step back reaches offset 0 and isAtStart.
        for (int i = pages.size() - 2; i >= 0; i--) {
            renderer.previousPage();
            assertFalse(renderer.isAtStart());
            assertEquals(pages.get(i)[0], renderer.getStartOffset());
            assertEquals(pages.get(i)[1], renderer.getEndOffset());
        }
        renderer.previousPage();
        assertTrue(renderer.isAtStart());
        assertEquals(0, renderer.getStartOffset());

        // a chapter entered from its end (turning back from the next one) shows a page ending there
        renderer.setPosition(length);
        renderer.previousPage();
        assertEquals(length, renderer.getEndOffset());
        // The start may lie before last[0], since a page laid out backwards from the end need not
        // meet the forward boundaries.
        assertTrue(renderer.getStartOffset() <= last[0]);
    }

    @Test
    public void shelfAdapterPadsTheBooksToRowsOfThree() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(host);
        EbookShelfAdapter empty = new EbookShelfAdapter(host, new ArrayList<>());
        // An empty shelf still has four rows: row 0 is the empty-state view of type 1, and row 1
        // is a blank row whose first cell is invisible.
        assertEquals(4, empty.getCount());
        assertEquals(1, empty.getItemViewType(0));
        assertNotNull(empty.getView(0, null, parent).findViewById(R.id.empty_iv));
        assertEquals(View.INVISIBLE, empty.getView(1, null, parent).findViewById(R.id.ebook_item_content_1).getVisibility());

        List<Object> books = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            books.add(book("s" + i, "Book " + i));
        }
        // With four books, row 0 holds Book 1 to Book 3, with Book 3 in its third cell, and row 1
        // holds Book 4 alone; the count stays 4 because short shelves are padded with blank rows.
        EbookShelfAdapter four = new EbookShelfAdapter(host, books.subList(0, 4));
        assertEquals(4, four.getCount());
        View row = four.getView(1, null, parent);
        assertRow(row, "Book 4");
        assertEquals("Book 3", ((TextView) four.getView(0, null, parent).findViewById(R.id.ebook_item_content_3)
                .findViewById(R.id.ebook_title_tv)).getText().toString());
        assertEquals(View.INVISIBLE, four.getView(3, null, parent).findViewById(R.id.ebook_item_content_1).getVisibility());

        // Thirteen books make ceil(13 / 3) = 5 rows, with Book 13 alone in the last one.
        EbookShelfAdapter thirteen = new EbookShelfAdapter(host, books);
        assertEquals(5, thirteen.getCount());
        assertRow(thirteen.getView(4, null, parent), "Book 13");
    }

    /** A row holding one book and two blank cells that take no clicks. */
    private static void assertRow(View row, String title) {
        View first = row.findViewById(R.id.ebook_item_content_1);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(title, ((TextView) first.findViewById(R.id.ebook_title_tv)).getText().toString());
        for (int id : new int[] {R.id.ebook_item_content_2, R.id.ebook_item_content_3}) {
            assertEquals(View.INVISIBLE, row.findViewById(id).getVisibility());
            // Blank cells carry no click listener, so tapping beside a lone book opens nothing.
            assertFalse(row.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void readRecordsComeNewestFirstAndReadingAgainReplaces() {
        EbookDao.saveReadRecord(context, book("b01", "First"), 100);
        EbookDao.saveReadRecord(context, book("b02", "Second"), 200);
        // Records come back newest first: b02, saved second, heads the list with its title.
        List<EbookBean> records = EbookDao.getReadRecords(context);
        assertEquals(2, records.size());
        assertEquals("b02", records.get(0).identity);
        assertEquals("Second", records.get(0).title);

        // Saving b01 again replaces its record rather than adding one, and moves it to the front.
        EbookDao.saveReadRecord(context, book("b01", "First"), 300);
        records = EbookDao.getReadRecords(context);
        assertEquals(2, records.size());
        assertEquals("b01", records.get(0).identity);
        assertEquals("b02", records.get(1).identity);
    }
}

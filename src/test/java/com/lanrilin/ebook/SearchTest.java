/*
 * Exercises the search screen: the recommendation panel, keyword results paged into a
 * CustomeListView, the stored keyword history, and clearing. openSearch starts SearchActivity and
 * waits until the first recommended title is filled, since recommendations arrive asynchronously.
 * searchFor types a keyword and clicks search_ll, and history reads the stored history string.
 * Result lists are read through ListScreensTest's books and scrollToEnd helpers.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.ListScreensTest.books;
import static com.lanrilin.ebook.ListScreensTest.scrollToEnd;
import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.activity.SearchActivity;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.fragment.SearchFragment;
import com.lanrilin.ebook.util.PrefUtils;
import com.lanrilin.ebook.views.CustomeListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    static SearchActivity openSearch() {
        final SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        waitFor(() -> Flows.text(search, R.id.ebook1_title_tv).length() > 0);
        return search;
    }

    static void searchFor(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.search_title_et)).setText(keyword);
        search.findViewById(R.id.search_ll).performClick();
    }

    static String history(SearchActivity search) {
        // Null when nothing has been stored; otherwise a JSON array of keywords, newest first and
        // without duplicates.
        return PrefUtils.getString(search, "SETTING_PRE", PrefUtils.UserPrefKeys.SEARCH_KEY_ARRAY.key, null);
    }

    @Test
    public void recommendationsShowThreeAtATimeAndOpenTheDetail() {
        MainActivity main = Flows.main().get();
        main.findViewById(R.id.search_ll).performClick();
        final SearchActivity search = Flows.next(main, SearchActivity.class).get();
        waitFor(() -> Flows.text(search, R.id.ebook1_title_tv).length() > 0);
        assertTrue(search.findViewById(R.id.recommand_ll).isShown());
        assertEquals("The Lantern Keeper", Flows.text(search, R.id.ebook1_title_tv));
        assertEquals("Letters to the Lighthouse", Flows.text(search, R.id.ebook3_title_tv));

        // update_tv swaps in the next set of three recommendations.
        search.findViewById(R.id.update_tv).performClick();
        assertEquals("Orbit of Small Things", Flows.text(search, R.id.ebook1_title_tv));
        assertEquals("Helena Varga", Flows.text(search, R.id.ebook2_author_tv));

        search.findViewById(R.id.ebook_item2).performClick();
        // The detail is started for a result, and the clicked book travels as the intent_ebookbean
        // parcelable extra.
        ShadowActivity.IntentForResult detail = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(EbookDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("The Salt Roads", ((EbookBean) detail.intent.getParcelableExtra("intent_ebookbean")).title);
    }

    @Test
    public void keywordSearchListsMatchesPageByPageAndKeepsHistoryNewestFirst() {
        SearchActivity search = openSearch();
        // Results load three at a time: the first page gives 3, and scrolling to the end loads the
        // next page for 6.
        searchFor(search, "the");
        assertEquals(View.INVISIBLE, search.findViewById(R.id.recommand_ll).getVisibility());
        CustomeListView list = (CustomeListView) search.findViewById(R.id.app_listview);
        final ListAdapter results = books(list);
        waitFor(() -> results.getCount() == 3);
        scrollToEnd(list);
        waitFor(() -> results.getCount() == 6);
        assertEquals("[\"the\"]", history(search));

        EditText input = (EditText) search.findViewById(R.id.search_title_et);
        input.setText("moon");
        // The keyboard's search action runs the search just as the search button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getCount() == 1);
        assertEquals("Beyond the Pale Moon", ((EbookBean) results.getItem(0)).title);
        // its second page is empty: the end of that list
        scrollToEnd(list);
        final View end = search.findViewById(R.id.foot_blank_view);
        // foot_blank_view turning visible marks that no more pages remain.
        waitFor(() -> end.getVisibility() == View.VISIBLE);

        // Searching "the" again moves it to the front of the history instead of adding a
        // duplicate, giving ["the","moon"].
        searchFor(search, "the");
        waitFor(() -> results.getCount() == 3);
        assertEquals("[\"the\",\"moon\"]", history(search));
        // a new keyword pages again after the last one's list came to its end
        scrollToEnd(list);
        waitFor(() -> results.getCount() == 6);
    }

    @Test
    public void aKeywordSearchedWhileTheLastIsStillOutListsOnlyItsOwnMatches() {
        SearchActivity search = openSearch();
        searchFor(search, "the");
        searchFor(search, "moon");
        final ListAdapter results = books((CustomeListView) search.findViewById(R.id.app_listview));
        waitFor(() -> results.getCount() > 0);
        // Half a second passes after the first results appear, so late results of the earlier
        // "the" search would have time to land and break the count of 1.
        final long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, results.getCount());
        assertEquals("Beyond the Pale Moon", ((EbookBean) results.getItem(0)).title);
    }

    @Test
    public void emptyKeywordSearchesNothingAndClearShowsRecommendationsAgain() {
        SearchActivity search = openSearch();
        SearchFragment results = (SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.id_content);
        // An empty keyword starts no search, so the fragment's keyword stays null.
        searchFor(search, "");
        assertNull(results.keyword);

        searchFor(search, "orchard");
        final ListAdapter found = books((CustomeListView) search.findViewById(R.id.app_listview));
        waitFor(() -> found.getCount() == 1);
        assertTrue(search.findViewById(R.id.id_content).isShown());
        // Clearing empties the field, brings back the recommendations and hides the results
        // container as INVISIBLE rather than GONE.
        search.findViewById(R.id.delete_search_iv).performClick();
        assertEquals("", Flows.text(search, R.id.search_title_et));
        assertTrue(search.findViewById(R.id.recommand_ll).isShown());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.id_content).getVisibility());
    }
}

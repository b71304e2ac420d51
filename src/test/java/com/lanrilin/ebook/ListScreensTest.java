/*
 * Robolectric tests of the album and category list screens, reached from the shop or built from an
 * intent with a minimal bean. scrollToEnd calls the list's own scroll callbacks to request the
 * next page, and the tests follow the page count until an empty page shows the end footer. They
 * also check which state view each failure shows: an empty first page, a refused answer, no
 * network, or a stopped server. The server is redirected by setting HttpClient.SERVER_PROPERTY,
 * which HttpClient reads on every request.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookAlbumActivity;
import com.lanrilin.ebook.activity.EbookCategoryActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.bean.CategoryBean;
import com.lanrilin.ebook.bean.EbookAlbum;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.views.CustomeListView;

import bookserver.BookServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    static ListAdapter books(CustomeListView list) {
        // The list's adapter wraps the book adapter in a header and footer wrapper; the inner one
        // counts only books.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** What the list sees when the user flings to its end and lets go. */
    static void scrollToEnd(CustomeListView list) {
        // The count includes headers and footers: three books and one footer give 4, so the call
        // says rows 0 to 3 of 4 are all visible.
        int count = list.getAdapter().getCount();
        // Calling the list's listener methods directly stands in for a real fling, so the loading
        // decision runs without any layout.
        list.onScroll(list, 0, count, count);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void albumScreenFromMoreLoadsPageByPageUntilAnEmptyPage() {
        MainActivity main = Flows.main().get();
        ShopTest.shopList(main);
        ShopTest.shopRow(main, 0).findViewById(R.id.more_tv).performClick();
        EbookAlbumActivity album = Flows.next(main, EbookAlbumActivity.class).get();
        assertEquals("Hot Picks", Flows.text(album, R.id.title_tv));
        CustomeListView list = (CustomeListView) album.findViewById(R.id.app_listview);
        final ListAdapter books = books(list);
        // The first page holds three books and the second adds one, so the count goes 3 then 4.
        waitFor(() -> books.getCount() == 3);
        assertEquals("The Lantern Keeper", ((EbookBean) books.getItem(0)).title);

        scrollToEnd(list);
        waitFor(() -> books.getCount() == 4);
        assertEquals("Orbit of Small Things", ((EbookBean) books.getItem(3)).title);

        // The third page is empty, which shows the end footer instead of adding books.
        scrollToEnd(list);
        final View end = album.findViewById(R.id.foot_blank_view);
        waitFor(() -> end.getVisibility() == View.VISIBLE);
        // Once the end is reached, another scroll to the end must not start loading, so the
        // loading footer stays invisible and the count stays 4.
        scrollToEnd(list);
        assertEquals(View.INVISIBLE, album.findViewById(R.id.foot_loading_layout).getVisibility());
        assertEquals(4, books.getCount());
    }

    @Test
    public void categoryScreenFromCategoryCellListsItsBooks() {
        MainActivity main = Flows.main().get();
        ShopTest.shopList(main);
        // Row 7 of the shop holds the category cells; its left cell opens Fantasy.
        ShopTest.shopRow(main, 7).findViewById(R.id.category_left_ll).performClick();
        EbookCategoryActivity category = Flows.next(main, EbookCategoryActivity.class).get();
        assertEquals("Fantasy", Flows.text(category, R.id.title_tv));
        final ListAdapter books = books((CustomeListView) category.findViewById(R.id.app_listview));
        waitFor(() -> books.getCount() == 3);
        assertEquals("A Map of Quiet Places", ((EbookBean) books.getItem(1)).title);
        assertEquals(View.VISIBLE, category.findViewById(R.id.app_listview).getVisibility());
    }

    static EbookCategoryActivity openCategory(String name) {
        // Only the name is set, and it is all the category screen needs to request its books.
        CategoryBean bean = new CategoryBean();
        bean.name = name;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EbookCategoryActivity.class);
        intent.putExtra("intent_category_bean", bean);
        return Robolectric.buildActivity(EbookCategoryActivity.class, intent).setup().get();
    }

    static EbookAlbumActivity openAlbum(String type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EbookAlbumActivity.class);
        // The album is built from JSON holding only a type, which names the album the screen
        // requests.
        intent.putExtra("intent_ebook_album", new EbookAlbum(new JSONObject().put("type", type)));
        return Robolectric.buildActivity(EbookAlbumActivity.class, intent).setup().get();
    }

    static void assertShown(Activity screen, int id) {
        waitFor(() -> screen.findViewById(id).isShown());
        // The spinner must be gone as well, so a state view can't pass while loading is still
        // shown.
        assertEquals(View.GONE, screen.findViewById(R.id.search_loading_layout).getVisibility());
    }

    @Test
    public void albumAndCategoryLeaveTheSpinnerOnAnEmptyOrRefusedFirstPage() throws Exception {
        // The test server has nothing under Poetry, so both screens end on the no-data view.
        assertShown(openAlbum("Poetry"), R.id.no_data_view);
        assertShown(openCategory("Poetry"), R.id.no_data_view);

        // Every later request goes to a server whose only answer is a body with code 500, which
        // both screens treat as a failed load.
        System.setProperty(HttpClient.SERVER_PROPERTY,
                TestSupport.serve(exchange -> TestSupport.answer(exchange, "{\"code\":500}".getBytes())));
        assertShown(openAlbum("Hot Picks"), R.id.out_net_view);
        assertShown(openCategory("History"), R.id.out_net_view);
    }

    @Test
    public void listErrorStateFollowsFailureCodeAndKeepsBooksAlreadyShown() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, HttpClient fails with ERROR_NO_NETWORK before any request, and
        // the screen shows the no-network view.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EbookCategoryActivity offline = openCategory("History");
        final View noNet = offline.findViewById(R.id.no_net_view);
        waitFor(() -> noNet.isShown());

        // The network is put back before the refresh click, so the reload succeeds and the three
        // History books appear.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.findViewById(R.id.setting_or_refresh).performClick();
        CustomeListView list = (CustomeListView) offline.findViewById(R.id.app_listview);
        final ListAdapter books = books(list);
        waitFor(() -> books.getCount() == 3);

        // A server that was started and then stopped gives a base URL that refuses connections.
        BookServer down = new BookServer(0, 1, false);
        down.stop();
        System.setProperty(HttpClient.SERVER_PROPERTY, down.baseUrl());
        // The next page fails, yet the end footer shows, the list stays on screen and the three
        // books already loaded are kept.
        scrollToEnd(list);
        final View end = offline.findViewById(R.id.foot_blank_view);
        waitFor(() -> end.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isShown());
        assertEquals(3, books.getCount());

        // A fresh screen against the stopped server fails with ERROR_REQUEST_FAILED, which picks
        // the out-of-net view rather than the no-network one.
        EbookCategoryActivity unreachable = openCategory("History");
        final View outNet = unreachable.findViewById(R.id.out_net_view);
        waitFor(() -> outNet.isShown());
        assertEquals(View.GONE, unreachable.findViewById(R.id.no_net_view).getVisibility());
    }
}

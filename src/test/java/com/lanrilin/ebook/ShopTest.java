/*
 * Checks the main screen's shop tab against the in-process book server. It covers the order and
 * kind of rows EbookListAdapter2 builds from the home answer, a cover that must follow its row's
 * latest bind, and the out-of-network view with its retry. It also covers the update dialog for an
 * older app version and BookShopFragment.parseResponse called on its own. shopList waits for the
 * adapter to fill. shopRow binds rows through the adapter directly, because a RecyclerView lays
 * out only the rows that fit on screen.
 */
package com.lanrilin.ebook;

import static com.lanrilin.ebook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.adapter.EbookListAdapter2;
import com.lanrilin.ebook.bean.EbookAlbum;
import com.lanrilin.ebook.bean.UpgradeInfo;
import com.lanrilin.ebook.fragment.BookShopFragment;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.util.ActivityTracker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import bookserver.BookServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Waits for the shop list and returns its adapter. */
    static EbookListAdapter2 shopList(Activity main) {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.main_rv);
        // The adapter is read again on every pass, and a count above zero marks the home answer as
        // applied to the list.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return (EbookListAdapter2) list.getAdapter();
    }

    /** Binds one shop row the way the list does, for rows laid out below the screen. */
    static View shopRow(Activity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_rv);
        EbookListAdapter2 adapter = (EbookListAdapter2) list.getAdapter();
        // Each call makes a new holder that is never attached to the list, so reading or changing
        // it touches no visible row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void shopShowsAlbumsAdRowsAndCategoryPairs() {
        MainActivity main = Flows.main().get();
        EbookListAdapter2 adapter = shopList(main);
        assertEquals(View.GONE, main.findViewById(R.id.search_loading_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_rv).getVisibility());
        // four albums with the two ad rows after the first and second, the head, five categories in pairs
        int[] types = {0, 4, 0, 5, 0, 1, 2, 3, 3, 3};
        // In the types array, 0 and 1 are album rows (row 0 binds as the vertical album and row 5
        // as the horizontal one), 4 and 5 are the two ad rows, 2 is the category head and 3 a pair
        // of categories. Five categories need ceil(5/2) = 3 pair rows, giving 10 rows in all.
        assertEquals(types.length, adapter.getItemCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
        }
        View vertical = shopRow(main, 0);
        assertEquals("Hot Picks", text(vertical, R.id.title_tv));
        assertEquals("The Lantern Keeper", text(vertical, R.id.ebook1_title_tv));
        assertEquals("Mara Ellison", text(vertical, R.id.ebook1_author_tv));
        View horizontal = shopRow(main, 5);
        assertEquals("Staff Picks", text(horizontal, R.id.title_tv));
        assertEquals("The Glass Orchard", text(horizontal, R.id.ebook2_title_tv));
        assertEquals(View.GONE, horizontal.findViewById(R.id.ebook_item3).getVisibility());
        View firstPair = shopRow(main, 7);
        assertEquals("Fantasy", text(firstPair, R.id.category_left_tv));
        assertEquals("Mystery", text(firstPair, R.id.category_right_tv));
        // an odd count leaves the last row's right half empty
        View lastPair = shopRow(main, 9);
        assertEquals("History", text(lastPair, R.id.category_left_tv));
        assertEquals(View.INVISIBLE, lastPair.findViewById(R.id.category_right_ll).getVisibility());

        // the shop's view made again (as on return from the back stack) loads the same rows once
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment shop = fragments.findFragmentById(R.id.id_content);
        // commitNow runs each transaction at once, so detach then attach destroys and rebuilds the
        // fragment's view before the wait below. Asserting the same count, not double, shows the
        // reload replaced the rows rather than adding to them.
        fragments.beginTransaction().detach(shop).commitNow();
        fragments.beginTransaction().attach(shop).commitNow();
        waitFor(() -> main.findViewById(R.id.search_loading_layout).getVisibility() == View.GONE);
        assertEquals(types.length, shopList(main).getItemCount());
    }

    /** A PNG of this size, as a cover. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image; only its width matters, since coverWidth reads it back to tell
        // which cover was drawn.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Returns 0 while the ImageView holds no bitmap, for example a drawable of another kind, so a
     * wait on a given width simply keeps polling.
     */
    static int coverWidth(ImageView cover) {
        Drawable drawable = cover.getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /**
     * Binds one holder first to a slow cover (10 px wide, answered 500 ms late) and then to a fast
     * one (20 px). The 20 px cover must appear and still be there after the slow answer has had
     * time to land, so an earlier load never paints over a later bind.
     */
    @Test
    public void aRowBoundAgainShowsItsOwnAlbumsCoverWhenTheEarlierOneComesLate() throws Exception {
        // A second server, apart from the book server. Paths starting with /slow sleep 500 ms
        // before answering, and the two covers are told apart only by width, both being 30 px
        // high.
        String covers = TestSupport.serve(exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            try {
                Thread.sleep(slow ? 500 : 0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the pool thread can still be stopped, and then
                // answers without the delay.
                Thread.currentThread().interrupt();
            }
            TestSupport.answer(exchange, png(slow ? 10 : 20, 30));
        });
        MainActivity main = Flows.main().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_rv);
        EbookListAdapter2 adapter = (EbookListAdapter2) list.getAdapter();
        EbookListAdapter2.AlbumVerticalHolder holder =
                (EbookListAdapter2.AlbumVerticalHolder) adapter.createViewHolder(list, 0);
        holder.bindAlbum(main, album(covers + "/slow.png"), adapter);
        holder.bindAlbum(main, album(covers + "/fast.png"), adapter);
        final ImageView cover = (ImageView) holder.itemView.findViewById(R.id.ebook1_iv);
        waitFor(() -> coverWidth(cover) == 20);
        // 1.5 s of real time covers the 500 ms delay with room for decoding. waitFor keeps the
        // looper running meanwhile, so a late callback would get its chance to swap the image
        // before the assertion.
        final long late = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > late);
        assertEquals(20, coverWidth(cover));
    }

    /**
     * A one-book album of type A whose book's img is the given URL, in the same shape as the
     * albums in the home answer.
     */
    static EbookAlbum album(String cover) throws Exception {
        return new EbookAlbum(new JSONObject().put("type", "A").put("list",
                new JSONArray().put(new JSONObject().put("title", "T").put("img", cover))));
    }

    /**
     * Points the app at a server that was started and then stopped, so nothing answers on its
     * port. The shop must then show the out-of-network view, not the no-network one, and must hide
     * the list.
     */
    @Test
    public void shopShowsOutNetWhileServerIsDownAndRetryLoadsOnceItIsUp() throws Exception {
        BookServer down = new BookServer(0, BookServer.appVersionCode(), false);
        down.stop();
        System.setProperty(HttpClient.SERVER_PROPERTY, down.baseUrl());
        MainActivity main = Flows.main().get();
        final View outNet = main.findViewById(R.id.out_net_view);
        waitFor(() -> outNet.isShown());
        assertEquals(View.GONE, main.findViewById(R.id.no_net_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_rv).getVisibility());

        // server() sets the host property back to the shared server that reset started, so the
        // retry's request goes there.
        TestSupport.server();
        main.findViewById(R.id.setting_or_retry).performClick();
        // Checked straight after the click, before the looper runs again, so this is state the
        // retry sets at once.
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_loading_layout).getVisibility());
        shopList(main);
        assertFalse(outNet.isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_rv).getVisibility());
    }

    /**
     * Points the app at the given server and opens a main screen, whose home request gets the
     * server's upgrade answer. ShadowDialog.getLatestDialog gives the newest dialog Robolectric
     * has seen, so the wait ends once that dialog is showing.
     */
    static Dialog updateDialogFrom(BookServer server) {
        System.setProperty(HttpClient.SERVER_PROPERTY, server.baseUrl());
        Flows.main();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void olderVersionGetsUpdateDialogThatCancelDismisses() throws Exception {
        // One above the manifest's versionCode, so home answers code 105 with force 0 whenever the
        // app reports a lower vercode.
        BookServer server = new BookServer(0, BookServer.appVersionCode() + 1, false);
        try {
            Dialog dialog = updateDialogFrom(server);
            // getRootView climbs from a view known to be in the dialog up to its whole content,
            // where the title and message are then looked up.
            View content = dialog.findViewById(R.id.button_layout).getRootView();
            assertEquals("Update available", text(content, android.support.v4.R.id.title));
            String message = text(content, R.id.message);
            assertTrue(message.startsWith("A new version is available"));
            assertFalse(message.contains(forcedTip()));
            dialog.findViewById(R.id.negativeButton).performClick();
            assertFalse(dialog.isShowing());
            // the shop leaves its spinner for the retry view, whose retry asks again
            Activity main = ActivityTracker.getCurrentActivity();
            assertEquals(View.GONE, main.findViewById(R.id.search_loading_layout).getVisibility());
            assertTrue(main.findViewById(R.id.out_net_view).isShown());
        } finally {
            server.stop();
        }
    }

    @Test
    public void forcedUpdateShowsTipAndOkOpensStorePage() throws Exception {
        BookServer server = new BookServer(0, BookServer.appVersionCode() + 1, true);
        try {
            Dialog dialog = updateDialogFrom(server);
            assertTrue(text(dialog.findViewById(R.id.content), R.id.message).contains(forcedTip()));
            dialog.findViewById(R.id.positiveButton).performClick();
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Other activity starts may sit ahead in the same queue, so intents are dropped until
            // the first ACTION_VIEW, or until the queue gives null.
            while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
                store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The package in the market link is the pkg the home answer carried, which the server
            // takes from the request or else its DEFAULT_PKG.
            assertEquals("market://details?id=com.cocoreader.ebook", store.getDataString());
        } finally {
            server.stop();
        }
    }

    /**
     * A bare BookShopFragment serves as parser. The asserts pin down three cases: code 105 gives
     * an UpgradeInfo, code 200 gives a list of rows, and any other code gives an empty list.
     */
    @Test
    public void homeAnswerRules() {
        BookShopFragment parser = new BookShopFragment();
        Object upgrade = parser.parseResponse("{\"code\":105,\"upgrade_log\":\"log\",\"version\":\"2\",\"force\":1,\"pkg\":\"p\"}");
        assertTrue(upgrade instanceof UpgradeInfo);
        assertEquals(1, ((UpgradeInfo) upgrade).force);
        assertEquals("p", ((UpgradeInfo) upgrade).pkg);
        // a short answer gets neither ad rows nor a category head
        List<?> items = (List<?>) parser.parseResponse("{\"code\":200,\"album\":[{\"type\":\"A\",\"list\":[]}]}");
        assertEquals(1, items.size());
        assertTrue(items.get(0) instanceof EbookAlbum);
        // an album with no list array is an album with no books
        items = (List<?>) parser.parseResponse("{\"code\":200,\"album\":[{\"type\":\"A\"}]}");
        assertEquals(0, ((EbookAlbum) items.get(0)).books.size());
        assertEquals(new ArrayList<Object>(), parser.parseResponse("{\"code\":500}"));
    }

    /**
     * Read from resources, so the checks hold whatever the tip's wording is.
     */
    static String forcedTip() {
        return RuntimeEnvironment.getApplication().getString(R.string.force_update_tip);
    }
}

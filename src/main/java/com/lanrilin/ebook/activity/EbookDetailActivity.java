/*
 * Fills a detail screen from the EbookBean passed in the starting intent, then updates it from two
 * background jobs. A shelf lookup on ThrottledTask reports to UiHandler as message 1. A detail
 * request through HttpClient yields an EbookBean whose data is copied into the same ebook object
 * before refreshViews redraws it. Chapter rows stay invisible until that copy brings a non-empty
 * chapter list, and the chapter, latest-chapter and start-reading taps all check that list. The
 * shelf button, its worker runnables and handler messages 2 and 3 share notOnShelf, and request
 * code 9 results trigger an interstitial.
 */
package com.lanrilin.ebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;
import com.lanrilin.ebook.executor.ThrottledTask;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.net.request.parser.DataParser;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.Base64Util;
import com.lanrilin.ebook.util.DeviceInfo;
import com.lanrilin.ebook.util.ImageLoader;
import com.lanrilin.ebook.util.PrefUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Shows one book's details, adds it to or removes it from the shelf, and opens its chapters. It
 * also parses its own detail response as the DataParser.
 */
public class EbookDetailActivity extends BaseActivity implements View.OnClickListener, DataParser {

    /**
     * Assigned only from the intent in onCreate. The detail response is copied into this object
     * rather than replacing it, so the handler's contains check and every click handler see the
     * refreshed fields.
     */
    EbookBean ebook = null;

    ImageView backButton;

    ImageView coverImage;

    TextView titleText;

    TextView authorText;

    TextView descriptionText;

    TextView categoryText;

    /**
     * The three divider views around the chapter rows are hidden in onCreate and made visible by
     * refreshViews only when chapters exist.
     */
    View line1View;

    View line2View;

    View line3View;

    /**
     * Tapping opens the last element of ebook.chapters. Its click listener is attached only in
     * refreshViews, once chapters are present.
     */
    LinearLayout lastChapterLayout;

    /**
     * Tapping hands the book to the catalog screen. Like lastChapterLayout, its listener is set
     * only when chapters exist.
     */
    LinearLayout chapterLayout;

    TextView lastChapterText;

    TextView chapterCountText;

    /**
     * Its label switches between add_self and delete_self as UiHandler processes messages 1, 2 and
     * 3.
     */
    TextView addSelfText;

    TextView cacheBookText;

    TextView startBookText;

    /**
     * Starts true. It becomes false when the shelf lookup finds this book or a save finishes, and
     * true again after a delete. The add/remove button reads it to pick save or delete, and flips
     * it at once, so a second tap picks the other.
     */
    boolean notOnShelf = true;

    /**
     * Loaded in onCreate and released in onDestroy. Its container admobBannerLayout is made
     * visible only after an ad loads, and adCloseImage hides it again.
     */
    AdView adView;

    ImageView adCloseImage;

    RelativeLayout admobBannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.layout_ebook_detail_activity);

        if (getIntent() != null) {
            // The extra must be a parcelable EbookBean, because the view setup below reads its
            // cover, title, author, summary and category directly.
            this.ebook = getIntent().getParcelableExtra("intent_ebookbean");
        }
        this.backButton = (ImageView) this.findViewById(R.id.title_back_iv);
        this.backButton.setOnClickListener(this);

        this.coverImage = (ImageView) this.findViewById(R.id.ebook_iv);
        this.titleText = (TextView) this.findViewById(R.id.ebook_title_tv);
        this.authorText = (TextView) this.findViewById(R.id.ebook_author_tv);
        this.descriptionText = (TextView) this.findViewById(R.id.ebook_des_tv);
        this.categoryText = (TextView) this.findViewById(R.id.ebook_category_tv);
        this.addSelfText = (TextView) this.findViewById(R.id.add_self_tv);
        this.cacheBookText = (TextView) this.findViewById(R.id.cache_book_tv);
        this.startBookText = (TextView) this.findViewById(R.id.start_book_tv);
        this.addSelfText.setOnClickListener(this);
        this.cacheBookText.setOnClickListener(this);
        this.startBookText.setOnClickListener(this);
        this.lastChapterLayout = (LinearLayout) this.findViewById(R.id.last_ll);
        this.lastChapterText = (TextView) this.findViewById(R.id.last_chapter_tv);
        this.chapterLayout = (LinearLayout) this.findViewById(R.id.chapter_ll);
        this.chapterCountText = (TextView) this.findViewById(R.id.chapter_num_tv);

        this.line1View = this.findViewById(R.id.line1);
        this.line2View = this.findViewById(R.id.line2);
        this.line3View = this.findViewById(R.id.line3);
        // Shows the fields the caller already supplied. Chapter rows and dividers use INVISIBLE,
        // which keeps their space, until refreshViews finds chapters.
        ImageLoader.getInstance().load(this, ebook.cover, this.coverImage);
        this.titleText.setText(ebook.title);
        this.authorText.setText(ebook.author);
        this.descriptionText.setText(ebook.summary);
        this.categoryText.setText(ebook.category);
        this.line1View.setVisibility(View.INVISIBLE);
        this.line2View.setVisibility(View.INVISIBLE);
        this.line3View.setVisibility(View.INVISIBLE);
        this.lastChapterLayout.setVisibility(View.INVISIBLE);
        this.chapterLayout.setVisibility(View.INVISIBLE);

        admobBannerLayout = (RelativeLayout) this.findViewById(R.id.admob_banner_rl);
        adCloseImage = (ImageView) this.findViewById(R.id.ad_close_iv);
        adCloseImage.setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);
        // Initiated a generic request to load it with an ad based on the current app state
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load the banner with the ad request.
        adView.loadAd(adRequest);
        // Only onAdLoaded changes the UI, by revealing the banner container. A failure just logs
        // its error code and leaves the container as it was.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {
                System.out.println("dev load ad failed errorcode=" + errorcode);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                admobBannerLayout.setVisibility(View.VISIBLE);
                System.out.println("dev load ad success");
            }
        });

        // The handler must exist before loadData, whose worker posts to it. It runs on the main
        // looper, so handleMessage may touch views.
        this.uiHandler = new UiHandler(this.getMainLooper(), this);
        loadData();
    }

    /**
     * Redraws the header from ebook after the detail copy. Chapter rows, dividers and their
     * listeners are switched on only when chapters is non-empty; otherwise they stay as onCreate
     * left them. For example, with 120 chapters the chaper_size format receives 120 and the
     * latest-chapter text shows latestChapter.
     */
    private void refreshViews() {
        ImageLoader.getInstance().load(this, ebook.cover, this.coverImage);
        this.titleText.setText(ebook.title);
        this.authorText.setText(ebook.author);
        this.descriptionText.setText(ebook.summary);
        this.categoryText.setText(ebook.category);
        if (ebook.chapters != null && ebook.chapters.size() > 0) {
            this.line1View.setVisibility(View.VISIBLE);
            this.line2View.setVisibility(View.VISIBLE);
            this.line3View.setVisibility(View.VISIBLE);
            this.lastChapterLayout.setVisibility(View.VISIBLE);
            this.chapterLayout.setVisibility(View.VISIBLE);
            this.lastChapterLayout.setOnClickListener(this);
            this.lastChapterText.setText(ebook.latestChapter);
            chapterLayout.setOnClickListener(this);
            chapterCountText.setText(getString(R.string.chaper_size, ebook.chapters.size()));
        }

    }

    /**
     * Starts two background jobs whose completion order is not fixed. The shelf lookup always
     * runs, and the detail request runs only when ebook has a non-empty identity. The request
     * passes this activity as its DataParser argument, and onSuccess accepts only an EbookBean,
     * the type parseResponse returns.
     */
    private void loadData() {
        // 是否已经在书架
        ThrottledTask.execute(new Runnable() {
            public void run() {
                // Reads the whole shelf off the main thread and passes the list as message 1.
                // There, membership is tested with List.contains, which relies on
                // EbookBean.equals.
                List<EbookBean> ebooks = EbookDao.getAllEbooks(EbookDetailActivity.this);
                Message msg = uiHandler.obtainMessage();
                msg.what = 1;
                msg.obj = ebooks;
                uiHandler.sendMessage(msg);
            }
        }, false);

        // 获取小说详情
        if (ebook == null || TextUtils.isEmpty(ebook.identity)) {
            // Without an identity there is nothing to request, so the screen keeps only the
            // intent's data and the shelf result.
            return;
        }
        // These pairs are packed into one JSON object, Base64-encoded and URL-encoded as the
        // single "data" parameter.
        List<NameValuePair> attachedParams = new ArrayList<NameValuePair>();
        attachedParams.add(new BasicNameValuePair("device_id", DeviceInfo.getAndroidId(this)));
        attachedParams.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(this)));
        attachedParams.add(new BasicNameValuePair("vercode", String.valueOf(DeviceInfo.getVersionCode(this))));
        attachedParams.add(new BasicNameValuePair("identity", ebook.identity));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try {
            // The pairs become a JSON string, its default-charset bytes are Base64-encoded, and
            // the result is URL-encoded as UTF-8. If any step throws, the exception is swallowed
            // and the request is sent with an empty params list.
            params.add(new BasicNameValuePair("data", URLEncoder.encode(Base64Util
                    .encode(AppUtils.paramsToJson(attachedParams).getBytes()), "utf-8")));
        } catch (Throwable ex) {
        }

        HttpClient.getInstance(EbookApplication.getInstance()).request(EbookApplication.getInstance(),
                "http://api.example", "/ebook/detail", false, params, new HttpClient.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode) {
                    }

                    @Override
                    public void onSuccess(Object info) {
                        // isFinishing keeps the views of a closing screen from being updated. A
                        // null or non-EbookBean result is ignored, as are failures, so the
                        // intent's data stays on screen.
                        if (info != null && info instanceof EbookBean && !isFinishing()) {
                            EbookBean detailBook = (EbookBean) info;
                            // Copying into the existing ebook keeps the same object that the shelf
                            // check and the click handlers already hold.
                            detailBook.copyTo(ebook);
                            refreshViews();
                        }
                    }
                }, this);
    }

    @Override
    public Object parseResponse(String result) {
        try {
            JSONObject resObj = new JSONObject(result);
            if (resObj != null && 200 == resObj.optInt("code")) {
                JSONObject bookvo = resObj.getJSONObject("ebookDetail");
                return new EbookBean(bookvo);
            }
        } catch (Throwable e) {
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the base class teardown.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9 is acted on: it shows the base class interstitial, and resultCode
        // and data are ignored.
        switch (requestCode) {
        case 9: {
            System.out.println("dev ebookdetail activity loadInterstitial");
            showInterstitialAd();
        }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent();
        backIntent.putExtra("result", "");
        setResult(Activity.RESULT_OK, backIntent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Chapter-dependent cases check ebook.chapters again because the detail request may not
        // have filled it yet. When it is empty they show chapter_data_no_ready instead.
        switch (v.getId()) {
        case R.id.ad_close_iv: {
            admobBannerLayout.setVisibility(View.GONE);
        }
            break;
        case R.id.title_back_iv:
            onBackPressed();
            break;
        case R.id.last_ll:
            if (ebook.chapters != null && ebook.chapters.size() > 0) {
                MobclickAgent.onEvent(this, "chapter_latest_click");
                int len = ebook.chapters.size();
                // The latest chapter is taken as the last list element; for example, with 120
                // chapters index 119 opens.
                AppUtils.openChapter(this, ebook.chapters.get(len - 1), ebook);
            } else {
                showToast(R.string.chapter_data_no_ready);
            }
            break;
        case R.id.chapter_ll:
            if (ebook.chapters != null && ebook.chapters.size() > 0) {
                MobclickAgent.onEvent(this, "chapter_catelog_click");
                // The book is handed over as a sticky event rather than an intent extra. Sticky
                // events stay posted after delivery, and the catalog screen is started with no
                // extras.
                EventBus.getDefault().postSticky(ebook);
                startActivity(new Intent(EbookDetailActivity.this, EbookChapterActivity.class));
            } else {
                showToast(R.string.chapter_data_no_ready);
            }
            break;
        case R.id.add_self_tv: {
            // The shelf write runs off the main thread, chosen here on the UI thread. Its outcome
            // comes back as message 2 (saved) or 3 (deleted), which set notOnShelf to match.
            final boolean save = notOnShelf;
            notOnShelf = !save;
            ThrottledTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (save) {
                        EbookDao.saveEbook(EbookDetailActivity.this, ebook);
                        uiHandler.sendEmptyMessage(2);
                    } else {
                        EbookDao.deleteEbook(EbookDetailActivity.this, ebook);
                        uiHandler.sendEmptyMessage(3);
                    }
                }
            }, false);
        }
            break;
        case R.id.start_book_tv: {

            // Reading progress is stored under "<identity>-chapter" in the "EBOOK" prefs, and the
            // value is a chapter identity.
            String savedChapterIdentity = PrefUtils.getString(EbookDetailActivity.this, "EBOOK",
                    ebook.identity + "-chapter", null);

            // Analytics fire only when chapters exist; with none, the toast is shown instead.
            if (ebook != null && ebook.chapters != null && ebook.chapters.size() > 0) {
                MobclickAgent.onEvent(this, "start_read_click");
                if (TextUtils.isEmpty(savedChapterIdentity)) {
                    // With no saved progress, reading starts at index 0, the first chapter.
                    AppUtils.openChapter(EbookDetailActivity.this, ebook.chapters.get(0), ebook);
                } else {
                    // Progress is matched by chapter identity. If no chapter has it, nothing
                    // opens and no toast is shown.
                    for (int i = 0; i < ebook.chapters.size(); i++) {
                        ChapterBean chapter = ebook.chapters.get(i);
                        if (TextUtils.equals(chapter.identity, savedChapterIdentity)) {
                            AppUtils.openChapter(EbookDetailActivity.this, chapter, ebook);
                            break;
                        }
                    }
                }
            } else {
                showToast(R.string.chapter_data_no_ready);
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the main looper and holds the activity weakly, so messages queued by worker tasks do
     * not keep a closed screen alive. Messages that arrive after the activity is collected are
     * dropped. Message 1 carries the shelf list, 2 means saved and 3 means deleted.
     */
    protected static final class UiHandler extends Handler {

        private WeakReference<EbookDetailActivity> activityRef;

        public UiHandler(Looper looper, EbookDetailActivity activity) {
            super(looper);
            activityRef = new WeakReference<EbookDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                EbookDetailActivity activity = activityRef.get();
                if (activity != null) {
                    switch (msg.what) {
                    case 1:
                        if (msg.obj != null) {
                            List<EbookBean> ebooks = (List<EbookBean>) msg.obj;
                            // Only switches to the remove state. If the book is not found nothing
                            // changes, and notOnShelf keeps its current value.
                            if (ebooks != null && ebooks.contains(activity.ebook)) {
                                activity.addSelfText.setText(R.string.delete_self);
                                activity.notOnShelf = false;
                            }
                        }
                        break;
                    case 2:
                        activity.notOnShelf = false;
                        activity.addSelfText.setText(R.string.delete_self);
                        activity.showToast(R.string.add_self_success);
                        // The add_self_click event is logged here, after the save completes, not
                        // when the button is tapped.
                        MobclickAgent.onEvent(activity, "add_self_click");
                        break;
                    case 3:
                        activity.notOnShelf = true;
                        activity.addSelfText.setText(R.string.add_self);
                        activity.showToast(R.string.delete_self_success);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Created in onCreate before loadData and read by worker runnables on background threads to
     * post results.
     */
    protected UiHandler uiHandler = null;
}

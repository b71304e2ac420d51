/*
 * Runs the book search screen. Before a search it shows a panel of three recommended books from a
 * remote list. Searching swaps that panel for a SearchFragment hosted in a frame, and two ad
 * banners are shown once they load. onCreate builds the views, creates a SearchHandler, then
 * requests recommendations. The HTTP parser turns the JSON reply into EbookBean objects, and the
 * success callback posts the list as MSG_LOAD_DATA. The handler copies the list into ebooks and
 * renders three entries. The update button rotates through the list using recommendIndex. Tapping
 * a book opens EbookDetailActivity for a result, and returning from it shows an interstitial ad.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.fragment.SearchFragment;
import com.lanrilin.ebook.handler.WeakHandler;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.net.request.parser.DataParser;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.Base64Util;
import com.lanrilin.ebook.util.DeviceInfo;
import com.lanrilin.ebook.util.ImageLoader;
import com.lanrilin.ebook.util.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseFragmentActivity implements View.OnClickListener,TextView.OnEditorActionListener
{
    /**
     * Arguments for setContentVisible. This one shows the search result frame and hides the
     * recommendation panel.
     */
    public static final int SEARCH_CONTENT_EBOOK = 0;
    
    /**
     * Shows the recommendation panel and hides the search result frame.
     */
    public static final int SEARCH_CONTENT_RECOMMEND = 1;
    
    /**
     * Message code posted to SearchHandler with the parsed List<EbookBean> in msg.obj.
     */
    private static final int MSG_LOAD_DATA = 1;
    
    /**
     * Request code used when opening the detail screen. onActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_DETAIL = 9;
    
    LinearLayout backLayout;
    
    LinearLayout searchLayout;
    
    EditText searchInput;
    
    FrameLayout contentFrame;
    
    LinearLayout recommendLayout;
    
    TextView updateButton;
    
    LinearLayout ebookItem1;
    
    LinearLayout ebookItem2;
    
    LinearLayout ebookItem3;
    
    ImageView ebook1Cover;
    
    ImageView ebook2Cover;
    
    ImageView ebook3Cover;
    
    TextView ebook1Title;
    
    TextView ebook2Title;
    
    TextView ebook3Title;
    
    TextView ebook1Author;
    
    TextView ebook2Author;
    
    TextView ebook3Author;
    
    TextView ebook1Desc;
    
    TextView ebook2Desc;
    
    TextView ebook3Desc;
    
    SearchFragment searchFragment;
    
    RelativeLayout adBannerLayout;
    
    AdView adView;
    
    ImageView adCloseButton;
    
    RelativeLayout largeAdLayout;
    
    ImageView largeAdCloseButton;
    
    AdView largeAdView;
    
    /**
     * Created in onCreate before loadRecommendations, which captures it for the HTTP success
     * callback.
     */
    private Handler handler = null;
    
    /**
     * Filled only by SearchHandler, and also read by the update button. It stays empty until a
     * load succeeds, so pressing update before then hides the panel, since a size of 0 is not
     * above 6.
     */
    public List<EbookBean> ebooks = new ArrayList<EbookBean>();
    
    /**
     * Start position of the next group of three recommendations. It grows by 3 on every showing,
     * and showRecommendations wraps it with a modulo on the list size.
     */
    int recommendIndex = 0;
    
    private String keyword = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search_activity);
        initViews();
        
        handler = new SearchHandler(this);
 
        // The handler built just above is passed in, because the network callback can only reach
        // the UI through a posted message.
        loadRecommendations(handler);

        System.out.println("devlog search ebook oncreate activity");
    }
    
    private void initViews()
    {
        contentFrame = (FrameLayout)findViewById(R.id.id_content);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new SearchFragment replaces whatever occupies id_content. commit is asynchronous, so
        // the fragment may not be attached yet when the rest of initViews runs.
        if (searchFragment == null)
        {
            searchFragment = new SearchFragment();
            transaction.replace(R.id.id_content, searchFragment);
            transaction.commit();
        }
        
        backLayout = (LinearLayout)findViewById(R.id.back_ll);
        searchLayout = (LinearLayout)findViewById(R.id.search_ll);
        searchInput = (EditText)findViewById(R.id.search_title_et);
        backLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        
        recommendLayout = (LinearLayout)findViewById(R.id.recommand_ll);
        updateButton = (TextView)findViewById(R.id.update_tv);
        updateButton.setOnClickListener(this);
        findViewById(R.id.delete_search_iv).setOnClickListener(this);
        
        ebookItem1 = (LinearLayout)findViewById(R.id.ebook_item1);
        ebookItem2 = (LinearLayout)findViewById(R.id.ebook_item2);
        ebookItem3 = (LinearLayout)findViewById(R.id.ebook_item3);
        ebook1Cover = (ImageView)findViewById(R.id.ebook1_iv);
        ebook2Cover = (ImageView)findViewById(R.id.ebook2_iv);
        ebook3Cover = (ImageView)findViewById(R.id.ebook3_iv);
        ebook1Title = (TextView)findViewById(R.id.ebook1_title_tv);
        ebook2Title = (TextView)findViewById(R.id.ebook2_title_tv);
        ebook3Title = (TextView)findViewById(R.id.ebook3_title_tv);
        ebook1Author = (TextView)findViewById(R.id.ebook1_author_tv);
        ebook2Author = (TextView)findViewById(R.id.ebook2_author_tv);
        ebook3Author = (TextView)findViewById(R.id.ebook3_author_tv);
        ebook1Desc = (TextView)findViewById(R.id.ebook1_des_tv);
        ebook2Desc = (TextView)findViewById(R.id.ebook2_des_tv);
        ebook3Desc = (TextView)findViewById(R.id.ebook3_des_tv);
        
        // The screen opens on the recommendation panel. It only becomes populated, or hidden, when
        // the handler delivers data.
        setContentVisible(SEARCH_CONTENT_RECOMMEND);
        
        adBannerLayout = (RelativeLayout)findViewById(R.id.admob_banner_rl);
        adCloseButton = (ImageView)findViewById(R.id.ad_close_iv);
        adCloseButton.setOnClickListener(this);
        
        // The banner container is made visible only in onAdLoaded, once an ad has actually
        // arrived. A failed load only prints the error code, and the close icon hides the
        // container again.
        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener()
        {

            @Override
            public void onAdClosed()
            {
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                System.out.println("devlog load ad failed errorcode="+errorCode);
            }

            @Override
            public void onAdLeftApplication()
            {
            }

            @Override
            public void onAdOpened()
            {
            }

            @Override
            public void onAdLoaded()
            {
                adBannerLayout.setVisibility(View.VISIBLE);
                System.out.println("devlog load ad success");
            }
        });
        
        largeAdLayout = (RelativeLayout)findViewById(R.id.admob_large_banner_rl);
        largeAdCloseButton = (ImageView)findViewById(R.id.ad_large_close_iv);
        largeAdCloseButton.setOnClickListener(this);
        
        // The large banner follows the same pattern as the small one: it becomes visible on load
        // and is hidden by its own close icon.
        largeAdView = (AdView)findViewById(R.id.large_adView);
        AdRequest largeAdRequest = new AdRequest.Builder().build();
        largeAdView.loadAd(largeAdRequest);
        largeAdView.setAdListener(new AdListener()
        {

            @Override
            public void onAdClosed()
            {
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                System.out.println("devlog load ad failed errorcode="+errorCode);
            }

            @Override
            public void onAdLeftApplication()
            {
            }

            @Override
            public void onAdOpened()
            {
            }

            @Override
            public void onAdLoaded()
            {
                largeAdLayout.setVisibility(View.VISIBLE);
                System.out.println("devlog load ad success");
            }
        });
    }
    
    /**
     * Exactly one of the two areas is visible for each known code. INVISIBLE keeps the hidden
     * view's space in the layout. Any other code changes nothing.
     */
    private void setContentVisible(int searchContent)
    {
        switch (searchContent)
        {
            case SEARCH_CONTENT_EBOOK:
                recommendLayout.setVisibility(View.INVISIBLE);
                contentFrame.setVisibility(View.VISIBLE);
                break;
            case SEARCH_CONTENT_RECOMMEND:
                recommendLayout.setVisibility(View.VISIBLE);
                contentFrame.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }
    
    /**
     * The device id, package name and version code are turned into JSON by AppUtils.paramsToJson,
     * then Base64-encoded and URL-encoded as UTF-8. If any encoding step throws, the request is
     * still sent, but with an empty parameter list.
     */
    private void loadRecommendations(final Handler handler)
    {
        List<BasicNameValuePair> attachedParams = new ArrayList<BasicNameValuePair>();
        attachedParams.add(new BasicNameValuePair("device_id", DeviceInfo.getAndroidId(this)));
        attachedParams.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(this)));
        attachedParams.add(new BasicNameValuePair("vercode", String.valueOf(DeviceInfo.getVersionCode(this))));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try
        {
            // request parameters are sent as base64-encoded JSON in a single "data" field
            String data = AppUtils.paramsToJson(attachedParams);
            params.add(new BasicNameValuePair("data", URLEncoder.encode(Base64Util.encode(data.getBytes()), "utf-8")));
        }
        catch (Throwable e){}
        
        HttpClient.getInstance(EbookApplication.getInstance()).request(EbookApplication.getInstance(),
                "http://ad.adhost.example", "/ebook/rec", false, params, new HttpClient.HttpCallback()
                {
                    @Override
                    public void onFailure(int ecode)
                    {

                    }

                    @Override
                    public void onSuccess(Object data)
                    {
                        
                        // The parser returns null on a non-200 code or a parse error, and
                        // onFailure does nothing. In either case no message is posted and ebooks
                        // keeps its previous contents.
                        if (null != data && data instanceof List<?>)
                        {
                            Message msg = handler.obtainMessage(MSG_LOAD_DATA);
                            msg.obj = data;
                            handler.sendMessage(msg);
                                        
                        }
                    }
                }, new DataParser() {

                    @Override
                    public Object parseResponse(String data)
                    {
                        List<EbookBean> ebookBeans = null;
                        try
                        {
                            JSONObject json = new JSONObject(data);
                            
                            // Only a code of 200 builds a list. A missing or non-array "list"
                            // gives count 0, and the resulting empty list is still posted, which
                            // hides the recommendation panel.
                            if (null != json && 200 == json.optInt("code"))
                            {
                                ebookBeans = new ArrayList<EbookBean>();
                                JSONArray jsonItems = json.optJSONArray("list");
                                int count = null != jsonItems ? jsonItems.length() : 0;
                                for (int i = 0; i < count; i++)
                                {
                                    JSONObject jsonForItem = jsonItems.optJSONObject(i);
                                    EbookBean ebookBean = new EbookBean(jsonForItem);
                                    ebookBeans.add(ebookBean);
                                }
                            }

                        }
                        catch (Exception e)
                        {
                            Logger.logError(e);
                        }
                        return ebookBeans;
                    }
                });
    
    }
    
    /**
     * The panel is shown only when there are more than six books. Otherwise it is set GONE, which
     * also covers a null list.
     */
    private void showRecommendations(List<EbookBean> ebookBeans)
    {
        if (null != ebookBeans && ebookBeans.size() > 6)
        {
            recommendLayout.setVisibility(View.VISIBLE);
            
            // show the next three books, wrapping around the list
            int count = ebookBeans.size();
            // For example, with 10 books and recommendIndex 9, the indices are 9, 0 and 1, and the
            // next call starts at 12, which wraps to 2.
            int idx = recommendIndex%count;
            EbookBean bean1 = ebookBeans.get(idx);
            int idx2 = (recommendIndex+1)%count;
            EbookBean bean2 = ebookBeans.get(idx2);
            int idx3 = (recommendIndex+2)%count;
            EbookBean bean3 = ebookBeans.get(idx3);
            recommendIndex += 3;
            
            ebookItem1.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(this, bean1.cover, ebook1Cover);
            ebook1Title.setText(bean1.title);
            ebook1Author.setText(bean1.author);
            ebook1Desc.setText(bean1.summary);
            // The bean is stored under tag_data so onClick can open its detail screen without
            // looking it up again.
            ebookItem1.setTag(R.id.tag_data, bean1);
            ebookItem1.setOnClickListener(this);
            
            ebookItem2.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(this, bean2.cover, ebook2Cover);
            ebook2Title.setText(bean2.title);
            ebook2Author.setText(bean2.author);
            ebook2Desc.setText(bean2.summary);
            ebookItem2.setTag(R.id.tag_data, bean2);
            ebookItem2.setOnClickListener(this);
            
            ebookItem3.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(this, bean3.cover, ebook3Cover);
            ebook3Title.setText(bean3.title);
            ebook3Author.setText(bean3.author);
            ebook3Desc.setText(bean3.summary);
            ebookItem3.setTag(R.id.tag_data, bean3);
            ebookItem3.setOnClickListener(this);
            
        }else
        {
            recommendLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * An empty or null keyword skips the search and leaves the visible panel unchanged, but the
     * keyboard is still hidden. For a real keyword, the key is recorded and the text is written
     * back into the input, so the field matches even when the keyword came from a caller rather
     * than the keyboard. The result frame is then shown.
     */
    public void search(String keyWord)
    {
        if (!TextUtils.isEmpty(keyWord))
        {
            if (null != searchFragment)
            {
                searchFragment.search(keyWord);
            }
            AppUtils.recordSearchKey(this, keyWord);
            searchInput.setText(keyWord);
            setContentVisible(SEARCH_CONTENT_EBOOK);
        }
        AppUtils.hideKeyboard(this);
    }
    
    @Override
    protected void onDestroy()
    {
        // Both AdViews are destroyed before the activity's own teardown.
        adView.destroy();
        largeAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the IME search action triggers a search. Returning false lets the editor go on with
        // its default handling of the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            String keyWord = searchInput.getText().toString();
            search(keyWord);
        }
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any return from the detail screen shows the inherited interstitial, whatever resultCode
        // or data it carries.
        if (requestCode == REQUEST_CODE_DETAIL)
        {
            super.showInterstitialAd();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.back_ll:
                onBackPressed();
                break;
            case R.id.search_ll:
                String keyWord = searchInput.getText().toString();
                search(keyWord);
                break;
            case R.id.update_tv:
                showRecommendations(ebooks);
                break;
            case R.id.ebook_item1:
            case R.id.ebook_item2:
            case R.id.ebook_item3:
                Object object = v.getTag(R.id.tag_data);
                // Only views tagged by showRecommendations carry an EbookBean. A missing tag opens
                // nothing.
                if (null != object && object instanceof EbookBean)
                {
                    EbookBean ebook = (EbookBean)object;
                    Intent intent = new Intent(this, EbookDetailActivity.class);
                    intent.putExtra("intent_ebookbean", ebook);
                    startActivityForResult(intent, REQUEST_CODE_DETAIL);
                }
                break;
            case R.id.ad_large_close_iv:
                largeAdLayout.setVisibility(View.GONE);
                break;
            case R.id.ad_close_iv:
                adBannerLayout.setVisibility(View.GONE);
                break;
            case R.id.delete_search_iv:
                // Clearing the query reopens the keyboard on the input and switches back to the
                // recommendation panel. The search fragment's contents are left as they were.
                searchInput.setText("");
                AppUtils.showSoftInput(this, searchInput);
                setContentVisible(SEARCH_CONTENT_RECOMMEND);
                break;
            default:
                break;
        }
    }
    
    /**
     * Handles messages on the main thread. handleTarget is given the target activity along with
     * each message.
     */
    private static final class SearchHandler extends WeakHandler<SearchActivity>
    {

        public SearchHandler(SearchActivity activity)
        {
            super(activity);
        }

        @Override
        public void handleTarget(Message msg, SearchActivity activity)
        {
            switch(msg.what)
            {
                case MSG_LOAD_DATA:
                    // A finishing activity's list and views are left untouched.
                    if (!activity.isFinishing())
                    {
                        // The cast relies on onSuccess posting only objects that are a List, which
                        // the parser fills with EbookBean.
                        List<EbookBean> ebookBeans = (List<EbookBean>) msg.obj;
                        // The same list object is cleared and refilled, so the update button keeps
                        // reading the latest data.
                        activity.ebooks.clear();
                        activity.ebooks.addAll(ebookBeans);
                        
                        activity.showRecommendations(activity.ebooks);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
}

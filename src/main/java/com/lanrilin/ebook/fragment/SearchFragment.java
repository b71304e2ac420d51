/*
 * Runs keyword searches against a server and shows the hits in a paged list. search resets the
 * state for a new keyword and calls loadData, which posts the device fields, the keyword and the
 * page as one encoded field. Loading more also calls loadData, to get the next page. Each request
 * captures searchCount, so only replies to the latest search reach onDataLoaded or onLoadError.
 * The loading flag stops requests from overlapping within one search, and parseResponse turns the
 * reply body into the book list that the callback receives.
 */
package com.lanrilin.ebook.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilin.ebook.adapter.EbookListAdapter;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.Base64Util;
import com.lanrilin.ebook.util.DeviceInfo;
import com.lanrilin.ebook.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends AbstractListFragment{

    /**
     * Null until search is first called, and loadData returns early while it is empty.
     */
    public String keyword;
    private EbookListAdapter adapter;
    /**
     * Next page to ask for. search resets it to 1, and each non-empty page raises it by one.
     */
    private int page = 1;
    /**
     * Hits for the current keyword, appended page by page. The adapter is built on this list.
     */
    private List<EbookBean> results = new ArrayList<>();

    /**
     * Cleared by search, onDataLoaded and onLoadError. While it is set, loadData ignores calls.
     */
    private boolean loading = false;

    /** Counts the searches, so a reply that comes back for an earlier one is dropped. */
    private int searchCount = 0;

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("jdoe search ebook fragment oncreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        System.out.println("jdoe search ebook oncreate view");
        adapter = new EbookListAdapter(results, activity);
        listView.setAdapter(adapter);
        setState(1);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Empty text is ignored. Otherwise the page and results are reset before the first request, so
     * old hits never mix with the new keyword. A request still in flight for an earlier search
     * does not hold this one back, and its reply is dropped. Paging starts again even if the
     * earlier list reached its end.
     */
    public void search(String text) {
        if(!TextUtils.isEmpty(text)) {
            setState(1);
            listView.setAdapter(adapter);
            listView.setLoadMoreListener(this);
            keyword = text;
            page = 1;
            // Raising the count before loadData makes earlier replies fail the match check in the
            // callbacks. Example: a first search sets it to 1 and a second sets it to 2, so a late
            // reply carrying 1 is dropped.
            searchCount++;
            loading = false;
            results.clear();
            adapter.setEbooks(results);
            adapter.notifyDataSetChanged();
            // Scrolls back to the top so the new results start at the first row.
            listView.setSelection(0);
            loadData();
        }
    }

    @Override
    protected void loadData() {
        if(TextUtils.isEmpty(keyword)) {
            return;
        }
        if(loading) {
            return;
        }
        loading = true;
        // Captured now and compared with the field when the reply comes back, in both callbacks.
        final int search = searchCount;
        List params = new ArrayList<>();
        params.add(new BasicNameValuePair("device_id", DeviceInfo.getAndroidId(activity)));
        params.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(activity)));
        params.add(new BasicNameValuePair("vercode", String.valueOf(DeviceInfo.getVersionCode(activity))));
        params.add(new BasicNameValuePair("q", keyword));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        // all parameters are sent together as one encoded "data" field
        List<BasicNameValuePair> paramList = new ArrayList<>();
        try {
            // If encoding throws, the request is still sent, with an empty parameter list.
            paramList.add(new BasicNameValuePair("data", URLEncoder.encode(Base64Util.encode(AppUtils.paramsToJson(params).getBytes()), "utf-8")));
        } catch (Throwable e) {
        }
        HttpClient.getInstance(EbookApplication.getInstance()).request(EbookApplication.getInstance(),
                "http://api.example",
                "/ebook/search", false, paramList,
                new HttpClient.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode) {
                        // A failure for an older search is ignored without touching the loading
                        // flag, because search has already reset it for the newer request.
                        if(search == searchCount) {
                            onLoadError(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // A reply to an earlier search is dropped. A null reply or a finishing
                        // activity is sent to the error path. That path clears the loading flag,
                        // so later requests are not blocked.
                        if(search != searchCount) {
                            return;
                        }
                        if(data != null && activity != null && !activity.isFinishing()) {
                            onDataLoaded(data);
                        }else {
                            onLoadError(0x00011000);
                        }
                    }
                }, this);
    }

    @Override
    protected void onLoadError(int errorCode) {
        loading = false;
        listView.onLoadFinished();

        // If hits are already shown, an error keeps them visible in state 2. Only an empty list
        // picks an error state from the code.
        if(!adapter.isEmpty()) {
            setState(2);
        } else {
            // No network gives state 3, and every other code, including the null-reply code, gives
            // state 4.
            switch(errorCode) {
                case HttpClient.ERROR_NO_NETWORK:
                    setState(3);
                    break;
                case HttpClient.ERROR_REQUEST_FAILED:
                case 0x00011000:
                    setState(4);
                    break;

                default:
                    setState(4);
                    break;
            }
        }
    }

    @Override
    protected void onDataLoaded(Object data) {
        loading = false;
        // Unlike the category list, an empty page still goes on to the append and to state 2, so
        // no no-data state is chosen here. An empty first page shows an empty list.
        if(((List)data).isEmpty()) {
            listView.onLoadFinished();
        } else {
            listView.hideFooter();
            // Example: page 1 with 20 hits makes page 2. An empty page 2 leaves page at 2 and ends
            // loading more.
            page++;
        }
        results.addAll((List)data);
        adapter.setEbooks(results);
        adapter.notifyDataSetChanged();
        setState(2);
    }

    @Override
    public Object parseResponse(String response) {
        // Null for a non-200 code or a body that is not JSON, which the callback sends to the
        // error path. A code of 200 without "list" gives an empty list, which ends paging.
        List<EbookBean> ebooks = null;
        try{
            JSONObject json = new JSONObject(response);
            if (json != null && 200 == json.optInt("code")) {
                ebooks = new ArrayList<EbookBean>();
                JSONArray array = json.optJSONArray("list");
                if (array != null) {
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject object = array.optJSONObject(i);
                        ebooks.add(new EbookBean(object));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        return ebooks;
    }

}

/*
 * Shows a paged list of ebooks for one category, fetched from a server one page at a time.
 * newInstance stores the category in the argument bundle, onCreate reads it back, and onCreateView
 * binds the shared ebooks list to an adapter and sets state 1. Each loadData call posts the device
 * fields, the category name and the current page as one encoded field. parseResponse turns the
 * reply body into a list, and the callback routes it to onDataLoaded or onLoadError. The loading
 * flag stops a second request from starting until one of those two handlers clears it.
 */
package com.lanrilin.ebook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilin.ebook.adapter.EbookListAdapter;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.CategoryBean;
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

public class CategoryFragment extends AbstractListFragment {

    /**
     * Read from the arguments in onCreate. loadData sends its name, so it must be set before the
     * first load.
     */
    CategoryBean category;
    private EbookListAdapter adapter;

    /**
     * Set when a request starts and cleared only by onDataLoaded or onLoadError. While it is set,
     * loadData does nothing.
     */
    private boolean loading = false;
    /**
     * Next page to ask for, starting at 1. It goes up only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * All books loaded so far across pages. The adapter is built on this list, and each new page
     * is appended to it.
     */
    List<EbookBean> ebooks = new ArrayList<>();

    public static CategoryFragment newInstance(CategoryBean categoryBean) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putParcelable("intent_category_bean", categoryBean);
        fragment.setArguments(args);
        return fragment;
    }

    public CategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getArguments().getParcelable("intent_category_bean");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Uses the list view set up by the parent's onCreateView, so it has to come after that
        // call.
        adapter = new EbookListAdapter(ebooks, activity);
        listView.setAdapter(adapter);
        setState(1);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void loadData() {
        // A call made while a request is in flight is ignored, so the same page cannot be fetched
        // twice at once.
        if(!loading) {
            loading = true;
            List params = new ArrayList<>();
            params.add(new BasicNameValuePair("device_id", DeviceInfo.getAndroidId(activity)));
            params.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(activity)));
            params.add(new BasicNameValuePair("vercode", String.valueOf(DeviceInfo.getVersionCode(activity))));
            params.add(new BasicNameValuePair("category", category.name));
            params.add(new BasicNameValuePair("page", String.valueOf(page)));
            // all parameters are sent together as one encoded "data" field
            List<BasicNameValuePair> paramList = new ArrayList<>();
            try {
                // The parameter list is turned into JSON, Base64-encoded and then URL-encoded. If
                // any step throws, the request is still sent, with an empty parameter list.
                paramList.add(new BasicNameValuePair("data", URLEncoder.encode(Base64Util.encode(AppUtils.paramsToJson(params).getBytes()), "utf-8")));
            } catch (Throwable e) {
            }
            // This fragment is passed as the last argument, together with a callback that sends
            // the outcome to onLoadError or onDataLoaded.
            HttpClient.getInstance(EbookApplication.getInstance()).request(EbookApplication.getInstance(),
                    "http://api.example",
                    "/ebook/category", false, paramList,
                    new HttpClient.HttpCallback() {
                        @Override
                        public void onFailure(int errorCode) {
                            onLoadError(errorCode);
                        }

                        @Override
                        public void onSuccess(Object data) {
                            // parseResponse returns null when the code is not 200 or parsing
                            // fails, so such replies take the error path instead of onDataLoaded.
                            if (data != null) {
                                onDataLoaded(data);
                            } else {
                                onLoadError(0x00011000);
                            }
                        }
                    }, this);
        }
    }

    @Override
    protected void onLoadError(int errorCode) {
        loading = false;
        listView.onLoadFinished();

        // When books are already shown, an error keeps the list visible (state 2) rather than
        // replacing it with an error view. Only an empty list picks a state from the error code.
        if(!adapter.isEmpty()) {
            setState(2);
        } else {
            // No network gives state 3. Every other code, including the one onSuccess uses for a
            // null reply, gives state 4, so the two named cases end the same way as default.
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
        // An empty page is taken as the end of the category. The list stops loading more and the
        // page number does not change; an empty first page shows the no-data view.
        if(((List)data).isEmpty()) {
            listView.onLoadFinished();
            if(adapter.isEmpty()) {
                setState(5);
            }
        } else {
            listView.hideFooter();
            // Example: page 1 returns 20 books, so page becomes 2 and the next loadData asks for
            // page 2 while the list holds 20.
            page++;
            ebooks.addAll((List)data);
            // Passes the same list the adapter was built with; the notify call makes it redraw
            // with the appended rows.
            adapter.setEbooks(ebooks);
            adapter.notifyDataSetChanged();
            setState(2);
        }
    }

    /**
     * If the code is 200 but "list" is missing, this returns an empty list, which onDataLoaded
     * treats as the end of the category. If an EbookBean constructor throws partway through, the
     * books built so far are still returned.
     */
    @Override
    public Object parseResponse(String response) {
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

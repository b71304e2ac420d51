/*
 * Shows the books from the local read records, not from the network. onCreateView finds the list
 * and the status views, shows the loading state and calls loadData. loadData reads the records in
 * a throttled task and sends them to HomeHandler as a message. The handler shows the list when
 * records exist and the empty view otherwise. showState switches the views by a state number.
 */
package com.lanrilin.ebook.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.adapter.EbookListAdapter;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;
import com.lanrilin.ebook.executor.ThrottledTask;
import com.lanrilin.ebook.handler.WeakHandler;
import com.lanrilin.ebook.views.CustomeListView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements CustomeListView.LoadMoreListener {

    private EbookListAdapter adapter;

    /**
     * The adapter is built on this list, but loaded records reach it through setEbooks, and
     * nothing here adds to this list.
     */
    public List<EbookBean> ebooks = new ArrayList<>();

    protected CustomeListView listView;

    protected View noNetLayout;
    protected RelativeLayout loadingLayout = null;

    protected View noNetView;
    protected View outNetView;
    protected View noDataView;

    protected TextView refreshButton;
    protected TextView retryButton;
    private HomeHandler handler = new HomeHandler(this);

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied.
        View view = inflater.inflate(R.layout.layout_main_home_fragment, null);
        listView = (CustomeListView) view.findViewById(R.id.app_listview);
        listView.setLoadMoreListener(this);
        noNetLayout = view.findViewById(R.id.no_net_layout);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.search_loading_layout);
        noNetLayout = view.findViewById(R.id.no_net_layout);
        noNetView = noNetLayout.findViewById(R.id.no_net_view);
        outNetView = noNetLayout.findViewById(R.id.out_net_view);
        noDataView = noNetLayout.findViewById(R.id.no_data_view);

        refreshButton = (TextView) noNetView.findViewById(R.id.setting_or_refresh);
        retryButton = (TextView) outNetView.findViewById(R.id.setting_or_retry);
        adapter = new EbookListAdapter(ebooks, activity);
        listView.setAdapter(adapter);
        // Loading more is marked finished at once, and onLoadMore does nothing, because every
        // record comes in one read.
        listView.onLoadFinished();
        showState(1);
        // Must come after the views are found, since the handler's reply touches loadingLayout and
        // the adapter.
        loadData();
        return view;
    }

    protected void loadData() {
        // read records are loaded in the background and handed to the UI thread
        ThrottledTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        List<EbookBean> ebooks = EbookDao.getReadRecords(activity);
                        // The list goes into a message with what 0, the only code the handler acts
                        // on; the list may be null or empty.
                        Message msg = handler.obtainMessage(0, ebooks);
                        handler.sendMessage(msg);
                    }
                }, false);
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Only states 1 to 3 change anything, and any other number leaves the views as they are. State
     * 3 shows the container with the no-data view, not the no-network view.
     */
    public void showState(int state) {
        switch (state) {
            case 1:
                noNetLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);

                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                noNetLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);

                listView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 3:
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);

                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private static final class HomeHandler extends WeakHandler<HomeFragment> {

        public HomeHandler(HomeFragment owner) {
            super(owner);
        }
        @Override
        public void handleTarget(Message msg, HomeFragment owner) {
            switch (msg.what) {
                case 0:
                    owner.loadingLayout.setVisibility(View.GONE);
                    List<EbookBean> ebooks = (List<EbookBean>) msg.obj;
                    // A null list and an empty list both lead to state 3.
                    if(ebooks != null && ebooks.size() > 0) {
                        owner.showState(2);
                        // The adapter is given the loaded list itself, in place of the one it was
                        // built with.
                        owner.adapter.setEbooks(ebooks);
                        owner.adapter.notifyDataSetChanged();
                    } else {
                        owner.showState(3);
                    }
                    break;
                default:
                    break;
            }
        }

    }

}

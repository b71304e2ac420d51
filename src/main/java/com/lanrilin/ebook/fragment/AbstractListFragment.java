/*
 * Base class for list screens that load network data page by page into a CustomeListView and
 * switch between a spinner, the list, and three error or empty panels. onCreateView inflates the
 * shared layout, wires the two retry buttons and the list's load-more hook, shows the spinner and
 * calls loadData at once. A subclass implements loadData to start its request and then calls
 * onDataLoaded or onLoadError, which choose a panel through setState. The subclass also supplies
 * parseResponse through DataParser.
 */
package com.lanrilin.ebook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.net.request.parser.DataParser;
import com.lanrilin.ebook.views.CustomeListView;

public abstract class AbstractListFragment extends BaseFragment implements
        View.OnClickListener, DataParser ,CustomeListView.LoadMoreListener{
    protected CustomeListView listView;
    protected View outNetView;
    protected View noNetView;
    protected View noDataView;
    
    /**
     * Container for the three panels noNetView, outNetView and noDataView; it must be visible for
     * any of them to show.
     */
    protected View noNetLayout;
    
    protected TextView refreshButton;
    protected TextView retryButton;

    protected RelativeLayout loadingLayout = null;

    protected int state = 0;

    /**
     * Hides every view except the one asked for: 1 is the spinner, 2 the list, 3 the no-network
     * panel, 4 the retry panel and 5 the no-data panel. States 3 to 5 also show the shared
     * container. Any other value leaves every view as it was. A call made before onCreateView has
     * found the views throws, because the fields are still null.
     */
    public void setState(int state) {
        switch (state) {
            case 1://loading
                noNetLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            case 2://ready
                noNetLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                
                loadingLayout.setVisibility(View.GONE);
                break;
            case 3://noNetView
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.VISIBLE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 4://outNetView
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 5://noDataView
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Both panel buttons do the same thing: show the spinner again and call loadData with
        // whatever page state the subclass keeps.
        switch (v.getId()) {
            case R.id.setting_or_retry:
            case R.id.setting_or_refresh:
                setState(1);
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The list fires this when it wants another page; the subclass's loadData must guard
        // against overlapping calls.
        loadData();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(
                R.layout.layout_main_home_fragment, null);
        
        listView = (CustomeListView) contentView.findViewById(R.id.app_listview);
        listView.setLoadMoreListener(this);
        
        noNetLayout = contentView.findViewById(R.id.no_net_layout);

        loadingLayout = (RelativeLayout) contentView
                .findViewById(R.id.search_loading_layout);

        noNetLayout = contentView.findViewById(R.id.no_net_layout);
        // The panels and their buttons are looked up inside the container, so these ids must be
        // children of no_net_layout in the layout.
        noNetView = noNetLayout.findViewById(R.id.no_net_view);
        outNetView = noNetLayout.findViewById(R.id.out_net_view);
        noDataView = noNetLayout.findViewById(R.id.no_data_view);

        refreshButton = (TextView) noNetView.findViewById(R.id.setting_or_refresh);
        retryButton = (TextView) outNetView.findViewById(R.id.setting_or_retry);
        
        
        refreshButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        
        // The spinner shows and the first request starts before the view is returned. A subclass
        // that calls super first therefore runs its own setup after loadData has already been
        // called.
        setState(1);

        loadData();

        return contentView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts a request; implementations report the result through onDataLoaded or onLoadError.
     */
    protected abstract void loadData();
    
    protected abstract void onDataLoaded(Object data) ;
    
    /**
     * Receives the failure code the request reported, which the subclasses map to state 3 or 4.
     */
    protected abstract void onLoadError(int curRequest) ;

}

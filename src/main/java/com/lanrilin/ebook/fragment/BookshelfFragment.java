/*
 * Bookshelf screen that lists books stored on the device, with links to search and to the
 * read-record screen. onCreateView builds the views and shows the spinner but loads nothing.
 * onStart, once the adapter exists, reads all books from EbookDao through ThrottledTask and posts
 * them as message 0 to BookshelfHandler, which shows the list and gives the books to the adapter.
 * onResume only redraws the adapter, so changes to the stored books appear after the next onStart.
 */
package com.lanrilin.ebook.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookReadRecordActivity;
import com.lanrilin.ebook.activity.SearchActivity;
import com.lanrilin.ebook.adapter.EbookShelfAdapter;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;
import com.lanrilin.ebook.handler.WeakHandler;
import com.lanrilin.ebook.executor.ThrottledTask;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.views.CustomeListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BookshelfFragment extends BaseFragment implements View.OnClickListener ,
	CustomeListView.LoadMoreListener{
    protected CustomeListView listView;
    protected View outNetView;
    protected View noNetView;
    protected View noDataView;
    
    protected View noNetLayout;
    
    protected TextView refreshButton;
    protected TextView retryButton;
    
    protected RelativeLayout loadingLayout = null;
    LinearLayout searchLayout;
    TextView readRecordView;
	private EbookShelfAdapter adapter;
	private int page=1;
    /**
     * Initial backing list for the adapter; later loads pass their own list to adapter.setItems
     * instead of changing this one.
     */
    public List<Object> books=new ArrayList<Object>();
    private boolean loading = false;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_bookself_fragment, null);
		listView = (CustomeListView) view.findViewById(R.id.app_listview);
        listView.setLoadMoreListener(this);
        noNetLayout = view.findViewById(R.id.no_net_layout);

        loadingLayout = (RelativeLayout) view
                .findViewById(R.id.search_loading_layout);

        noNetLayout = view.findViewById(R.id.no_net_layout);
        noNetView = noNetLayout.findViewById(R.id.no_net_view);
        outNetView = noNetLayout.findViewById(R.id.out_net_view);
        noDataView = noNetLayout.findViewById(R.id.no_data_view);

        refreshButton = (TextView) noNetView.findViewById(R.id.setting_or_refresh);
        retryButton = (TextView) outNetView.findViewById(R.id.setting_or_retry);
        adapter = new EbookShelfAdapter(activity, books);
        // Gives the adapter the list view it draws into, before the adapter is attached to it.
        adapter.setListView(listView);
        
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.shelf_divider_drawable));
        listView.setDividerHeight(AppUtils.dpToPx(5.0F));
        // Called at once, because onLoadMore is empty here and the whole shelf comes in one read.
        listView .onLoadFinished();
        
        searchLayout = (LinearLayout) view.findViewById(R.id.search_ll);
        searchLayout.setOnClickListener(this);
        
        readRecordView = (TextView) view.findViewById(R.id.ebook_read_record_tv);
        readRecordView.setOnClickListener(this);
        
        // The spinner stays until the handler receives the first result of loadBooks.
        setState(1);
        
		return view;
	}
	
    protected void loadBooks(){
    	// read the local books off the main thread and hand them to the handler
    	ThrottledTask.execute(new Runnable() {
			
			@Override
			public void run() {
				List<EbookBean> localBooks=EbookDao.getAllEbooks(activity);
				// The list from EbookDao travels as msg.obj with what 0, the only case the handler
				// acts on.
				Message msg = handler.obtainMessage(0, localBooks);
				handler.sendMessage(msg);
			}
		}, false);
    }
	
    
    @Override
    public void onStart() {
    	super.onStart();
    	// adapter is null until onCreateView has run, so no read starts for a fragment without
    	// views; every start reads the shelf again.
    	if(adapter!=null){
    		loadBooks();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if(adapter!=null){
    		adapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    public void onLoadMore() {
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.search_ll:
        	MobclickAgent.onEvent(activity, "search_click");
			startActivity(new Intent(activity, SearchActivity.class));
			break;
		case R.id.ebook_read_record_tv:
			startActivity(new Intent(activity, EbookReadRecordActivity.class));
			break;
			
		default:
			break;
		}
	}
	
	
	
	/**
	 * The numbering here differs from the other fragments: 3 is the no-data panel, and there are
	 * no network panels, because the shelf reads only local storage.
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
            case 3://noDataView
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
	
	
	/**
	 * Handler tied to the fragment through WeakHandler, which passes the fragment to handleTarget
	 * along with each message.
	 */
	private final static class BookshelfHandler extends WeakHandler<BookshelfFragment> {

		public BookshelfHandler(BookshelfFragment ekhoesFragment) {
			super(ekhoesFragment);
		}

		@Override
		public void handleTarget(Message msg, BookshelfFragment bookShelfFragment) {
			switch (msg.what) {
			case 0:
				// The spinner is hidden here and again by setState(2). The adapter then gets the
				// new books and redraws, even when the list is empty.
				bookShelfFragment.loadingLayout.setVisibility(View.GONE);
				List localBooks=(List) msg.obj;
				bookShelfFragment.setState(2);
				bookShelfFragment.adapter.setItems(localBooks);
				bookShelfFragment.adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Created with the fragment itself, so messages posted from loadBooks reach this instance.
	 */
	private BookshelfHandler handler = new BookshelfHandler(this);

}

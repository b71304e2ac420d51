/*
 * Adds pull-up loading to a ListView: once the list settles near its end, a footer with a loading
 * view appears and the load-more listener is called. setLoadMoreListener must come first, since it
 * inflates the footer and arms the check. After that, onScroll tracks whether the end is in view,
 * onScrollStateChanged starts the load on idle, and the caller ends it with onLoadFinished or
 * hideFooter. Scroll callbacks, and drag distances when a gesture listener is set, are passed on
 * to outside listeners.
 */
package com.lanrilin.ebook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cocoreader.ebook.R;

/**
 * <p>
 *     ListView上拉加载
 * </p>
 */
public class CustomeListView extends ListView implements
		AbsListView.OnScrollListener {
	private View footView;
	private View footLoadingLayout;
	private View footBlankView;
	private TextView footBlankText;
	private Context context;
	
	/**
	 * Set by onScroll and read at the next idle state; it is only true while a load-more listener
	 * exists and no load is running.
	 */
	private boolean atBottom;
	/**
	 * Blocks a second onLoadMore while one is running; showLoading sets it and hideFooter or
	 * onLoadFinished clears it.
	 */
	private boolean loading;
	
	private LoadMoreListener loadMoreListener;
	private ScrollStateListener scrollStateListener;

	GestureScrollListener gestureScrollListener;
	
	public CustomeListView(Context context) {
		super(context);
		init(context);
	}

	public CustomeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollStateListener != null) {
			scrollStateListener.onScrollStateChanged2(view, scrollState);
		}
		
		// A load starts only when scrolling stops, not in the middle of a fling, and only once per
		// run because of the loading flag.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (loadMoreListener != null) {
				if (atBottom && !loading) {
					showLoading();
					loadMoreListener.onLoadMore();
				}
			}
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if (loadMoreListener != null && !loading && totalItemCount > 0) {
			// True when the last or second-to-last row is visible, and the total includes the
			// footer row; for example first 15, visible 4, total 20 gives 19 >= 19, so atBottom is
			// set.
			if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
				atBottom = true;
			} else {
				atBottom = false;
			}
		} else {
			atBottom = false;
		}
		if (scrollStateListener != null) {
			scrollStateListener.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	private void showLoading() {
		loading = true;
		
		if (footView != null) {
			footView.setVisibility(View.VISIBLE);
		}
		if (footLoadingLayout != null) {
			footLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (footBlankView != null) {
			if (footBlankView.getVisibility() == View.VISIBLE) {
				footBlankView.setVisibility(View.INVISIBLE);
			}
		}
	}

	
	/**
	 * Ends a load but keeps the listener, so the next idle state at the bottom can load again; the
	 * footer keeps its place but is hidden.
	 */
	public void hideFooter() {
		loading = false;
		
		if (footView != null) {
			footView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Ends loading for good: the footer shows its blank view instead of the loading view and the
	 * listener is dropped, so no load starts again until setLoadMoreListener is called once more.
	 */
	public void onLoadFinished() {
		loading = false;
		
		if (footView != null) {
			footView.setVisibility(View.VISIBLE);
		}
		if (footLoadingLayout != null) {
			footLoadingLayout.setVisibility(View.INVISIBLE);
		}
		if (footBlankView != null) {
			footBlankView.setVisibility(View.VISIBLE);
		}

		clearLoadMoreListener();
	}
	
	/**
	 * The first call inflates and adds the footer; a later call only sets the listener again, as
	 * after onLoadFinished dropped it. The footer is INVISIBLE, not GONE, so it still takes up its
	 * height.
	 */
	public void setLoadMoreListener(final LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
		if (footView == null) {
			footView = LayoutInflater.from(context).inflate(R.layout.foot_view, null);
			footLoadingLayout = footView.findViewById(R.id.foot_loading_layout);
			footBlankView = footView.findViewById(R.id.foot_blank_view);
			footBlankText = (TextView) footView.findViewById(R.id.foot_blank_tv);
			addFooterView(footView);
		}
		footView.setVisibility(View.INVISIBLE);
		
	}
	
	public void clearLoadMoreListener() {
		this.loadMoreListener = null;
	}
	
	public interface LoadMoreListener {
		public void onLoadMore();
	}
	
	public interface ScrollStateListener {
		public void onScrollStateChanged2(AbsListView view, int scrollState);
		public void onScroll2(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount);
	}

	public interface GestureScrollListener {
		public void onGestureScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (gestureScrollListener != null) {
				gestureScrollListener.onGestureScroll(e1, e2, distanceX, distanceY);
			}
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	});
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureScrollListener != null) {
			// The detector's result is ignored and the event always goes on to ListView, so the
			// list keeps scrolling while drag distances are reported.
			gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
}

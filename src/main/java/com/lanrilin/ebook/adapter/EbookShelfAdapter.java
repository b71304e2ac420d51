/*
 * Backs the bookshelf ListView, where each row shows three book covers. Real books live in
 * bookItems, and every change rebuilds displayItems: a padded copy with blank EbookBean fillers
 * and, for an empty shelf, a leading "Empty" marker. getCount maps that flat list to rows, getView
 * binds each row's three cells, and clicks either open a book's detail page or jump to the first
 * tab. ShelfHandler lets other code add or remove books by posting messages that run on the main
 * looper.
 */
package com.lanrilin.ebook.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EbookShelfAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * The flat list behind the rows: the books, then blanks. On an empty shelf the "Empty" string
	 * comes first.
	 */
	private ArrayList<Object> displayItems = new ArrayList<Object>();//default empty
	/**
	 * The unpadded books. addBook, removeBook and setItems change this list and rebuild
	 * displayItems from it.
	 */
	private ArrayList<Object> bookItems = new ArrayList<Object>();//default empty
	private int screenWidth;
	private Activity activity;
	protected ListView listView;
	protected ShelfHandler handler;
	
	public EbookShelfAdapter(Activity activity, List<Object> items) {
		this.activity = activity;
		// Bound to the main looper, so messages posted from any thread change the adapter on the
		// UI thread.
		handler = new ShelfHandler(this.activity.getMainLooper(), this);
		DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		setItems(items);
	}
	
	/**
	 * setItems does not call notifyDataSetChanged. Callers must notify after the list is shown.
	 */
	public void setItems(List<Object> items) {
		bookItems.clear();
		bookItems.addAll(items);
		buildDisplayItems(bookItems);
	}
	
	/**
	 * Pads the shelf with blank books; an empty shelf starts with the "Empty" marker.
	 */
	protected void buildDisplayItems(List<Object> items) {
		displayItems.clear();
		displayItems.addAll(items);
		// Empty input gives the marker plus 9 blanks, 10 entries in all. Fewer than 12 books are
		// padded to 12, so 5 books get 7 blanks. 12 or more are left as they are.
		if (displayItems == null || displayItems.isEmpty()) {
			displayItems.add("Empty");
			for (int i = 0; i < 9; i++) {
				displayItems.add(new EbookBean());
			}
		} else {
			int count = displayItems.size();
			if (count < 12) {
				for (int i = 0; i < 12 - count; i++) {
					displayItems.add(new EbookBean());
				}
			}
		}
	}
	
	public void addBook(EbookBean item){
		// Null and books already present (by EbookBean.equals) are ignored. Both add and remove
		// rebuild the padding before refreshing.
		if (item != null && !bookItems.contains(item)) {
			bookItems.add(item);
			buildDisplayItems(bookItems);
			notifyDataSetChanged();
		}
	}
	
	public void removeBook(EbookBean item){
		if (item != null && bookItems.contains(item)) {
			bookItems.remove(item);
			buildDisplayItems(bookItems);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types keep ListView from recycling an empty-shelf row as a book row, so the holder
		// casts in getView hold.
		return 2;
	}
	
	/**
	 * 
	 * @param position
	 * @return 0-books row view, 1-empty view
	 */
	@Override
	public int getItemViewType(int position) {
		// The type is read from the element at the row's own index. Only index 0 can hold the
		// "Empty" marker, so on an empty shelf only row 0 is the empty view. Every other case ends
		// at 0, which is also BaseAdapter's default.
		Object item = getItem(position);
		if (item instanceof EbookBean) {
			return 0;
		}
		
		if (item instanceof String) {
			boolean empty = TextUtils.equals((CharSequence) item, "Empty");
			return empty ? 1 : super.getItemViewType(position);
		}
		
		return super.getItemViewType(position);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (displayItems != null) {
			count = displayItems.size();
			if (count > 0) {
				// With the marker, the count is ceil((size-1)/3)+1, so 10 entries give 3+1 = 4
				// rows. Otherwise it is ceil(size/3): 12 entries give 4 rows and 13 give 5.
				if (displayItems.get(0) != null && displayItems.get(0) instanceof String && TextUtils.equals((CharSequence) displayItems.get(0), "Empty")) {
					count = (int) Math.ceil((count - 1) / 3f) + 1;
				} else {
					count = (int) Math.ceil(count/3f);
				}
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return displayItems != null && position < displayItems.size() ? displayItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
			case 0:
				convertView = getGridRowView(position, convertView, parent);
				break;
			case 1:
				convertView = getEmptyView(position, convertView, parent);
				break;
		}
		return convertView;
	}
	
	private View getEmptyView(int position, View convertView, ViewGroup parent) {
		EmptyHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.item_ebook_shelf_empty, parent, false);
			holder = new EmptyHolder();
			holder.emptyCover = (ImageView) convertView.findViewById(R.id.empty_iv);
			resizeCell(holder.emptyCover, null);
			convertView.setTag(holder);
		} else {
			holder = (EmptyHolder) convertView.getTag();
		}
		
		//add listener to go to index page
		holder.emptyCover.setOnClickListener(this);
		return convertView;
	}
	
	private View getGridRowView(int position, View convertView, ViewGroup parent) {
		GridRowHolder holder;
		
		if (convertView == null) {
			holder = new GridRowHolder();
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.item_ebook_shelf_gridview, parent, false);
			
			holder.contentLayout1 = (LinearLayout) convertView.findViewById(R.id.ebook_item_content_1);
			holder.cover1 = (ImageView) holder.contentLayout1.findViewById(R.id.ebook_iv);
			holder.title1 = (TextView) holder.contentLayout1.findViewById(R.id.ebook_title_tv);
			
			resizeCell(holder.cover1, holder.title1);
			
			holder.contentLayout2 = (LinearLayout) convertView.findViewById(R.id.ebook_item_content_2);
			holder.cover2 = (ImageView) holder.contentLayout2.findViewById(R.id.ebook_iv);
			holder.title2 = (TextView) holder.contentLayout2.findViewById(R.id.ebook_title_tv);
			
			resizeCell(holder.cover2, holder.title2);
			
			holder.contentLayout3 = (LinearLayout) convertView.findViewById(R.id.ebook_item_content_3);
			holder.cover3 = (ImageView) holder.contentLayout3.findViewById(R.id.ebook_iv);
			holder.title3 = (TextView) holder.contentLayout3.findViewById(R.id.ebook_title_tv);
			
			resizeCell(holder.cover3, holder.title3);
			
			convertView.setTag(holder);
		} else {
			holder = (GridRowHolder) convertView.getTag();
		}
		
		//handler data
		int count = displayItems.size();
		// Row p reads entries 3p, 3p+1 and 3p+2. An index past the end, or an entry that is not an
		// EbookBean, leaves the cell null for bindBook to hide. With 13 books, row 4 reads only
		// index 12, so its last two cells are hidden.
		EbookBean item1 = null, item2 = null, item3 = null;
		Object temp = null;
		if (position * 3 < count && (temp = displayItems.get(position * 3)) != null && temp instanceof EbookBean) {
			item1 = (EbookBean) temp;
		}
		if (position * 3 + 1 < count && (temp = displayItems.get(position * 3 + 1)) != null && temp instanceof EbookBean) {
			item2 = (EbookBean) temp;
		}
		if (position * 3 + 2 < count && (temp = displayItems.get(position * 3 + 2)) != null && temp instanceof EbookBean) {
			item3 = (EbookBean) temp;
		}
		
		bindBook(holder.contentLayout1, holder.cover1, holder.title1, item1);
		bindBook(holder.contentLayout2, holder.cover2, holder.title2, item2);
		bindBook(holder.contentLayout3, holder.cover3, holder.title3, item3);
		
		return convertView;
	}
	
	private class GridRowHolder{
		ImageView cover1, cover2, cover3;
		TextView title1, title2, title3;
		LinearLayout contentLayout1, contentLayout2, contentLayout3;
	}
	
	private final class EmptyHolder{
		ImageView emptyCover;
	}
	
	private void resizeCell(ImageView cover, TextView title) {
		//adjust child view
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cover.getLayoutParams();
		// Each cell is a third of the width left after 140 dp, and the cover is 2:3. For a 1080 px
		// screen where 140 dp is 420 px, the width is 660/3 = 220 and the height is 220*3/2 = 330.
		lp.width = (screenWidth - AppUtils.dpToPx(140))/3;
		lp.height = lp.width * 3/2;
		cover.setLayoutParams(lp);
		
		if (title != null) {
			lp = (LinearLayout.LayoutParams) title.getLayoutParams();
			// The title gets the cover's width so it lines up beneath it.
			lp.width = (screenWidth - AppUtils.dpToPx(140))/3;
			title.setLayoutParams(lp);
		}
	}
	
	/**
	 * bind data to sub view
	 * @param cover
	 * @param title
	 * @param item
	 */
	private void bindBook(LinearLayout contentLayout, ImageView cover, TextView title, EbookBean item) {
		if (item != null) {
			// A bean with neither title nor cover is a padding blank. Blanks and null cells become
			// INVISIBLE rather than GONE, so the row keeps three equal columns. Their tag and
			// listener are cleared, so tapping the gap does nothing.
			if (TextUtils.isEmpty(item.title) && TextUtils.isEmpty(item.cover)) {
				contentLayout.setVisibility(View.INVISIBLE);
				contentLayout.setTag(R.id.tag_data, null);
				contentLayout.setOnClickListener(null);
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				// The bean is stored under tag_data, where onClick reads it back.
				contentLayout.setTag(R.id.tag_data, item);
				contentLayout.setOnClickListener(this);
				ImageLoader.getInstance().load(activity, item.cover, cover);
				title.setText(item.title);
			}
		} else {
			contentLayout.setVisibility(View.INVISIBLE);
			contentLayout.setTag(R.id.tag_data, null);
			contentLayout.setOnClickListener(null);
		}
	}
	
	/**
	 * Switches to the first tab from the empty shelf, or opens the detail page of a book.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.empty_iv:{
				// This only acts when the adapter's activity is a MainActivity; otherwise the tap
				// is ignored.
				if(activity != null && activity instanceof MainActivity){
					((MainActivity) activity).selectTab(0);
				}
			}
			break;
		case R.id.ebook_item_content_1:
		case R.id.ebook_item_content_2:
		case R.id.ebook_item_content_3:{
			Object tag = v.getTag(R.id.tag_data);
			if(tag != null && tag instanceof EbookBean){
				EbookBean item = (EbookBean) tag;
				// The book goes under "intent_ebookbean", and request code 9 is the code the
				// activities answer with showInterstitialAd.
				Intent it = new Intent(activity, EbookDetailActivity.class);
				it.putExtra("intent_ebookbean", item);
				activity.startActivityForResult(it, 9);
			}
		}
		}
	}
	
	/**
	 * Message what 2 adds and 3 removes the EbookBean in msg.obj. Other codes are ignored.
	 */
	protected static final class ShelfHandler extends Handler{
		/**
		 * A weak reference, so queued messages do not keep the adapter, and through it the
		 * activity, alive. Once the adapter is collected, messages are dropped.
		 */
		private WeakReference<EbookShelfAdapter> adapterRef;
		
		public ShelfHandler(Looper looper, EbookShelfAdapter adapter) {
			super(looper);
			adapterRef = new WeakReference<EbookShelfAdapter>(adapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (adapterRef == null) {
				return;
			}
			EbookShelfAdapter adapter = adapterRef.get();
			if (adapter == null) {
				return;
			}
			EbookBean bean = null;
			switch (msg.what) {
				case 2: // add a book
					bean = (EbookBean) msg.obj;
					adapter.addBook(bean);
					break;
				case 3: // remove a book
					bean = (EbookBean) msg.obj;
					adapter.removeBook(bean);
					break;
			}
		}
	}
	
	public void setListView(ListView listView){
		this.listView = listView;
	}
}

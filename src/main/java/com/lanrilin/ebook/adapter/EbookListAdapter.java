/*
 * Shows a list of books as rows with cover, title, author and summary, and opens a book's detail
 * screen when its row is tapped. The adapter keeps its own copy of the books; each bind stores the
 * row's book as a tag on the root layout and starts loading the cover through the shared
 * ImageLoader. The single click listener reads that tag and launches EbookDetailActivity for a
 * result, passing the book as an intent extra.
 */
package com.lanrilin.ebook.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookDetailActivity;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EbookListAdapter extends BaseAdapter implements View.OnClickListener {

	protected Activity activity;
	protected List<EbookBean> ebooks = new ArrayList<EbookBean>();

	public EbookListAdapter(List<EbookBean> ebooks, Activity context) {
		this.activity = context;
		setEbooks(ebooks);
	}

	/**
	 * Copies the given books into the existing list, so the caller's list can change without
	 * affecting the rows; a null argument makes addAll throw.
	 */
	public void setEbooks(List<EbookBean> myEbooks) {
		this.ebooks.clear();
		this.ebooks.addAll(myEbooks);
	}

	@Override
	public int getCount() {
		if (this.ebooks != null) {
			return this.ebooks.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.ebooks != null && position < this.ebooks.size()) {
			return this.ebooks.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	private View buildView(int position, View contentView, ViewGroup parent) {
		EbookViewHolder holder;
		// A new row is inflated only when none is offered for reuse; its four content views and
		// root layout are cached in a holder in the row's tag.
		if (contentView == null) {
			// Inflate the view from a predefined XML layout
			contentView = LayoutInflater.from(activity).inflate(R.layout.list_ebook_item, parent, false);
			holder = new EbookViewHolder();
			holder.rootLayout = (LinearLayout)contentView.findViewById(R.id.app_root);
			holder.coverImage = (ImageView)contentView.findViewById(R.id.ebook_iv);
			holder.titleText = (TextView)contentView.findViewById(R.id.ebook_title_tv);
			holder.authorText = (TextView)contentView.findViewById(R.id.ebook_author_tv);
			holder.descText = (TextView)contentView.findViewById(R.id.ebook_des_tv);
			contentView.setTag(holder);
		} else {
			holder = (EbookViewHolder)contentView.getTag();
		}

		EbookBean ebook = ebooks.get(position);

		holder.rootLayout.setTag(R.id.tag_data, ebook);
		holder.rootLayout.setOnClickListener(this);

		// Clears the old bitmap first so a recycled row does not show the previous book's cover
		// while the new one loads.
		holder.coverImage.setImageBitmap(null);
		// The load is started on every bind with the current image view.
		ImageLoader.getInstance().load(activity, ebook.cover, holder.coverImage);
		holder.titleText.setText(ebook.title);
		holder.authorText.setText(ebook.author);
		holder.descText.setText(ebook.summary);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.app_root: {
				Object tag = v.getTag(R.id.tag_data);
				if(tag != null && tag instanceof EbookBean){
		        	EbookBean ebook = (EbookBean)tag;
		        	Intent intent = new Intent(activity, EbookDetailActivity.class);
					// EbookDetailActivity reads the book under this extra key, so both sides must
					// use the same string.
					intent.putExtra("intent_ebookbean", ebook);
					// Started for a result, so the reply comes back to the hosting activity's
					// onActivityResult with request code 9.
					activity.startActivityForResult(intent, 9);
		        }
			}
			break;
			default:
			break;
		}
	}

	public class EbookViewHolder {
		LinearLayout rootLayout;
		TextView titleText;
		TextView authorText;
		ImageView coverImage;
		TextView descText;
	}
}

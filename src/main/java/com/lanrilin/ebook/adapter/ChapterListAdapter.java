/*
 * Adapts a list of chapters into rows of a list view, showing each chapter's title and opening
 * that chapter in the reader when its row is tapped. The adapter keeps its own copy of the
 * chapters and the book they belong to. Each row's root layout carries its chapter as a tag, so
 * the one shared click listener can tell which chapter was chosen and pass it, with the book, to
 * AppUtils.openChapter.
 */
package com.lanrilin.ebook.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChapterListAdapter extends BaseAdapter implements View.OnClickListener {

	protected Activity activity;
	protected List<ChapterBean> chapters = new ArrayList<ChapterBean>();
	
	EbookBean ebook = null;

	public ChapterListAdapter(List<ChapterBean> chapters, EbookBean ebook, Activity context) {
		this.activity = context;
		this.ebook = ebook;
		// The caller's list is copied into the adapter's own list, so later changes to the
		// caller's list are not seen here.
		setChapters(chapters);
	}

	/**
	 * Clears and refills the existing list instead of replacing the reference, which keeps
	 * chapters non-null; a null argument makes addAll throw.
	 */
	public void setChapters(List<ChapterBean> chapters) {
		this.chapters.clear();
		this.chapters.addAll(chapters);
	}

	@Override
	public int getCount() {
		if (this.chapters != null) {
			return this.chapters.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.chapters != null && position < this.chapters.size()) {
			return this.chapters.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	private View buildView(int position, View contentView, ViewGroup parent) {
		ChapterViewHolder holder;
		// Views are recycled: a new row is inflated only when no old one is offered, and its child
		// views are cached in a holder stored as the row's tag.
		if (contentView == null) {
			// Inflate the view from a predefined XML layout
			contentView = LayoutInflater.from(activity).inflate(R.layout.list_chapter_item, parent, false);
			holder = new ChapterViewHolder();
			holder.rootLayout = (LinearLayout)contentView.findViewById(R.id.app_root);
			holder.chapterText = (TextView)contentView.findViewById(R.id.chapter_tv);
			contentView.setTag(holder);
		} else {
			holder = (ChapterViewHolder)contentView.getTag();
		}

		ChapterBean chapter = chapters.get(position);

		// The tag is rewritten on every bind because a recycled row may have shown a different
		// chapter before.
		holder.rootLayout.setTag(R.id.tag_data, chapter);
		holder.rootLayout.setOnClickListener(this);
		
		holder.chapterText.setText(chapter.title);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		// Only the root layout of a row is registered with this listener, so other ids fall
		// through to the default case.
		switch (v.getId()) {
			case R.id.app_root: {
				Object tag = v.getTag(R.id.tag_data);
				if(tag != null && tag instanceof ChapterBean){
		        	ChapterBean chapter = (ChapterBean)tag;
		        	AppUtils.openChapter(activity, chapter, ebook);
		        }
			}
			break;
			default:
			break;
		}
	}

	public class ChapterViewHolder {
		LinearLayout rootLayout;
		TextView chapterText;
	}
}

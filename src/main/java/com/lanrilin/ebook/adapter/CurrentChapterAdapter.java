/*
 * Lists a book's chapters and marks the chapter now being read in a highlight color, for use
 * alongside the text reader. updateChapters sets both the chapter list and the current chapter,
 * and each row bind compares its chapter's identity with the current one to pick the title color.
 * Tapping a row reads the chapter back from the row's tag and opens it through
 * AppUtils.openChapter together with the stored book.
 */
package com.lanrilin.ebook.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.fragment.TxtReaderFragment;
import com.lanrilin.ebook.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CurrentChapterAdapter extends BaseAdapter implements View.OnClickListener {

	protected Activity activity;
	TxtReaderFragment callback;
	protected List<ChapterBean> chapters = new ArrayList<ChapterBean>();
	
	EbookBean ebook = null;
	/**
	 * Chapter whose row is highlighted; when null, no row is highlighted.
	 */
	ChapterBean currentChapter = null;

	public CurrentChapterAdapter(List<ChapterBean> chapters, EbookBean ebook, ChapterBean chapter, Activity context, TxtReaderFragment reader) {
		this.activity = context;
		this.callback = reader;
		this.ebook = ebook;

		updateChapters(chapters, chapter);
	}

	/**
	 * Sets the current chapter before copying the list, so the next bind of every row uses the new
	 * highlight; the caller's list is copied, not kept.
	 */
	public void updateChapters(List<ChapterBean> chapters, ChapterBean currentChapter) {
		this.currentChapter = currentChapter;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	private View buildView(int position, View contentView, ViewGroup parent) {
		ChapterViewHolder holder;
		// Rows are reused when the list view offers one, with the title view cached in a holder
		// kept in the row's tag.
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

		// Stored again on each bind, since a recycled row moves between chapters.
		holder.rootLayout.setTag(R.id.tag_data, chapter);
		holder.rootLayout.setOnClickListener(this);
		
		holder.chapterText.setText(chapter.title);
		// Chapters match by identity, not by object reference; TextUtils.equals also counts two
		// null identities as equal, so such a chapter would be highlighted when the current one
		// has no identity.
		if(currentChapter != null && TextUtils.equals(currentChapter.identity, chapter.identity)){
			holder.chapterText.setTextColor(activity.getResources().getColor(R.color.blue_nav));
		}else{
			// Both branches set a color, because a recycled row that was highlighted must be reset
			// to the normal title color.
			holder.chapterText.setTextColor(activity.getResources().getColor(R.color.title_color));
		}
		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.app_root: {
				Object tag = v.getTag(R.id.tag_data);
				// The tag check guards against a row whose tag was never set or holds another
				// type.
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

/*
 * Drives the reader's side drawer of chapters. It holds the DrawerLayout, fills a list with the
 * book's chapters through CurrentChapterAdapter, and tracks whether the drawer is open. The
 * constructor only stores its inputs. attach must run before any other use, because it finds the
 * views, installs the drawer listener and sizes the drawer. setCurrentChapter then refreshes the
 * chapter marked as current in the adapter.
 */
package com.lanrilin.ebook.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.fragment.TxtReaderFragment;
import com.lanrilin.ebook.views.CustomeListView;

import java.util.ArrayList;
import java.util.List;

public class ChapterDrawer implements DrawerLayout.DrawerListener, View.OnClickListener{
	private Activity activity;
	private EbookBean book = null;
	ChapterBean currentChapter = null;
	// 抽屉
	public DrawerLayout drawerLayout;
	public View drawerView;
	// The drawer is the reader's menu: while it shows, back closes it (EbookReaderActivity).
	public boolean menuEnabled;
	public View menuLayout;
	private TxtReaderFragment fragment;
	private RadioGroup radioGroup;
	
	CustomeListView chapterList;
	/**
	 * Set true when toggleDrawer opens the drawer and in onDrawerOpened. Only onDrawerClosed
	 * clears it.
	 */
	public boolean isOpen;
	CurrentChapterAdapter adapter;
	List<ChapterBean> chapters;
	
	public ChapterDrawer(DrawerLayout layout, RadioGroup radioGroup, EbookBean book, ChapterBean currentChapter) {
		this.drawerLayout = layout;
		this.book = book;
		this.currentChapter = currentChapter;
		this.radioGroup = radioGroup;
	}
	
	public void attach(FragmentActivity activity, TxtReaderFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
		bindViews();
		resizeDrawer();
	}
	
	public void reset() {
	}
	
	private void bindViews() {
		this.drawerView = drawerLayout.findViewById(R.id.rootLayout);
		this.menuLayout = drawerView;
		// Every attach sets the menu flag to true, marking the drawer as usable as the menu.
		this.menuEnabled = true;
		// setDrawerListener keeps a single listener, so this replaces any listener set earlier.
		drawerLayout.setDrawerListener(this);
		
		chapterList = (CustomeListView) drawerLayout.findViewById(R.id.app_listview);
		
		// The chapters are copied into a list the adapter owns. Without a book there is no
		// adapter, and setCurrentChapter only records the chapter.
		if (book != null) {
			chapters = new ArrayList<ChapterBean>();
			chapters.addAll(book.chapters);
			adapter = new CurrentChapterAdapter(chapters, book, currentChapter, activity, fragment);
			chapterList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setCurrentChapter(ChapterBean chapter) {
		this.currentChapter = chapter;
		if(adapter != null){
			// The same copied list is passed back with the new current chapter, so only the
			// highlight changes.
			adapter.updateChapters(chapters, this.currentChapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	public void resizeDrawer() {//resize menu
		int screenWidth = drawerLayout.getContext().getResources().getDisplayMetrics().widthPixels;
		// The drawer takes three quarters of the screen width. A 1080 px wide screen gives 810 px,
		// truncated to an int.
		int width = (int) (0.75f * screenWidth);
		ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
		lp.width = width;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		drawerView.setLayoutParams(lp);
	}
	
	public void hideMenu() {
		drawerLayout.closeDrawer(drawerView);
	}
	
	public void toggleDrawer() {
		// Closing does not reset isOpen here. It drops to false when onDrawerClosed fires.
		if(isOpen){
			drawerLayout.closeDrawer(drawerView);
		}else{
			// The layout is made visible before opening, in case it was hidden.
			drawerLayout.setVisibility(View.VISIBLE);
			drawerLayout.openDrawer(drawerView);
			isOpen = true;
		}
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		isOpen = false;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		isOpen = true;
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		
	}
}

/*
 * Shows the chapter list of one book, which arrives as a sticky EventBus event rather than an
 * intent extra. Registering before super.onCreate lets EventBus deliver the stored sticky event
 * during register. That way book is set before the base class asks for the title and the fragment.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.fragment.ChapterFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EbookChapterActivity extends BaseCustomTitleFragmentActivity
{
	EbookBean book;
	ChapterFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }
	
	@Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
	public void onDataEvent(Object event){
		// The subscriber takes Object, so every sticky event reaches it and only an EbookBean is
		// kept. With no such event, book stays null and the title is empty.
		if(event != null && event instanceof EbookBean){
			book= (EbookBean) event;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering happens after super.onDestroy, so events can still arrive while the base
		// class tears down.
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9) {
			showInterstitialAd();
		}
	}

	@Override
	protected Fragment createFragment() {
		if(fragment == null){
			fragment = ChapterFragment.newInstance(book);
		}
		return fragment;
	}

	@Override
	protected String getTitleText() {
		return book != null ? book.title : "";
	}
}

/*
 * Shows the chapters of one book, which arrive as a sticky EventBus event rather than through the
 * arguments. Registering in onCreate delivers any pending sticky EbookBean to onDataEvent, which
 * sets ebook before onCreateView runs. onCreateView then copies the book's chapters into the list
 * the adapter shows. Nothing is fetched, so the load and parse hooks are left empty.
 */
package com.lanrilin.ebook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilin.ebook.adapter.ChapterListAdapter;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChapterFragment extends AbstractListFragment {

    /**
     * Null until a sticky event arrives. While it is null, onCreateView leaves the list without an
     * adapter.
     */
    EbookBean ebook;
    private ChapterListAdapter chapterAdapter;

    private boolean loading = false;
    List<ChapterBean> chapters = new ArrayList<ChapterBean>();

    public static ChapterFragment newInstance(EbookBean ebook) {
        ChapterFragment fragment = new ChapterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ChapterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the book is delivered as a sticky event
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(ebook != null) {
            // Clearing first stops the chapters from doubling when the view is rebuilt for the
            // same fragment.
            chapters.clear();
            chapters.addAll(ebook.chapters);
            chapterAdapter = new ChapterListAdapter(chapters, ebook, activity);
            listView.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();
            setState(2);
            // The whole chapter list is present at once, so the list is told that loading has
            // finished.
            listView.onLoadFinished();
        }
        return view;
    }

    /**
     * With sticky = true, a book posted before this fragment registered is still delivered when it
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onDataEvent(EbookBean bean) {
        if(bean != null && bean instanceof EbookBean) {
            System.out.println("jdoe ebookchapteractivity onDataEvent bean=" + bean.hashCode());
            ebook = bean;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removes every sticky event on the default bus, not only the book, so a later instance
        // gets no book until a new one is posted.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onLoadError(int errorCode) {
    }

    @Override
    protected void onDataLoaded(Object data) {

    }

    @Override
    public Object parseResponse(String response) {
        return null;
    }

}

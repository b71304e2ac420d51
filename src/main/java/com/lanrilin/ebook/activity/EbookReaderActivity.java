/*
 * Opens a reader for one chapter passed as the "intent_chapter_bean" extra. The screen finishes at
 * once when that extra is missing or its filePath fails AppUtils.isFileValid. A non-null chapter
 * is shown in a TxtReaderFragment placed into the reader container. The book arrives as a sticky
 * EventBus EbookBean, and back first closes the reader's open menu; otherwise it saves or returns
 * RESULT_OK with an empty "result" extra.
 */
package com.lanrilin.ebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.fragment.TxtReaderFragment;
import com.lanrilin.ebook.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EbookReaderActivity extends BaseFragmentActivity {

    private final int resumeFlag = 0;

    EbookBean ebook;

    /**
     * 阅读进度
     */
    private ChapterBean chapter = null;

    private TxtReaderFragment readerFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate lets EventBus deliver the sticky EbookBean during
        // registration, so ebook is set before the reader is built.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebook_read_layout);

        /**
         * 在onCreate方法中获取bundle，主要是获取跳转时传进来的进度
         */
        loadChapterFromIntent();
        // finish() inside loadChapterFromIntent does not stop onCreate, so this check keeps a
        // missing chapter from reaching showReader.
        if (chapter != null) {
            showReader(chapter);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onDataEvent(Object obj) {
        if (obj != null && obj instanceof EbookBean) {
            ebook = (EbookBean) obj;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the start of onCreate.
        EventBus.getDefault().unregister(this);
    }

    private void loadChapterFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            chapter = intent.getParcelableExtra("intent_chapter_bean");
            if (chapter == null || !AppUtils.isFileValid(chapter.filePath)) {
                finish();
            }
        } else {
            finish();
        }
    }

    private void showReader(ChapterBean info) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (info != null) {
            readerFragment = TxtReaderFragment.newInstance(info);
            ft.replace(R.id.ebook_reader_container, readerFragment);
            // Because this transaction is on the back stack, the base back handling pops it rather
            // than finishing the activity directly.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only hides the menu, and stops there, when the page controller's menu is enabled
        // and its layout is visible.
        if (readerFragment != null && readerFragment.pageController != null && readerFragment.pageController.menuEnabled) {
            if (readerFragment.pageController.menuLayout != null
                    && readerFragment.pageController.menuLayout.getVisibility() == View.VISIBLE) {
                readerFragment.pageController.hideMenu();
                return;

            }
        }
        Intent backIntent = new Intent();
        backIntent.putExtra("result", "");
        setResult(Activity.RESULT_OK, backIntent);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 重写onKeyDown，当返回键按下时將数据传回Activity
        super.onKeyDown(keyCode, event);
        // Repeats the menu check from onBackPressed after calling super. Every key returns false,
        // including the back key after the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (readerFragment != null && readerFragment.pageController != null && readerFragment.pageController.menuEnabled) {
                if (readerFragment.pageController.menuLayout != null
                        && readerFragment.pageController.menuLayout.getVisibility() == View.VISIBLE) {
                    readerFragment.pageController.hideMenu();
                    return false;

                }
            }

            // Progress is saved on this key path (the fragment saves it again on pause), before
            // the result is set and the screen finishes.
            if (readerFragment != null) {
                readerFragment.saveProgress();
            }
            Intent intent = new Intent();
            intent.putExtra("result", "");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request codes are handled here.
        switch (requestCode) {
        default:
            break;
        }
    }
}

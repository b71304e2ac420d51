/*
 * Shows one chapter of a text book as rendered page bitmaps, and turns pages by tap or drag while
 * keeping the neighbouring chapters ready. Three PageRenderer slots (previous, current, next) and
 * three chapter slots work as a ring. Background tasks look up the neighbour chapters and fetch
 * their files. When a turn reaches a chapter edge, the neighbour renderer is opened, drawn into
 * the second bitmap, and the slots are rotated. Touch events pass through a GestureDetector whose
 * listener sets turnDirection and scrolling; the touch listener then starts the page view's
 * animation on finger up. Font size, line spacing, flip mode, night mode and the bookmark offset
 * are kept in the "EBOOK" preferences.
 */
package com.lanrilin.ebook.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.adapter.ChapterDrawer;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.database.EbookDao;
import com.lanrilin.ebook.executor.ThrottledTask;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.Logger;
import com.lanrilin.ebook.util.PageRenderer;
import com.lanrilin.ebook.util.PrefUtils;
import com.lanrilin.ebook.views.BasePageView;
import com.lanrilin.ebook.views.ShadowPageView;
import com.lanrilin.ebook.views.SlidePageView;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the page view's turn listener so that onPageTurned runs when a page animation ends.
 */
public class TxtReaderFragment extends BaseFragment implements BasePageView.PageTurnListener {
    /** 状态栏高度 */
    private int statusBarHeight;
    /** 屏幕宽度 */
    private int screenWidth;
    /** 屏幕高度 */
    private int screenHeight;
    /**
     * Menu panels shown and hidden together by toggleMenu and hideAllPanels.
     */
    private LinearLayout topPanel;
    private FrameLayout bottomPanel;
    private LinearLayout backButton;
    /**
     * Holds the seek bar; only the first settings tab makes it visible.
     */
    private LinearLayout progressLayout;
    /**
     * When released, its progress is used as a percentage of the current chapter file length.
     */
    private SeekBar progressSeekBar;
    /**
     * Created in openBook; pageTouchListener feeds it every event that reaches the page view.
     */
    private GestureDetector gestureDetector;
    private ReaderGestureListener gestureListener;
    /** 翻页方向 */
    private int turnDirection;
    /** 触摸到屏幕的X坐标 */
    private Float touchDownX;
    /** 触摸到屏幕的Y坐标 */
    private Float touchDownY;
    /** 当前字号 */
    private int fontSizeIndex;
    /** 当前行距 */
    private int lineSpaceIndex;
    /** 当前翻页模式 */
    private int flipModeIndex;
    /**
     * Passed as the second argument of every draw call on the renderers.
     */
    private int topOffset;
    /**
     * Sub-panels of the bottom panel, opened by the second and third settings tabs.
     */
    private LinearLayout fontLineSettingLayout;
    private LinearLayout flipSettingLayout;
    /** 点击监听器 */
    private ReaderClickListener clickListener;
    /** 阅读页面整体容器 */
    private LinearLayout readerContainer;
    /**
     * Inflated layout; its background is swapped between a night colour and the reader drawable.
     */
    private View rootView;
    /**
     * Set to the activity in onCreate; every preference read and write goes through it.
     */
    private Context appContext;
    /** 当前章节 */
    private ChapterBean currentChapter = null;
    /**
     * Set from the sticky EventBus event. While it is null, neighbour caching and the read record
     * save are skipped.
     */
    public EbookBean book = null;
    /**
     * Filled on a background task by cacheNextChapter and rotated by shiftForward and
     * shiftBackward. Null means the neighbour is not looked up yet or does not exist.
     */
    private ChapterBean nextChapter = null;
    private ChapterBean previousChapter = null;
    // 保存阅读进度
    Handler saveHandler;
    /** 可以翻页 */
    private boolean canTouch;
    /** 正在翻页 */
    private boolean scrolling;
    /**
     * Both views are rebuilt in each setupPageViews call; flip mode 0 picks this one, and any
     * other mode picks coverPageView.
     */
    private ShadowPageView scrollPageView;
    private SlidePageView coverPageView;
    /** 当前页面 */
    private BasePageView pageView;
    /** 当前页面的Bitmap */
    private Bitmap currentBitmap;
    /** 下一页面的Bitmap */
    private Bitmap nextBitmap;
    /** 当前页面的Canvas */
    private Canvas currentCanvas;
    /** 下一页面的Canvas */
    private Canvas nextCanvas;
    /**
     * Replaced on every onResume. The neighbour renderers are created lazily, only when a turn
     * crosses a chapter edge.
     */
    private PageRenderer currentLoader;
    private PageRenderer nextLoader = null;
    private PageRenderer previousLoader = null;
    /** 显示阅读器菜单面板 */
    private boolean menuVisible;
    private RadioGroup settingGroup;
    private RadioGroup lineSpaceGroup;
    private RadioGroup fontSizeGroup;
    private RadioGroup flipModeGroup;
    /**
     * Its checked state mirrors the stored night flag each time the menu toggles.
     */
    private RadioButton nightModeButton;
    private RadioButton catalogButton;
    /** 进度条动态气泡 */
    private PopupWindow progressPopup;
    /**
     * Content of the progress popup; it is rebuilt with a single TextView on every progress
     * change.
     */
    private LinearLayout popupContainer;
    /**
     * Decides whether the popup is first shown with showAtLocation or moved with update.
     */
    private boolean popupShowing;
    /**
     * Set after the first successful openBook and cleared in onDestroyView.
     */
    private boolean loaded;
    private boolean busy;
    private final boolean pinned;

    /**
     * Locked closed so it cannot be swiped open; ChapterDrawer opens it from the catalog button.
     */
    private DrawerLayout drawerLayout;
    public ChapterDrawer pageController;
    /**
     * Bookmark offset restored in onCreate or written by sendSaveMessage. A nonzero value
     * overrides the chapter's cache state in openBook.
     */
    private int savedOffset;
    private Long lastSaveTime;
    /**
     * Last released seek bar value. When nonzero, openBook shows it instead of the renderer's
     * percent.
     */
    private int seekProgress;
    /**
     * Set when a turn hits a chapter edge and cleared at the start of each drag; onFling reads
     * both flags.
     */
    private boolean reachedFirstPage = false;
    private boolean reachedLastPage = false;

    /**
     * Runs only while the next slot is empty and the book's chapter list is known. On a background
     * task it takes the chapter after the current one. nextChapter is assigned before any download
     * finishes, so hasNextChapter stays false until the file is valid on disk.
     */
    private void cacheNextChapter() {
        if (nextChapter == null && currentChapter != null && book != null && book.chapters != null
                && book.chapters.size() > 0) {
            System.out.println("devuser cache next chapter start");
            ThrottledTask.execute(new Runnable() {
                @Override
                public void run() {
                    final int totalSize = book.chapters.size();
                    int nextIndex = book.chapters.indexOf(currentChapter) + 1;
                    // On the last chapter, for example index 9 of 10, nextIndex is 10 and fails
                    // this check. The slot stays null, so later turns will try again.
                    if (nextIndex >= 0 && nextIndex < totalSize) {
                        nextChapter = book.chapters.get(nextIndex);
                        // The download from the chapter's content to folder and filePath only
                        // starts when no valid file is already present.
                        boolean cacheValid = AppUtils.isFileValid(nextChapter.filePath);
                        if (!cacheValid) {
                            AppUtils.downloadFile(nextChapter.content, nextChapter.folder, nextChapter.filePath, new AppUtils.DownloadListener() {
                                @Override
                                public void onSuccess(String filePath) {
                                    System.out.println("devuser cache next chapter success=" + filePath);
                                }

                                @Override
                                public void onFailure(String errorMsg) {
                                    System.out.println("devuser cache next chapter fail=" + errorMsg);
                                }
                            });
                        }
                    }
                }
            }, true);
        }
    }

    /**
     * Mirror of cacheNextChapter for the chapter before the current one. On the first chapter
     * preIndex is -1, so the slot stays null.
     */
    private void cachePreviousChapter() {
        if (previousChapter == null && currentChapter != null && book != null && book.chapters != null
                && book.chapters.size() > 0) {
            System.out.println("devuser cache pre chapter start");
            ThrottledTask.execute(new Runnable() {
                @Override
                public void run() {
                    final int totalSize = book.chapters.size();
                    int preIndex = book.chapters.indexOf(currentChapter) - 1;
                    if (preIndex >= 0 && preIndex < totalSize) {
                        previousChapter = book.chapters.get(preIndex);
                        boolean cacheValid = AppUtils.isFileValid(previousChapter.filePath);
                        if (!cacheValid) {
                            AppUtils.downloadFile(previousChapter.content, previousChapter.folder, previousChapter.filePath, new AppUtils.DownloadListener() {
                                @Override
                                public void onSuccess(String filePath) {
                                    System.out.println("devuser cache pre chapter success=" + filePath);
                                }
                                @Override
                                public void onFailure(String errorMsg) {
                                    System.out.println("devuser cache pre chapter fail=" + errorMsg);
                                }
                            });
                        }
                    }
                }
            }, true);
        }
    }

    /**
     * Needs both the looked-up chapter and its file on disk. While a download is still running
     * this is false, so a turn stops at the edge with a toast.
     */
    private boolean hasPreviousChapter() {
        return previousChapter != null && AppUtils.isFileValid(previousChapter.filePath);
    }

    private boolean hasNextChapter() {
        return nextChapter != null && AppUtils.isFileValid(nextChapter.filePath);
    }

    /**
     * Called after nextLoader has drawn into nextBitmap. It makes the next chapter current and
     * keeps the old one as previous. The next slots are cleared so cacheNextChapter and
     * prepareNextLoader refill them. The drawer is told about the new chapter.
     */
    private void shiftForward() {
        previousLoader = currentLoader;
        currentLoader = nextLoader;
        nextLoader = null;
        previousChapter = this.currentChapter;
        currentChapter = this.nextChapter;
        nextChapter = null;
        pageController.setCurrentChapter(this.currentChapter);
    }

    /**
     * Backward counterpart of shiftForward: the old current becomes next, and the previous slots
     * are emptied for later refilling.
     */
    private void shiftBackward() {
        nextLoader = currentLoader;
        currentLoader = previousLoader;
        previousLoader = null;
        nextChapter = this.currentChapter;
        currentChapter = this.previousChapter;
        previousChapter = null;
        pageController.setCurrentChapter(this.currentChapter);
    }

    /**
     * The chapter is stored under the key that onCreate reads back.
     */
    public static TxtReaderFragment newInstance(ChapterBean chapter) {
        TxtReaderFragment fragment = new TxtReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent_chapter_bean", chapter);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets the starting flags and builds saveHandler. The no-argument Handler binds to the looper
     * of the thread that constructs the fragment, so saves run there after sendSaveMessage posts.
     */
    public TxtReaderFragment() {
        pinned = false;
        canTouch = true;
        scrolling = false;
        menuVisible = false;
        currentChapter = null;
        book = null;
        nextChapter = null;
        previousChapter = null;
        nextLoader = null;
        previousLoader = null;
        reachedFirstPage = false;
        reachedLastPage = false;
        popupShowing = false;
        loaded = false;
        busy = false;
        saveHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 is the only case: it writes the bookmark and last chapter, then
                // records the read time.
                switch (msg.what) {
                case 0:
                    // 保存阅读进度
                    try {
                        // This "<identity>-ebookmark" key is the one onCreate reads to restore the
                        // position.
                        PrefUtils.putInt(appContext, "EBOOK", currentChapter.identity + "-ebookmark", currentChapter.getCacheState());
                        PrefUtils.putString(appContext, "EBOOK", currentChapter.ebookIdentity + "-chapter", currentChapter.identity);
                        if (book != null) {
                            // The database write runs on a background task, off the handler's
                            // thread.
                            ThrottledTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    EbookDao.saveReadRecord(appContext, book, System.currentTimeMillis());
                                }
                            }, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        appContext = activity;
        Bundle bundle = getArguments();
        currentChapter = bundle.getParcelable("intent_chapter_bean");
        // -1 is the default meaning no bookmark is saved; any other value becomes the chapter's
        // cache state and savedOffset.
        int offset = PrefUtils.getInt(appContext, "EBOOK", currentChapter.identity + "-ebookmark", -1);
        System.out.println("devuser bookreader txt oncreate");
        if (offset != -1) {
            currentChapter.setCacheState(offset);
            savedOffset = offset;
        }
        // If the book has not arrived yet, both calls do nothing; single taps and drags call them
        // again later.
        cacheNextChapter();
        cachePreviousChapter();
    }

    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onDataEvent(EbookBean ebookBean) {
        if (ebookBean != null) {
            System.out.println("devuser bookreadertxtfragment ebookbean=" + ebookBean.hashCode());
            book = ebookBean;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //---------------------------------------Set content view-----------------------------------
        rootView = inflater.inflate(R.layout.ebook_txtreader_layout, container, false);
        if (isNightMode())
            rootView.setBackgroundColor(getResources().getColor(R.color.ebook_text_night_bg_color));
        else
            rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ebook_bg_reader));
        findViews();
        bindViews();
        return rootView;
    }

    private void findViews() {
        readerContainer = (LinearLayout) rootView.findViewById(R.id.reader);
        topPanel = (LinearLayout) rootView.findViewById(R.id.reader_top);
        bottomPanel = (FrameLayout) rootView.findViewById(R.id.reader_bottom);
    }

    /**
     * Wires every control to the shared click, check and seek listeners, and builds the chapter
     * drawer.
     */
    private void bindViews() {
        backButton = (LinearLayout) topPanel.findViewById(R.id.reader_back);
        progressLayout = (LinearLayout) bottomPanel.findViewById(R.id.progressll);
        progressSeekBar = (SeekBar) progressLayout.findViewById(R.id.reader_seeker);
        fontLineSettingLayout = (LinearLayout) bottomPanel.findViewById(R.id.reader_setting1_id);
        flipSettingLayout = (LinearLayout) bottomPanel.findViewById(R.id.reader_setting2_id);
        settingGroup = (RadioGroup) bottomPanel.findViewById(R.id.ebook_setting_radiogroup);
        lineSpaceGroup = (RadioGroup) fontLineSettingLayout.findViewById(R.id.linespace_radio);
        flipModeGroup = (RadioGroup) flipSettingLayout.findViewById(R.id.flipmode_radio);
        fontSizeGroup = (RadioGroup) fontLineSettingLayout.findViewById(R.id.fontsize_radio);
        this.nightModeButton = (RadioButton) settingGroup.findViewById(R.id.ebook_reader_setting_value4);
        this.catalogButton = (RadioButton) settingGroup.findViewById(R.id.ebook_reader_setting_value5);
        clickListener = new ReaderClickListener();
        SettingCheckListener checkListener = new SettingCheckListener();
        backButton.setOnClickListener(clickListener);
        lineSpaceGroup.setOnCheckedChangeListener(checkListener);
        flipModeGroup.setOnCheckedChangeListener(checkListener);
        settingGroup.setOnCheckedChangeListener(checkListener);
        nightModeButton.setOnClickListener(clickListener);
        catalogButton.setOnClickListener(clickListener);
        fontSizeGroup.setOnCheckedChangeListener(checkListener);
        ProgressChangeListener progressListener = new ProgressChangeListener();
        progressSeekBar.setOnSeekBarChangeListener(progressListener);
        popupContainer = new LinearLayout(appContext);
        popupContainer.setGravity(Gravity.CENTER);
        // Returning true consumes touches on the settings row and top panel, so they are not
        // dispatched on to the page view behind them.
        settingGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do nothing
                return true;
            }
        });
        topPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do nothing
                return true;
            }
        });
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.layout_home_slide);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The drawer receives the book reference held at this moment, plus the current chapter.
        pageController = new ChapterDrawer(drawerLayout, settingGroup, book, currentChapter);
        pageController.attach(activity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupPageViews();
        openBook();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lastSaveTime = System.currentTimeMillis();
        loaded = false;
        
        if (currentBitmap != null) {
            if (!currentBitmap.isRecycled()) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
        }
        if (nextBitmap != null) {
            if (!nextBitmap.isRecycled()) {
                nextBitmap.recycle();
                nextCanvas = null;
            }
        }
        if (currentLoader != null)
            currentLoader.recycleBackground();
        if (previousLoader != null)
            previousLoader.recycleBackground();
        if (nextLoader != null)
            nextLoader.recycleBackground();
        if (pageView != null)
            pageView.clearPageTurnListener(this);
        if (pageController != null)
            pageController.reset();

    }
    
    @Override
    public void onDestroy() {
        System.out.println("devuser bookreader txt ondestroy");
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds a renderer for the next chapter only when its file is on disk and no renderer exists.
     * It reloads the stored font and spacing into the fields and starts at offset 0. It uses the
     * same set-position-then-previousPage steps as openBook.
     */
    private void prepareNextLoader() {
        if (hasNextChapter() && nextLoader == null) {
            nextLoader = new PageRenderer(appContext, screenWidth, screenHeight);
            nextLoader.setNightMode(isNightMode());
            if (nextChapter != null) {
                String file = nextChapter.filePath;
                if (nextLoader.open(file)) {
                    lineSpaceIndex = loadLineSpace();
                    fontSizeIndex = loadFontSize();
                    nextLoader.setTextSize(fontSizeIndex);
                    nextLoader.setLineSpacing(lineSpaceIndex);
                    nextLoader.setPosition(0);
                    try {
                        nextLoader.previousPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a failed open the toast is shown, but nextLoader keeps the renderer
                    // object.
                    showToast(R.string.book_notexist_toast);
                }
            }
        }
    }

    /**
     * Like prepareNextLoader, but it starts at the file length, so stepping back into the previous
     * chapter lands on its end.
     */
    private void preparePreviousLoader() {
        if (hasPreviousChapter() && previousLoader == null) {
            previousLoader = new PageRenderer(appContext, screenWidth, screenHeight);
            previousLoader.setNightMode(isNightMode());
            if (previousChapter != null) {
                String file = previousChapter.filePath;
                if (previousLoader.open(file)) {
                    lineSpaceIndex = loadLineSpace();
                    fontSizeIndex = loadFontSize();
                    previousLoader.setTextSize(fontSizeIndex);
                    previousLoader.setLineSpacing(lineSpaceIndex);
                    previousLoader.setPosition(previousLoader.getFileLength());
                    try {
                        previousLoader.previousPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(R.string.book_notexist_toast);
                }
            }
        }
    }

    /**
     * Adds the page view that setupPageViews created, then opens the current chapter file. A
     * failed open or a missing chapter shows a toast and finishes the activity.
     */
    private void openBook() {
        if (currentChapter != null) {
            gestureListener = new ReaderGestureListener();
            gestureDetector = new GestureDetector(gestureListener);
            readerContainer.addView(pageView);
            String file = currentChapter.filePath;
            boolean openResult = currentLoader.open(file);
            System.out.println("devuser book reader openbook result=" + openResult);
            if (openResult) {
                // savedOffset comes from preferences in onCreate or from the last pause, so a
                // resume returns to the saved place.
                if (savedOffset != 0) {
                    currentChapter.setCacheState(savedOffset);
                }
                // For a non-negative cache state, the stored settings are applied and the page at
                // that position is drawn into nextBitmap, shown as both halves. Otherwise the page
                // is drawn into currentBitmap.
                if (currentChapter.getCacheState() >= 0) {
                    // 获取阅读设置
                    lineSpaceIndex = loadLineSpace();
                    fontSizeIndex = loadFontSize();
                    // 配置阅读器
                    currentLoader.setTextSize(fontSizeIndex);
                    currentLoader.setLineSpacing(lineSpaceIndex);
                    currentLoader.setPosition(currentChapter.getCacheState());
                    // 读取上次阅读进度
                    try {
                        currentLoader.previousPage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    currentLoader.draw(nextCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                    pageView.setBitmaps(nextBitmap, nextBitmap);
                    // For example, after the bar was released at 40, seekProgress is 40, so the
                    // bar shows 40 rather than the renderer's percent.
                    int pro = seekProgress == 0? currentLoader.getPercent() : seekProgress;
                    progressSeekBar.setProgress(pro);
                    pageView.postInvalidate();
                } else {
                    currentLoader.draw(currentCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                    pageView.setBitmaps(currentBitmap, currentBitmap);
                }
                // The touch listener is cleared and then set again, so the page view ends up with
                // pageTouchListener.
                pageView.setOnTouchListener(null);
                pageView.setOnTouchListener(pageTouchListener);
                if (!loaded) {
                    loaded = true;
                }
            } else {
                showToast(R.string.book_notexist_toast);
                activity.finish();
            }
        } else {
            showToast(R.string.book_notexist_toast);
            activity.finish();
        }
    }

    /** 配置页面效果 */
    private void setupPageViews() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight() - statusBarHeight;
        // 完成绘制目标计算
        recycleBitmap(currentBitmap);
        recycleBitmap(nextBitmap);
        currentBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        nextBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        currentCanvas = new Canvas(currentBitmap);
        nextCanvas = new Canvas(nextBitmap);
        // 配置绘制引擎
        currentLoader = new PageRenderer(appContext, screenWidth, screenHeight);
        currentLoader.setNightMode(isNightMode());
        // 配置翻页效果
        scrollPageView = new ShadowPageView(appContext, screenWidth, screenHeight);
        coverPageView = new SlidePageView(appContext, screenWidth, screenHeight);
        // 适配翻页方式
        if (pageView != null) {
            readerContainer.removeView(pageView);
        }
        flipModeIndex = loadFlipMode();
        if (flipModeIndex == 0) {
            pageView = scrollPageView;
        } else {
            pageView = coverPageView;
        }
        // The listener is attached only if the view has none.
        if (pageView.getPageTurnListener() == null) {
            pageView.setPageTurnListener(this);
        }
    }

    /** 切换菜单可见性 */
    private void toggleMenu() {
        if (!menuVisible) {
            topPanel.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
            menuVisible = true;
            canTouch = false;
        } else {
            topPanel.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            menuVisible = false;
            canTouch = true;
        }
        settingGroup.clearCheck();
        if (isNightMode()) {
            nightModeButton.setChecked(true);
        } else {
            nightModeButton.setChecked(false);
        }
        // 默认不显示
        progressLayout.setVisibility(View.GONE);
        fontLineSettingLayout.setVisibility(View.GONE);
        flipSettingLayout.setVisibility(View.GONE);
    }

    /**
     * One listener serves four groups: it branches on the group id, then on the checked id.
     * clearCheck reports -1, which matches no case.
     */
    class SettingCheckListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getId()) {
            case R.id.ebook_setting_radiogroup:
                switch (checkedId) {
                case R.id.ebook_reader_setting_value1:
                    progressLayout.setVisibility(View.VISIBLE);
                    fontLineSettingLayout.setVisibility(View.GONE);
                    flipSettingLayout.setVisibility(View.GONE);
                    if (currentLoader != null)
                        progressSeekBar.setProgress(currentLoader.getPercent());
                    dismissPopup();
                    break;
                case R.id.ebook_reader_setting_value2:
                    progressLayout.setVisibility(View.GONE);
                    fontLineSettingLayout.setVisibility(View.VISIBLE);
                    flipSettingLayout.setVisibility(View.GONE);
                    // 加载字体
                    ((RadioButton) fontSizeGroup.getChildAt(fontSizeIndex)).setChecked(true);
                    ((RadioButton) lineSpaceGroup.getChildAt(lineSpaceIndex)).setChecked(true);
                    highlightRadioText(fontSizeIndex, fontSizeGroup);
                    highlightRadioText(lineSpaceIndex, lineSpaceGroup);
                    break;
                case R.id.ebook_reader_setting_value3:
                    progressLayout.setVisibility(View.GONE);
                    fontLineSettingLayout.setVisibility(View.GONE);
                    flipSettingLayout.setVisibility(View.VISIBLE);
                    ((RadioButton) flipModeGroup.getChildAt(flipModeIndex)).setChecked(true);
                    highlightRadioText(flipModeIndex, flipModeGroup);
                    break;
                case R.id.ebook_reader_setting_value4:
                    if (popupShowing) {
                        nightModeButton.setChecked(true);
                    }
                    break;
                }
                break;
            // The four buttons map to indices 0 to 3. An unmatched id keeps the old index, which
            // is still re-applied and saved.
            case R.id.linespace_radio:
                switch (checkedId) {
                case R.id.linespace_value1:
                    lineSpaceIndex = 0;
                    break;
                case R.id.linespace_value2:
                    lineSpaceIndex = 1;
                    break;
                case R.id.linespace_value3:
                    lineSpaceIndex = 2;
                    break;
                case R.id.linespace_value4:
                    lineSpaceIndex = 3;
                    break;
                }
                applyLineSpace(lineSpaceIndex);
                saveLineSpace();
                highlightRadioText(lineSpaceIndex, lineSpaceGroup);
                break;
            // The five buttons map to indices 0 to 4, applied, saved and highlighted in that
            // order.
            case R.id.fontsize_radio:
                switch (checkedId) {
                case R.id.fontsize_value1:
                    fontSizeIndex = 0;
                    break;
                case R.id.fontsize_value2:
                    fontSizeIndex = 1;
                    break;
                case R.id.fontsize_value3:
                    fontSizeIndex = 2;
                    break;
                case R.id.fontsize_value4:
                    fontSizeIndex = 3;
                    break;
                case R.id.fontsize_value5:
                    fontSizeIndex = 4;
                    break;
                }
                applyFontSize(fontSizeIndex);
                saveFontSize();
                highlightRadioText(fontSizeIndex, fontSizeGroup);
                break;
            // Only two modes exist: 0 for the shadow view and 1 for the slide view.
            case R.id.flipmode_radio:
                switch (checkedId) {
                case R.id.flipmode_value1:
                    flipModeIndex = 0;
                    break;
                case R.id.flipmode_value2:
                    flipModeIndex = 1;
                    break;
                }
                switchFlipMode(flipModeIndex);
                saveFlipMode();
                highlightRadioText(flipModeIndex, flipModeGroup);
                break;
            }
        }
    }

    /**
     * Settings are stored as indices in the "EBOOK" preference file. The load methods fall back to
     * each key's defaultValue.
     */
    private void saveLineSpace() {
        PrefUtils.putInt(appContext, "EBOOK", PrefUtils.AppPrefKeys.LINE_SPACE.key, lineSpaceIndex);
    }

    private void saveFontSize() {
        PrefUtils.putInt(appContext, "EBOOK", PrefUtils.AppPrefKeys.FONT_SIZE.key, fontSizeIndex);
    }

    private void saveFlipMode() {
        PrefUtils.putInt(appContext, "EBOOK", PrefUtils.AppPrefKeys.FLIP_MODE.key, flipModeIndex);
    }

    private int loadFontSize() {
        return PrefUtils.getInt(appContext, "EBOOK", PrefUtils.AppPrefKeys.FONT_SIZE.key,
                PrefUtils.AppPrefKeys.FONT_SIZE.defaultValue);
    }

    private int loadLineSpace() {
        return PrefUtils.getInt(appContext, "EBOOK", PrefUtils.AppPrefKeys.LINE_SPACE.key,
                PrefUtils.AppPrefKeys.LINE_SPACE.defaultValue);
    }

    private int loadFlipMode() {
        return PrefUtils.getInt(appContext, "EBOOK", PrefUtils.AppPrefKeys.FLIP_MODE.key,
                PrefUtils.AppPrefKeys.FLIP_MODE.defaultValue);
    }

    private void saveNightMode(boolean isNight) {
        PrefUtils.putBoolean(appContext, "EBOOK", PrefUtils.AppPrefKeys.NIGHT_STYLE.key, isNight);
    }

    private boolean isNightMode() {
        return PrefUtils.getBoolean(appContext, "EBOOK", PrefUtils.AppPrefKeys.NIGHT_STYLE.key,
                PrefUtils.AppPrefKeys.NIGHT_STYLE.defaultValue);
    }

    private void dismissPopup() {
        if (progressPopup != null)
            progressPopup.dismiss();
        popupShowing = false;
    }

    /**
     * Skips null or already recycled bitmaps. It does not clear the caller's field, so callers
     * must replace the reference.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The selected index is drawn white and the others black; every child is cast to RadioButton.
     */
    private void highlightRadioText(int currentIndex, RadioGroup parentGroup) {
        int totalCount = parentGroup.getChildCount();
        for (int index = 0; index < totalCount; index++) {
            RadioButton btn = (RadioButton) parentGroup.getChildAt(index);
            if (index == currentIndex) {
                btn.setTextColor(appContext.getResources().getColor(R.color.white));
            } else {
                btn.setTextColor(appContext.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Re-lays out from the shown page's start offset, so the text at the top stays in place while
     * the spacing changes. The result goes into nextBitmap, shown as both halves.
     */
    private void applyLineSpace(int spaceIndex) {
        currentLoader.setLineSpacing(spaceIndex);
        int pos = currentLoader.getStartOffset();
        currentLoader.setPosition(pos);
        try {
            currentLoader.nextPage();
        } catch (IOException e) {
            e.printStackTrace();
        }
        currentLoader.draw(nextCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
        pageView.setBitmaps(nextBitmap, nextBitmap);
        pageView.invalidate();
    }

    /**
     * switch to new flip mode
     */
    protected void switchFlipMode(int mode) {
        readerContainer.removeView(pageView);
        if (mode == 0) {
            pageView = scrollPageView;
        } else if (mode == 1) {
            pageView = coverPageView;
        }
        // With direction 0, onPageTurned steps nothing until the next gesture sets a direction.
        turnDirection = 0;
        pageView.setOnTouchListener(pageTouchListener);
        if (pageView != null) {
            if (pageView.getPageTurnListener() == null) {
                pageView.setPageTurnListener(this);
            }
        }
        currentLoader.draw(currentCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
        pageView.setBitmaps(currentBitmap, currentBitmap);
        readerContainer.addView(pageView);
        pageView.invalidate();
    }

    /**
     * Same re-layout as applyLineSpace, but for the text size.
     */
    private void applyFontSize(int fontIndex) {
        currentLoader.setTextSize(fontIndex);
        int pos = currentLoader.getStartOffset();
        currentLoader.setPosition(pos);
        try {
            currentLoader.nextPage();
        } catch (IOException e) {
            e.printStackTrace();
        }
        currentLoader.draw(nextCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
        pageView.setBitmaps(nextBitmap, nextBitmap);
        pageView.invalidate();
    }

    /** 进度条变化监听器 */
    class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 显示动态进度气泡
            showProgressPopup(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 隐藏进度气泡
            dismissPopup();
            // 读取进度
            int percent = seekBar.getProgress();
            seekProgress = percent;
            int rawFileSize = currentLoader.getFileLength();
            // For example, a file length of 20000 at 35 percent gives 7000. The int product stays
            // exact while the length times 100 fits in an int, below about 21.4 million.
            int targetPosition = (rawFileSize * percent) / 100;
            // A release at 0 percent uses offset 1 instead of 0.
            int offset = (percent == 0) ? 1 : targetPosition;
            currentLoader.setPosition(offset);
            try {
                currentLoader.previousPage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentLoader.draw(currentCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
            pageView.setBitmaps(currentBitmap, currentBitmap);
            pageView.postInvalidate();
        }
    }

    /** 在拖动滑块时显示动态气泡 */
    private void showProgressPopup(View view, int percent) {
        int sliderWidth = AppUtils.dpToPx(37.0F);
        final int x = (screenWidth - 2 * sliderWidth) * percent / 100;
        popupContainer.removeAllViews();
        TextView progressText = new TextView(appContext);
        ViewGroup.LayoutParams progressTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressText.setLayoutParams(progressTextParams);
        progressText.setText(percent + "%");
        progressText.setTextColor(Color.WHITE);
        popupContainer.addView(progressText);
        int width = this.getResources().getDimensionPixelSize(R.dimen.ebook_pop_width);
        int height = this.getResources().getDimensionPixelSize(R.dimen.ebook_pop_hight);
        // The popup is created once and reused. Its background is reset on every call to follow
        // the night flag.
        if (progressPopup == null) {
            progressPopup = new PopupWindow(popupContainer, width, height);
            progressPopup.setFocusable(true);
            progressPopup.setOutsideTouchable(false);
        }
        if (isNightMode()) {
            progressPopup.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ebook_bg_progress_night));
        } else
            progressPopup.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ebook_bg_progress));

        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            // 显示气泡
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (!popupShowing) {
                progressPopup.showAtLocation(view, Gravity.NO_GRAVITY, sliderWidth + x - width / 2,
                        location[1] - progressPopup.getHeight());
                popupShowing = true;
            } else {
                // update positions relative to the anchor's bottom-left, so a negative yoff of the
                // bar's height plus the popup height keeps the bubble above the bar.
                progressPopup.update(view, sliderWidth + x - width / 2, -(view.getHeight() + progressPopup.getHeight()),
                        width, height);
            }
        }
    }
    /** 点击监听器 */
    public class ReaderClickListener implements View.OnClickListener {
        @Override
        @TargetApi(16)
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.reader_back:
                // 保存阅读进度
                saveProgress();
                activity.finish();
                break;
            case R.id.ebook_reader_setting_value5:
                if (pageController != null) {
                    pageController.toggleDrawer();
                }
                break;
            case R.id.ebook_reader_setting_value4: {
                // 切换夜间模式
                currentLoader.setNightMode(!isNightMode());
                saveNightMode(!isNightMode());
                if (isNightMode()) {
                    rootView.setBackgroundColor(appContext.getResources().getColor(R.color.ebook_text_night_bg_color));
                } else
                    rootView.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.ebook_bg_reader));
                // Closes the menu and then redraws the current page in the new colours.
                toggleMenu();
                currentLoader.draw(currentCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                pageView.setBitmaps(currentBitmap, currentBitmap);
                pageView.invalidate();
            }
                break;
            }
        }
    }

    /**
     * Turns taps and drags into page turns. Each branch draws the departing page into
     * currentBitmap and the target page into nextBitmap before the page view animates.
     */
    class ReaderGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // 定义当用户长按后抬起手指时应该做什么
        @Override
        public void onLongPress(MotionEvent e) {
        }

        // 定义当用户触摸到屏幕上时如何显示
        @Override
        public void onShowPress(MotionEvent e) {
        }

        // 定义当用户轻击屏幕时应做何反应
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // 单击时，显示上一页或者下一页
            if (!menuVisible) {
                // The tap zones are quarters of the width. At 1080 px, a tap at x=200 goes back
                // and x=900 goes forward, since 1080 - 900 = 180 < 270. A tap at x=540 opens the
                // menu.
                pageView.abortScroll();
                Float pointerX = e.getX();
                if (Math.abs(pointerX) >= screenWidth / 4 && Math.abs(pointerX - screenWidth) >= screenWidth / 4) {
                    toggleMenu();
                    return true;
                }
                currentLoader.draw(currentCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                try {
                    if (Math.abs(pointerX) < screenWidth / 4) {
                        // 上一页
                        turnDirection = 2;
                        currentLoader.previousPage();
                        // At the chapter start with no ready previous chapter, the tap shows a
                        // toast and returns before any bitmap or animation is set.
                        if (currentLoader.isAtStart()) {
                            reachedFirstPage = true;
                            if (!hasPreviousChapter()) {
                                showToast(R.string.book_firstpage_toast);
                                return true;
                            }
                            if (!TextUtils.isEmpty(previousChapter.title)) {
                                showToast(previousChapter.title);
                            }
                        }
                    } else {
                        // 下一页
                        turnDirection = 1;
                        currentLoader.nextPage();
                        if (currentLoader.isAtEnd()) {
                            reachedLastPage = true;
                            if (!hasNextChapter()) {
                                showToast(R.string.book_lastpage_toast);
                                return true;
                            }
                            if (!TextUtils.isEmpty(nextChapter.title)) {
                                showToast(nextChapter.title);
                            }
                        }
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
                // Reaching here at an edge means the neighbour check above passed. The neighbour
                // renderer is created unless it exists, draws into nextBitmap, and the slots
                // rotate.
                if (currentLoader.isAtStart() && turnDirection == 2) {
                    preparePreviousLoader();
                    previousLoader.draw(nextCanvas, topOffset, previousChapter != null ? previousChapter.title : "");
                    shiftBackward();
                } else if (currentLoader.isAtEnd() && turnDirection == 1) {
                    prepareNextLoader();
                    nextLoader.draw(nextCanvas, topOffset, nextChapter != null ? nextChapter.title : "");
                    shiftForward();
                } else {
                    currentLoader.draw(nextCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                }
                // scrolling is set true, so the touch listener starts the animation in
                // turnDirection on finger up.
                pageView.setBitmaps(currentBitmap, nextBitmap);
                scrolling = true;
                pageView.onDragMove(e.getX(), e.getY(), e);
                int percent = currentLoader.getPercent();
                System.out.println("devuser read singleTap currentProgress=" + percent);
                // Past the middle of the chapter, the next chapter is prefetched; otherwise the
                // previous one is.
                if (percent > 50) {
                    cacheNextChapter();
                } else {
                    cachePreviousChapter();
                }
                return scrolling;
            } else {
                // 关闭菜单面板
                toggleMenu();
            }
            return true;
        }

        // 定义用户拖动时作何反应
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 拖动时，实现翻页动画
            if (!menuVisible) {
                // Only the first scroll event of a drag, while canTouch is true, prepares the
                // bitmaps and steps the renderer. canTouch is then false until finger up, fling or
                // turn end, so later events only move the page.
                if (canTouch) {
                    reachedFirstPage = false;
                    reachedLastPage = false;
                    touchDownX = e1.getX();
                    touchDownY = e1.getY();
                    pageView.abortScroll();
                    currentLoader.draw(currentCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                    try {
                        // 翻页，开始
                        if (pageView.onDragStart(touchDownX, touchDownY, e2)) {
                            currentLoader.previousPage();
                            turnDirection = 2;
                            if (currentLoader.isAtStart()) {
                                reachedFirstPage = true;
                                if (!hasPreviousChapter()) {
                                    showToast(R.string.book_firstpage_toast);
                                    return true;
                                }
                                if (!TextUtils.isEmpty(previousChapter.title)) {
                                    showToast(previousChapter.title);
                                }
                            }
                        } else {
                            currentLoader.nextPage();
                            turnDirection = 1;
                            if (currentLoader.isAtEnd()) {
                                reachedLastPage = true;
                                if (!hasNextChapter()) {
                                    showToast(R.string.book_lastpage_toast);
                                    return true;
                                }
                                if (!TextUtils.isEmpty(nextChapter.title)) {
                                    showToast(nextChapter.title);
                                }
                            }
                        }
                        if (currentLoader.isAtStart() && turnDirection == 2) {
                            preparePreviousLoader();
                            previousLoader.draw(nextCanvas, topOffset, previousChapter != null ? previousChapter.title : "");
                            shiftBackward();
                        } else if (currentLoader.isAtEnd() && turnDirection == 1) {
                            prepareNextLoader();
                            nextLoader.draw(nextCanvas, topOffset, nextChapter != null ? nextChapter.title : "");
                            shiftForward();
                        } else {
                            currentLoader.draw(nextCanvas, topOffset, currentChapter != null ? currentChapter.title : "");
                        }
                        if (currentLoader.getPercent() > 50) {
                            cacheNextChapter();
                        } else {
                            cachePreviousChapter();
                        }
                    } catch (Exception ex) {
                        return true;
                    }
                    pageView.setBitmaps(currentBitmap, nextBitmap);
                    canTouch = false;
                }
                // Every scroll event moves the page. The returned flag decides whether finger up
                // starts the animation.
                scrolling = pageView.onMove(touchDownX, e2);
                return scrolling;
            } else {
                toggleMenu();
            }
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 抬起手指时，若仍在快速滑动，继续执行翻页
            if (!menuVisible) {
                // Re-enables the drag setup for the next gesture. With neither edge flag set, the
                // fling's last event is passed to onMove, as in onScroll.
                canTouch = true;
                if (!reachedFirstPage && !reachedLastPage) {
                    if (turnDirection == 2 && reachedFirstPage) {
                        showToast(R.string.book_firstpage_toast);
                        scrolling = false;
                    } else if (turnDirection == 1 && reachedLastPage) {
                        scrolling = false;
                        showToast(R.string.book_lastpage_toast);
                    } else {
                        scrolling = pageView.onMove(touchDownX, e2);
                        return scrolling;
                    }
                }
            } else {
                toggleMenu();
            }
            return true;
        }
    }

    @Override
    public void onPageTurned() {
        // 当前页面翻页结束
        canTouch = true;
        if (turnDirection == 1) {
            try {
                currentLoader.previousPage();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        } else if (turnDirection == 2) {
            try {
                currentLoader.nextPage();
            } catch (IOException ex) {
                Logger.logError(ex);
            }
        }
    }

    /** 阅读页面触摸监听器 */
    View.OnTouchListener pageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view instanceof BasePageView) {
                // The detector must see the event first, because onScroll and onSingleTapUp set
                // scrolling and turnDirection, which startScroll below relies on.
                gestureDetector.onTouchEvent(event);
                // On finger up or cancel, touch is re-enabled, and the animation starts only if
                // the last gesture callback left scrolling true.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    canTouch = true;
                    if (scrolling) {
                        pageView.startScroll(turnDirection);
                    }
                }
            }
            return true;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        hideAllPanels();
        sendSaveMessage();
    }

    /**
     * Unlike toggleMenu, this hides the panels as INVISIBLE, so they keep their layout space.
     */
    private void hideAllPanels() {
        menuVisible = false;
        topPanel.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.GONE);
        fontLineSettingLayout.setVisibility(View.GONE);
        flipSettingLayout.setVisibility(View.GONE);
        settingGroup.clearCheck();
    }

    /**
     * Public entry that queues the same save as onPause.
     */
    public void saveProgress() {
        sendSaveMessage();
    }
    /**
     * Takes the end offset of the shown page as the bookmark and stores it on the chapter and in
     * savedOffset, then posts message 0. openBook later sets the position to this offset and calls
     * previousPage. The handler writes the preferences once its looper processes the message.
     */
    private void sendSaveMessage() {
        savedOffset = currentLoader.getEndOffset();
        currentChapter.setCacheState(savedOffset);
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = fontSizeIndex;
        msg.arg2 = savedOffset;
        saveHandler.sendMessage(msg);
    }
}

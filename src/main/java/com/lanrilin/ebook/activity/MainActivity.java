/*
 * Main screen with three bottom tabs: shop, shelf and settings. Each tab is backed by a fragment
 * created on its first selection and afterwards hidden or shown in the shared id_content
 * container. selectTab hides every existing fragment and greys every tab, then highlights the
 * chosen tab and adds or shows its fragment in one committed transaction. On create it opens tab 0
 * and requests storage permissions when write access is not granted. Leaving needs two back
 * presses within two seconds.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.fragment.BookShopFragment;
import com.lanrilin.ebook.fragment.BookshelfFragment;
import com.lanrilin.ebook.fragment.SettingsFragment;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Both storage permissions are requested together when the write permission alone is found
     * missing.
     */
    private static String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private BookShopFragment shopFragment;

    private BookshelfFragment bookSelfFragment;

    private SettingsFragment settingFragment;

    LinearLayout bookShopLayout;

    LinearLayout bookSelfLayout;

    LinearLayout settingLayout;

    ImageButton bookShopIcon;

    ImageButton bookSelfIcon;

    ImageButton settingIcon;

    TextView bookShopText;

    TextView bookSelfText;

    TextView settingText;

    /**
     * True means the next back press only warns. It is set back to true two seconds after each
     * warning.
     */
    private boolean firstBackPress = true;

    /**
     * Created on the main thread in onCreate, so the delayed reset in onBackPressed runs on that
     * thread.
     */
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.layout_main_activity);

        // Views must be bound before selectTab, which sets their images and colours.
        this.bindViews();
        this.selectTab(0);

        try {
            // The request uses request code 1. Any exception from the check or the request is
            // printed and otherwise ignored.
            if (ActivityCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,PERMISSIONS,1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        this.bookShopLayout = (LinearLayout) this.findViewById(R.id.book_shop_ll);
        this.bookSelfLayout = (LinearLayout) this.findViewById(R.id.book_self_ll);
        this.settingLayout = (LinearLayout) this.findViewById(R.id.setting_ll);

        this.bookShopLayout.setOnClickListener(this);
        this.bookSelfLayout.setOnClickListener(this);
        this.settingLayout.setOnClickListener(this);

        this.bookShopIcon = (ImageButton) this.findViewById(R.id.book_shop_ib);
        this.bookSelfIcon = (ImageButton) this.findViewById(R.id.book_self_ib);
        this.settingIcon = (ImageButton) this.findViewById(R.id.setting_ib);

        this.bookShopText = (TextView) this.findViewById(R.id.book_shop_tv);
        this.bookSelfText = (TextView) this.findViewById(R.id.book_self_tv);
        this.settingText = (TextView) this.findViewById(R.id.setting_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.book_shop_ll:
            this.selectTab(0);
            break;
        case R.id.book_self_ll:
            this.selectTab(1);
            break;
        case R.id.setting_ll:
            this.selectTab(2);
            break;
        }
    }

    /**
     * 选择底部tab
     * 
     * @param index
     */
    public void selectTab(int index) {
        // Example: the first selectTab(1) hides the shop fragment, greys all three tabs, colours
        // the shelf tab and adds a new BookshelfFragment. A later selectTab(0) hides that fragment
        // and shows the existing shop one. An index outside 0 to 2 leaves every fragment hidden
        // and every tab grey.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        this.resetTabColors();

        switch (index) {
        case 0:
            bookShopIcon.setImageResource(R.drawable.discover);
            bookShopText.setTextColor(this.getResources().getColor(R.color.tab_color_select));
            if (this.shopFragment == null) {
                this.shopFragment = new BookShopFragment();
                transaction.add(R.id.id_content, shopFragment);
            } else {
                transaction.show(shopFragment);
            }
            break;

        case 1:
            bookSelfIcon.setImageResource(R.drawable.myself);
            bookSelfText.setTextColor(this.getResources().getColor(R.color.tab_color_select));
            if (bookSelfFragment == null) {
                bookSelfFragment = new BookshelfFragment();
                transaction.add(R.id.id_content, bookSelfFragment);
            } else {
                transaction.show(bookSelfFragment);
            }
            break;

        case 2:
            settingIcon.setImageResource(R.drawable.setting);
            settingText.setTextColor(this.getResources().getColor(R.color.tab_color_select));
            if (settingFragment == null) {
                settingFragment = new SettingsFragment();
                transaction.add(R.id.id_content, settingFragment);
            } else {
                transaction.show(settingFragment);
            }
            break;
        }
        // A single commit applies the hides and the add or show together.
        transaction.commit();
    }

    /**
     * Skips null fragments, which belong to tabs never selected and so never added.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (shopFragment != null) {
            transaction.hide(shopFragment);
        }
        if (bookSelfFragment != null) {
            transaction.hide(bookSelfFragment);
        }
        if (settingFragment != null) {
            transaction.hide(settingFragment);
        }
    }

    /**
     * @函数功能: //恢复已经改变的颜色或背景 //注意在多个按钮实现点击触发相同事件时，一个按钮默认不选中其它按钮要选中，
     * 在事件处理最开始，需要将所有显示变为默认 //并且将点击的按钮颜色变化 //在button按钮中要注意修改imagebutton上面字的颜色
     * 直接在里面settextcolor
     */
    private void resetTabColors() {
        this.bookShopIcon.setImageResource(R.drawable.discover_gray);
        this.bookSelfIcon.setImageResource(R.drawable.myself_gray);
        this.settingIcon.setImageResource(R.drawable.setting_gray);

        this.bookShopText.setTextColor(this.getResources().getColor(R.color.tab_color));
        this.bookSelfText.setTextColor(this.getResources().getColor(R.color.tab_color));
        this.settingText.setTextColor(this.getResources().getColor(R.color.tab_color));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9 shows an interstitial; every other code is ignored.
        switch (requestCode) {
        case 9: {
            showInterstitialAd();
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s warns and schedules the reset. A second press at 1.5 s exits,
        // while one at 2.5 s finds the flag reset and only warns again.
        if (firstBackPress) {
            firstBackPress = false;
            showToast(R.string.please_press_toExit);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBackPress = true;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }
}

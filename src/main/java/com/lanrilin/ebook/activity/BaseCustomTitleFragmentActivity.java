/*
 * Abstract base that inflates a layout with a title bar and back button and puts one
 * subclass-supplied fragment into its container. onCreate runs initViews right after
 * setContentView, and initViews calls getTitleText and createFragment. Subclasses must therefore
 * have their data ready before calling super.onCreate.
 */
package com.lanrilin.ebook.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocoreader.ebook.R;

/**
 * Base Activity provides a title bar for hosted fragment.
 */
public abstract class BaseCustomTitleFragmentActivity extends BaseFragmentActivity {
    protected ImageView backButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_base_custom_title_activity);
        initViews();
    }

    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.title_back_iv);
        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText(getTitleText());
        backButton.setOnClickListener(createBackListener());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replace, not add, so a recreated activity still holds one fragment in the container.
        // commitAllowingStateLoss lets the commit proceed even after state has been saved.
        ft.replace(R.id.base_container, createFragment(), null);
        ft.commitAllowingStateLoss();
    }

    /**
     * The default back button just runs onBackPressed. Subclasses can override this to give the
     * button other behaviour.
     */
    protected View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseCustomTitleFragmentActivity.this.onBackPressed();
            }
        };
    }

    protected abstract String getTitleText();

    protected abstract Fragment createFragment();
}

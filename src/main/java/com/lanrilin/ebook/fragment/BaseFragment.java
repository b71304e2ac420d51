/*
 * Common base class for the app's fragments: it keeps the hosting activity, which must be a
 * BaseFragmentActivity, and forwards toast requests to it.
 */
package com.lanrilin.ebook.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanrilin.ebook.activity.BaseFragmentActivity;

public class BaseFragment extends Fragment {
    protected BaseFragmentActivity activity;
    
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        this.activity = (BaseFragmentActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // instance state is only saved up to API level 11
        if( Build.VERSION.SDK_INT <= 11 ){
            // Above that level the super call is skipped, so outState gets nothing from this
            // fragment or its superclass.
            super.onSaveInstanceState(outState);
        }
    }
    
    public void showToast(int resId) {
        // Does nothing until onAttach has set the activity.
        if (activity != null) {
            activity.showToast(resId);
        }
    }
    
    public void showToast(String msg) {
        if (activity != null) {
            activity.showToast(msg);
        }
    }
    
}

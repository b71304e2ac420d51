/*
 * FragmentActivity counterpart of BaseActivity, used by activities that host support-library
 * fragments, such as BaseCustomTitleFragmentActivity. It offers the same interstitial throttled
 * through the "SETTING_PRE" preferences, the same reused toast, and the same ActivityTracker and
 * Umeng analytics hooks in onResume, onPause and onDestroy.
 */
package com.lanrilin.ebook.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.util.ActivityTracker;
import com.lanrilin.ebook.util.PrefUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends FragmentActivity {
    /**
     * Reused by all three showToast overloads, so rapid messages overwrite each other rather than
     * stacking.
     */
    private Toast toast;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The elapsed time since the last stored show must exceed 60,000 ms. A show 90 s ago gives
     * 90,000, so a new ad is requested. A show 30 s ago gives 30,000, so nothing happens.
     */
    protected void showInterstitialAd() {
        long lastShowTime = PrefUtils.getLong(this, "SETTING_PRE",
                PrefUtils.UserPrefKeys.LAST_INTERSTITIAL_SHOW.key,
                PrefUtils.UserPrefKeys.LAST_INTERSTITIAL_SHOW.defaultValue);
        long now = System.currentTimeMillis();
        System.out.println("jdoe cool time=" + (now-lastShowTime));
        if (now - lastShowTime > 1 * 60 * 1000) { // one minute cool-down
            interstitialAd = new InterstitialAd(BaseFragmentActivity.this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interlude));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad arrives asynchronously. If the activity is finishing by then, the ad
                    // is dropped and no show time is written.
                    if (!isFinishing()) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            // The time is recorded only after an ad is really shown, so the
                            // cool-down counts from the last visible ad.
                            PrefUtils.putLong(BaseFragmentActivity.this, "SETTING_PRE",
                                    PrefUtils.UserPrefKeys.LAST_INTERSTITIAL_SHOW.key,
                                    System.currentTimeMillis());
                        }
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        ActivityTracker.register(this);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        ActivityTracker.unregister(this);
        super.onDestroy();
    }

    public void showToast(final int msg) {
        // Resolves a string resource id and then shows that text as a short toast.
        showToast(getString(msg));
    }

    public void showToast(final String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showToast(final String msg, int duration) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, duration);
        } else {
            toast.setText(msg);
            toast.setDuration(duration);
        }
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(Build.VERSION.SDK_INT <= 11){
            super.onSaveInstanceState(outState);
        }

    }
}

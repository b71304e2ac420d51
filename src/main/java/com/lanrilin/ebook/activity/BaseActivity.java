/*
 * Base for the app's plain activities: it adds a throttled full-screen interstitial ad, one
 * reusable toast, and lifecycle hooks that register the activity with ActivityTracker and report
 * page time to the Umeng analytics agent. A subclass calls showInterstitialAd when it wants an ad.
 * The last show time is stored in the "SETTING_PRE" preferences, so the one-minute cool-down holds
 * across activities and app restarts.
 */
package com.lanrilin.ebook.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.util.ActivityTracker;
import com.lanrilin.ebook.util.PrefUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity{
    /**
     * One toast is reused by every showToast call, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private InterstitialAd interstitialAd;
    /**
     * An interstitial is requested only when more than 60,000 ms have passed since the last
     * recorded show. For example, a show 45 s ago gives 45,000, which is not greater, so nothing
     * is loaded. The time is saved only when an ad is actually shown, so a load that fails or is
     * skipped does not start the cool-down.
     */
    protected void showInterstitialAd() {
        long lastShowTime = PrefUtils.getLong(this, "SETTING_PRE",
                PrefUtils.UserPrefKeys.LAST_INTERSTITIAL_SHOW.key,
                PrefUtils.UserPrefKeys.LAST_INTERSTITIAL_SHOW.defaultValue);
        long now = System.currentTimeMillis();
        System.out.println("jdoe cool time=" + (now-lastShowTime));
        if (now - lastShowTime > 1 * 60 * 1000) { // one minute cool-down
            interstitialAd = new InterstitialAd(BaseActivity.this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interlude));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Loading is asynchronous and the activity may be finishing by the time it
                    // completes; in that case the ad is not shown.
                    if (!isFinishing()) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            PrefUtils.putLong(BaseActivity.this, "SETTING_PRE",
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
        // The activity is registered on every resume and removed only in onDestroy.
        ActivityTracker.register(this);
        super.onResume();
        // This call is paired with MobclickAgent.onPause so the analytics library can open and
        // close this page's session.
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

/*
 * Supplies its base class with a title, the read_record string, and a content fragment: a
 * HomeFragment created once and reused. It also runs a closable banner ad, and a result with
 * request code 9 shows an interstitial.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.fragment.HomeFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EbookReadRecordActivity extends BaseCustomTitleFragmentActivity implements View.OnClickListener {

    HomeFragment recordFragment;

    AdView adView;

    ImageView adCloseImage;

    RelativeLayout admobBannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class sets no layout, so these ids resolve only if super.onCreate has already set
        // one that contains them.
        admobBannerLayout = (RelativeLayout) this.findViewById(R.id.admob_banner_rl);
        adCloseImage = (ImageView) this.findViewById(R.id.ad_close_iv);
        adCloseImage.setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);
        // Initiated a generic request to load it with an ad based on the current app state
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load the banner with the ad request.
        adView.loadAd(adRequest);
        // The banner container is shown only after a successful load; failures only log the error
        // code.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {
                System.out.println("dev load ad failed errorcode=" + errorcode);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                admobBannerLayout.setVisibility(View.VISIBLE);
                System.out.println("dev load ad success");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ad_close_iv: {
            // GONE also frees the banner's layout space. A later onAdLoaded call would make it
            // visible again.
            admobBannerLayout.setVisibility(View.GONE);
        }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the banner before the base teardown.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9 is handled; it shows an interstitial regardless of resultCode.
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
    protected String getTitleText() {
        return getString(R.string.read_record);
    }

    @Override
    protected Fragment createFragment() {
        // Creates the fragment lazily on the first call, so later calls return the same instance.
        if (recordFragment == null) {
            recordFragment = HomeFragment.newInstance();
        }
        return recordFragment;
    }
}

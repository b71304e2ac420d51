/*
 * Shows one category. The CategoryBean from the intent gives the title (its name) and the
 * CategoryFragment, and a banner ad with a close button is loaded alongside. The category must be
 * set before super.onCreate, because the base class calls getTitleText and createFragment inside
 * it. A result for request code 9 calls showInterstitialAd, which respects the one-minute
 * cool-down.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.bean.CategoryBean;
import com.lanrilin.ebook.fragment.CategoryFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EbookCategoryActivity extends BaseCustomTitleFragmentActivity implements View.OnClickListener
{
	CategoryBean category;
	CategoryFragment fragment;

    AdView adView;
    ImageView adCloseButton;
    RelativeLayout adBannerLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//set data
		if(getIntent() != null){
			// The category must be put in the intent under "intent_category_bean".
			category= getIntent().getParcelableExtra("intent_category_bean");
		}else{
			category= new CategoryBean();
		}

		super.onCreate(savedInstanceState);

        // These lookups come after super.onCreate, which set the content view that holds these
        // ids.
        adBannerLayout = (RelativeLayout) findViewById(R.id.admob_banner_rl);
        adCloseButton = (ImageView) findViewById(R.id.ad_close_iv);
        adCloseButton.setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The banner stays hidden until an ad actually loads. A failure only logs the
                // error code.
                adBannerLayout.setVisibility(View.VISIBLE);
                System.out.println("jdoe load ad success");
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                System.out.println("jdoe load ad failed errorcode=" + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_close_iv:
                // The close button hides the banner container. The AdView inside it keeps its ad
                // until onDestroy.
                adBannerLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

	@Override
	protected void onDestroy() {
		// The AdView is destroyed first, then the base class removes the activity from the
		// tracker.
		adView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 9 matches the request code used to open a book's detail page. resultCode and data
		// are not read.
		if (requestCode == 9) {
			showInterstitialAd();
		}
	}

	@Override
	protected String getTitleText() {
		return category.name;
	}

	@Override
	protected Fragment createFragment() {
		// The fragment is built once from the category and then reused.
		if(fragment == null){
			fragment = CategoryFragment.newInstance(category);
		}
		return fragment;
	}
}

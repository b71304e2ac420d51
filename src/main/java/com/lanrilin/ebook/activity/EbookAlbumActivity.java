/*
 * Shows one album. The EbookAlbum from the intent supplies the title (its type) and the
 * AlbumFragment, and a closable banner ad is loaded below. The album is read before super.onCreate
 * because the base class asks for the title and fragment during that call. Coming back from
 * request code 9 triggers the base class's throttled interstitial.
 */
package com.lanrilin.ebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.bean.EbookAlbum;
import com.lanrilin.ebook.fragment.AlbumFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EbookAlbumActivity extends BaseCustomTitleFragmentActivity implements View.OnClickListener
{
	EbookAlbum album;
	AlbumFragment fragment;

    AdView adView;
    ImageView adCloseButton;
    RelativeLayout adBannerLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//set data
		if(getIntent() != null){
			// The album must be put in the intent under "intent_ebook_album".
			album= getIntent().getParcelableExtra("intent_ebook_album");
		}else{
			album= new EbookAlbum();
		}

		super.onCreate(savedInstanceState);

        // These views are looked up only after super.onCreate has set the content view.
        adBannerLayout = (RelativeLayout) findViewById(R.id.admob_banner_rl);
        adCloseButton = (ImageView) findViewById(R.id.ad_close_iv);
        adCloseButton.setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The banner container becomes visible only once an ad has loaded, so a failed
                // load never reveals it.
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
                // Hides the whole banner area. Only a later onAdLoaded would show it again.
                adBannerLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

	@Override
	protected void onDestroy() {
		// The AdView is released before the activity is torn down.
		adView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 9 is the code EbookShelfAdapter uses to open a detail page. Any result code
		// leads to the interstitial check.
		if (requestCode == 9) {
			showInterstitialAd();
		}
	}

	@Override
	protected String getTitleText() {
		return album.type;
	}

	@Override
	protected Fragment createFragment() {
		// The fragment is created once and cached, so repeated calls return the same instance.
		if(fragment == null){
			fragment = AlbumFragment.newInstance(album);
		}
		return fragment;
	}
}

/*
 * Shows the app version and three rows that rate the app, share it or open the privacy screen.
 * onCreateView fills in the version text and sets this fragment as the click listener of all three
 * rows. onClick then picks the action from the id of the clicked view.
 */
package com.lanrilin.ebook.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.PrivacyActivity;
import com.lanrilin.ebook.util.ApkInstaller;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.DeviceInfo;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{

    LinearLayout rateLayout;
    LinearLayout shareLayout;
    LinearLayout privacyLayout;
    TextView  versionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.layout_setting_fragment, null);
        versionText = (TextView) convertView.findViewById(R.id.version_tv);
        // Shows the version name, while the other fragments send the version code in their
        // requests.
        versionText.setText(DeviceInfo.getVersionName(activity));
        rateLayout = (LinearLayout)convertView.findViewById(R.id.rate_app_ll);
        rateLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) convertView.findViewById(R.id.share_ll);
        shareLayout.setOnClickListener(this);
        privacyLayout = (LinearLayout) convertView.findViewById(R.id.privacy_ll);
        privacyLayout.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only the three rows have this listener here, so the default case does nothing.
        switch(v.getId()) {
            case R.id.rate_app_ll:
                // Opens the store page for this app's own package name.
                ApkInstaller.openMarketPage(activity, DeviceInfo.getPackageName(activity));
                break;
            case R.id.share_ll:
                AppUtils.shareApp(activity);
                break;
            case R.id.privacy_ll:
                // Starts the privacy screen from the fragment, with the activity as the intent's
                // context.
                startActivity(new Intent(activity, PrivacyActivity.class));
                break;
            default:
                break;
        }
    }

}

/*
 * Shop home screen. One request fetches the home data, which is flattened into a mixed list of
 * albums, category entries and marker strings shown in a RecyclerView. onCreateView wires the
 * search, share and retry views, shows the spinner and calls loadShop. parseResponse turns the
 * reply into that list or into an UpgradeInfo, and the callback sends each to onDataLoaded, to the
 * update dialog, or to onLoadError. setState switches between the spinner, the list and three
 * panels under no_net_layout, using the same numbers as AbstractListFragment, and a declined
 * forced update ends the app through restartApp.
 */
package com.lanrilin.ebook.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.MainActivity;
import com.lanrilin.ebook.activity.SearchActivity;
import com.lanrilin.ebook.adapter.EbookListAdapter2;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.HomeData;
import com.lanrilin.ebook.bean.UpgradeInfo;
import com.lanrilin.ebook.dialog.UpdateDialog;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.net.request.parser.DataParser;
import com.lanrilin.ebook.util.ActivityTracker;
import com.lanrilin.ebook.util.ApkInstaller;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.Base64Util;
import com.lanrilin.ebook.util.DeviceInfo;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public  class BookShopFragment  extends BaseFragment implements View.OnClickListener ,DataParser{
    protected View outNetView;
    protected View noNetView;
    protected View noDataView;
    
    protected View noNetLayout;
    
    protected TextView refreshButton;
    protected TextView retryButton;
    
    protected RelativeLayout loadingLayout = null;
    LinearLayout searchLayout;
    ImageView shareView;
    RecyclerView recyclerView;
    EbookListAdapter2 adapter;
    /**
     * Shared with the adapter; each successful load clears it and refills it in place.
     */
    List<Object> items=new ArrayList<Object>();   
    private boolean loading = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_shop_fragment, null);
        
        searchLayout = (LinearLayout) view.findViewById(R.id.search_ll);
        shareView=(ImageView) view.findViewById(R.id.share_iv);
        searchLayout.setOnClickListener(this);
        shareView.setOnClickListener(this);
        
        noNetLayout = view.findViewById(R.id.no_net_layout);

        loadingLayout = (RelativeLayout) view
                .findViewById(R.id.search_loading_layout);

        noNetLayout = view.findViewById(R.id.no_net_layout);
        noNetView = noNetLayout.findViewById(R.id.no_net_view);
        outNetView = noNetLayout.findViewById(R.id.out_net_view);
        noDataView = noNetLayout.findViewById(R.id.no_data_view);

        refreshButton = (TextView) noNetView.findViewById(R.id.setting_or_refresh);
        retryButton = (TextView) outNetView.findViewById(R.id.setting_or_retry);
        
        refreshButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        
        adapter=new EbookListAdapter2(activity, items);
        recyclerView=(RecyclerView) view.findViewById(R.id.main_rv);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The spinner stays until loadShop's callback chooses the list or a panel.
        setState(1);
        loadShop();
        return view;
    }
    
    
    /**
     * Sends the device id, package name and version code, wrapped like the album request: JSON,
     * then Base64, then URL-encoded UTF-8 in the single field data. Unlike the list fragments it
     * sends no page number and has no in-flight check.
     */
    private void loadShop(){
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_id", DeviceInfo.getAndroidId(activity)));
		params.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(activity)));
		params.add(new BasicNameValuePair("vercode", String.valueOf(DeviceInfo.getVersionCode(activity))));

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		try {
			nvps.add(new BasicNameValuePair("data", URLEncoder.encode(
					Base64Util.encode(AppUtils.paramsToJson(params).getBytes()), "utf-8")));
		} catch (Throwable e) {
		}

		HttpClient.getInstance(EbookApplication.getInstance()).request(EbookApplication.getInstance(), "http://api.example",
				"/ebook/home", false,nvps, new HttpClient.HttpCallback() {

					@Override
					public void onFailure(int curRequest) {
						onLoadError(curRequest);
					}

					@Override
					public void onSuccess(Object data) {
						if (data == null) {
							// A null result, which parseResponse gives when the reply cannot be
							// parsed, goes to the retry panel with the same code the failure
							// mapping sends to state 4.
							onLoadError(0x00011000);
							return;
						}
						// The parser returns either a list for a normal reply or an UpgradeInfo
						// for code 105; any other type is ignored and the spinner stays.
						if (data instanceof List) {
							onDataLoaded(data);
						} else if (data instanceof UpgradeInfo) {
							UpgradeInfo upgradeInfo = (UpgradeInfo) data;
							// An upgrade answer holds no shop, so the retry view takes the
							// spinner's place; a retry asks again.
							setState(4);
							// The dialog is built on the tracked current activity rather than this
							// fragment's activity, and it is skipped if no activity is tracked.
							if (ActivityTracker.getCurrentActivity() != null) {
								showUpdateDialog(ActivityTracker.getCurrentActivity(), upgradeInfo);
							}
						}
					}
					
				}, this);
    	
    }
	
    
    
    /**
     * Builds an update dialog from the server's upgrade info. When force is 0 the dialog can be
     * cancelled and shows only the log. Any other value makes it uncancellable, appends the
     * forced-update tip, and turns the cancel button into an exit through restartApp. In both
     * cases the OK button passes info.pkg to ApkInstaller.
     */
    public static void showUpdateDialog(final Context context,
			final UpgradeInfo info) {
		UpdateDialog.Builder builder = new UpdateDialog.Builder(context);
		builder.setTitle(R.string.update);
		if (info.force == 0) {
			builder.setCancelable(true);
			builder.setMessage(info.upgradeLog);
		} else {
			builder.setCancelable(false);
			builder.setMessage(info.upgradeLog
					+ "\n"
					+ context.getString(R.string.force_update_tip)
					+ "\n");
		}
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (info.force == 0) {
							dialog.dismiss();
						} else {
							// a forced update that was declined leaves the app
							dialog.dismiss();
							restartApp(context);
						}
					}
				});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApkInstaller.install(context, info.pkg);
					}
				});
		builder.create().show();
	}

    
    /**
     * Replaces the whole list, so a reload never duplicates entries; the list is shown even when
     * empty.
     */
    protected void onDataLoaded(Object data) {
    	loading = false;
		items.clear();
		items.addAll((List<Object>) data);
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
		setState(2);
    }
	
	/**
	 * Unlike AlbumFragment, a failure always hides the list: ERROR_NO_NETWORK shows the no-network
	 * panel and every other code shows the retry panel.
	 */
	protected void onLoadError(int curRequest) {
		loading = false;
            switch (curRequest) {
                case HttpClient.ERROR_NO_NETWORK:
                    setState(3);
                    break;
                case HttpClient.ERROR_REQUEST_FAILED:
                case 0x00011000:
                    setState(4);
                    break;
                default:
                    setState(4);
                    break;
            }
    }
	
	@Override
	public Object parseResponse(String rs) {
		List<Object> retData = new ArrayList<Object>();
        try {
            JSONObject obj = new JSONObject(rs);
            if (obj != null) {
                int code = obj.optInt("code");
                if (200 == code) {
                    HomeData homeData=new HomeData(obj);
                    if(!homeData.albums.isEmpty()){
                    	retData.addAll(homeData.albums);
                    }
                    
                    if(!homeData.categories.isEmpty()){
                    	retData.add("Category Head");
                    	retData.addAll(homeData.categories);
                    }
                    
                    // ad placeholders between the list entries
                    if(retData.size()>3){
                    	retData.add(1,"admob1");
                    	retData.add(3,"admob2");
                    }
                }else if(105==code){
                	return new UpgradeInfo(obj);
                }
            }
        } catch (Throwable t) {
            System.out.println("debug t="+t.getMessage());
            return null;
        }
        return retData;
	}
	
	/**
	 * Same numbering as AbstractListFragment.setState, with the RecyclerView in place of the list
	 * view; unknown values change nothing.
	 */
	public void setState(int state) {
        switch (state) {
            case 1://loading
                noNetLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            case 2://ready
                noNetLayout.setVisibility(View.GONE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                
                loadingLayout.setVisibility(View.GONE);
                break;
            case 3://noNetView
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.VISIBLE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 4://outNetView
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            case 5://noDataView
                noNetLayout.setVisibility(View.VISIBLE);
                noNetView.setVisibility(View.GONE);
                outNetView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    
    @Override
    public void onClick(View v) {
        // Both panel buttons show the spinner and repeat the whole home request.
        switch (v.getId()) {
            case R.id.share_iv:
            	AppUtils.shareApp(getActivity());
            	break;
            case R.id.setting_or_retry:
            case R.id.setting_or_refresh:
            	setState(1);
            	loadShop();
            	break;
            case R.id.search_ll:
            	MobclickAgent.onEvent(activity, "search_click");
     			startActivity(new Intent(activity, SearchActivity.class));
     			break;
            default:
                break;
        }
    }
    
  
    /**
     * Finishes the context when it is the MainActivity. On SDK levels above 7 it then opens the
     * home screen and kills this process, so the return is reached only on older levels, where the
     * package is restarted through ActivityManager instead.
     */
    public static boolean restartApp(Context context) {  
        if(context instanceof MainActivity) {  
            ((MainActivity)context).finish();  
        }  
        if(Build.VERSION.SDK_INT > 7) {  
            // go to the home screen, then end the process
            Intent intent = new Intent(Intent.ACTION_MAIN);  
            intent.addCategory(Intent.CATEGORY_HOME);  
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            context.startActivity(intent);  
            android.os.Process.killProcess(android.os.Process.myPid());     
            System.exit(0);
        } else {  
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
            am.restartPackage(context.getPackageName());  
        }  
        return true;  
    }  
}

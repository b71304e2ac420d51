/*
 * Shows the books of one album as an endless list, fetching one numbered page per request.
 * newInstance packs the album into the arguments, onCreate unpacks it, and the inherited
 * onCreateView starts the first loadData before this class creates the adapter over album.books.
 * Each successful page is appended to album.books and advances page. The loading flag stops a
 * second request from starting while one is out, and both callbacks clear it.
 */
package com.lanrilin.ebook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilin.ebook.adapter.EbookListAdapter;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.EbookAlbum;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.net.client.HttpClient;
import com.lanrilin.ebook.util.AppUtils;
import com.lanrilin.ebook.util.Base64Util;
import com.lanrilin.ebook.util.DeviceInfo;
import com.lanrilin.ebook.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumFragment extends AbstractListFragment {
	private boolean loading = false;
	/**
	 * Number of the next page to request; it starts at 1 and advances once per non-empty page.
	 */
	private int page = 1;
	private EbookListAdapter adapter;
	private static final String ALBUM = "intent_ebook_album";
	EbookAlbum album;
	private boolean hasData = false;

	public static AlbumFragment newInstance(EbookAlbum album) {
		AlbumFragment albumFragment = new AlbumFragment();
		Bundle args = new Bundle();
		args.putParcelable(ALBUM, album);
		albumFragment.setArguments(args);
		return albumFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		album = getArguments().getParcelable(ALBUM);
		// Every new fragment starts with an empty list, so pages are appended from page 1.
		album.books.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (album.books != null && album.books.size() > 0) {
			page += 1;
			hasData = true;
		}
		// The adapter shares the album.books list, which onDataLoaded keeps appending to.
		adapter = new EbookListAdapter(album.books, activity);
		listView.setAdapter(adapter);
		if (hasData) {
			setState(2);
		} else {
			setState(1);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	@Override
	protected void loadData() {
		// Guards against overlapping requests, for example a load-more that fires while the first
		// page is still loading.
		if (loading) {
			return;
		}
		loading = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_id", DeviceInfo.getAndroidId(activity)));
		params.add(new BasicNameValuePair("pkg", DeviceInfo.getPackageName(activity)));
		params.add(new BasicNameValuePair("vercode", String.valueOf(DeviceInfo.getVersionCode(activity))));
		params.add(new BasicNameValuePair("type", album.type));

		params.add(new BasicNameValuePair("page", String.valueOf(page)));

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		// The params become JSON, then Base64, then URL-encoded UTF-8, and are sent as the single
		// field data. If any of these steps throws, the request still goes out without that field.
		try {
			nvps.add(new BasicNameValuePair("data", URLEncoder.encode(
					Base64Util.encode(AppUtils.paramsToJson(params).getBytes()), "utf-8")));
		} catch (Throwable e) {
		}
		HttpClient.getInstance(EbookApplication.getInstance()).request(
				EbookApplication.getInstance(),
				"http://api.example",
				"/ebook/album", false,
				nvps, new HttpClient.HttpCallback() {

					@Override
					public void onFailure(int curRequest) {
						onLoadError(curRequest);
					}

					@Override
					public void onSuccess(Object data) {
						// A null result from the parser, for example a reply whose code is not
						// 200, is treated as a failed request.
						if (data == null) {
							onLoadError(HttpClient.ERROR_REQUEST_FAILED);
							return;
						}
						onDataLoaded(data);
					}
					
				}, this);
	}

	@Override
	public Object parseResponse(String rs) {
		List<EbookBean> albums = null;
		try {
			JSONObject obj = new JSONObject(rs);
			if (obj != null) {
				if (200 == obj.optInt("code")) {
					albums = new ArrayList<EbookBean>();
					JSONArray list = obj.optJSONArray("list");
					if (list != null) {
						int size = list.length();
						for (int i = 0; i < size; i++) {
							JSONObject book = list.optJSONObject(i);
							EbookBean ebookBean = new EbookBean(book);
							albums.add(ebookBean);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
		return albums;
	}

	@Override
	protected void onDataLoaded(Object data) {
		loading = false;
		List<EbookBean> mbooks = (List<EbookBean>) data;
		// An empty page marks the end of the list, and the no-data panel appears only if nothing
		// was loaded before. Otherwise the page is appended: if page 1 brings 20 books,
		// album.books grows to 20, page becomes 2 and the list is shown.
		if (mbooks.isEmpty()) {
			listView.onLoadFinished();
			if (adapter.isEmpty()) {
				setState(5);
			}
		} else {
			listView.hideFooter();
			page += 1;
			album.books.addAll(mbooks);
			adapter.setEbooks(album.books);
			adapter.notifyDataSetChanged();
			setState(2);
		}
	}

	@Override
	protected void onLoadError(int curRequest) {
		loading = false;
		listView.onLoadFinished();
		// Once books are showing, a failure leaves them on screen. Only an empty list falls back
		// to a panel: the no-network panel for ERROR_NO_NETWORK and the retry panel for every
		// other code.
		if (!adapter.isEmpty()) {
			setState(2);
		} else {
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
			}
		}
	}
}

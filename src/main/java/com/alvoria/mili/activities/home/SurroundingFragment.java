/*
 * A nearby list built on BrowseListFragment, with a header that shows a static map centred on
 * DiscoveryList's coordinate. The map bitmap and the URL it came from are static, so they outlive
 * each fragment instance and a new view shows the last map at once. onResume attaches the header,
 * registers for widget callbacks and redraws the map, and onPause unregisters, so callbacks arrive
 * only while the fragment is resumed. Tapping the map opens the circle list to pick an office.
 */
package com.alvoria.mili.activities.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapapi.utils.CoordinateConver;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.circle.CircleListActivity;
import com.alvoria.mili.adapters.BrowseNeighborAdapter;
import com.alvoria.mili.commons.logutils.KXLog;

import model.DiscoveryList;
import model.Global;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class SurroundingFragment extends BrowseListFragment implements
		WidgetListener {

	private View mMapHeader;
	private ImageView mMapImageView;
	static Bitmap mapImage;
	static String baidu_url;

	@Override
	public View findView(View v) {

		View listView = v.findViewById(R.id.list);
		v.findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		return listView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		mMapHeader = inflater.inflate(R.layout.nearby_header, null);
		mMapImageView = (ImageView) mMapHeader.findViewById(R.id.bmapView);
		// Shows the cached static bitmap at once; it is null until the first download succeeds.
		mMapImageView.setImageBitmap(mapImage);
		mMapHeader.findViewById(R.id.mapcover).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				KXLog.w("MapView Clicked!!");
				toSelectingPoi();
			}
			
		});

		return rootView;
	}

	@Override
	protected Class getAdapterClass() {
		return BrowseNeighborAdapter.class;
	}

	@Override
	protected WIDGET_UID getWidgetUid() {
		WIDGET_UID uid = new WIDGET_UID();
		uid.uid1 = 1;
		return uid;
	}

	@Override
	protected String getWidgetType() {
		return "model.DiscoveryList";
	}

	@Override
	public void onPause() {
		super.onPause();
		model_2.remove_listener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.setHeaderView(mMapHeader);
		model_2.add_listener(this);
		showmap();
	}

	void showmap() {
		int w = MiliApplication.getScreenWidthPixels();
		int h = getResources().getDimensionPixelSize(
				R.dimen.mapview_header_height);
		// Without a known coordinate nothing is fetched, and the current map stays.
		if (DiscoveryList.getHaveCoordinate()) {

			// Degrees become integer micro-degrees, truncated: 39.9151234 becomes 39915123.
			GeoPoint gpoint = new GeoPoint(
					(int) (DiscoveryList.getLatitude() * 1000000),
					(int) (DiscoveryList.getLontitude() * 1000000));

			// Convert GCJ-02 coordinates to Baidu's system before requesting the static map
			GeoPoint pt = CoordinateConver.fromGcjToBaidu(gpoint);
			// Converted back to degrees. x is latitude and y longitude, and the URL puts longitude
			// first, so lat 39.9 and lon 116.4 give center=116.4,39.9.
			double x = pt.getLatitudeE6() / 1E6;
			double y = pt.getLongitudeE6() / 1E6;

			String url = "http://api.map.baidu.com/staticimage?center=" + y
					+ "," + x + "&width=" + w + "&height=" + h + "&zoom=15";
			// A request goes out only when the URL has changed, so the same coordinate and size
			// reuse the cached bitmap. baidu_url is updated only after a successful decode, so a
			// failed fetch is tried again on the next showmap.
			if (baidu_url == null || !baidu_url.equals(url)) {
				final String fUrl = url;
				Global.getSharedInstance().http
						.get(url, new HttpQueueListener() {
							@Override
							public void http_callback(HttpQueue queue,
									HttpResult result, HttpParameter param,
									int type) {
								byte[] b = result.resultData;
								if (b != null) {
									Bitmap bmp = BitmapFactory.decodeByteArray(
											b, 0, b.length);
									// The view switches to the new bitmap before the old one is
									// recycled, so it never draws a recycled bitmap.
									if (bmp != null && mMapImageView != null) {
										Bitmap old = mapImage;
										baidu_url = fUrl;
										mapImage = bmp;
										mMapImageView.setImageBitmap(bmp);
										if (old != null && !old.isRecycled()) {
											old.recycle();
										}
									}
								}
							}

							@Override
							public void http_download_progress(int loaded,
									int total, HttpParameter param) {
							}

							@Override
							public void http_upload_progress(int loaded,
									int total, HttpParameter param) {
							}
						}, null, null, 0, false, false);
			}
		}
	}

	@Override
	public void stopRefresh() {
		if (mPullListView != null)
			mPullListView.onRefreshComplete();
	}

	@Override
	public void widgetCallback(Widget widget, int cat, int type, String extra, Object[] obj) {
		// Only the widget event with cat 0 and type 6 redraws the map; all others are ignored.
		if (cat == 0 && type == 6 ) {
			showmap();
		}
	}
	
	protected void toSelectingPoi( ){
		FragmentActivity context = getActivity();
		Intent intent = new Intent();
		intent.setClass(context, CircleListActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("type", "office");
		intent.putExtras(bundle);
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// under request code 100.
		startActivityForResult(intent, 100);
	}
}

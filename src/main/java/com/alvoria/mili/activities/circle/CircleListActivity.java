/*
 * Lets the user pick a circle near a map location and returns it to the caller as a "poi" result.
 * A map view and a list backed by the CircleList model share the screen. Location updates pass
 * coordinates into the model and, when forced, refresh it. A search hands off to
 * SearchCircleActivity and closes this screen, while tapping a row saves it to preferences and
 * finishes with RESULT_OK. The map and location listeners are attached in onStart and detached in
 * onStop, and the static self lets inner listeners reach the activity.
 */
package com.alvoria.mili.activities.circle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.activities.map.MyMapView;
import com.alvoria.mili.activities.map.MyMapViewListener;
import com.alvoria.mili.adapters.CircleAdapter;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;

import java.io.Serializable;

import location.LocationData;
import location.LocationListener;

import model.CircleList;
import model.Global;
import model.WIDGET_UID;

@SuppressLint("WorldWriteableFiles") 
public class CircleListActivity extends SimpleActivity implements MyMapViewListener, ICircleCreate, LocationListener {

	/**
	 * Starts the picker for a result with request code 100. The empty bundle gives onCreate extras
	 * to read, so its "type" lookup returns null.
	 */
	public static void choosePoiWithoutType(Activity parent) {
		Intent intent = new Intent();
		intent.setClass(parent, CircleListActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		parent.startActivityForResult(intent, 100);
	}

	MyMapView mMapView = null;
	/**
	 * Points at the current instance for the anonymous listeners, and is cleared in onDestroy.
	 */
	private static CircleListActivity self;
	
	public View map_circle_create_circle;
    private Button map_circle_search_btn;
    private EditText map_circle_search_et;
	/**
	 * Passes the keyword, the map center and the location error code to the search screen, then
	 * closes this picker so the search screen takes its place.
	 */
	private void findPoi(LocationData location, String keyword) {
		SearchCircleActivity.launch(CircleListActivity.this,keyword,location.longitude,location.latitude,location.error_code);
		finish();
	}

	@Override
	public void LocationChanged(LocationData location) {

		// Error code 1 shows the location prompt. INVISIBLE, unlike GONE, keeps the prompt's space
		// in the layout.
		findViewById(R.id.lbs_prompt).setVisibility(location.error_code == 1?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Turns true once a forced refresh has run. After that, Back and the title back button leave
	 * through back().
	 */
	boolean use_force;
	String searchText;
	
	@Override
	public void LocationChanged(LocationData location,boolean use_force) {
		if(model_2 != null)
		{
			if(searchText==null || searchText.equals("")){
				((CircleList)model_2).setCoordinate(location.longitude, location.latitude,searchText, location.error_code);
			}
			else{
				((CircleList)model_2).setCoordinate(location.longitude, location.latitude,null, location.error_code);
			}
			// Only a forced update refreshes the model and sets use_force, which changes how Back
			// exits.
			if(use_force)
			{
				model_2.refresh(hashCode());
				this.use_force = use_force;
			}
		}
	}
	public void autoGeoClicked(View view) {
		mMapView.autoAnimtoLocation();
	}
	/**
	 * The result stays RESULT_CANCELED, so the caller gets no poi. It gets only use_force and,
	 * when that is set, the latitude and longitude of the map center.
	 */
	void back() {
		Intent data = new Intent();
		data.putExtra("use_force", use_force);
		if(use_force)
		{
			LocationData location = mMapView.getCenterGeo();
		    data.putExtra("latitude", location.latitude);  
		    data.putExtra("longitude", location.longitude);  
	    }
		//返回值  
		setResult(RESULT_CANCELED, data); 
		finish();
	}
	@Override
	public void changeCreateViewState(boolean show) {
		map_circle_create_circle.setVisibility(show?View.VISIBLE:View.GONE);
		if(!show){
			hasHeader = false;
			listView.removeHeaderView(map_circle_create_circle);
		}
		else{
			if(!hasHeader){
				listView.addHeaderView(map_circle_create_circle);
			}
			hasHeader = true;
		}
	}
	@Override
	protected void initTitleBar() 
	{
		mTitleBar.setCenterText("选择圈子");
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener()
		{

			public void onLeftButtonClick()
			{
				if (use_force) 
	    		    back();
	    		else
	    		{
	    		    setResult(Activity.RESULT_CANCELED);
	    		    finish();
	    		}
			}
			
			public void onRightButtonClick() 
			{
			}

			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) 
			{
			}
		});
	}
	/**
	 * Starts true because onCreate adds the create row as a header.
	 */
	private boolean hasHeader = true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_circle_list);
		self = this;
		mMapView = (MyMapView)findViewById(R.id.map);
		mMapView.setLongClickable(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.refresh();
		
		
		
		map_circle_search_et = (EditText)findViewById(R.id.map_circle_search_et);
		
		map_circle_search_btn = (Button)findViewById(R.id.map_circle_search_btn);
		
		map_circle_search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchText = map_circle_search_et.getText().toString();
				if(searchText!=null && !searchText.equals("")){
					findPoi(mMapView.getCenterGeo(),searchText);
				}
				else{
					CustomToast.showToast("请输入搜索内容", false, false);
				}
			}
		});
		WIDGET_UID uid = new WIDGET_UID();
		uid.sid1 = getIntent().getExtras().getString("type");
		initWith("model.CircleList", uid, CircleAdapter.class);
		// The create-circle row is inflated hidden and added as a list header.
		// changeCreateViewState later shows it or removes it.
		map_circle_create_circle = getLayoutInflater().inflate(R.layout.layout_create_circle, null);
		map_circle_create_circle.setVisibility(View.GONE);
		listView.addHeaderView(map_circle_create_circle);
		//circle item点击监听
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				 // With the create row attached, list position 2 is item 0. Without it, position 1
				 // is item 0 (1 - 2 + 1).
				 int position = pos - 2;  //header和footer的原因
					if(!hasHeader){
						position++;
					}
					Object o = adapter.getItemJson(position);
					if (o != null) {
						// The old "last" choice moves to "previous", so the two most recent picks
						// are kept.
						SharedPreferences preferences = self.getSharedPreferences("circlelist",Context.MODE_PRIVATE);
						String last = preferences.getString("last", "");
						preferences.edit().putString("previous", last).putString("last", o.toString()).commit();
						
						Intent data = new Intent();
						data.putExtra("poi", (Serializable)o);
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				
			}
		});
		
		map_circle_create_circle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(self,CreateOrUpdateCircleActivity.class);
				i.putExtra("type", "create");
				self.startActivity(i);
			}
		});
		if(model_2 != null)
		{
			Log.i("CircleListActivity", "model");
			((CircleList)model_2).setContext(self);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through back() only after a forced refresh; otherwise the default handling
			// applies.
			if (use_force) {
				back();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
        // Passing true forces a refresh around the current map center on every resume.
        LocationChanged(mMapView.getCenterGeo(),true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMapView.listener = this;
		mMapView.start();
		// Pairs with the removal in onStop, so location callbacks arrive only between onStart and
		// onStop.
		Global.getSharedInstance().locationService.addListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Global.getSharedInstance().locationService.removeListener(this);
		mMapView.stop();
		// Detached on stop and reattached in onStart.
		mMapView.listener = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static only if it still points here, so a newer instance's reference survives
		// this one's teardown.
		if (self == this)
			self = null;
	}

}

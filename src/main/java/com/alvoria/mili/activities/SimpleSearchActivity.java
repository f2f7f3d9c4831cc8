/*
 * Base class for a searchable list screen backed by a SimpleSearchList widget. initWith creates
 * the widget, finds the list under R.id.list (pull-to-refresh or plain) and stores the adapter
 * class. onResume builds the adapter by reflection and routes the keyboard Done action to
 * onSearch, while onStop saves the first visible position and tears the adapter down. onSearch
 * passes the typed keywords to the widget, and starting a touch scroll on the list hides the soft
 * keyboard.
 */
package com.alvoria.mili.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.TimerHelper;

import model.Global;
import model.ObjectList;
import model.SimpleSearchList;
import model.WIDGET_UID;

public class SimpleSearchActivity extends MiliBaseActivity implements AbsListView.OnScrollListener {
	
	protected ListView table;
	protected SimpleSearchList model_2;
	Class<SimpleAdapter> adapterClass;
	protected SimpleAdapter adapter;
	/**
	 * Starts at 0 until onStop saves a position; onSearch sets it to -1.
	 */
	protected int position;
	protected PullToRefreshListView mPullToRefreshListView;

	public void initWith(String widget, WIDGET_UID wid, Class class1)
	{
		model_2 = (SimpleSearchList)Global.getSharedInstance().manager.create_widget(widget, wid);
		View view = findViewById(R.id.list);
		if(view instanceof PullToRefreshListView){
			mPullToRefreshListView = (PullToRefreshListView) view;
			table = mPullToRefreshListView.getRefreshableView();
			// Set a listener to be invoked when the list should be refreshed.
			mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					KXLog.w("%s start refreshing...", adapter);
				}
			});
			mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
				}
			});
			// Scroll events from either kind of list reach onScrollStateChanged.
			mPullToRefreshListView.setOnScrollListener(this);
		}else{
			table = (ListView)view;
			table.setOnScrollListener(this);
		}
		adapterClass = class1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		model_2.release();
		model_2 = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Needs a (Context, ObjectList, PullToRefreshListView) constructor. For a plain list,
			// mPullToRefreshListView is null and is passed as null.
			adapter = adapterClass.getConstructor(new Class[]{Context.class,ObjectList.class,PullToRefreshListView.class}).newInstance(this, model_2, mPullToRefreshListView);
		} catch (Exception e) {
		}
		
		adapter.seq(new int[]{hashCode()});
		table.setAdapter(adapter);
		adapter.setFirstPosition(table, position);
		
		// The editor listener is set again on every resume and replaces the previous one.
		EditText editText = (EditText)findViewById(R.id.search_text);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	onSearch(v);
			        handled = true;
			    }
			    return handled;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved so the next onResume restores the scroll point. The hashCode-tagged timers and
		// queries are cancelled after the adapter is released.
		position = adapter.getFirstPosition(table);
		table.setAdapter(null);
		adapter.dealloc();
		adapter = null;
		int[] seq = new int[]{hashCode()};
		TimerHelper.cancelWithSeqs(seq);
		QueryQueueHelper.cancelWithSeqs(seq);
	}
	
	public void setAdapterClass(Class class1)
	{
		adapterClass = class1;
		if(adapter != null){
			position = adapter.getFirstPosition(table);
			table.setAdapter(null);
			adapter.dealloc();
			adapter = null;
	
			int[] seq = new int[]{hashCode()};
			TimerHelper.cancelWithSeqs(seq);
			QueryQueueHelper.cancelWithSeqs(seq);
	
			try {
				// Unlike onResume, this looks up the two-argument (Context, ObjectList)
				// constructor, so the adapter class needs that constructor too in order to be
				// swapped in here.
				adapter = adapterClass.getConstructor(new Class[]{Context.class,ObjectList.class}).newInstance(this, model_2);
			} catch (Exception e) {
			}
			
			adapter.seq(new int[]{hashCode()});
			table.setAdapter(adapter);
			adapter.setFirstPosition(table, position);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the start of a finger drag hides the keyboard; flings and idle states leave it
		// open.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			AppUtils.hideInputMethod(this);
		}
	}

	public void onSearch(View view)
	{
		AppUtils.hideInputMethod(this);
		
		// The position is reset even when the box is empty. An empty search leaves the current
		// keywords and list unchanged, while a non-empty one sets new keywords and passes -1 to
		// setFirstPosition.
		position = -1;
		EditText editText = (EditText)findViewById(R.id.search_text);
		String key = editText.getText().toString();
		if(!TextUtils.isEmpty(key)){
			model_2.setKeywords(key);
			adapter.setFirstPosition(table, position);
		}
	}
	
}

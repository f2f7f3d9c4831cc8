/*
 * Base class for list or grid screens backed by a SimpleList widget. After setting its content
 * view, a subclass calls initWith. That creates the widget, finds a pull-to-refresh list, a
 * pull-to-refresh grid or a plain list, and stores the adapter class. onResume builds the adapter
 * by reflection and onStop tears it down, keeping the first visible position in between so the
 * scroll point survives a stop and restart. setAdapterClass swaps adapters in place with the same
 * save-and-restore steps, and timers and queued queries tagged with this activity's hashCode are
 * cancelled along with each adapter.
 */
package com.alvoria.mili.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.view.TitleBar;

import model.Global;
import model.ObjectList;
import model.SimpleList;
import model.WIDGET_UID;

public abstract class SimpleActivity extends MiliBaseActivity {
	
	protected ListView listView;
	protected GridView gridView;
	protected TitleBar mTitleBar;
	protected SimpleList model_2;
	Class<SimpleAdapter> adapterClass;
	protected SimpleAdapter adapter;
	/**
	 * Stays -1 until an adapter is torn down and its first visible position is saved. Each new
	 * adapter receives it through setFirstPosition.
	 */
	protected int position = -1;
	protected PullToRefreshListView mPullToRefreshListView;
	protected PullToRefreshGridView mPullToRefreshGridView;

	/**
	 * initWith calls this right after creating mTitleBar, but only for the pull-to-refresh list or
	 * grid layouts; with a plain list, mTitleBar stays null and this is not called.
	 */
	protected abstract void initTitleBar();

	public void initWith(String widget, WIDGET_UID wid, Class class1)
	{
		// The cast requires the widget name to create a SimpleList.
		model_2 = (SimpleList)Global.getSharedInstance().manager.create_widget(widget, wid);
		View view = findViewById(R.id.list);
		if(view instanceof PullToRefreshListView){
			mPullToRefreshListView = (PullToRefreshListView) view;
			listView = mPullToRefreshListView.getRefreshableView();
			// Set a listener to be invoked when the list should be refreshed.
			mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				}
			});
			mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
				}
			});
			mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
			initTitleBar();
		}else{
			// When R.id.list is not a pull-to-refresh list, the grid id is tried next. Whatever
			// that finds, if it is not a pull-to-refresh grid, is cast to ListView, so the layout
			// must hold one of the three kinds.
			view = findViewById(R.id.grid);
			if(view instanceof PullToRefreshGridView){
				mPullToRefreshGridView = (PullToRefreshGridView) view;
				gridView = mPullToRefreshGridView.getRefreshableView();
				// Set a listener to be invoked when the list should be refreshed.
				mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					}
				});
				mPullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});
				mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
				initTitleBar();
			}else{
				listView = (ListView)view;
			}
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
			if(listView != null){
				// The adapter class needs a public constructor taking exactly (Context,
				// ObjectList, PullToRefreshListView). If the lookup or call throws, the exception
				// is only printed and the view gets no adapter.
				adapter = adapterClass.getConstructor(new Class[]{Context.class,ObjectList.class,PullToRefreshListView.class}).newInstance(this, model_2, mPullToRefreshListView);
				// The hashCode tag ties this adapter's work to the cancel calls in onStop and
				// setAdapterClass.
				adapter.seq(new int[]{hashCode()});
				listView.setAdapter(adapter);
				adapter.setFirstPosition(listView, position);
			}else if(gridView != null){
				adapter = adapterClass.getConstructor(new Class[]{Context.class,ObjectList.class,PullToRefreshGridView.class}).newInstance(this, model_2, mPullToRefreshGridView);
				adapter.seq(new int[]{hashCode()});
				gridView.setAdapter(adapter);
				adapter.setFirstPosition(gridView, position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		try { 
			if(listView != null){
				// Saved before detaching so the next onResume can scroll back to the same item.
				position = adapter.getFirstPosition(listView);
				listView.setAdapter(null);
			}else if(gridView != null){
				position = adapter.getFirstPosition(gridView);
				gridView.setAdapter(null);
			}
			adapter.dealloc();
			adapter = null;
			int[] seq = new int[]{hashCode()};
			TimerHelper.cancelWithSeqs(seq);
			QueryQueueHelper.cancelWithSeqs(seq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With no live adapter, this only stores the class for the next onResume. Otherwise it
	 * rebuilds the adapter at once, using the same position-preserving teardown as onStop.
	 */
	public void setAdapterClass(Class class1)
	{
		adapterClass = class1;
		if(adapter != null){
			if(listView != null){
				position = adapter.getFirstPosition(listView);
				listView.setAdapter(null);
			}else if(gridView != null){
				position = adapter.getFirstPosition(gridView);
				gridView.setAdapter(null);
			}
			adapter.dealloc();
			adapter = null;
			int[] seq = new int[]{hashCode()};
			TimerHelper.cancelWithSeqs(seq);
			QueryQueueHelper.cancelWithSeqs(seq);
			
			// Uses the same per-view constructor signatures as onResume, so one adapter class
			// works for both paths.
			if(listView != null){
				try {
					adapter = adapterClass.getConstructor(new Class[]{Context.class,ObjectList.class,PullToRefreshListView.class}).newInstance(this, model_2, mPullToRefreshListView);
				} catch (Exception e) {
				}
				
				adapter.seq(new int[]{hashCode()});
				listView.setAdapter(adapter);
				adapter.setFirstPosition(listView, position);
			}else if(gridView != null){
				try {
					adapter = adapterClass.getConstructor(new Class[]{Context.class,ObjectList.class,PullToRefreshGridView.class}).newInstance(this, model_2, mPullToRefreshGridView);
				} catch (Exception e) {
				}
				adapter.seq(new int[]{hashCode()});
				gridView.setAdapter(adapter);
				adapter.setFirstPosition(gridView, position);
			}
		}
	}
}

/*
 * Shows a browse page as a pull-to-refresh list backed by a DiscoveryList widget with uid1 set to
 * 6 and filled through BrowseSecKillAdapter; the base class builds and binds the model and adapter
 * from these getters. When a refresh ends only the list widget is completed, and each start
 * reports a page-view analytics event.
 */
package com.alvoria.mili.activities.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.mili.R;
import com.alvoria.mili.adapters.BrowseSecKillAdapter;
import com.umeng.analytics.MobclickAgent;

import model.WIDGET_UID;

public class FlashDealFragment extends BrowseListFragment {

	@Override
	public void stopRefresh() {
		if (mPullListView != null)
			mPullListView.onRefreshComplete();
	}

	@Override
	public View findView(View container) {
		View view = container.findViewById(R.id.list);
		container.findViewById(R.id.list_container)
				.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	protected Class getAdapterClass() {
		return BrowseSecKillAdapter.class;
	}

	@Override
	protected String getWidgetType() {
		return "model.DiscoveryList";
	}

	@Override
	protected WIDGET_UID getWidgetUid() {
		WIDGET_UID w = new WIDGET_UID();
		w.uid1 = 6;
		return w;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Adds nothing to the base view setup.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MobclickAgent.onEvent(getActivity(), "discovery_seckill_pv");
	}

}

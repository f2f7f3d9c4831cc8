/*
 * Shows a browse page as a pull-to-refresh list backed by a DiscoveryList widget with uid1 set to
 * 12 and filled through BrowseNewAdapter; the base class builds the model and the adapter from
 * these getters. Each start reports a page-view analytics event.
 */
package com.alvoria.mili.activities.home;

import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.adapters.BrowseNewAdapter;
import com.umeng.analytics.MobclickAgent;

import model.WIDGET_UID;

public class BrandNewFragment extends BrowseListFragment {


	@Override
	public void stopRefresh() {
		// Only the list widget is completed, matching the list view that findView returns.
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
		return BrowseNewAdapter.class;
	}

	@Override
	protected String getWidgetType() {
		return "model.DiscoveryList";
	}

	@Override
	protected WIDGET_UID getWidgetUid() {
		WIDGET_UID w = new WIDGET_UID();
		w.uid1 = 12;
		return w;
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MobclickAgent.onEvent(getActivity(), "discovery_latest_pv");
	}

}

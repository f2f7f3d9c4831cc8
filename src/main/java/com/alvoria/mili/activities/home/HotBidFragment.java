/*
 * Shows a browse page as a pull-to-refresh grid backed by a DiscoveryList widget with uid1 set to
 * 3 and filled through BrowseHotAdapter. Because findView returns a grid, the base class switches
 * to Grid mode, so refresh and the adapter use the grid widget.
 */
package com.alvoria.mili.activities.home;

import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.adapters.BrowseHotAdapter;
import com.umeng.analytics.MobclickAgent;

import model.WIDGET_UID;

public class HotBidFragment extends BrowseListFragment {

	

	@Override
	public void stopRefresh() {
		if (mPullGridView != null)
			mPullGridView.onRefreshComplete();
	}

	@Override
	public View findView(View container) {
	    View view = container.findViewById(R.id.grid);
	    container.findViewById(R.id.grid_container)
		.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	protected Class getAdapterClass() {
		return BrowseHotAdapter.class;
	}

	@Override
	protected String getWidgetType() {
		return "model.DiscoveryList";
	}

	@Override
	protected WIDGET_UID getWidgetUid() {
		WIDGET_UID w = new WIDGET_UID();
		w.uid1 = 3;
		return w;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the banner auto cycling that showBanner may have started; pageView is null if no
		// banner was ever shown.
		if (pageView != null)
			pageView.stopAdvCycle();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MobclickAgent.onEvent(getActivity(), "discovery_hotest_pv");
	}
}

/*
 * Sets up the shared BrowseListFragment for one list. It finds the pull list in the inflated
 * layout, uses BrowseAdapter, and names its data by a WIDGET_UID with uid1 set to 11 and the
 * widget type model.DiscoveryList.
 */
package com.alvoria.mili.activities.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.mili.R;
import com.alvoria.mili.adapters.BrowseAdapter;
import com.umeng.analytics.MobclickAgent;

import model.WIDGET_UID;

public class SuccessDealFramgent extends BrowseListFragment {

	@Override
	public View findView(View view) {

		View listView = view.findViewById(R.id.list);
		view.findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		return listView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void stopRefresh() {
		if (mPullListView != null)
			mPullListView.onRefreshComplete();
	}

	@Override
	protected Class getAdapterClass() {
		return BrowseAdapter.class;
	}

	@Override
	protected WIDGET_UID getWidgetUid() {
		// Only uid1 is set; the other fields keep whatever WIDGET_UID starts with.
		WIDGET_UID uid = new WIDGET_UID();
		uid.uid1 = 11;
		return uid;
	}

	@Override
	protected String getWidgetType() {
		return "model.DiscoveryList";
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Sent on every onStart, so each return to this screen counts as another page view.
		MobclickAgent.onEvent(getActivity(), "discovery_deal_pv");
	}
}

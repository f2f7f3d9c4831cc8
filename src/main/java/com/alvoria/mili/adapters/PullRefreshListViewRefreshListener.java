/*
 * Forwards a list's pull-to-refresh event to the adapter's onRefreshListView, so the reload logic
 * stays in SimpleAdapter.
 */
package com.alvoria.mili.adapters;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullRefreshListViewRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
    
    SimpleAdapter adapter;
    
    public PullRefreshListViewRefreshListener(SimpleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // With a null adapter the pull does nothing here.
        if (adapter != null) {
            adapter.onRefreshListView(refreshView);
        }
    }
    
}

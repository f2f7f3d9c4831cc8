/*
 * Forwards a grid's pull-to-refresh event to the adapter's onRefreshGridView, so the reload logic
 * stays in SimpleAdapter.
 */
package com.alvoria.mili.adapters;

import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullRefreshGridViewRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView> {
    
    SimpleAdapter adapter;
    
    public PullRefreshGridViewRefreshListener(SimpleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        // With a null adapter the pull does nothing here.
        if (adapter != null) {
            adapter.onRefreshGridView(refreshView);
        }
    }
    
}

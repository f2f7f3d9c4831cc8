/*
 * Shows the message grid fed by the shared notification widget, or a placeholder asking the user
 * to log in when the account has no access token. The activity registers with the notification
 * widget in onCreate and unregisters in onDestroy. Pulling the grid asks the widget to refresh,
 * and the widget's callbacks end the pull animation and redraw the grid.
 */
package com.alvoria.mili.activities.msgCenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.adapters.MessageGridViewAdapter;
import com.alvoria.mili.view.TitleBar;

import model.Global;
import model.Widget;
import model.WidgetListener;

public class MessageCenterActivity extends MiliBaseActivity implements WidgetListener {
	protected TitleBar mTitleBar;

	View unlogin;

	protected void initTitleBar() {

		mTitleBar.setCenterText(R.string.message);

		mTitleBar.hideLeft();
		mTitleBar.hideRight();

	}

	public void login_clicked(View view) {
		MiliApplication.showLogin(this);
	}

	MessageGridViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		initTitleBar();

		adapter = new MessageGridViewAdapter(this);
		PullToRefreshGridView view = (PullToRefreshGridView) findViewById(R.id.message_gridView);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// hashCode() here is the anonymous listener's own, not the activity's, because the
				// call sits inside the inner class.
				Global.getSharedInstance().notification.refresh(hashCode());
			}
		});
		view.setAdapter(adapter);
		Global.getSharedInstance().notification.add_listener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Global.getSharedInstance().notification.remove_listener(this);
	}

	@Override
	protected void onResume() {
		// Checked on each resume, so a login or logout made elsewhere shows on return. While
		// logged out, the placeholder is inflated once and laid over the hidden grid; once a token
		// exists, it is removed and the grid is shown again.
		if (Global.getSharedInstance().getAccount().getAccess_token() == null) {
			if (unlogin == null) {
				unlogin = LayoutInflater.from(this).inflate(R.layout.activity_unlogin, null);
				TitleBar bar = new TitleBar(this, unlogin.findViewById(R.id.title_bar));
				bar.hideLeft();
				bar.hideRight();

				bar.setCenterText("米粒");

				((ViewGroup) findViewById(R.id.message_center_layout)).addView(unlogin);
				unlogin.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				findViewById(R.id.message_gridView).setVisibility(View.INVISIBLE);
			}
		} else {
			if (unlogin != null) {
				findViewById(R.id.message_gridView).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.message_center_layout)).removeView(unlogin);
				unlogin = null;
			}

		}
		super.onResume();
	}

	@Override
	public void widgetCallback(Widget widget, int method, int id, String ret, Object[] result) {
		// Callbacks from other widgets are ignored. Every notification callback ends the pull
		// animation, but only method 0 reloads the grid.
		if (widget == Global.getSharedInstance().notification) {
			((PullToRefreshGridView) findViewById(R.id.message_gridView)).onRefreshComplete();

			if (method == 0) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

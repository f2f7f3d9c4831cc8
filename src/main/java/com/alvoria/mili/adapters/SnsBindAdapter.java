/*
 * Lists linked social accounts with their bound state in a pull-to-refresh list, and opens
 * InviteFriendsListActivity for a tapped account. SimpleAdapter's list constructor provides
 * refresh and paging. This subclass fills each row's name, logo and bound label, and picks a
 * rounded background from the row's cellStatus.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.InviteFriendsListActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

/**
 * 新增绑定账号adapter
 */
public class SnsBindAdapter extends SimpleAdapter {

	/**
	 * Kept for the colour lookups in cellForRow.
	 */
	private Context context;
	
	public SnsBindAdapter(final Context context, ObjectList model, PullToRefreshListView refreshView) {
		super(context, model, refreshView);
		this.context = context;
		hide_footer_view = true;
		refreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes position minus one to getItemJson; a null result, as for header or status
				// rows, is ignored.
				Object json = getItemJson(position-1);
				if (json != null) {
					InviteFriendsListActivity.setBarLayoutGone(false);
					Intent intent = InviteFriendsListActivity.launch(context, json);
					context.startActivity(intent);
				}
			}
		});
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			Object json, int cellStatus) {
		View cell = null;
		SnsBindHolder holder = null;
		
		if (convertView == null) {
			holder = new SnsBindHolder();
			cell = mInflater.inflate(R.layout.sns_account_list_cell, null);
			holder.logo = (URLImageView) cell.findViewById(R.id.sns_account_list_pic);
			holder.name = (TextView) cell.findViewById(R.id.sns_account_list_name);
			holder.isBind = (TextView) cell.findViewById(R.id.sns_account_list_bind_text);
			holder.bg = cell.findViewById(R.id.sns_account_list_bg);
			cell.setTag(holder);
		} else {
			holder = (SnsBindHolder) convertView.getTag();
			cell = convertView;
		}
		
		// cellStatus comes from getStatusForRow: a lone row gets the single background, and the
		// first and last rows get the top and bottom pieces.
		if (cellStatus == SimpleAdapter.POSITION_FIRST) {
			holder.bg.setBackgroundResource(R.drawable.global_listbg1_top);
		} else if (cellStatus == SimpleAdapter.POSITION_LAST) {
			holder.bg.setBackgroundResource(R.drawable.global_listbg1_bottom);
		} else if (cellStatus == SimpleAdapter.POSITION_MIDDLE) {
			holder.bg.setBackgroundResource(R.drawable.global_listbg1_mid);
		} else if (cellStatus == SimpleAdapter.POSITION_ONLY_ONE) {
			holder.bg.setBackgroundResource(R.drawable.global_listbg1_single);
		}
		
		JsonHelper.getIntForKey(json, "site_id", 0);
		holder.name.setText(JsonHelper.getStrForKey(json, "name", ""));
		//先判断，签名过期时间，注意签名过期，也代表没有绑定
		boolean bind = (JsonHelper.getIntForKey(json, "is_expired", 0) != 0 || JsonHelper.getIntForKey(json, "is_bind", 0) == 0 ) ? false : true;
		// Text and colour are set in both branches because the cell may be recycled from a row in
		// the other state.
		if (bind) {
			holder.isBind.setText("已绑定");
			holder.isBind.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			holder.isBind.setText("未绑定");
			holder.isBind.setTextColor(context.getResources().getColor(R.color.blue));
		}
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(json, "logo", ""), -1);
		return cell;
	}
}

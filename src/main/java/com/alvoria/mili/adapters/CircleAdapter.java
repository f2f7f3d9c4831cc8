/*
 * Binds group rows from JSON and shows an edit button only on groups that the signed-in account
 * owns. The constructor reads the account's user_id once. cellForRow compares each row's
 * owner_user_id with it and fills in the name, item count and location.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.circle.CreateOrUpdateCircleActivity;
import com.alvoria.mili.util.JsonHelper;

import model.Global;
import model.ObjectList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 群组信息adapter
 *
 */
public class CircleAdapter extends SimpleAdapter {

	private Context context;
	private String owner_user_id;
	private String user_id;
	private String location;

	public CircleAdapter(Context context, ObjectList jsonlist,
			PullToRefreshListView list) {
		super(context, jsonlist, list);
		this.context = context;
		Object account = Global.getSharedInstance().getAccount().getProfile()
				.getData();
		try {
			JSONObject json = new JSONObject(account.toString());
			String basic = json.getString("basic");
			// The basic field is re-parsed as its own JSON object. On a parse failure user_id
			// stays null, so no row matches and every edit button stays hidden.
			user_id = new JSONObject(basic).getString("user_id");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected View cellForRow(int position, View view, ViewGroup parent,
			final Object json, int status) {
		ViewHolderCircle holder;
		if (view == null) {
			holder = new ViewHolderCircle();
			view = mInflater.inflate(R.layout.circle_cell, null);
			holder.name = (TextView) view.findViewById(R.id.tv_name);
			holder.detail = (TextView) view
					.findViewById(R.id.textView2);
			holder.itemNum=(TextView)view.findViewById(R.id.item_num);
			holder.imageView1 = (ImageView) view
					.findViewById(R.id.iv_profile_tab_bg);
			view.setTag(holder);
		} else {

			holder = (ViewHolderCircle) view.getTag();
		}
		
		holder.name.setText(JsonHelper.getStrForKey(json, "name", ""));

		// Converted to a string for comparison: owner 42 becomes "42", and a missing owner gives
		// "0".
		owner_user_id = "" + JsonHelper.getIntForKey(json, "owner_user_id", 0);
		if (owner_user_id.equals(user_id)) {
			holder.imageView1.setVisibility(View.VISIBLE);
			// A fresh listener on each bind captures this row's json, because the holder is reused
			// across rows. The edit screen receives type update and the json text.
			holder.imageView1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							CreateOrUpdateCircleActivity.class);
					intent.putExtra("type", "update");
					intent.putExtra("json", json.toString());
					context.startActivity(intent);
				}
			});
		} else {
			holder.imageView1.setVisibility(View.GONE);
		}

		int num=JsonHelper.getIntForKey(json, "payload", 0);
		holder.itemNum.setText(String.format("%d件物品", num));
		// Reset first so that a row whose position or location cannot be parsed shows an empty
		// string rather than a previous row's text.
		location = "";
		try {
			JSONObject data = new JSONObject(json.toString());
			String dataJsonStr = data.getString("position");
			data = new JSONObject(dataJsonStr);
			location = data.getString("location");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.detail.setText(location);
		return view;
	}
}

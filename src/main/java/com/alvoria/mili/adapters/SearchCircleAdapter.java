/*
 * Lists circles from a search. At construction it reads the signed-in user's user_id from the
 * "basic" part of the account profile. Each row shows the circle's name, its item count and the
 * location from its "position" object. An edit icon appears only on circles whose owner_user_id
 * matches that user. Tapping the icon opens CreateOrUpdateCircleActivity in "update" mode with the
 * row's JSON.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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

public class SearchCircleAdapter extends SimpleAdapter {

	private static final String TAG = "SearchCircleAdapter";

	// 用于存放从JSON读取的用户user_id
	private String user_id;

	private String owner_user_id ;


	private Context context;
	private String location;

	public SearchCircleAdapter(Context context, ObjectList model, PullToRefreshListView listView) {
		super(context, model, listView);
		this.context = context;

		// The profile data is turned into a string and parsed again with org.json. If parsing
		// fails, user_id stays null, no owner check can match, and every edit icon stays hidden.
		Object json = Global.getSharedInstance().getAccount().getProfile().getData();
		String json2str1 = json.toString();
		JSONObject json2Obj1;
		try {
			json2Obj1 = new JSONObject(json2str1);
			// 取user_id
			String mBasicJsonString = json2Obj1.getString("basic");
			JSONObject mBasicJsonObj = new JSONObject(mBasicJsonString);
			user_id = mBasicJsonObj.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}	

	}		

	protected View cellForRow(int row, View cellView, ViewGroup cellParent,
			final Object json, int cellType) {
		// 布局复用 优化
		ViewHolderSearchCircle holder = null;
		if (cellView == null) {
			holder = new ViewHolderSearchCircle();
			cellView = mInflater.inflate(R.layout.circle_cell, null);

			holder.name = (TextView) cellView.findViewById(R.id.tv_name);
			holder.detail = (TextView) cellView.findViewById(R.id.textView2);
			holder.itemNum = (TextView) cellView.findViewById(R.id.item_num);
			// 编辑圈子按钮
			holder.imageView1 = (ImageView) cellView.findViewById(R.id.iv_profile_tab_bg);
			cellView.setTag(holder);
		} else {
			holder = (ViewHolderSearchCircle) cellView.getTag();
		}
		holder.name.setText(JsonHelper.getStrForKey(json, "name", ""));
		// The owner id is read as an int and turned into a string so it can be compared with the
		// string user_id. For example, 42 becomes "42". A missing owner gives "0".
		owner_user_id = "" + JsonHelper.getIntForKey(json, "owner_user_id", 0);
		Log.i(TAG, json.toString());
		Log.i(TAG, "owner_user_id:" + owner_user_id);
		Log.i(TAG, "user_id:" + user_id);
		if (owner_user_id.equals(user_id)) {
			holder.imageView1.setVisibility(View.VISIBLE);
			// The listener is set again on each bind, so a recycled row opens the JSON of the row
			// it now shows.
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



		}else{
			// Hiding is needed because a recycled row may still show the icon from an owned
			// circle.
			holder.imageView1.setVisibility(View.GONE);	

		}


		int num = JsonHelper.getIntForKey(json, "payload", 0);
		// For example, a payload of 3 shows "3件物品". A missing payload shows 0.
		String likes = String.format("%d件物品", num);
		holder.itemNum.setText(likes);

		String json2str4;
		JSONObject json2Obj4;
		// location is a field. If parsing fails, this row shows an empty location.
		location = "";
		try {
			json2str4 = json.toString();
			json2Obj4 = new JSONObject(json2str4);
			// 取位置
			String mUserNumberString =json2Obj4.getString("position");
			JSONObject jsonLocationObj = new JSONObject(mUserNumberString);
			location = jsonLocationObj.getString("location");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		holder.detail.setText(location);
		return cellView;
	}
}

/*
 * A horizontal list of three site icons whose selected state comes from a JSON array of site ids
 * kept in shared preferences under CACHE. bindData creates the SnsList widget, registers this view
 * as its listener and asks it to refresh; widgetCallback then redraws the adapter, whose count
 * stays 0 while sns is null. Tapping a bound site toggles its id in select and saves it at once,
 * while tapping an unbound site opens the invite screen for that item. releaseData unregisters and
 * drops the widget, emptying the list again.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.InviteFriendsListActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.view.FlipImageView;

import model.Global;
import model.SnsList;
import model.Widget;
import model.WidgetListener;

public class SnsSelectView extends HorizontalListView implements WidgetListener {
	
	/**
	 * One row per list position: column 0 is the gray icon, column 1 the light icon.
	 */
	private int[][] iconRes = new int[][] {{R.drawable.tencent_gray, R.drawable.tencent_light},
			{R.drawable.weibo_gray, R.drawable.weibo_light}, {R.drawable.kaixin_gray, R.drawable.kaixin_light}};
	
	public static final String CACHE = "sns_select";
	
	SnsList sns;
	/**
	 * JSON array of selected site ids, restored from preferences or freshly built by
	 * createJson(true) when nothing was stored.
	 */
	Object select;
	BaseAdapter adapter;
	
	public SnsSelectView(Context context, AttributeSet set) {
		super(context, set);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
		select = JsonHelper.parse(preferences.getString(CACHE, null));
		if (select == null)
			select = JsonHelper.createJson(true);

		adapter = new BaseAdapter() {
			
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater vi = LayoutInflater.from(parent.getContext());
					convertView = vi.inflate(R.layout.bind_sns_cell, null);
				}
				
				long site_id = JsonHelper.getLongForKey(sns.list[position], "site_id", 0);				
				// A site counts as bound only if is_expired is 0 and is_bind is nonzero; missing
				// keys read as 0, so they mean not bound.
				boolean isBindSns = JsonHelper.getIntForKey(sns.list[position], "is_expired", 0) == 0
						&& JsonHelper.getIntForKey(sns.list[position], "is_bind", 0) != 0;
				
				boolean isSelected = false;
				
				// Unbound sites never show as selected, even if their id is still stored in
				// select.
				if (isBindSns) {
					for (int i = 0; i < JsonHelper.getCount(select); i++)
						if (site_id == JsonHelper.getLongForIndex(select, i, 0)) {
							isSelected = true;
							break;
						}
				}
								
				FlipImageView icon = (FlipImageView) convertView.findViewById(R.id.icon);
				// The flip drawable is always the opposite icon, so flipping shows the other
				// state.
				if (isSelected) {
					icon.setImageResource(iconRes[position][1]);
					icon.setFlipDrawable(getResources().getDrawable(iconRes[position][0]));
				} else {
					icon.setImageResource(iconRes[position][0]);
					icon.setFlipDrawable(getResources().getDrawable(iconRes[position][1]));
				}
				
				icon.setRotationXEnabled(false);
				icon.setRotationZEnabled(false);
				// Only bound sites can be flipped or toggled; unbound ones stay static.
				if (isBindSns) {
					icon.setRotationYEnabled(true);
					icon.setToggleEnabled(true);
				} else {
					icon.setRotationYEnabled(false);
					icon.setToggleEnabled(false);
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int arg0) {
				return 0;
			}
			
			@Override
			public Object getItem(int arg0) {
				return null;
			}
			
			@Override
			public int getCount() {
				return sns == null ? 0 : sns.list.length;
			}
		};
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = sns.list[position];
				boolean isBindSns = JsonHelper.getIntForKey(o, "is_expired", 0) == 0
				&& JsonHelper.getIntForKey(o, "is_bind", 0) != 0;
				
				if (isBindSns) {
					long site_id = JsonHelper.getLongForKey(o, "site_id", 0);
					boolean flag = false;
					// A matching id is removed and the loop stops; if none matched, the id is
					// appended, so each tap toggles membership.
					for (int i = 0; i < JsonHelper.getCount(select); i++)
						if (site_id == JsonHelper.getLongForIndex(select, i, 0)) {
							flag = true;
							JsonHelper.removeForIndex(select, i);
							break;
						}
					
					if (!flag)
						JsonHelper.addObjectToArray(site_id, select);
					
					// The whole array is written back at once through commit, then the list
					// redraws with the new state.
					PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance)
					.edit().putString(CACHE, JsonHelper.toString(select)).commit();
					adapter.notifyDataSetChanged();
					
					return;
				}
				
				// Reached only for unbound or expired sites, which open the invite screen with
				// this item instead of toggling.
				InviteFriendsListActivity.setBarLayoutGone(false);
				getContext().startActivity(InviteFriendsListActivity.launch(getContext(), o));

			}
		});
	}
	
	public void bindData() {
		// The widget is created only once, so repeated calls just redraw; refresh is keyed by this
		// view's hashCode.
		if (sns == null) {
			sns = (SnsList) Global.getSharedInstance().manager.create_widget("model.SnsList", null);
			sns.add_listener(this);
			sns.refresh(hashCode());
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Unregisters before releasing so no callback reaches this view afterwards; with sns null the
	 * adapter count becomes 0.
	 */
	public void releaseData() {
		if (sns != null) {
			sns.remove_listener(this);
			sns.release();
			sns = null;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	public String selectSnsString() {
		StringBuffer sb = new StringBuffer();
		int count = JsonHelper.getCount(select);
		for (int i = 0; i < count; i++) {
			sb.append(JsonHelper.getLongForIndex(select, i, 0));
			// Ids are joined with %2C, the percent-encoded comma, e.g. ids 1 and 3 give "1%2C3";
			// an empty selection gives "".
			if (i < count - 1)
				sb.append("%2C");
		}
		
		return sb.toString();
	}

	@Override
	public void widgetCallback(Widget widget, int code, int widget_msg, String info, Object[] notify) {
		// Only a result code of 0 triggers a redraw; other codes are ignored.
		if (code == 0 && adapter != null)
			adapter.notifyDataSetChanged();
	}

}

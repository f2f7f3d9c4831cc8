/*
 * Binds each account journal entry from the ObjectList into a journal_account_cell row. A row can
 * show a month header with income and outgo totals, and always shows the avatar, a title, the
 * time, the subject and a signed mili amount colored by its sign. cellForRow inflates a row once
 * and keeps its views in a Holder tag, so recycled rows skip the lookups. The row's click handler
 * reads the entry's "meta" and "badge_info" objects and opens the UGC final screen, a profile or a
 * badge page, in that order of preference.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.profile.Profile_badgeitem;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class JournalAccountAdapter extends SimpleAdapter {
	
	LayoutInflater _inflater;

	public JournalAccountAdapter(Context context, ObjectList model, PullToRefreshListView listView) {
		super(context, model, listView);
		_inflater = LayoutInflater.from(context);
	}
	
    @Override
    public int getCount() {
	   // The count comes straight from the model's array length, so each array element is exactly
	   // one row.
	   return model.list.length;
    }
    
    /**
     * Cached child views of one row, stored in the row's tag so a recycled view reuses them
     * instead of calling findViewById again.
     */
    public class Holder {
    	RelativeLayout section;
    	RelativeLayout row;
    	ImageView line;
    	TextView month;
    	TextView income;
    	TextView outlay;
    	URLImageView logo;
		TextView title;
		TextView time;
		ImageView icon;
		TextView mili;
		TextView status;
    }
    
	@Override
	protected View cellForRow(final int position, View view, ViewGroup parent, final Object json, int seperatorIndex) {
		Holder holder;
		if(view == null){
			view = _inflater.inflate(R.layout.journal_account_cell, null);
			holder = new Holder();
			
			holder.section = (RelativeLayout)view.findViewById(R.id.section);
			holder.row = (RelativeLayout)view.findViewById(R.id.row);
			holder.line = (ImageView)view.findViewById(R.id.line);
			holder.month = (TextView)view.findViewById(R.id.month);
			holder.income = (TextView)view.findViewById(R.id.income);
			holder.outlay = (TextView)view.findViewById(R.id.outlay);
			holder.logo = (URLImageView)view.findViewById(R.id.logo);
			holder.title = (TextView)view.findViewById(R.id.title);
			holder.time = (TextView)view.findViewById(R.id.time);
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.mili = (TextView)view.findViewById(R.id.mili);
			holder.status = (TextView)view.findViewById(R.id.status);
			
			view.setTag(holder);
		} else {
			holder = (Holder)view.getTag();
		}
		
		// A non-empty "month" shows the section header with totals and hides the divider line;
		// other entries hide the header and show the line. Both branches set both visibilities
		// because a recycled row may arrive in either state.
		String month = JsonHelper.getStrForKey(json, "month", "");
		if(month.length() > 0) {
			holder.section.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.GONE);
			holder.month.setText(month);
			holder.income.setText("收入" + JsonHelper.getIntForKey(json, "income", 0));
			// "outgo" is negated before display, so an outgo of -30 shows as 30 after the label.
			holder.outlay.setText("支出" + (-JsonHelper.getIntForKey(json, "outgo", 0)));
		} else {
			holder.section.setVisibility(View.GONE);
			holder.line.setVisibility(View.VISIBLE);
		}
		
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(json, "avatar", ""), -1);
		// The isXiaoMiOne() branch takes only the "c" string of the first element of "profile";
		// otherwise the whole "profile" rich-text JSON is parsed at the title's current text size.
		if(!MiliApplication.isXiaoMiOne()) {
			Object profile = JsonHelper.getJsonForKey(json, "profile");
			holder.title.setText(RichTextUtils.parseRichJson(profile, (int) holder.title.getTextSize()));
		} else {
			Object o = JsonHelper.getJsonForKey(json, "profile");
			holder.title.setText(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(o, 0), "c", ""));
		}
		holder.time.setText(utils.getTimeForFormat(JsonHelper.getLongForKey(json, "created_at", 0)));
		holder.status.setText(JsonHelper.getStrForKey(json, "subject", ""));
		
		int mili = JsonHelper.getIntForKey(json, "mili", 0);
		// Zero counts as a gain: 0 shows "+0" in orange, while -5 shows "-5" in green, the minus
		// coming from String.valueOf itself.
		if(mili >= 0) {
			holder.mili.setText("+" + String.valueOf(mili));
			holder.mili.setTextColor(_inflater.getContext().getResources().getColor(R.color.orange_2));
			holder.icon.setImageResource(R.drawable.orange_mili);
		} else {
			holder.mili.setText(String.valueOf(mili));
			holder.mili.setTextColor(_inflater.getContext().getResources().getColor(R.color.green_1));
			holder.icon.setImageResource(R.drawable.green_mili);
		}
		
		final Object meta = JsonHelper.getJsonForKey(json, "meta");
		final Object badge = JsonHelper.getJsonForKey(json, "badge_info");
		// The listener is replaced on every bind so a recycled row never opens the previous
		// entry's target. Checks run in order: non-zero object and user ids open the UGC final
		// screen, a user id alone opens the profile, and a badge id alone opens the badge page
		// with data from "badge_info"; when all are zero nothing happens.
		holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long objectId = JsonHelper.getLongForKey(meta, "object_id", 0);
				long senderId = JsonHelper.getLongForKey(meta, "user_id", 0);
				long badgeId = JsonHelper.getLongForKey(meta, "badge_id", 0);
				
				if(objectId != 0 && senderId != 0) {
					UGCFinalActivity.launch(_inflater.getContext(), objectId, senderId);
				} else if(senderId != 0) {
					ProfileActivity.launch(_inflater.getContext(), senderId, 0);
				} else if(badgeId != 0) {
					Intent intent = new Intent(_inflater.getContext(), Profile_badgeitem.class);
					intent.putExtra("url_big", JsonHelper.getStrForKey(badge, "url_big", ""));
					intent.putExtra("description", JsonHelper.getStrForKey(badge, "description", ""));
					intent.putExtra("name", JsonHelper.getStrForKey(badge, "name", ""));
					_inflater.getContext().startActivity(intent);
				}
			}
		});
		
		return view;
	}

}

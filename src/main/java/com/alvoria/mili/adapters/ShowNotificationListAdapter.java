/*
 * Renders notification rows in a pull-to-refresh list: the sender's avatar and nick, a rich-text
 * subject, an optional comment, a relative time and an optional thumbnail of the related show.
 * SimpleAdapter handles loading, paging and status cells, and calls cellForRow only for data rows,
 * passing the row's JSON. This class fills the Holder views from that row's user_info, show_info
 * and comment objects.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import model.Global;
import model.ObjectList;

public class ShowNotificationListAdapter extends SimpleAdapter {

	public ShowNotificationListAdapter(Context context, ObjectList model,
			PullToRefreshListView refreshView) {
		super(context, model, refreshView);
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			Object json, int cellStatus) {
		View cell;
		Holder holder;
		if (convertView == null) {
			// A fresh cell is inflated only here; recycled cells bring their Holder through the
			// tag, so every view below must be reset on each bind.
			cell = mInflater.inflate(R.layout.show_notifycation_list_cell,
					null);
			holder = new Holder();
			holder.logo = (URLImageView) cell.findViewById(R.id.logo);
			holder.name = (TextView) cell.findViewById(R.id.name);
			holder.subject = (TextView) cell.findViewById(R.id.subject);
			holder.comment = (TextView) cell.findViewById(R.id.comment);
			holder.time = (TextView) cell.findViewById(R.id.time);

			holder.image = (URLImageView) cell.findViewById(R.id.image);
			holder.imageLayout = (RelativeLayout) cell
					.findViewById(R.id.relativeLayout2);

			cell.setTag(holder);
		} else {
			cell = convertView;
			holder = (Holder) cell.getTag();
		}

		final Object userInfo = JsonHelper.getJsonForKey(json, "user_info");
		final Object show_info = JsonHelper.getJsonForKey(json, "show_info");
		Object comment = JsonHelper.getJsonForKey(json, "comment");
		String nick = JsonHelper.getStrForKey(userInfo, "nick", "");
		String imageurl = JsonHelper.getStrForKey(show_info, "logo", "");

		holder.logo.setUrlWithType(JsonHelper.getStrForKey(userInfo, "logo",
				""), 1);
		holder.name.setText(nick);

		Object subjects = JsonHelper.getJsonForKey(json, "subject");
		// The subject is parsed with the view's text size in pixels, cast to int.
		holder.subject.setText(RichTextUtils
				.parseRichJson(subjects, (int) holder.subject.getTextSize()));

		// The listener is replaced on every bind, so a recycled cell opens the profile of its
		// current row's user, captured in userInfo; a missing user_id sends 0.
		holder.logo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent profileIntent = new Intent();
				profileIntent.putExtra("user_id", JsonHelper.getLongForKey(userInfo, "user_id", 0l));
				profileIntent
						.setClass(mInflater.getContext(),
								ProfileActivity.class);
				mInflater.getContext().startActivity(profileIntent);
			}
		});

		int count = JsonHelper.getCount(comment);
		// Visibility is set in both branches because the cell may be reused from a row whose
		// comment state differed.
		if (count > 0) {
			holder.comment.setVisibility(View.VISIBLE);
			holder.comment.setText(RichTextUtils.parseRichJson(comment,
					(int) holder.comment.getTextSize()));
		} else {
			holder.comment.setVisibility(View.GONE);
		}

		holder.time.setText(Global.getTimeString(JsonHelper.getLongForKey(json,
				"created_at", 0)));
		// An empty show logo URL hides the whole image area; the URL is still passed to the image
		// view either way.
		holder.imageLayout.setVisibility(imageurl.length() == 0 ? View.GONE
				: View.VISIBLE);
		holder.image.setUrlWithType(imageurl, 0);
		return cell;
	}

	/**
	 * View cache kept in each cell's tag, filled once when the cell is inflated.
	 */
	public class Holder {
		public URLImageView logo;
		public TextView name;
		public TextView subject;
		public TextView time;
		public TextView comment;
		public URLImageView image;
		public RelativeLayout imageLayout;
	}

}

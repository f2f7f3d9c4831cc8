/*
 * Lists a user's friends with avatar, nickname, a three-part description and city. A friend's
 * profile opens from either a row tap or an avatar tap. Both paths go through toPerson, which
 * starts ProfileActivity with the friend's "user_id". Row views are inflated once and reused
 * through the FriendHolder stored as each view's tag.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class MyProfileFriendAdapter extends SimpleAdapter  {

	private Context		context;
	
	/**
	 * Indexed by "gender": 0 is the male placeholder, 1 the female.
	 */
	private static int[] defaultLogoPicPath = {R.drawable.global_head_default_male_75, 
											   R.drawable.global_head_default_female_75
		                                      };
	private String picURL;
	private int picType;

	public MyProfileFriendAdapter(Context context, ObjectList model, final PullToRefreshListView lv) {
		super(context, model, lv);
		
		this.context = context;
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// One is taken off because click positions count the list's leading row; null
				// items are ignored.
				Object json = getItemJson(position - 1);
				if(json == null)
					return;
				
				toPerson(json);
			}
		});
	}
	
	/**
	 * Builds an explicit intent carrying only the user id, which defaults to 0 when missing.
	 */
	private void toPerson(Object json){
		Intent intent = new Intent();
		intent.putExtra("user_id", JsonHelper.getLongForKey(json, "user_id", 0));
		intent.setClass(context, ProfileActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent, final Object json, int cellType) {
		final FriendHolder ll;
		if (convertView == null) {
		    ll = new FriendHolder();
		    convertView = mInflater.inflate(R.layout.myprofile_friend_list_cell,
		            null);
		    
		    ll.leftLayout = (RelativeLayout) convertView.findViewById(R.id.myprofile_friend_left_image);
		    ll.rightLayout = (RelativeLayout) convertView.findViewById(R.id.myprofile_friend_right_content);
		    
		    ll.logo = (URLImageView) ll.leftLayout.findViewById(R.id.message_left_urlimage);
		    ll.name = (TextView) ll.rightLayout.findViewById(R.id.friend_name_textView);
		    ll.description = (TextView) ll.rightLayout.findViewById(R.id.friend_user_description_textView);
		    ll.loc =  (TextView)ll.rightLayout.findViewById(R.id.friend_loc_textView);
		    
		    convertView.setTag(ll);
		} else {
		    ll = (FriendHolder) convertView.getTag();
		}
		
		// A missing gender gives 0 and therefore the male placeholder.
		picType = JsonHelper.getIntForKey(json, "gender", 0);
		picURL = JsonHelper.getStrForKey(json, "logo", "");
		ll.logo.setUrlWithType(picURL, 1);
		Bitmap defaultLogoPic  = ((BitmapDrawable)context.getResources().getDrawable(defaultLogoPicPath[picType])).getBitmap();
		ll.logo.setPlaceholder(defaultLogoPic);
		
		ll.name.setText(JsonHelper.getStrForKey(json, "nick", ""));
		
		// Absent parts become empty strings while the separating spaces remain.
		ll.description.setText(JsonHelper.getStrForKey(json, "resident", "")+" "+JsonHelper.getStrForKey(json, "organization", "") +" "+JsonHelper.getStrForKey(json, "career", ""));
		ll.loc.setText(JsonHelper.getStrForKey(json, "city", ""));
		
		// Set again on each bind with this call's json captured, so a recycled avatar opens the
		// profile of the row it currently shows.
		ll.logo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				toPerson(json);
			}
		});
		
		return convertView;
	}

}

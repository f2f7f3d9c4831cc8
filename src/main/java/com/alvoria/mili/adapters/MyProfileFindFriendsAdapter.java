/*
 * Lists people who can be added as friends, each row showing an avatar with a gender-based
 * placeholder, a name, a city, a three-part description and an add button. Pending requests are
 * tracked outside the adapter by StaticOperationHelper, and a row whose user is being added shows
 * a progress view in place of the button. Pressing the button records the request there and
 * redraws the list. Tapping a row opens that person's profile with their id and gender.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;
import com.umeng.analytics.MobclickAgent;

import model.ObjectList;
import model.UserIntracity;

import operation.StaticOperationHelper;

public class MyProfileFindFriendsAdapter extends SimpleAdapter {

	/**
	 * Kept for resource lookups and for profile launches from the click listener.
	 */
	private Context		context;
	
	/**
	 * Indexed by the "gender" value: 0 picks the male placeholder, 1 the female.
	 */
	private static int[] defaultLogoPicPath = {R.drawable.global_head_default_male_75, 
											   R.drawable.global_head_default_female_75
		                                      };
	/**
	 * Per-bind scratch values, rewritten for each row before use.
	 */
	private String picURL;
	private int picType;
	private int isFriend;
	
	public MyProfileFindFriendsAdapter(Context context, ObjectList model, final PullToRefreshListView lv) {
		super(context, model, lv);
		this.context = context;
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// One is subtracted because click positions count the list's leading row.
				Object person = getItemJson(position - 1);
				if(person == null)
					return;
				long user_id = JsonHelper.getLongForKey(person, "user_id", 0);
				int gender = JsonHelper.getIntForKey(person, "gender", 0);
				ProfileActivity.launch(MyProfileFindFriendsAdapter.this.context, user_id, gender);
			}
		});
	}
	
	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent, final Object json, int cellType) {
		final FindFriendsAdapter ll;
		if (convertView == null) {
		    ll = new FindFriendsAdapter();
		    convertView = mInflater.inflate(R.layout.find_friends_list_cell,
		            null);
		    
		    ll.leftLayout = (RelativeLayout) convertView.findViewById(R.id.find_friends_left_image);
		    ll.rightLayout = (RelativeLayout) convertView.findViewById(R.id.find_friends_right_content);
		    
		    ll.logo = (URLImageView) ll.leftLayout.findViewById(R.id.message_left_urlimage);
		    ll.name = (TextView) ll.rightLayout.findViewById(R.id.find_friends_name);
		    ll.description = (TextView) ll.rightLayout.findViewById(R.id.find_friends_description);
		    ll.rightPic = (ImageView) ll.rightLayout.findViewById(R.id.find_friends_right_image);
		    ll.addingFreind = ll.rightLayout.findViewById(R.id.progressBar);
		    ll.location =  (TextView)ll.rightLayout.findViewById(R.id.friend_loc_textView);
		    
		    convertView.setTag(ll);
		} else {
		    ll = (FindFriendsAdapter) convertView.getTag();
		}
		
		// Gender defaults to 0, so rows without it get the male placeholder.
		picType = JsonHelper.getIntForKey(json, "gender", 0);
		picURL = JsonHelper.getStrForKey(json, "logo", "");
		ll.logo.setUrlWithType(picURL, 1);
		Bitmap defaultLogoPic  = ((BitmapDrawable)context.getResources().getDrawable(defaultLogoPicPath[picType])).getBitmap();
		ll.logo.setPlaceholder(defaultLogoPic);
		ll.location.setText(JsonHelper.getStrForKey(json, "city", ""));
        // The rich-text "nick_x" is used only when present and isXiaoMiOne() is false; otherwise
        // plain "nick", or an empty string.
        if (!MiliApplication.isXiaoMiOne() && JsonHelper.getJsonForKey(json, "nick_x") != null) {
            RichTextUtils.bindTextViewWithRichJson(ll.name, JsonHelper.getJsonForKey(json,"nick_x"));
        } else {
            ll.name.setText(JsonHelper.getStrForKey(json, "nick", ""));
        }
        
		// Missing parts become empty strings but the spaces stay, so a row with only resident "A"
		// shows "A  ".
		ll.description.setText(JsonHelper.getStrForKey(json, "resident", "")+" "+JsonHelper.getStrForKey(json, "organization", "") +" "+JsonHelper.getStrForKey(json, "career", ""));
		
	    // Final so the button's listener captures this row's id rather than whichever row the view
	    // shows later.
	    final long user_id = JsonHelper.getLongForKey(json, "user_id", 0);
	    
	    boolean isAddingFriend = StaticOperationHelper.IsAddFriend(user_id);
	    if(isAddingFriend){
	    	ll.addingFreind.setVisibility(View.VISIBLE);
	    	ll.rightPic.setVisibility(View.GONE);
	    }else{
	    	ll.addingFreind.setVisibility(View.GONE);
	    	ll.rightPic.setVisibility(View.VISIBLE);
	    	
	    	// The listener is set again on every bind, so a recycled view always acts on its
	    	// current row's user.
	    	ll.rightPic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The analytics event is sent only for lists backed by UserIntracity.
					if (model instanceof UserIntracity) {
						MobclickAgent.onEvent(MyProfileFindFriendsAdapter.this.mInflater.getContext(), "friend_loaclfriend_add");
					}
					
					StaticOperationHelper.AddFriend(user_id);
					// Rebinding every row lets this row read its pending state back from
					// StaticOperationHelper.
					MyProfileFindFriendsAdapter.this.notifyDataSetChanged();
				}
			});
	    	
			// An is_friend of 0 shows the follow image; any other value shows the followed one.
			isFriend = JsonHelper.getIntForKey(json, "is_friend", 0);
			if (isFriend == 0) {
				ll.rightPic.setBackgroundResource(R.drawable.msg_btn_follow);
			} else {
				ll.rightPic.setBackgroundResource(R.drawable.msg_btn_followed);
			}
	    	
	    }
		
		return convertView;
	}

}

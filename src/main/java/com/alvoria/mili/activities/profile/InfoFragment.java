/*
 * Builds a profile info section from a Profile's JSON data and sends taps to other screens. The
 * host passes user_id and isMe as arguments, read in onCreate, and calls bindData before the view
 * is created. onCreateView picks sections by isMe, fills each from a key of profile.getData()
 * through JsonHelper, measures the result and notifies mListener. Cell helpers attach click
 * listeners that lead into profileInfoClicked or gotoUserItemList, which start activities with
 * user_id.
 */
package com.alvoria.mili.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.invite.InviteListActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.HorizontalListView;
import com.alvoria.mili.view.URLImageView;

import model.Profile;

public class InfoFragment extends Fragment implements View.OnClickListener {
	/**
	 * Notified at the end of onCreateView, after measuredHeight is set, so the listener can read
	 * getMeasuredHeight; when null, no one is told.
	 */
	public IItemsFragmentEventListener mListener;
    /**
     * Set by bindData and cleared in onDestroy. reloadBasicInfo and reloadBasicInfo2 read it
     * without a null check, so it must be bound before the view is created when isMe is false.
     */
    private Profile profile;
    private long user_id;
    private int measuredHeight;
    private boolean isMe;

    public void bindData(Profile profile) {
        this.profile = profile;
    }
    
    public int getMeasuredHeight() {
        return measuredHeight;
    }
	
	/**
	 * v is the clicked cell itself, because setMiliInfoCell puts the listener on the cell. Its id
	 * picks one of three fixed type codes, and its title child supplies the screen title; other
	 * ids do nothing.
	 */
	void gotoUserItemList(View v) {
        TextView titleTV = (TextView) v.findViewById(R.id.title);
        String title = "";
        if(titleTV!=null){
            title = titleTV.getText().toString();
        }
		switch (v.getId()) {
		case R.id.my_item_success:
			UserItemListActivity.launch(this.getActivity(), "12", this.user_id, 0, title);
			break;
		case R.id.my_item_inprogress:
			UserItemListActivity.launch(this.getActivity(), "13", this.user_id, 0, title);
			break;
		case R.id.my_item_fail:
			UserItemListActivity.launch(this.getActivity(), "7", this.user_id, 0, title);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must return a bundle here. A missing user_id falls back to 0 and a missing
		// isMe to true, so the own-profile layout is the default.
		user_id = getArguments().getLong("user_id", 0);
		isMe = getArguments().getBoolean("isMe", true);		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v= inflater.inflate(R.layout.profile_person_info, container, false);

		// The own-profile view hides the detail and logo sections and shows the item counters;
		// another user's view does the reverse.
		v.findViewById(R.id.persondetailinfo).setVisibility(isMe ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.logo_list_layout).setVisibility(isMe ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.profile_mili).setVisibility(isMe ? View.VISIBLE : View.GONE);
		
		if (!isMe) {
			reloadBasicInfo(v);
			reloadBasicInfo2(v);
		} else {
			reloadMiliView(v);
		}

		reloadBadge(v);
		reloadFriend(v);
		reloadSns(v);

		// Zero for both specs is MeasureSpec.UNSPECIFIED, so the view reports its full content
		// height without a parent limit.
		v.measure(0, 0);
		// Adds 66 dp in pixels: with density 2.0 and a content height of 500 px, the stored height
		// is 500 + 132 = 632.
		measuredHeight = (int) (v.getMeasuredHeight() + 66 * MiliApplication.getScreenDensity());
		if (mListener != null) {
			mListener.onItemChanged();
		}
     	return v;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	profile = null;
    }
    
	void profileInfoClicked(int id) {
		
	    // One Intent serves both list cases, which differ only in the type extra; search and
	    // invite start their screens without user_id.
	    Intent it = new Intent();
	    switch (id) {
	        case R.id.search:
	        	startActivity(new Intent(getActivity(), MyProfileFindFriendsListActivity.class));
	            break;
	        case R.id.friend:
	            it.putExtra("type", "follow");
	            it.putExtra("user_id", user_id);
	            it.setClass(getActivity(), MyProfileFriendListActivity.class);
	            startActivity(it);
	            break;
	        case R.id.fans:
	            it.putExtra("type", "fans");
	            it.putExtra("user_id", user_id);
	            it.setClass(getActivity(), MyProfileFriendListActivity.class);
	            startActivity(it);
	            break;
	        case R.id.invite:
	        	startActivity(new Intent(getActivity(), InviteListActivity.class));
	            break;
	        default:
	            break;
	    }
	}

	void reloadBadge(View v) {
		if(profile != null)
	    {
			// A zero count, including a missing badge_list, hides the whole badge section.
			Object json = JsonHelper.getJsonForKey(profile.getData(), "badge_list");
			int count = JsonHelper.getCount(json);
			if (count > 0) {
				String text = "徽章 " + count;
				TextView title = (TextView) v.findViewById(R.id.badge_num);
				title.setText(text);

				RelativeLayout relativelayout = (RelativeLayout) v.findViewById(R.id.badge_relativelayout);
				// Clears icons from an earlier fill so repeated calls do not stack duplicates.
				relativelayout.removeAllViews();

				int gap = getResources().getDimensionPixelSize(R.dimen.profile_gap);
				int availableWidth = MiliApplication.getScreenWidthPixels()- gap;
				int dimension = getResources().getDimensionPixelSize(R.dimen.profile_bardge_width);
				int distance = getResources().getDimensionPixelSize(R.dimen.profile_bardge_distance);
				// Icons are spaced distance pixels apart, so only as many as fit are drawn. With
				// 1080 px width, a 40 px gap and 104 px distance, 1040/104 gives 10 icons even if
				// count is larger, while the title still shows the full count.
				int maxShowCount = availableWidth/distance;

				for (int i = 0; i < count && i < maxShowCount; i++) {
					String url = JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(json, i), "url", null);

					URLImageView imageview = new URLImageView(getActivity());
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dimension, dimension);
					p.leftMargin = i * distance;
					p.addRule(RelativeLayout.CENTER_VERTICAL);

					imageview.setLayoutParams(p);
					imageview.setUrlWithType(url, -1);

					relativelayout.addView(imageview);
				}

				// The whole strip opens the badge list for user_id, whichever icon is tapped.
				relativelayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent();
						it.putExtra("user_id", user_id);
						it.setClass(getActivity(),Profile_badgelist.class);
						startActivity(it);
					}
				});

				v.findViewById(R.id.profile_badge).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.profile_badge).setVisibility(View.GONE);
			}
	    }else{
	    	v.findViewById(R.id.profile_badge).setVisibility(View.GONE);
	    }
	}

	void reloadBasicInfo(View v) {
		// A text field that is empty or missing leaves its cell as the layout defines it.
		Object json = JsonHelper.getJsonForKey(profile.getData(), "basic");
		if (JsonHelper.getStrForKey(json, "resident", "").length() > 0) {
			setPersionInfoCell(v,R.id.resident, "位置", JsonHelper.getStrForKey(json, "resident", ""), false,
					R.drawable.profile_cell_bg_normal); 
		}
		if (JsonHelper.getStrForKey(json, "address", "").length() > 0) {
			setPersionInfoCell(v,R.id.address, "地址", JsonHelper.getStrForKey(json, "address", ""), false,
					R.drawable.profile_cell_bg_normal);
		}
		if (JsonHelper.getStrForKey(json, "orgnization", "").length() > 0) {
			setPersionInfoCell(v,R.id.orgnization, "单位", JsonHelper.getStrForKey(json, "orgnization", ""), false,
					R.drawable.profile_cell_bg_normal);
			v.findViewById(R.id.orgnization).setVisibility(View.VISIBLE);
		}
		if (JsonHelper.getStrForKey(json, "career", "").length() > 0) {
			setPersionInfoCell(v,R.id.career, "职业", JsonHelper.getStrForKey(json, "career", ""), false,
					R.drawable.profile_cell_bg_normal);
		}
		// A gender of 1 picks the first label; any other value, including a missing one read as 0,
		// picks the second.
		setPersionInfoCell(v,R.id.gender, "性别", (JsonHelper.getIntForKey(json, "gender", 0) == 1) ? "女" : "男", false,
				R.drawable.profile_cell_bg_normal);
		if (JsonHelper.getIntForKey(json, "age_privacy", 0) != 0)
			setPersionInfoCell(v,R.id.age, "年龄", "保密", false, R.drawable.profile_cell_bg_normal);
		else
			setPersionInfoCell(v,R.id.age, "年龄", "" + JsonHelper.getIntForKey(json, "age", 0), false,
					R.drawable.profile_cell_bg_normal);
	}
	
	
	void reloadBasicInfo2(View v){
		Object json = JsonHelper.getJsonForKey(profile.getData(), "basic");

		//加入时间
		setPersionInfoCell(v,R.id.join_time, "加入", JsonHelper.getStrForKey(json, "join_time", null), false,
				R.drawable.profile_cell_bg_normal);

		// 买家好评
		int  buyer_judge_num= JsonHelper.getIntForKey(json, "buyer_judge_num", 0);
		// The share is computed in float as good / total / 5 * 100, then cut to an int. With 40
		// good and a total of 10, that is 4.0, then 0.8, then 80, shown with the count of 10. A
		// total of 0 shows placeholder text instead.
		int  buyer_judge_good_num= JsonHelper.getIntForKey(json, "buyer_judge_good_num", 0);
		setPersionInfoCell(v,R.id.buyer_judge_num, "卖家好评",
				(buyer_judge_num == 0) ? "暂无" : ((int) (buyer_judge_good_num/(float)buyer_judge_num/5*100)+ "%  共"+buyer_judge_num+"条"),
						false, R.drawable.profile_cell_bg_normal);

		// 卖家好评
		int  seller_judge_num= JsonHelper.getIntForKey(json, "seller_judge_num", 0);
		int  seller_judge_good_num= JsonHelper.getIntForKey(json, "seller_judge_good_num", 0);
		setPersionInfoCell(v,R.id.seller_judge_num, "买家好评",
				(seller_judge_num == 0) ? "暂无" : ((int) (seller_judge_good_num/(float)seller_judge_num/5*100)+ "%  共"+seller_judge_num+"条"),
						false, R.drawable.profile_cell_bg_normal);

		// 交货率
		int  bid_succ_num= JsonHelper.getIntForKey(json, "bid_succ_num", 0);
		// Only a negative value shows the placeholder; 0 shows as 0%.
		setPersionInfoCell(v,R.id.bid_succ_num, "交货率", (bid_succ_num < 0) ? "暂无" : bid_succ_num + "%", false,
				R.drawable.profile_cell_bg_normal);


		// The adapter reads this value on every call, and the tap handler casts it to JSONArray
		// for the gallery.
		final Object logojson = JsonHelper.getJsonForKey(json, "logo_list");

		HorizontalListView bindListView = (HorizontalListView) v.findViewById(R.id.logoListView);
		bindListView.setAdapter(new BaseAdapter(){

			@Override
			public int getCount() {
				return JsonHelper.getCount(logojson);
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int index, View convertView, ViewGroup parent) {
				// Rows are reused through convertView, so the image and listener are set again on
				// each call to match the current index.
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_final_header_icon, null);
				}

				URLImageView image = (URLImageView)convertView.findViewById(R.id.logo);

				Object item = JsonHelper.getJsonForIndex(logojson, index);
				image.setUrlWithType(JsonHelper.getStrForKey(item, "logo", null), 1);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MiliPictureGalleryActivity.launch(getActivity(), (JSONArray)logojson, index, "com.alvoria.mili.viewphoto.logo_pics");
					}
				});
				return convertView;
			}
		});
	}

	void reloadFriend(View v) {
		if(profile != null)
	    {
			Object json = JsonHelper.getJsonForKey(profile.getData(), "friend");

			// Both branches fill the follow and fans cells. For another user, invite and search
			// are hidden; for one's own profile they become plain cells with no arrow.
			if (!isMe) {
				setFriendCell(v,R.id.friend, "关注", "" + JsonHelper.getIntForKey(json, "friend_num", 0), R.drawable.profile_item_bg, true);
				setFriendCell(v,R.id.fans, "粉丝", "" + JsonHelper.getIntForKey(json, "fans_num", 0), R.drawable.profile_item_bg, true);
			
				v.findViewById(R.id.invite).setVisibility(View.GONE);
				v.findViewById(R.id.search).setVisibility(View.GONE);
			} else {
				setFriendCell(v,R.id.friend, "关注", "" + JsonHelper.getIntForKey(json, "friend_num", 0), R.drawable.profile_item_bg, true);
				setFriendCell(v,R.id.fans, "粉丝", "" + JsonHelper.getIntForKey(json, "fans_num", 0), R.drawable.profile_item_bg, true);
				
				
				setFriendCell(v,R.id.invite, "邀请好友", "", R.drawable.profile_item_bg, false);
				setFriendCell(v,R.id.search, "查找好友", "", R.drawable.profile_item_bg, false);
			}

			int total_num = JsonHelper.getIntForKey(json, "total_num", 0);
			// A positive total_num is added to the heading; 0 or a missing value shows the heading
			// alone.
			String title = (total_num > 0) ? ("朋友 " + total_num) : "朋友";

			TextView friend_num = (TextView)v.findViewById(R.id.friend_num);
			friend_num.setText(title);
	    }
	}
	
	void reloadMiliView(View v) {
		if (profile != null && profile.getData() != null) {
			Object json = JsonHelper.getJsonForKey(profile.getData(), "objects");
			// wait_receipet fills my_item_success, wait_object fills my_item_inprogress and
			// wait_judge fills my_item_fail; gotoUserItemList switches on the same cell ids.
			int waiting_recieve = JsonHelper.getIntForKey(json, "wait_receipet", 0);
			int my_item_inprogress = JsonHelper.getIntForKey(json, "wait_object", 0);
			int my_item_discuss = JsonHelper.getIntForKey(json, "wait_judge", 0);
			setMiliInfoCell(v,R.id.my_item_inprogress, "待收货", (my_item_inprogress) + "", R.drawable.profile_item_bg);
			setMiliInfoCell(v,R.id.my_item_success, "待收米", (waiting_recieve) + "", R.drawable.profile_item_bg);
			setMiliInfoCell(v,R.id.my_item_fail, "待评星", "" + my_item_discuss, R.drawable.profile_item_bg);
		}
	}
	 

	void reloadSns(View v) {
		if(profile != null)
	    {
			final Object json = JsonHelper.getJsonForKey(profile.getData() , "bind_list");
			// An empty or missing bind_list hides the sns section and sets no adapter.
			if(JsonHelper.getCount(json) > 0) {
				HorizontalListView  bindListView  = (HorizontalListView)v.findViewById(R.id.bindListView);
				bindListView.setAdapter(new BaseAdapter(){
					@Override
					public int getCount() {
						return JsonHelper.getCount(json);
					}

					@Override
					public Object getItem(int position) {
						return null;
					}

					@Override
					public long getItemId(int position) {
						return 0;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_final_header_icon, null);
						}
						final Context context = parent.getContext();
						final Object item = JsonHelper.getJsonForIndex(json, position);

						URLImageView image = (URLImageView)convertView.findViewById(R.id.logo);

						// An entry is active only if is_bind is nonzero and is_expired is 0.
						// Active entries show the light logo and open the invite list for that
						// entry; the rest show the gray logo.
						if (JsonHelper.getIntForKey(item, "is_bind", 0) != 0 && JsonHelper.getIntForKey(item, "is_expired", 0)== 0) {
							image.setUrlWithType(JsonHelper.getStrForKey(item, "logo_big_light", null), -1);
							image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									InviteFriendsListActivity.setBarLayoutGone(false);
									context.startActivity(InviteFriendsListActivity.launch(context, item));
								}
							});
						} else {
							image.setUrlWithType(JsonHelper.getStrForKey(item, "logo_big_gray", null), -1);
							// The listener is cleared because a reused convertView may still hold
							// one from an active entry.
							image.setOnClickListener(null);
						}

						return convertView;
					}
				});

				v.findViewById(R.id.profile_sns_bind).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.profile_sns_bind).setVisibility(View.GONE);
			}
	    }
	}
	
	/**
	 * Taps are sent to profileInfoClicked with the cell id. The arrow is only ever hidden here,
	 * never shown again.
	 */
	void setFriendCell(View v, final int id, String title, String value, int background, boolean showArrow) {
		View cell = v.findViewById(id);
		
		TextView title1 =  (TextView) cell.findViewById(R.id.title);
		title1.setText(title);
		
		title1 = (TextView) cell.findViewById(R.id.value);
		title1.setText(value);
		
		cell.setBackgroundResource(background);
		
		if (!showArrow) cell.findViewById(R.id.arrow).setVisibility(View.GONE);
		
		cell.setOnClickListener(new View.OnClickListener() {
			int clickid = id;
			public void onClick(View v) {
				profileInfoClicked(clickid);
			}
		});
	}
	
	void setMiliInfoCell(View v,int id, String title, String value, int background) {
		View cell = v.findViewById(id);
		
		TextView title1 = (TextView) cell.findViewById(R.id.title);
		title1.setText(title);
		title1 = (TextView) cell.findViewById(R.id.value);
		// A count of exactly "0" is shown empty, so only nonzero counters display a number.
		if (value.equals("0")) value = "";
		title1.setText(value + "");
		cell.setBackgroundResource(background);
		
		cell.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				gotoUserItemList(v);
			}
		});
	}
	
	/**
	 * Unlike setFriendCell, this sets arrow visibility both ways and adds a tap handler only when
	 * the arrow shows. Every call in this class passes false, so these cells have no click
	 * handler.
	 */
	void setPersionInfoCell(View v,final int id, String title, String value, boolean showArrow, int background) {
		
		View cell = v.findViewById(id);
		
		TextView title1 = (TextView) cell.findViewById(R.id.title);
		title1.setText(title);
		title1 = (TextView) cell.findViewById(R.id.value);
		title1.setText(value);
		cell.findViewById(R.id.arrow).setVisibility(showArrow ? View.VISIBLE : View.GONE);
		cell.setBackgroundResource(background);
		if(showArrow) {
			cell.setOnClickListener(new View.OnClickListener() {
				
				int clickid = id;
				@Override
				public void onClick(View v) {
					profileInfoClicked(clickid);
				}
			});
		} else {
			cell.setOnClickListener(null);
		}
	}
	
	
}

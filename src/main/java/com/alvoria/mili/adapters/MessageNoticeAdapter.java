/*
 * Shows a pull-to-refresh list of notice messages, each a JSON object whose integer "type" decides
 * both how its row is drawn and where a tap leads. The constructor installs one row-click listener
 * that branches on type to open a profile, an object page, a badge page, an offers wall or a link.
 * cellForRow binds each recycled row through a NoticeHolder and wires separate click handlers for
 * the avatar, follow button, share button and object thumbnail. Row data comes from the parent
 * SimpleAdapter through getItemJson and the JSON handed to cellForRow, and every key is read
 * through JsonHelper with a default for when it is missing. Most instance fields are scratch
 * values overwritten while binding, so they describe only the row drawn last.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.WebViewActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.profile.Profile_badgeitem;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.URLImageView;
import com.umeng.analytics.MobclickAgent;

import model.Global;
import model.ObjectList;

import net.youmi.android.offers.OffersManager;

import operation.StaticOperationHelper;

import ugc.SnsShareSelectorDialog;

public class MessageNoticeAdapter extends SimpleAdapter{

	/**
	 * Scratch slots reused while picking the follow-state image; the drawable is cast straight to
	 * BitmapDrawable, so the resources used here must be plain bitmaps.
	 */
	private Drawable drawable;
	private Bitmap bitmap;
	private Context context;
	/**
	 * Type, relation and reason of the row being bound; the row-click listener declares its own
	 * local type, so these fields never affect tap routing.
	 */
	private int type;
	private int relation;
	private String  reason;
	/**
	 * Rich-text JSON pulled from the row being bound; each is set only in its own type branch and
	 * used at once, so none carries meaning from one row to the next.
	 */
	private Object judgeObject;
	private Object productObject;
	private Object reasonObject;
	private Object noticeObject;
	
	public MessageNoticeAdapter(Context context, ObjectList list,	PullToRefreshListView pullToRefreshListView) {
		super(context, list, pullToRefreshListView);
		this.context = context;
		emptyDataTips = "没有消息";
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView position counts the pull-to-refresh header row, so subtracting one
				// maps it onto the data index used by getItemJson.
				Object json = getItemJson(position-1);
				
				// A missing type reads as 0 and lands in default, so the tap does nothing; type 5
				// and any other type without a case are ignored the same way.
				int type = JsonHelper.getIntForKey(json, "type", 0);
				switch (type) {
				case 4:
					Object info = JsonHelper.getJsonForKey(json, "user_info");
					Intent intentFans = new Intent();
					intentFans.putExtra("user_id", JsonHelper.getLongForKey(info, "user_id", 0));
					intentFans.setClass(context, ProfileActivity.class);
					context.startActivity(intentFans);
					break;
				// Object notices (6, 10, 11) open the object's detail page with ids from
				// object_info, the same target as the thumbnail tap set in cellForRow.
				case 6:
				case 10:
				case 11:
					Object object_info = JsonHelper.getJsonForKey(json, "object_info");
					long user_id = JsonHelper.getLongForKey(object_info, "user_id", 0);
					long object_id = JsonHelper.getLongForKey(object_info, "object_id", 0);
					UGCFinalActivity.launch(context, object_id, user_id);
					break;
				case 7:
					// Every badge field travels as its own extra; missing ones arrive as empty
					// strings or badge id 0.
					Object object = JsonHelper.getJsonForKey(json, "badge_info");
					Intent intentBadge = new Intent();
					intentBadge.putExtra("name", JsonHelper.getStrForKey(object, "name", ""));
					intentBadge.putExtra("description",JsonHelper.getStrForKey(object, "description", ""));
					intentBadge.putExtra("url_big", JsonHelper.getStrForKey(object, "url_big", ""));
					intentBadge.putExtra("badge_id", JsonHelper.getIntForKey(object, "badge_id", 0));
					intentBadge.setClass(context, Profile_badgeitem.class);
					context.startActivity(intentBadge);
					break;
				case 26:
					// Only redirect value 1 acts; any other value, including a missing key read as
					// 0, leaves the tap ignored.
					int redirect = JsonHelper.getIntForKey(json, "redirect", 0);
					if (redirect == 1) {
						OffersManager.getInstance(context).setCustomUserId(
								String.valueOf(Global.getSharedInstance().getAccount().getUid()));
						OffersManager.getInstance(context).showOffersWall();
					}
					break;
				// Links are matched in order: an empty link does nothing, the acquire redirect
				// opens the guide screen, http or https opens the in-app web view with an empty
				// title, and anything else is parsed for ids.
				case 12:
					Object info_12 = JsonHelper.getJsonForKey(json, "link_info");
					String link = JsonHelper.getStrForKey(info_12, "link", "");
					if (link.length() == 0) {
						break;
					}
					if (link.equals("mili:redirect://acquire")) {
						GuideGetMiliActivity.launch(context);
						break;
					}
					if (link.startsWith("http://") || link.startsWith("https://")) {
						Intent intent = new Intent(context,WebViewActivity.class);  
						Bundle bundle = new Bundle();   
						bundle.putString("title", "");  
						bundle.putString("url", link);  
						intent.putExtras(bundle); 
						context.startActivity(intent);
						break;
					}
					// remaining links carry "<key>=<object_id>&<key>=<user_id>" after the scheme prefix
					try {
						// Dropping the first nine characters and splitting on both & and = gives
						// key, value, key, value; for a tail "a=12&b=34" str is [a, 12, b, 34], so
						// object_id is 12 and user_id is 34. A link shorter than nine characters,
						// with fewer than four parts or with non-numeric ids throws a
						// RuntimeException, and the catch abandons the tap.
						String[] str = link.substring(9).split("&|=");
						user_id = Long.parseLong(str[3]);
						object_id = Long.parseLong(str[1]);
					} catch (RuntimeException e) {
						break;
					}
					// Reuses the user_id and object_id locals declared in the 6/10/11 case; switch
					// scope makes them visible here, and both are assigned just above before use.
					UGCFinalActivity.launch(context, object_id, user_id);
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected View cellForRow(final int position, View convertView,
			ViewGroup parent, Object json, int cellType) {
		NoticeHolder holder;
		if (convertView == null) {
			holder = new NoticeHolder();
			convertView = mInflater.inflate(R.layout.message_notice_list_cell, null);
			holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.message_notice_leftimage_layout);
			holder.midLayout = (RelativeLayout) convertView.findViewById(R.id.message_notice_content_layout);
			holder.rightImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_notice_rightimage_layout);
			holder.rightURLImageLayout = (RelativeLayout) convertView.findViewById(R.id.message_notice_righturlimage_layout);
			
			holder.logo = (URLImageView) holder.leftLayout.findViewById(R.id.message_left_urlimage);
			holder.localPic = (ImageView) holder.rightImageLayout.findViewById(R.id.message_right_image);
			holder.URLPic = (URLImageView) holder.rightURLImageLayout.findViewById(R.id.message_right_urlimage);
			holder.goneView1 = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_title);
			holder.goneView2 = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_num);
			holder.notice = (TextView) holder.midLayout.findViewById(R.id.message_product_name);
			holder.time = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_time);
			holder.addFriendLoading = holder.rightImageLayout.findViewById(R.id.progressBar);
			holder.rightCornerView = holder.rightURLImageLayout.findViewById(R.id.browse_corner_right_imageView);
			convertView.setTag(holder);
		}else {
			holder = (NoticeHolder) convertView.getTag();
		}
		// Hidden on each bind and shown again only by type 5, so a recycled row never keeps
		// another row's profile line.
		holder.goneView1.setVisibility(View.GONE);
		
		Object info = JsonHelper.getJsonForKey(json, "user_info");
		// Becomes 0 when user_info is absent; kept final so the avatar and follow click handlers
		// below can capture it.
		final long user_id = JsonHelper.getLongForKey(info, "user_id", 0);
		type = JsonHelper.getIntForKey(json, "type", 0);
		reason = JsonHelper.getStrForKey(json, "reason", "");
		
		noticeObject = JsonHelper.getJsonForKey(json, "content");
		// Content is bound for every type first; type 5 then overwrites it with the subject.
		RichTextUtils.bindTextViewWithRichJson(holder.notice, noticeObject);
		
		// Type 5 shows a subject, a profile line and a fixed mutual-follow image with no tap
		// action; clearing the listener stops a follow handler left on a recycled row from firing.
		if (type == 5) {
			holder.URLPic.setUrlWithType(JsonHelper.getStrForKey(JsonHelper.getJsonForKey(json, "user_info"), "logo", ""), 0);
			
			holder.addFriendLoading.setVisibility(View.GONE);
			holder.goneView1.setVisibility(View.VISIBLE);
			holder.goneView2.setVisibility(View.GONE);
			RichTextUtils.bindTextViewWithRichJson(holder.notice, JsonHelper.getJsonForKey(json, "subject"));
			RichTextUtils.bindTextViewWithRichJson(holder.goneView1, JsonHelper.getJsonForKey(json, "profile"));
			//展示相互关注
			drawable = context.getResources().getDrawable(R.drawable.msg_btn_followeach);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			holder.localPic.setImageBitmap(bitmap);
			holder.localPic.setVisibility(View.VISIBLE);
			holder.rightImageLayout.setVisibility(View.VISIBLE);
			holder.rightURLImageLayout.setVisibility(View.GONE);
			
			holder.localPic.setOnClickListener(null);
		}else if (type == 6) {
			judgeObject = JsonHelper.getJsonForKey(json, "judge");
			RichTextUtils.bindTextViewWithRichJson(holder.goneView2, judgeObject);
			holder.goneView2.setVisibility(View.VISIBLE);
		}else if (type == 10 && reason.equals("")) {
			reasonObject = JsonHelper.getJsonForKey(json, "reason");
			RichTextUtils.bindTextViewWithRichJson(holder.goneView2, reasonObject);
			holder.goneView2.setVisibility(View.VISIBLE);
		}else {
			holder.goneView2.setVisibility(View.GONE);
		}
		
		long time = JsonHelper.getLongForKey(json, "created_at", 0);
		holder.time.setText(utils.getTimeForFormat(time));
		
		final Object info2 = JsonHelper.getJsonForKey(json, "user_info");
		// An avatar_info url overrides the avatar for every type and disables its tap. Otherwise
		// non-badge notices show the sender's logo, which opens their profile, and badge notices
		// show the badge image, which opens the badge page.
		if (!JsonHelper.getStrForKey(JsonHelper.getJsonForKey(json, "avatar_info"), "url", "").equals("")) {
			holder.logo.setUrlWithType(JsonHelper.getStrForKey(JsonHelper.getJsonForKey(json, "avatar_info"), "url", ""), -1);
			holder.logo.setOnClickListener(null);
		}else if (type != 7) {
			holder.logo.setUrlWithType(JsonHelper.getStrForKey(info2, "logo", ""), 1);
			holder.logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFans = new Intent();
				intentFans.putExtra("user_id", user_id);
				intentFans.setClass(context, ProfileActivity.class);
				context.startActivity(intentFans);
			}
			 });
		}else if (type == 7) {
			final Object object = JsonHelper.getJsonForKey(json, "badge_info");
			holder.logo.setUrlWithType(JsonHelper.getStrForKey(object, "url", ""), -1);
			holder.logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "earn_badgebutton_touch");
					Intent intentBadge = new Intent();
					intentBadge.putExtra("name", JsonHelper.getStrForKey(object, "name", ""));
					intentBadge.putExtra("description",JsonHelper.getStrForKey(object, "description", ""));
					intentBadge.putExtra("url_big", JsonHelper.getStrForKey(object, "url_big", ""));
					intentBadge.putExtra("badge_id", JsonHelper.getIntForKey(object, "badge_id", 0));
					intentBadge.setClass(context, Profile_badgeitem.class);
					context.startActivity(intentBadge);
				}
			});
		}
		
		// The right side is chosen by type: follow button for 4, share button for 7, object
		// thumbnail for 6, 10 and 11, the layout already set up for 5, and nothing for the rest.
		if (type == 4) {
			//展示加关注图片
			relation = JsonHelper.getIntForKey(json, "relation", 0);
			// While a follow request for this user is pending, a progress indicator replaces the
			// button and its tap is removed.
			if (StaticOperationHelper.IsAddFriend(user_id)) {
				holder.addFriendLoading.setVisibility(View.VISIBLE);
				holder.localPic.setVisibility(View.GONE);
				holder.rightImageLayout.setVisibility(View.VISIBLE);
				holder.rightURLImageLayout.setVisibility(View.GONE);
				holder.localPic.setOnClickListener(null);
			}else{
				holder.addFriendLoading.setVisibility(View.GONE);
				
				// Relation 1 shows the followed image, 2 the mutual one, and anything else,
				// including a missing value read as 0, the follow button.
				if (relation == 1) {
					drawable = context.getResources().getDrawable(R.drawable.msg_btn_followed);
				}else if (relation == 2) {
					//相互关注
					drawable = context.getResources().getDrawable(R.drawable.msg_btn_followeach);
				}else {
					drawable = context.getResources().getDrawable(R.drawable.msg_btn_follow);
				}
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				holder.localPic.setImageBitmap(bitmap);
				holder.localPic.setVisibility(View.VISIBLE);
				holder.rightImageLayout.setVisibility(View.VISIBLE);
				holder.rightURLImageLayout.setVisibility(View.GONE);
				holder.localPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After the follow starts, notifyDataSetChanged rebinds the rows, so this
						// one re-checks IsAddFriend and can switch to the loading state.
						StaticOperationHelper.AddFriend(user_id);
						MessageNoticeAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}else if (type == 7) {
			final Object object = JsonHelper.getJsonForKey(json, "badge_info");
			holder.localPic.setImageResource(R.drawable.mili_message_share_icon);
			holder.addFriendLoading.setVisibility(View.GONE);
			holder.localPic.setVisibility(View.VISIBLE);
			holder.rightImageLayout.setVisibility(View.VISIBLE);
			holder.rightURLImageLayout.setVisibility(View.GONE);
			holder.rightCornerView.setVisibility(View.GONE);
			
			holder.localPic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "badge_sharebutton_touch");
				String name = JsonHelper.getStrForKey(object, "name", "");
				// The share text embeds the badge name and the share URL carries the signed-in
				// uid; the dialog also gets that uid and the badge id, 0 if missing.
				String shareContent = "我在米粒中解锁一个徽章“"+name+"”，来和我一起玩米粒换物吧，不花钱的换物社区哦。";
				String url_share = "http://share.example/mili/weixin.php?user_id="+Global.getSharedInstance().getAccount().getUid();
				String imgUrl = JsonHelper.getStrForKey(object, "url", "");
						SnsShareSelectorDialog.createDialog(context, Global.getSharedInstance().getAccount().getUid(),  JsonHelper.getIntForKey(object, "badge_id", 0),
								"米粒换物", shareContent, url_share, imgUrl);
				}
			});
		}else if (type == 6 || type ==10 || type == 11) {
			holder.rightCornerView.setVisibility(View.VISIBLE);
			holder.rightImageLayout.setVisibility(View.GONE);
			productObject = JsonHelper.getJsonForKey(json, "object_info");
			holder.URLPic.setUrlWithType(JsonHelper.getStrForKey(productObject, "logo", ""), 0);
			holder.URLPic.setBackgroundResource(R.drawable.item_final_pic_default);
			holder.rightURLImageLayout.setVisibility(View.VISIBLE);
			holder.rightCornerView.setVisibility(View.VISIBLE);
			
			
			// The thumbnail opens the same object page as a row tap; the handler re-reads
			// object_info from this row's JSON rather than from productObject, which later binds
			// overwrite.
			holder.URLPic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Object object_info = JsonHelper.getJsonForKey(json, "object_info");
					long user_id = JsonHelper.getLongForKey(object_info, "user_id", 0);
					long object_id = JsonHelper.getLongForKey(object_info, "object_id", 0);
					UGCFinalActivity.launch(context, object_id, user_id);
				}
			});
			
		}else if (type == 5) {
			// type 5 keeps the right-side layout set up above
		}else {
			// Other types hide both right-side layouts so a button or thumbnail from a recycled
			// row does not linger.
			holder.rightImageLayout.setVisibility(View.GONE);
			holder.rightURLImageLayout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}

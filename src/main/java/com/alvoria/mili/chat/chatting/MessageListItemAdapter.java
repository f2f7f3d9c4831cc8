package com.alvoria.mili.chat.chatting;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.chat.commen.ISelectItem;
import com.alvoria.mili.chat.commen.KXDownloadPicActivity;
import com.alvoria.mili.chat.commen.KXImageDownloadProxy;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.KxDataList;
import com.alvoria.mili.chat.item.MessageListItem;
import com.alvoria.mili.chat.util.KXTextUtil;
import com.alvoria.mili.chat.view.FooterView;
import com.alvoria.mili.chat.view.KxViewOnClickListener;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;

/**
 * 消息列表适配器
 *
 */
public class MessageListItemAdapter extends BaseAdapter {
	KXDownloadPicActivity activity;
	KxDataList<MessageListItem> data;
	FooterView footer;
	ISelectItem<MessageListItem> callback;
	boolean showFinalViewOnEmpty;

	public MessageListItemAdapter(KXDownloadPicActivity activity,
			KxDataList<MessageListItem> data,
			ISelectItem<MessageListItem> callback, FooterView footer,
			boolean showFinalViewOnEmpty) {
		super();
		this.activity = activity;
		this.data = data;
		this.callback = callback;
		this.footer = footer;
		this.showFinalViewOnEmpty = showFinalViewOnEmpty;
	}

	/**
	 * 从列表中删除一项
	 * 
	 * @param uid
	 *            消息对应用户的uid
	 */
	public void deleteItem(long uid) {
		// Does nothing for a missing list, a non-positive total or a non-positive uid.
		if (data == null || data.total <= 0 || uid <= 0) {
			return;
		}

		int count = data.total;
		boolean deleted = false;
		// Removes only the first row whose user has this uid.
		for (int i = 0; i < count; i++) {
			MessageListItem item = data.getItemList().get(i);
			if (item.user.getUid() == uid) {
				data.getItemList().remove(i);
				deleted = true;
				break;
			}
		}

		// Refreshes only when a row was removed. The refresh also re-evaluates the footer.
		if (deleted)
			notifyDataSetChanged();
	}

	public int getCount() {
		return data.getItemList().size();
	}

	public Object getItem(int pos) {
		return data.getItemList().get(pos);
	}

	public long getItemId(int pos) {
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows carry their MovieItemViewTag as the view tag, so child views are looked up
		// once per inflated row.
		if (convertView == null) {
			view = MovieItemViewTag.newView(activity, callback);
		} else {
			view = convertView;
		}
		MovieItemViewTag tag = (MovieItemViewTag) view.getTag();

		MessageListItem item = (MessageListItem) getItem(pos);
		tag.showListItem(item);

		return view;
	}

	/**
	 * The footer is hidden only when not all data is loaded and the list is empty. In every other
	 * case it shows the final state.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		footer.setVisibility(View.VISIBLE);
		if (data.isGetAllData()) {
			if (data.getItemList().isEmpty()) {
				if (showFinalViewOnEmpty) {
					footer.showFinal();
				} else {
					footer.showFinal();
				}
			} else {
				footer.showFinal();
			}
		} else {
			if (data.getItemList().isEmpty()) {
				footer.setVisibility(View.GONE);
			} else {
				footer.showFinal();
			}
		}
	}

	public static class MovieItemViewTag {
		ImageView ivFriendLogo;
		TextView tvFriendName;
		TextView tvUnReadCount;
		TextView tvMsgContent;
		TextView tvMsgTime;
		ImageView iconStatus;

		private KXDownloadPicActivity context;
		ISelectItem<MessageListItem> callback;

		public MovieItemViewTag(View view, KXDownloadPicActivity context,
				ISelectItem<MessageListItem> callback) {
			this.context = context;

			ivFriendLogo = (ImageView) view
					.findViewById(R.id.news_avatar_imageview);
			ivFriendLogo.setOnClickListener(onClickAvatarListener);

			tvFriendName = (TextView) view.findViewById(R.id.tv_friend_name);
			tvUnReadCount = (TextView) view.findViewById(R.id.tv_unread_count);
			tvMsgContent = (TextView) view.findViewById(R.id.tv_msg_content);
			tvMsgTime = (TextView) view.findViewById(R.id.tv_msg_time);

			iconStatus = (ImageView) view.findViewById(R.id.icon_status);

			this.callback = callback;
		}

		public static View newView(KXDownloadPicActivity context,
				ISelectItem<MessageListItem> callback) {
			View view = context.getLayoutInflater().inflate(
					R.layout.item_msglist_item, null);
			MovieItemViewTag tag = new MovieItemViewTag(view, context, callback);
			view.setTag(tag);
			return view;
		}

		public void showListItem(MessageListItem item) {
			// Each row holder shares one avatar listener. It must be re-pointed at the bound
			// item's user, or a recycled row would open the previous user's profile.
			onClickAvatarListener.setItem(item.user);

			context.displayRoundAvatar(ivFriendLogo, item.user,
					KXImageDownloadProxy.ImageSize.LOGO_70);

			// 设置好友名称
			tvFriendName.setText(item.user.getName());

			// 显示未读消息条数
			if(item.unreadCount > 0) {
				tvUnReadCount.setText(String.valueOf(item.unreadCount));
				tvUnReadCount.setVisibility(View.VISIBLE);
			}
			else {
				tvUnReadCount.setVisibility(View.GONE);
			}

			// 显示消息时间
			tvMsgTime.setText(KXTextUtil.formatTimestamp(item.mtime));
			// 设置内容消息
			String psMessage = item.messageContent;
			// messageContent may be a JSON wrapper with a "message" field. If that key is absent,
			// the raw content is bound instead.
			Object message = JsonHelper.getJsonForKey(JsonHelper.parse(psMessage), "message");
			if (message == null) {
				RichTextUtils.bindTextViewWithRichJson(tvMsgContent,
						item.messageContent);
			} else {
				RichTextUtils
						.bindTextViewWithRichJson(tvMsgContent, message);
			}

			// 状态
			if (!item.isFromFriend) {
				// Own messages: status 1 shows the reply mark and status below 1 shows the alert
				// icon. Above 1, iconRes stays -1 and the icon is hidden.
				int iconRes = -1;
				if (item.status == 1) {
					iconRes = R.drawable.icon_msg_reply_sign;
				} else if (item.status < 1) {
					iconRes = R.drawable.icon_upload_quequ_alert;
				}

				if (iconStatus != null) {
					if (iconRes > 0) {
						iconStatus.setImageResource(iconRes);
						iconStatus.setVisibility(View.VISIBLE);
					} else {
						iconStatus.setVisibility(View.GONE);
					}
				}
			} else {
				// Messages from the friend never show a status icon.
				iconStatus.setVisibility(View.GONE);
			}
		}

		/**
		 * Opens the profile of the Actor set by setItem in showListItem, passing its uid as
		 * "user_id".
		 */
		KxViewOnClickListener<Actor> onClickAvatarListener = new KxViewOnClickListener<Actor>() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("user_id", getItem().getUid());
				intent.setClass(context, ProfileActivity.class);
				context.startActivity(intent);
			}
		};
	}
}

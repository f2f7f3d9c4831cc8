/*
 * Binds chat messages to the rows of a conversation list. MessageDetailItemAdapter supplies the
 * rows. It inflates one of two layouts through MessageDetailItemViewTag.newView, choosing by
 * whether the message came from the friend, and keeps the holder in the row's tag. It then calls
 * showListItem to fill the row and decides whether to show a timestamp. showListItem branches on
 * the payload type to show text, a card, a greeting icon, a map, a picture, a system notice or a
 * voice bubble. Two static fields are shared by all rows: the full voice bubble width, set by the
 * first adapter, and the last voice player started, which onPause puts to standby.
 */
package com.alvoria.mili.chat.chatting.engine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.chat.commen.ISelectItem;
import com.alvoria.mili.chat.commen.KXDownloadPicActivity;
import com.alvoria.mili.chat.commen.KXImageDownloadProxy;
import com.alvoria.mili.chat.commen.UserManager;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.User;
import com.alvoria.mili.chat.media.MediaVoicePlayer;
import com.alvoria.mili.chat.util.KXTextUtil;
import com.alvoria.mili.chat.view.KxViewOnClickListener;
import com.alvoria.mili.chat.view.VoicePlayView;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LocalDisplay;

import java.util.HashMap;
import java.util.List;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class MessageItemAdapter {
	/**
	 * Last player started by a voice-bubble click. The adapter clears it when it is constructed,
	 * and onPause first puts it to standby and then clears it.
	 */
	private static MediaVoicePlayer _player;
	/**
	 * Pixel width of a voice bubble at one minute or longer. It starts at 1 as an unset mark and
	 * becomes half the screen width when the first adapter is built.
	 */
	private static int VOICE_PLACEHOLDER_WIDTH = 1;

	public static class MessageDetailItemWrapper {
		public int faceid;
		public ChatMessage poiItem;

		public MessageDetailItemWrapper() {
		}

		public MessageDetailItemWrapper(ChatMessage poiItem, int faceid) {
			this.poiItem = poiItem;
			this.faceid = faceid;
		}
	}

	/**
	 * Row view holder that looks up the child views once per inflated row and rebinds them for
	 * each message, because list rows are recycled.
	 */
	public static class MessageDetailItemViewTag {
		private static final int MAP_PIC_HEIGHT_IN_DP = 150;
		private static final int MAP_PIC_WIDTH_IN_DP = 200;

		private TextView txtAddress;
		private TextView tvChatTime;
		ChatMessage item;
		ISelectItem<ChatMessage> callback;
		private KXDownloadPicActivity context;
		TextView fVoiceTime;
		LinearLayout contentContainer;
		RelativeLayout allContentContainer;
		LinearLayout voiceContainer;
		ImageView ivAvatar;
		ImageView ivMsgContent;
		ImageView ivMsgItemContent;
		ImageView ivOnline;
		TextView sysMsg;
		/**
		 * Opens the profile screen for the actor that showListItem set. That set call must happen
		 * before a click, since getItem() supplies the uid.
		 */
		KxViewOnClickListener<Actor> onClickAvatarListener = new KxViewOnClickListener<Actor>() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("user_id",
						getItem().getUid());
				intent
						.setClass(MessageDetailItemViewTag.this.context,
								ProfileActivity.class);
				MessageDetailItemViewTag.this.context
						.startActivity(intent);
			}
		};
		TextView tvMsgContent;
		TextView tvMsgItemContent;
		TextView tvMsgItemTitle;
		TextView voicePlaceHolder;
		VoicePlayView voicePlay;
		View view;
		/**
		 * These defaults are overwritten in the constructor with pixel sizes.
		 */
		private int mMapPicWidth = 200;
		private int mMapPicHeight = 150;
		private View pbUploading;
		private View ivUploadingFailed;
		private TextView txtStatus;
		public MessageDetailItemViewTag(View view,
				KXDownloadPicActivity context,
				ISelectItem<ChatMessage> callback) {
			this.context = context;
			this.view = view;
			this.sysMsg = ((TextView) view.findViewById(R.id.sys_msg));
			this.contentContainer = ((LinearLayout) view
					.findViewById(R.id.container));
			this.allContentContainer = ((RelativeLayout) view
					.findViewById(R.id.all_content_container));
			this.voiceContainer = ((LinearLayout) view
					.findViewById(R.id.voice_bg));
			this.voicePlaceHolder = ((TextView) view
					.findViewById(R.id.placeholder));
			this.voicePlay = ((VoicePlayView) view
					.findViewById(R.id.voice));
			this.tvChatTime = ((TextView) view
					.findViewById(R.id.tv_chatting_time));
			this.ivAvatar = ((ImageView) view
					.findViewById(R.id.news_avatar_imageview));
			this.ivOnline = ((ImageView) view.findViewById(R.id.online));
			this.ivAvatar.setOnClickListener(this.onClickAvatarListener);
			this.tvMsgContent = ((TextView) view
					.findViewById(R.id.tv_chatting_content));
			this.tvMsgItemTitle = ((TextView) view
					.findViewById(R.id.tv_chatting_item_title));
			this.tvMsgItemContent = ((TextView) view
					.findViewById(R.id.tv_chatting_item_content));
			this.ivMsgItemContent = ((ImageView) view
					.findViewById(R.id.iv_chatting_item_content));
			this.pbUploading = view.findViewById(R.id.global_progress_bar);
			this.ivUploadingFailed = view.findViewById(R.id.iv_uploading_failed);
			this.ivMsgContent = ((ImageView) view
					.findViewById(R.id.iv_chatting_content));
			this.txtStatus = ((TextView) view.findViewById(R.id.tv_msg_status));
			this.txtAddress = ((TextView) view
					.findViewById(R.id.txt_address));
			this.fVoiceTime = ((TextView) view
					.findViewById(R.id.friend_msg_voice_time));
			this.callback = callback;
			final float scale = context
					.getResources().getDisplayMetrics().density;
			// Converts the map image size from dp to pixels: at density 2.0 it becomes 400 by 300.
			this.mMapPicWidth = ((int) (200.0F * scale));
			this.mMapPicHeight = ((int) (150.0F * scale));
		}

		/**
		 * Picks the incoming or outgoing layout and attaches a new holder as the view's tag, which
		 * getView later casts back. The inflate has no parent, so the list supplies layout params
		 * when it adds the row.
		 */
		public static View newView(KXDownloadPicActivity activity,
				boolean fromFriend, ISelectItem<ChatMessage> callback) {

			final int id = fromFriend ? R.layout.chatting_item_from
					: R.layout.chatting_item_to;
			final View layout = activity
					.getLayoutInflater()
					.inflate(id, null);

			layout.setTag(new MessageDetailItemViewTag(layout,
					activity, callback));
			return layout;
		}

		/**
		 * Rebinds every part of the row for one message. A recycled row may have shown another
		 * kind of message, so each branch sets the views it uses and hides the rest. For a
		 * friend's message, an onlineValue above zero shows the online mark; zero or -1 (not yet
		 * known) hides it.
		 */
		@SuppressLint("DefaultLocale")
		public void showListItem(ChatMessage message,
				int onlineValue) {
			this.item = message;
			this.contentContainer.setVisibility(View.VISIBLE);
			this.sysMsg.setVisibility(View.GONE);
			if (message.isFromFriend) {
				context.displayRoundAvatar(this.ivAvatar,
						this.item.user, KXImageDownloadProxy.ImageSize.LOGO_70);
				onClickAvatarListener.setItem(this.item.user);
				if (this.ivOnline != null) {
					this.ivOnline.setVisibility(onlineValue > 0 ? View.VISIBLE : View.GONE);
				}
			} else {
				// Outgoing rows show the logged-in user's own avatar, so an Actor is built from
				// that user to go through the same display and click path a friend's avatar uses.
				User self = UserManager.getLoginedUser();

				Actor actor = new Actor();
				actor.setGender(self.getGender());
				actor.setLogo(self.getLogo());
				actor.setName(self.getName());
				actor.setUid(self.getUid());

				context.displayRoundAvatar(this.ivAvatar, actor, KXImageDownloadProxy.ImageSize.LOGO_70);
				onClickAvatarListener.setItem(actor);
			}
			// Resets shared pieces before the type switch. The container click is cleared so a row
			// that once held a voice message stops playing audio when clicked.
			this.tvMsgItemTitle.setVisibility(View.GONE);
			this.tvMsgItemContent.setVisibility(View.GONE);
			this.ivMsgItemContent.setVisibility(View.GONE);
			this.voiceContainer.setVisibility(View.GONE);
			this.allContentContainer.setOnClickListener(null);
			if (message.msg != null) {
				// Card message: a title, a description cut at three lines with an ellipsis, and a
				// picture loaded from its url.
				if ((message.msg instanceof ChatMessage.ItemMessage)) {
					this.tvMsgContent.setVisibility(View.GONE);
					this.txtAddress.setVisibility(View.GONE);
					this.ivMsgContent.setVisibility(View.GONE);
					this.voicePlaceHolder.setVisibility(View.GONE);
					this.tvMsgItemTitle.setVisibility(View.VISIBLE);
					this.tvMsgItemTitle
							.setText(((ChatMessage.ItemMessage) message.msg).title);
					this.tvMsgItemContent.setVisibility(View.VISIBLE);
					this.tvMsgItemContent
							.setText(((ChatMessage.ItemMessage) message.msg).desc);
					this.tvMsgItemContent.setMaxLines(3);
					this.tvMsgItemContent
							.setEllipsize(TextUtils.TruncateAt.END);
					this.ivMsgItemContent.setVisibility(View.VISIBLE);
					context.displayUrlPicture(
							this.ivMsgItemContent,
							((ChatMessage.ItemMessage) message
									.msg).url, 0);
				} else if ((message.msg instanceof ChatMessage.TextMessage)) {
					this.tvMsgContent.setVisibility(View.VISIBLE);
					this.ivMsgContent.setVisibility(View.GONE);
					this.txtAddress.setVisibility(View.GONE);
					this.tvMsgContent
							.setText(((ChatMessage.TextMessage) message.msg)
									.getSpanString());
				} else if ((message.msg instanceof ChatMessage.HiMessage)) {
					this.tvMsgContent.setVisibility(View.GONE);
					this.ivMsgContent.setVisibility(View.VISIBLE);
					this.txtAddress.setVisibility(View.GONE);
					// Shows a fixed greeting icon. Clearing the tag keeps a tag left over from a
					// picture or map row from opening the gallery.
					this.ivMsgContent.setImageResource(R.drawable.msg_icon_hi);
					this.ivMsgContent.setTag(null);
				} else if ((message.msg instanceof ChatMessage.LocationMessage)) {
					final ChatMessage.LocationMessage locationMessage = (ChatMessage.LocationMessage) message.msg;
					this.tvMsgContent.setVisibility(View.GONE);
					this.ivMsgContent.setVisibility(View.VISIBLE);
					// Builds a static map image request centred on and marked at the message's
					// x,y, using the pixel size from the constructor and zoom 15.
					String disUrl = String
							.format("http://api.map.baidu.com/staticimage?center=%f,%f&width=%d&height=%d&zoom=15&markers=%f,%f&markerStyles=s,0",
									locationMessage.x, locationMessage.y,
									mMapPicWidth,
									mMapPicHeight,
									locationMessage.x, locationMessage.y);
					context.displayUrlPicture(this.ivMsgContent, disUrl, R.drawable.msg_map_default);

					this.txtAddress.setVisibility(View.VISIBLE);
					this.txtAddress.setText(locationMessage.address);

					// The tag holds a one-element array of {url}, which the image click handler
					// below opens in the gallery at index 0.
					Object arr = JsonHelper.createJson(true);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("url", disUrl);
					JsonHelper.addObjectToArray(map, arr);
					this.ivMsgContent.setTag(arr);
				} else if ((message.msg instanceof ChatMessage.PictureMessage)) {
					this.tvMsgContent.setVisibility(View.GONE);
					this.ivMsgContent.setVisibility(View.VISIBLE);
					this.txtAddress.setVisibility(View.GONE);

					String urlPic = ((ChatMessage.PictureMessage) message.msg).imgUrl;
					context.displayUrlPicture(this.ivMsgContent, urlPic, 0);

					// Same one-element {url} array as the map branch, so tapping the picture opens
					// it in the gallery.
					Object arr = JsonHelper.createJson(true);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("url", urlPic);
					JsonHelper.addObjectToArray(map, arr);
					this.ivMsgContent.setTag(arr);
				} else if ((message.msg instanceof ChatMessage.SysMessageNotice)) {
					// A system notice replaces the whole bubble with sysMsg. If the notice has no
					// json, sysMsg stays hidden and the row shows nothing.
					this.contentContainer.setVisibility(View.GONE);
					ChatMessage.SysMessageNotice notice = (ChatMessage.SysMessageNotice) message.msg;
					if (notice.json != null) {
						// When the parsed json has a "message" entry, it is bound as rich text;
						// otherwise the raw json string is shown.
						Object jsonMessage = JsonHelper.getJsonForKey(
								JsonHelper.parse(notice.json),
								"message");
						if (jsonMessage != null) {
							RichTextUtils.bindTextViewWithRichJson(this.sysMsg,
									jsonMessage);
						} else {
							this.sysMsg.setText(notice.json);
						}
						this.sysMsg.setVisibility(View.VISIBLE);
					}
				} else if ((message.msg instanceof ChatMessage.VoiceMessage)) {
					final ChatMessage.VoiceMessage voiceMsg = (ChatMessage.VoiceMessage) message.msg;
					// One second is added to the stored duration before it is used for both sizing
					// and playback.
					final long millis = voiceMsg.getDurationFromJson() + 1000L;

					this.voiceContainer.setVisibility(View.VISIBLE);
					this.voicePlaceHolder.setVisibility(View.VISIBLE);
					this.tvMsgContent.setVisibility(View.GONE);
					this.ivMsgContent.setVisibility(View.GONE);
					this.txtAddress.setVisibility(View.GONE);
					this.tvMsgItemTitle.setVisibility(View.GONE);
					this.tvMsgItemContent.setVisibility(View.GONE);

					// Bubble width follows the duration, relative to one minute, clamped to [0.1, 1]
					double scale = millis / 60000.0;
					// With a stored 29000 ms, millis is 30000 and scale is 0.5, so the bubble is
					// half of VOICE_PLACEHOLDER_WIDTH. A 3000 ms clip gives 4000/60000 ≈ 0.067,
					// which is raised to 0.1.
					if (scale > 1){
						scale = 1;
					} else if (scale < 0.1){
						scale = 0.1;
					}
					this.voicePlaceHolder.getLayoutParams().width = (int) (VOICE_PLACEHOLDER_WIDTH * scale);

					MediaVoicePlayer.PathType type = MediaVoicePlayer.PathType.LOCAL;
					String path = null;
					// A non-empty local file path is played directly; otherwise the URL from the
					// message json is used with the URL path type.
					if (voiceMsg.filePath != null && !TextUtils.isEmpty(voiceMsg.filePath)) {
						path = voiceMsg.filePath;
					}else{
						path = voiceMsg.getUrlFromJson();
						type = MediaVoicePlayer.PathType.URL;
					}
					// A recycled row already holds a player in the voice view's tag, so that
					// player is pointed at the new source instead of creating another. A new
					// player starts and stops the view's animation through its listener.
					if (this.voicePlay.getTag() != null) {
						((MediaVoicePlayer) this.voicePlay.getTag()).resetRes(path,
								millis, type);
					} else {						
						MediaVoicePlayer player = new MediaVoicePlayer(path, millis, type);
						player.setAudioPlayListener(new MediaVoicePlayer.IAudioPlayListener() {

							@Override
							public void startPlay() {
								voicePlay.start();
							}

							@Override
							public void stopPlay(MediaVoicePlayer player) {
								voicePlay.stop();
							}
							
							@Override
							public void playProgress() {
								
							}
						});
						this.voicePlay.setTag(player);
					}
					// A click starts the player unless it is already running, in which case it
					// goes to standby. A started player is recorded in _player so that onPause can
					// stop it.
					this.allContentContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (voicePlay.getTag() != null) {
								MediaVoicePlayer player = (MediaVoicePlayer) voicePlay
										.getTag();
								if (player.getCurState() != MediaVoicePlayer.Play_State.Play_Running) {
									player.start();
									_player = player;
								} else {
									player.swithToState(MediaVoicePlayer.Play_State.Play_Standby);
								}
							}
						}
					});
				}

				// For voice, the status text shows whole seconds of the stored duration without
				// the added second, so 5900 ms shows "5s". Otherwise, status 3 shows read and any
				// other value shows received.
				if(this.txtStatus != null){
					System.out.println("message status = " + message.status);
					if(message.msg instanceof ChatMessage.VoiceMessage){
						final long millis = ((ChatMessage.VoiceMessage) message.msg)
						.getDurationFromJson();
						this.txtStatus.setText(millis / 1000 + "s");
					}else if(message.status == 2){
						this.txtStatus.setText(R.string.msg_status_received);
					}else if(message.status == 3){
						this.txtStatus.setText(R.string.msg_status_read);
					}else{
						this.txtStatus.setText(R.string.msg_status_received);
					}
				}
				
				// The friend layout's duration label uses the same truncated seconds and is hidden
				// for non-voice messages.
				if (this.fVoiceTime != null) {
					if (message.msg instanceof ChatMessage.VoiceMessage) {
						final long millis = ((ChatMessage.VoiceMessage) message.msg)
								.getDurationFromJson();
						this.fVoiceTime.setText(millis / 1000 + "s");
						this.fVoiceTime.setVisibility(View.VISIBLE);
					} else {
						this.fVoiceTime.setVisibility(View.GONE);
					}
				}
			}
			// Long-pressing the text adds the row's current message to the selection callback. The
			// item is read at press time, so the listener follows rebinding.
			this.tvMsgContent.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					MessageDetailItemViewTag.this.callback.addSelectedItem(
							MessageDetailItemViewTag.this.item);
					return true;
				}
			});
			if (this.ivMsgContent != null) {
				// Only a fastjson JSONArray tag opens the gallery, so picture and map rows open it
				// while greeting rows do nothing.
				this.ivMsgContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Object tag = view.getTag();
						if ((tag != null && (tag instanceof JSONArray))) {
							MiliPictureGalleryActivity.launch(context, (JSONArray) tag, 0, "com.alvoria.mili.viewphoto.item_pics");
						}
					}
				});
			}
			// Upload state for own messages: status 10 shows the progress bar, 0 shows the failed
			// icon, and any other value shows neither. Friend rows skip this step.
			if(!message.isFromFriend){
				if(message.status == 10) {
					pbUploading.setVisibility(View.VISIBLE);
					ivUploadingFailed.setVisibility(View.GONE);
				}else if(message.status == 0){
					pbUploading.setVisibility(View.GONE);
					ivUploadingFailed.setVisibility(View.VISIBLE);
				}else{
					pbUploading.setVisibility(View.GONE);
					ivUploadingFailed.setVisibility(View.GONE);						
				}
			}
		}
	}

	/**
	 * Adapter over the caller's message list, which it reads on every call; changes appear once
	 * the list view is told the data changed.
	 */
	public static class MessageDetailItemAdapter extends BaseAdapter {
		private static final int FIVE_MIN = 300000;
		List<ChatMessage> data;
		List<ChatMessage> uploadingList;
		List<ChatMessage> failedList;
		ISelectItem<ChatMessage> callback;
		ActivityChatting activity;
		/**
		 * Friend's online value from the server. -1 means not yet known, and while it stays -1,
		 * each bind of position 0 sends the request again.
		 */
		private int online = -1;

		public MessageDetailItemAdapter(
				ActivityChatting activity,
				List<ChatMessage> list,
				ISelectItem<ChatMessage> callback) {
			this.activity = activity;
			this.data = list;
			this.callback = callback;
			// Only the first adapter sets the shared width, because later adapters find it already
			// above 1.
			if(VOICE_PLACEHOLDER_WIDTH <= 1){
				VOICE_PLACEHOLDER_WIDTH = LocalDisplay.SCREEN_WIDTH_PIXELS / 2;
			}
			_player = null;
		}

		public int getCount() {
			return this.data.size();
		}

		public Object getItem(int position) {
			return this.data.get(position);
		}

		public long getItemId(int position) {
			return 0L;
		}

		/**
		 * Type 0 is for friend messages and 1 for own messages. With getViewTypeCount returning 2,
		 * the list only hands back a convertView of the matching layout, which the holder cast
		 * relies on.
		 */
		public int getItemViewType(int position) {
			return ((ChatMessage) getItem(position)).isFromFriend ? 0 : 1;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ChatMessage item = (ChatMessage) getItem(position);
			if (convertView == null) {
				convertView = MessageDetailItemViewTag.newView(this.activity,
						item.isFromFriend, this.callback);
			}

			// Binding row 0 triggers an online lookup for a uid other than the logged-in account.
			// The response arrives asynchronously and sets online, which later binds pass to
			// showListItem. A ret other than 0 leaves online at -1.
			final long uid = item.user.getUid();
			if(position == 0 && online == -1 && uid != Global.getSharedInstance().getAccount().getUid()){
				String query = "/user/online_info.json?&accessToken=&user_ids="
						+ uid;
				Global.getSharedInstance().multiRequest.send(query,
						new HttpQueueListener() {

							@Override
							public void http_callback(HttpQueue queue,
									HttpResult result,
									HttpParameter parameter, int code) {
								int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
								if(ret == 0){
									Object jsonResp = JsonHelper.getJsonForKey(result.hjson, "data");
									online = JsonHelper.getIntForKey(jsonResp, String.valueOf(uid), 0);
								}
							}

							@Override
							public void http_upload_progress(int current, int total,
									HttpParameter parameter) {
							}

							@Override
							public void http_download_progress(int current, int total,
									HttpParameter parameter) {
							}
						}, null, 0);
			}

			MessageDetailItemViewTag tag = ((MessageDetailItemViewTag) convertView
					.getTag());
			tag.showListItem(item, online);
			// Show the time only when it falls in a different five-minute slot than the previous message
			if (item.ctime == -1) {
				tag.tvChatTime.setVisibility(View.GONE);
			} else {
				if (position == 0) {
					tag.tvChatTime.setText(KXTextUtil
							.formatTimestamp(item.ctime));
					tag.tvChatTime.setVisibility(View.VISIBLE);
				} else {
					// With slots of 300000, ctimes 600000 and 899999 both fall in slot 2, so the
					// second one hides its time. A ctime of 900000 starts slot 3 and shows its
					// time.
					if (item.ctime / FIVE_MIN == ((ChatMessage) getItem(position - 1)).ctime
							/ FIVE_MIN) {
						tag.tvChatTime.setVisibility(View.GONE);
					} else {
						tag.tvChatTime.setText(KXTextUtil
								.formatTimestamp(item.ctime));
						tag.tvChatTime.setVisibility(View.VISIBLE);
					}
				}
			}
			return convertView;
		}

		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Puts the last started voice player to standby and forgets it, so playback stops when the
		 * screen pauses.
		 */
		public void onPause(){
			if(_player != null){
				_player.swithToState(MediaVoicePlayer.Play_State.Play_Standby);
			}
			_player = null;
		}
	}
}

/*
 * Displays one show post with its author, pictures and comments, and lets the user reply. onCreate
 * reads the user_id and show_id extras, requests /show/info.json, then fills the author header,
 * builds a horizontal picture strip and calls showComments. showComments rebuilds the comment area
 * from the judge object and the comment_list object. Its "earlier comments" row fetches another
 * page, merges it into that same comment_list object and redraws. Tapping a comment calls
 * onComment, which creates a CommentDialog with this activity as its listener. onSubmitComment
 * posts the text and dereferences commentDialog, so it relies on onComment having created the
 * dialog first.
 */
package com.alvoria.mili.activities.show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.MiliHorizontalScrollView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import ugc.CommentDialog;
import ugc.CommentDialogListener;

/**
 * Implements CommentDialogListener so the dialog built in onComment can hand submitted text back
 * through onSubmitComment.
 */
public class ShowFinalActivity extends Activity implements CommentDialogListener{
	
	private URLImageView logo;
	private TextView name;
	private TextView desc;
	private TextView time;
	private MiliHorizontalScrollView imageLayout;
	private LinearLayout images;
	private LinearLayout comments;
	private ImageView arrow;
	/**
	 * Stays null until onComment runs; onSubmitComment and its network callback both call methods
	 * on it.
	 */
	private CommentDialog commentDialog;
	
	/**
	 * Rebuilds the whole comment area on every call. The arrow is re-added first because
	 * removeAllViews also detaches it. Then come an optional like row, then either a "load
	 * earlier" row or a total-count row, then one row per comment. For example, has_more 0 with 7
	 * comments gives the count row "共7条评论" followed by 7 comment rows.
	 */
	private void showComments(Object judge, Object commentList) {
		comments.removeAllViews();
		
		comments.addView(arrow);
		
		if (JsonHelper.getCount(judge) > 0) {
			final Object like = JsonHelper.getJsonForKey(judge, "description");
			View likeView = getLayoutInflater().inflate(R.layout.show_list_like_cell, null);
			TextView textView = (TextView) likeView.findViewById(R.id.textView);
			// When isXiaoMiOne is true, rich text parsing is skipped and only the "c" string of
			// the first description element is shown.
			if (MiliApplication.isXiaoMiOne()) {
				textView.setText(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(like, 0), "c", ""));
			}else {
				textView.setText(RichTextUtils.parseRichJson(like, (int) textView.getTextSize()));
			}
			
			comments.addView(likeView);
		}
		final Object list = JsonHelper.getJsonForKey(commentList, "list");
		if (JsonHelper.getIntForKey(commentList, "has_more", 0) > 0) {
			View view = getLayoutInflater().inflate(R.layout.show_list_comment_cell, null);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText("查看较早之前评论");
			
			comments.addView(view);
			
			// The timestamp is captured when the row is drawn, and every redraw attaches a new
			// listener. Later taps therefore use the last_stamp saved by the previous page.
			final long timestamp = JsonHelper.getLongForKey(commentList, "last_stamp", 0);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long show_id = getIntent().getExtras().getLong("show_id");
					// Requests a page of 10 comments older than last_stamp.
					String url = "/show/comment_list.json?&accessToken=&show_id="+show_id+"&last_stamp="+timestamp+"&num=10";
					Global.getSharedInstance().multiRequest.send(url, new HttpQueueListener() {
						
						@Override
						public void http_upload_progress(int callBackId, int progress, HttpParameter param) {
							
						}
						
						@Override
						public void http_download_progress(int callBackId, int progress, HttpParameter param) {
							
						}
						
						@Override
						public void http_callback(HttpQueue httpQueue, HttpResult httpResult, HttpParameter param, int ret) {
							if (JsonHelper.getIntForKey(httpResult.hjson, "ret", -100) == 0) {
								Object data = JsonHelper.getJsonForKey(httpResult.hjson, "data");
								Object list2 = JsonHelper.getJsonForKey(data, "list");
								// Here list is the comment list captured before this request, so
								// each already-loaded comment is added into the fetched page
								// list2.
								for (int i = 0; i < JsonHelper.getCount(list); i++) {
									JsonHelper.addObjectToArray(JsonHelper.getJsonForIndex(list, i), list2);
								}
								// commentList is changed in place, so the redraw and any later tap
								// read the merged list and the new has_more and last_stamp values.
								JsonHelper.setJsonForKey(commentList, "list", list2);
								JsonHelper.setIntForKey(commentList, "has_more", JsonHelper.getIntForKey(data, "has_more", 0));
								JsonHelper.setLongForKey(commentList, "last_stamp", JsonHelper.getLongForKey(data, "last_stamp", 0));
								
								showComments(judge, commentList);
								
							}else {
								CustomToast.showToast(JsonHelper.getStrForKey(httpResult.hjson, "error", "无法连接网络，请稍候重试"), false, false);
							}
						}
					}, null, 0);
				}
			});
		}
		// The count row appears only when no more pages remain and more than five comments are
		// loaded; with exactly 5 no summary row is drawn.
		if (JsonHelper.getIntForKey(commentList, "has_more", 0) == 0 && JsonHelper.getCount(list) > 5) {
			View view = getLayoutInflater().inflate(R.layout.show_list_comment_cell, null);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText("共"+JsonHelper.getCount(list)+"条评论");
			
			comments.addView(view);

		}
		for (int i = 0; i < JsonHelper.getCount(list); i++) {
			final Object comment = JsonHelper.getJsonForIndex(list, i);
			Object content = JsonHelper.getJsonForKey(comment, "content");
			View view = getLayoutInflater().inflate(R.layout.show_list_comment_cell, null);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			if (MiliApplication.isXiaoMiOne()) {
				textView.setText(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(content, 0), "c", ""));
			}else{
				textView.setText(RichTextUtils.parseRichJson(content, (int) textView.getTextSize()));
			}
			comments.addView(view);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If the comment was addressed to the signed-in account, the reply goes to its
					// author (user_info). Otherwise it goes to the comment's own to_user_id.
					// Example: with uid 42 and to_user_id 42, the reply targets user_info.user_id.
					if (JsonHelper.getLongForKey(comment, "to_user_id", 0) == Global.getSharedInstance().getAccount().getUid()) {
						onComment(JsonHelper.getLongForKey(JsonHelper.getJsonForKey(comment, "user_info"), "user_id", 0), JsonHelper.getStrForKey(JsonHelper.getJsonForKey(comment, "user_info"), "nick", ""));
					}else {
						onComment(JsonHelper.getLongForKey(comment, "to_user_id", 0), JsonHelper.getStrForKey(JsonHelper.getJsonForKey(comment, "to_user_info"), "nick", ""));
					}
				}
			});
		}
	
	}
	
	/**
	 * The left button closes the activity with RESULT_CANCELED; the right button is hidden and its
	 * handler does nothing.
	 */
	protected void initTitleBar() {
        TitleBar titlebar = new TitleBar(this, findViewById(R.id.title_bar));
        titlebar.setLeftButtonBack(R.drawable.system_btn_back);
        titlebar.hideRight();
        titlebar.setCenterText(R.string.show_final_title);
        titlebar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
            @Override
            public void onRightButtonClick() {
            	
            }
            @Override
            public void onLeftButtonClick() {
            	setResult(RESULT_CANCELED);
                finish();
            }
            
			@Override
			public void clickCallBack(View finger, TitleBar.TitleMotionEvent event) {
				
			}
        });
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_final_activity);
		
		initTitleBar();
		
		logo = (URLImageView) findViewById(R.id.logo);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		time = (TextView) findViewById(R.id.time);
		imageLayout = (MiliHorizontalScrollView) findViewById(R.id.imageLayout);
		images = (LinearLayout) findViewById(R.id.images);
		comments = (LinearLayout) findViewById(R.id.comments);
		arrow = (ImageView) findViewById(R.id.arrow);
		
		// getExtras() must be non-null here. A missing long extra reads as 0 and is sent that way
		// in the URL.
		long user_id = getIntent().getExtras().getLong("user_id");
		long show_id = getIntent().getExtras().getLong("show_id");
		
		String url = "/show/info.json?&accessToken=&user_id="+user_id+"&show_id="+show_id;
		Global.getSharedInstance().multiRequest.send(url, new HttpQueueListener() {
			
			@Override
			public void http_upload_progress(int callBackId, int progress, HttpParameter param) {
				
			}
			
			@Override
			public void http_download_progress(int callBackId, int progress, HttpParameter param) {
				
			}
			
			@Override
			public void http_callback(HttpQueue httpQueue, HttpResult httpResult, HttpParameter param, int ret) {
				// ret defaults to -100 when absent, so only an explicit ret of 0 fills the views.
				// Any other result leaves the layout unfilled and shows no message.
				if (JsonHelper.getIntForKey(httpResult.hjson, "ret", -100) == 0) {
					Object data = JsonHelper.getJsonForKey(httpResult.hjson, "data");
					final Object userInfo = JsonHelper.getJsonForKey(data, "user_info");
					
					logo.setPlaceholder(BitmapFactory.decodeResource(getResources(), R.drawable.mili_default_logo_hide));
					logo.setUrlWithType(JsonHelper.getStrForKey(userInfo, "logo", ""), 1);
					
					name.setText(JsonHelper.getStrForKey(userInfo, "nick", ""));
					
					if (MiliApplication.isXiaoMiOne()) {
						desc.setText(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(JsonHelper.getJsonForKey(data, "description"), 0), "c", ""));
					}else {
						desc.setText(RichTextUtils.parseRichJson(JsonHelper.getJsonForKey(data, "description"), (int) desc.getTextSize()));
					}
					
					// A missing created_at is passed to Global.getTimeString as 0.
					time.setText(Global.getTimeString(JsonHelper.getLongForKey(data, "created_at", 0)));
					
					logo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
				    		intent.putExtra("user_id", JsonHelper.getLongForKey(userInfo, "user_id", 0));
							intent.setClass(ShowFinalActivity.this, ProfileActivity.class);
							startActivity(intent);
						}
					});
					
					final Object picList = JsonHelper.getJsonForKey(data, "pic_list");
					
					if (JsonHelper.getCount(picList) > 0) {
						images.setVisibility(View.VISIBLE);
						imageLayout.setVisibility(View.VISIBLE);
						
						try {
							images.removeAllViews();
						} catch (Exception e) {
						}
						// Centers a 238dp picture cell on screen. For example, a 1080 px screen
						// with 238dp scaling to 714 px gives padding 183, left 183 and right 366.
						int padding = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.getScaledWidthPixelsByDP(238))/2;
						images.setPadding(padding, 0, padding*2, 0);
				    	// Horizontal scrolling is switched on only when there is more than one
				    	// picture.
				    	imageLayout.scrollEnable(JsonHelper.getCount(picList)>1);
						for (int i = 0; i < JsonHelper.getCount(picList); i++) {
							LinearLayout horLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_final_pictures, null);
							Object pic = JsonHelper.getJsonForIndex(picList, i);
							URLImageView imgurlv = (URLImageView) horLayout.findViewById(R.id.logo);
							horLayout.findViewById(R.id.image).setVisibility(View.GONE);
							imgurlv.setImageResource(R.drawable.transparent);
							// The URL defaults to null when a picture entry has no "url" key.
							imgurlv.setUrlWithType(JsonHelper.getStrForKey(pic, "url", null), 1);
							
							View marker = horLayout.findViewById(R.id.mark);
							marker.setVisibility(View.GONE);
							
							horLayout.setOnClickListener(new View.OnClickListener() {
								/**
								 * 查看大图
								 */
								@Override
								public void onClick(View v) {
									// The tag holds the whole pic_list rather than one picture,
									// and the gallery is launched at index 0.
									Object items = v.getTag();
									if(items != null)
										MiliPictureGalleryActivity.launch(ShowFinalActivity.this, (JSONArray)items, 0,
												"com.alvoria.mili.viewphoto.item_pics");
								}
							});
							horLayout.setTag(picList);
							images.addView(horLayout);
						}
					}else {
						images.setVisibility(View.GONE);
						imageLayout.setVisibility(View.GONE);
					}
					
					final Object commentList = JsonHelper.getJsonForKey(data, "comment_list");
					final Object judge = JsonHelper.getJsonForKey(data, "judge");
					// The comment area is hidden only when both judge and comment_list are
					// missing. If just one exists, showComments still runs and the JsonHelper
					// calls receive the other as null.
					if (commentList == null && judge == null) {
						comments.setVisibility(View.GONE);
					}else {
						comments.setVisibility(View.VISIBLE);
						
						showComments(judge, commentList);
						
					}
				}
			}
		}, null, 0);
	}
	@Override
	protected void onPause() {
    	super.onPause();
    	// MobclickAgent.onPause and onResume are called as a pair so the analytics session follows
    	// this activity's visibility.
    	MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onSubmitComment(long user_id, long show_id, long to_user_id, String content) {
		// Empty text skips the request, but clearSend below still runs in both cases.
		if (content.length() > 0) {
            final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
            alert.setLoadingText("正在提交");
            alert.show();
			// The content is URL-encoded because it is placed in the query string of a form post.
			String url = "/show/comment.json?user_id="+user_id+"&show_id="+show_id+"&accessToken=&content="+utils.URLEncode(content);
			// A to_user_id of 0 or less leaves out the reply target, so the comment is posted
			// without one.
			if(to_user_id > 0)
				url += "&to_user_id=" + to_user_id;
			Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
				
				@Override
				public void http_upload_progress(int callBackId, int progress,
						HttpParameter param) {
					
				}
				
				@Override
				public void http_download_progress(int callBackId, int progress,
						HttpParameter param) {
					
				}
				
				@Override
				public void http_callback(HttpQueue httpQueue,
						HttpResult httpResult, HttpParameter param, int ret) {
					// The dialog is cancelled on success and failure alike. The comment list on
					// screen is not refetched after a successful post.
					commentDialog.cancel();
					if (JsonHelper.getIntForKey(httpResult.hjson, "ret", -100) == 0) {
						alert.cancel();
						CustomToast.showToast("发表成功", true, false);
					}else{
						alert.cancel();
						CustomToast.showToast(JsonHelper.getStrForKey(httpResult.hjson, "error", "无法连接网络，请稍候重试"), false, false);
					}
				}
			}, null, 0);
		}
		commentDialog.clearSend();
	}
	
	/**
	 * A null nick gives a plain comment prompt with to_user_id 0. Calls from showComments pass a
	 * nick that defaults to "", so they always take the reply branch.
	 */
	public void onComment(long to_user_id, String nick) {
		if (nick != null) {
			commentDialog = CommentDialog.createDialog(this, getIntent().getExtras().getLong("user_id"), getIntent().getExtras().getLong("show_id"), to_user_id, "回复"+nick, null);
		}else {
			commentDialog = CommentDialog.createDialog(this, getIntent().getExtras().getLong("user_id"), getIntent().getExtras().getLong("show_id"), 0, "请输入评论内容", null);
		}
		// Must be set so the dialog's submit reaches onSubmitComment on this activity.
		commentDialog.listener = this;
	}
}

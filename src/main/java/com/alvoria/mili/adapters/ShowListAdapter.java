/*
 * Renders each item of a show feed as a list row with author, description, horizontally scrolling
 * pictures, like state and comments, and sends the delete, like and older-comment requests for
 * that row. cellForRow fills a recycled Holder and wires its buttons, and showComments rebuilds
 * the row's comment area from the item's "judge" and "comment_list" JSON. Static fields shared by
 * every instance of the adapter track which single row has its action bar open and which row a
 * pending comment belongs to. A comment click hands control to ShowListAdapterListener.onComment,
 * and the host must then call onSubmitComment with the new comment so that it is appended to the
 * same row.
 */
package com.alvoria.mili.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.MiliHorizontalScrollView;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.SimpleButton;

import java.util.ArrayList;
import java.util.List;

import model.Global;
import model.ObjectList;
import model.ShowList;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import ugc.SnsShareSelectorDialog;

@SuppressLint("UseSparseArrays")
public class ShowListAdapter extends SimpleAdapter {
    /**
     * View references for one row, looked up once per inflated cell and kept in the cell's tag so
     * recycled views skip findViewById.
     */
    public class Holder {
        URLImageView logo;
        TextView name;
        TextView desc;
        TextView time;
        SimpleButton showComment;
        RelativeLayout commentLayout;
        MiliHorizontalScrollView imageLayout;
    	LinearLayout images;
    	LinearLayout comments;
    	ImageView arrow;
    	SimpleButton like;
    	SimpleButton comment;
    	SimpleButton share;
    	TextView delete;
    }

    /**
     * Receives comment and reply requests; when it is null, comment clicks do nothing beyond
     * toggling the action bar.
     */
    public ShowListAdapterListener listener;
    public Activity activity;
    /**
     * Row whose action bar is visible, or -1; cellForRow compares against it so a recycled view
     * shows the bar only for that row.
     */
    private static int row = -1;
    /**
     * Action bar currently shown, kept so opening another row's bar can hide this one first.
     */
    private static RelativeLayout commentLayout;
    /**
     * These four fields remember the target of the last comment click until onSubmitComment
     * consumes and resets them.
     */
    private static int commentRow = -1;
    private static long commentUserId = -1;
    private static long commentShowId = -1;
    private static Holder commentHolder = null;

	/**
	 * Resets the open-row state because the fields are static and would otherwise carry over from
	 * an earlier adapter.
	 */
	public ShowListAdapter(Context context, ObjectList model, PullToRefreshListView refreshList) {
		super(context, model, refreshList);
		row = -1;
		commentLayout = null;
	}
	
    /**
     * Rebuilds the comment container from scratch: the arrow, an optional like summary, an
     * optional load-older cell or total-count cell, then one cell per comment; it is called again
     * after paging or submitting so the view matches the mutated JSON.
     */
    private void showComments(final int row, final long userId, final long showId, final Holder holder, final Object like, final Object comments) {
    	// The arrow is re-added first because removeAllViews also drops it from the container.
    	holder.comments.removeAllViews();
		holder.comments.addView(holder.arrow);
		
		// The like button shows the liked drawable only when "judged" is above zero; a missing key
		// counts as 0, so not liked.
		holder.like.setBackgroundResource(JsonHelper.getIntForKey(like, "judged", 0) > 0 ? R.drawable.mili_show_bid_menu_liked : R.drawable.mili_show_bid_menu_like);
		
		// The like summary is added only when the judge object has entries; a null like passed
		// from the like callback skips it.
		if (JsonHelper.getCount(like) > 0) {
			Object desc = JsonHelper.getJsonForKey(like, "description");
			View likeCell = mInflater.inflate(R.layout.show_list_like_cell, null);
			TextView textView = (TextView) likeCell.findViewById(R.id.textView);
			// On this branch only the "c" string of the first description element is shown;
			// otherwise the whole rich JSON is parsed at the text view's size.
			if (MiliApplication.isXiaoMiOne())
				textView.setText(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(desc, 0), "c", ""));
			else
				textView.setText(RichTextUtils.parseRichJson(desc, (int) textView.getTextSize()));
			holder.comments.addView(likeCell);
		}
		
		// Read before the click handler so the closure captures the comments currently shown,
		// which are later appended after the fetched older page.
		final Object list = JsonHelper.getJsonForKey(comments, "list");
    	// A nonzero "has_more" adds a clickable cell that fetches up to 10 older comments before
    	// "last_stamp".
    	if (JsonHelper.getIntForKey(comments, "has_more", 0) > 0) {
			View commentCell = mInflater.inflate(R.layout.show_list_comment_cell, null);
			((TextView) commentCell.findViewById(R.id.textView)).setText("查看较早之前评论");
			holder.comments.addView(commentCell);
			
			// Captured at render time, so each click pages from the stamp this render saw, not
			// from a later one.
			final long timestamp = JsonHelper.getLongForKey(comments, "last_stamp", 0);
			commentCell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = "/show/comment_list.json?&accessToken=&show_id=" + showId + "&last_stamp=" + timestamp + "&num=10";
					Global.getSharedInstance().multiRequest.send(url, new HttpQueueListener() {
						@Override
						public void http_callback(HttpQueue queue, HttpResult result,
								HttpParameter param, int msgid) {
							if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
								Object data = JsonHelper.getJsonForKey(result.hjson, "data");
								Object newList = JsonHelper.getJsonForKey(data, "list");
								// Existing comments are appended after the fetched page, keeping
								// older comments on top: 10 fetched plus 4 shown gives 14 in the
								// list.
								for (int i=0; i<JsonHelper.getCount(list); i++) {
									Object cj = JsonHelper.getJsonForIndex(list, i);
									JsonHelper.addObjectToArray(cj, newList);
								}
								// The merged list and new paging fields are written back into the
								// item's JSON so a later cellForRow renders the same state.
								JsonHelper.setJsonForKey(comments, "list", newList);
								JsonHelper.setIntForKey(comments, "has_more", JsonHelper.getIntForKey(data, "has_more", 0));
								JsonHelper.setLongForKey(comments, "last_stamp", JsonHelper.getLongForKey(data, "last_stamp", 0));
								showComments(row, userId, showId, holder, like, comments);
				            } else {
				            	CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
				            }
						}
						@Override
						public void http_upload_progress(int len, int total, HttpParameter param) {
						}
						@Override
						public void http_download_progress(int len, int total, HttpParameter param) {
						}
					}, null, 0);
				}
			});
    	}
		// A total-count cell appears only when there is nothing more to page and more than 5
		// comments are held, e.g. 7 comments and has_more 0.
		if (JsonHelper.getIntForKey(comments, "has_more", 0) == 0 && JsonHelper.getCount(list) > 5) {
			View commentCell = mInflater.inflate(R.layout.show_list_comment_cell, null);
			((TextView) commentCell.findViewById(R.id.textView)).setText("共" + JsonHelper.getCount(list) + "条评论");
			holder.comments.addView(commentCell);
		}
		for (int i=0; i<JsonHelper.getCount(list); i++) {
			final Object comment = JsonHelper.getJsonForIndex(list, i);
			Object content = JsonHelper.getJsonForKey(comment, "content");
			View commentCell = mInflater.inflate(R.layout.show_list_comment_cell, null);
			TextView textView = (TextView) commentCell.findViewById(R.id.textView);
			textView.setText(RichTextUtils.parseRichJson(content, (int) textView.getTextSize()));
			holder.comments.addView(commentCell);

			// Tapping a comment starts a reply, recording the row so onSubmitComment knows where
			// to append the result.
			commentCell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						commentRow = row;
						commentHolder = holder;
						commentUserId = userId;
						commentShowId = showId;

						// When the comment is addressed to the logged-in account, the reply goes
						// to its author; otherwise it goes to the comment's own recipient.
						if (JsonHelper.getLongForKey(comment, "to_user_id", 0) == Global.getSharedInstance().getAccount().getUid())
							listener.onComment(userId, showId, JsonHelper.getLongForKey(JsonHelper.getJsonForKey(comment, "user_info"), "user_id", 0), JsonHelper.getStrForKey(JsonHelper.getJsonForKey(comment, "user_info"), "nick", ""));
						else
							listener.onComment(userId, showId, JsonHelper.getLongForKey(comment, "to_user_id", 0), JsonHelper.getStrForKey(JsonHelper.getJsonForKey(comment, "to_user_info"), "nick", ""));
					}
				}
			});
		}
    }
    
    /**
     * Keeps at most one action bar open across all rows: opening one hides the previous, and
     * tapping the open one closes it and clears row to -1.
     */
    private void toggleCommentLayoutVisibility(Holder holder, int row) {
    	if (holder.commentLayout.getVisibility() == View.INVISIBLE) {
			if (commentLayout != null)
				commentLayout.setVisibility(View.INVISIBLE);
			commentLayout = holder.commentLayout;
			holder.commentLayout.setVisibility(View.VISIBLE);
			ShowListAdapter.row = row;
		} else {
			commentLayout = null;
			holder.commentLayout.setVisibility(View.INVISIBLE);
			ShowListAdapter.row = -1;
		}
    }

	/**
	 * Binds one feed item to a row view, creating the Holder when there is no view to recycle, and
	 * re-sets every listener because a recycled view still holds the previous item's closures.
	 */
	@Override
	protected View cellForRow(final int row, View convertView, ViewGroup parent, final Object item, int itemCount) {
		View view;
		
		final Holder holder;
        if(convertView == null)
        {
        	view = mInflater.inflate(R.layout.show_list_cell, null);

        	holder = new Holder();
            holder.logo = (URLImageView) view.findViewById(R.id.logo);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.desc = (TextView) view.findViewById(R.id.desc);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.showComment = (SimpleButton) view.findViewById(R.id.showComment);
            holder.commentLayout = (RelativeLayout) view.findViewById(R.id.commentLayout);
            holder.imageLayout = (MiliHorizontalScrollView) view.findViewById(R.id.imageLayout);
            holder.images = (LinearLayout) view.findViewById(R.id.images);
            holder.comments = (LinearLayout) view.findViewById(R.id.comments);
            holder.arrow = (ImageView) view.findViewById(R.id.arrow);
            holder.like = (SimpleButton) view.findViewById(R.id.like);
            holder.comment = (SimpleButton) view.findViewById(R.id.comment);
            holder.share = (SimpleButton) view.findViewById(R.id.share);
            holder.delete = (TextView) view.findViewById(R.id.delete);
            view.setTag(holder);
        }  else  {
        	view = convertView;
        	holder = (Holder) view.getTag();
        }

        // Missing ids read as 0, which also decides ownership below and the ids sent in requests.
        final long userId = JsonHelper.getLongForKey(item, "user_id", 0);
        final long showId = JsonHelper.getLongForKey(item, "show_id", 0);
        final Object comments = JsonHelper.getJsonForKey(item, "comment_list");
        final Object like = JsonHelper.getJsonForKey(item, "judge");
        final Object images = JsonHelper.getJsonForKey(item, "pic_list");
        final Object desc = JsonHelper.getJsonForKey(item, "description");
        final Object userInfo = JsonHelper.getJsonForKey(item, "user_info");

        // Only the author's own shows get a delete button; recycled views hide it otherwise.
        if (userId == Global.getSharedInstance().getAccount().getUid()) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	    	        new AlertDialog.Builder(activity)
	    	            .setTitle(R.string.app_name)
	    	            .setMessage("确定删除吗？")
	    	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int whichButton) {
				            	final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(activity);
				            	alert.setLoadingText("正在删除晒单");
				            	alert.show();
				        		String url = "/show/drop.json?&accessToken=&show_id=" + showId;
				        		Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
				        		    public void http_callback(HttpQueue q, HttpResult result, HttpParameter param, int msgid)
				        		    {
	    		    	            	alert.cancel();
	    		    	            	
					                	if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
					                		CustomToast.showToast("删除成功", true, false);
					                		
					                		// On success the show is removed from model.list by
					                		// show_id, rebuilding the array, and the list is
					                		// refreshed.
					                		List<Object> list = new ArrayList<Object>();
					                		for (int i=0; i<model.list.length; i++)
					                			if (JsonHelper.getLongForKey(model.list[i], "show_id", 0) != showId)
					                				list.add(model.list[i]);
					                		model.list = list.toArray();
					                		
					                		notifyDataSetChanged();
				                		} else {
				                			CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
				                		}
				        		    }

			        		        public void http_upload_progress(int len, int total, HttpParameter param) {
			        		        }

				        		    public void http_download_progress(int len, int total, HttpParameter param) {
				        		    }
				                }, null, 0);
	    	                }
	    	            })
	    	            .setNegativeButton("取消", null)
	    	            .show();
				}
        	});
        } else
            holder.delete.setVisibility(View.GONE);

        holder.logo.setUrlWithType(JsonHelper.getStrForKey(userInfo, "logo", ""), 1);
        holder.name.setText(JsonHelper.getStrForKey(userInfo, "nick", ""));
        if (MiliApplication.isXiaoMiOne())
        	holder.desc.setText(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(desc, 0), "c", ""));
        else
        	holder.desc.setText(RichTextUtils.parseRichJson(desc, (int) holder.desc.getTextSize()));
        holder.time.setText(Global.getTimeString(JsonHelper.getLongForKey(item, "created_at", 0)));
        holder.logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("user_id", JsonHelper.getLongForKey(userInfo, "user_id", 0));
				intent.setClass(activity, ProfileActivity.class);
				activity.startActivity(intent);
			}
        });
        
        // Picture views are cleared and rebuilt every bind since a recycled row may hold another
        // item's images.
        if (JsonHelper.getCount(images) > 0) {
    		holder.images.setVisibility(View.VISIBLE);
    		holder.imageLayout.setVisibility(View.VISIBLE);
    		try {
    			holder.images.removeAllViews();
    		} catch(Exception ex) {
    		}
    		
    		// Centers the first picture: with a 1080-pixel screen and 714 for the 238 dp width,
    		// padding is 183 on the left and 366 on the right so the last picture can scroll to
    		// center.
    		int padding = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.getScaledWidthPixelsByDP(238)) / 2;
			holder.images.setPadding(padding, 0, padding * 2, 0);
    		holder.imageLayout.scrollTo(0, 0);
    		// Scrolling is turned on only when there is more than one picture.
    		holder.imageLayout.scrollEnable(JsonHelper.getCount(images) > 1);
    		
    		// A 2 dp gap converted to pixels, e.g. 6 at density 3, applied as right padding on
    		// each picture.
    		int leftMarginInPixels = (int)(Float.valueOf(2) * activity.getResources().getDisplayMetrics().density);

    		for(int i=0; i<JsonHelper.getCount(images); i++){
    			LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.item_final_pictures, null);

    			Object image = JsonHelper.getJsonForIndex(images, i);

    			URLImageView logo = ((URLImageView)ll.findViewById(R.id.logo));
    			logo.setPadding(0, 0, leftMarginInPixels, 0);

    			// Placeholder is set before the URL so the default image shows until the download
    			// finishes.
    			ll.findViewById(R.id.image).setVisibility(View.GONE);
    			logo.setPlaceholder(BitmapFactory.decodeResource(activity.getResources(), R.drawable.mili_default_logo_hide));
    			logo.setImageResource(R.drawable.transparent);
    			logo.setUrlWithType(JsonHelper.getStrForKey(image, "url", null), 1);

    			ll.findViewById(R.id.mark).setVisibility(View.GONE);
    			ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
    	                // The picture list is read from the tapped view's tag, set just below, and
    	                // the gallery opens at index 0 whichever picture was tapped.
    	                Object images = v.getTag();
    	                if (images != null)
    	                	MiliPictureGalleryActivity.launch(activity, (JSONArray)images, 0, "com.alvoria.mili.viewphoto.item_pics");
					}
				});
    			ll.setTag(images);
    			
        		holder.images.addView(ll);
    		}
    	} else {
    		holder.images.setVisibility(View.GONE);
    		holder.imageLayout.setVisibility(View.GONE);
    	}
        
        
        // Only the row recorded in the static row field shows its action bar after recycling.
        holder.commentLayout.setVisibility(ShowListAdapter.row == row ? View.VISIBLE : View.INVISIBLE);
        holder.showComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCommentLayoutVisibility(holder, row);
			}
        });
        holder.like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like, comment and share each toggle the action bar before acting.
				toggleCommentLayoutVisibility(holder, row);

				// When the item is already liked, "depreciate=1" is added so the same request
				// removes the like.
				String url = "/show/judge.json?&accessToken=&user_id=" + userId + "&show_id=" + showId;
				if (JsonHelper.getIntForKey(like, "judged", 0) > 0)
					url += "&depreciate=1";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
		            public void http_callback(HttpQueue q, HttpResult result, HttpParameter param, int msgid)
		            {
	                	if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
	                		// The result is applied only when the ShowList widget is found; row is
	                		// used as an index into its list, so adapter rows must match that
	                		// list's order.
	                		ShowList showList = (ShowList) Global.getSharedInstance().manager.find_widget(ShowList.class.getName(), new WIDGET_UID());
	                		if (showList != null) {
	                			Object data = JsonHelper.getJsonForKey(result.hjson, "data");
	                			JsonHelper.setIntForKey(like, "judged", JsonHelper.getIntForKey(data, "judged", 0));

	                			// Both the captured like object and the widget's item are updated,
	                			// keeping the shown button and the stored data in agreement.
	                			JsonHelper.setJsonForKey(showList.list[row], "judge", data);
	                			// The comment area is hidden only when there are neither likes nor
	                			// comments; an empty judge is passed as null so no like summary is
	                			// drawn.
	                			if (JsonHelper.getCount(data) <= 0 && comments == null) {
	                				holder.comments.setVisibility(View.GONE);
	                			} else {
									holder.comments.setVisibility(View.VISIBLE);
	                				showComments(row, userId, showId, holder, (JsonHelper.getCount(data) == 0 ? null : data), comments);
	                			}

	        					holder.like.setBackgroundResource(JsonHelper.getIntForKey(like, "judged", 0) > 0 ? R.drawable.mili_show_bid_menu_liked : R.drawable.mili_show_bid_menu_like);
	                		}
	                	} else {
	                		CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
	                	}
		            }
	
	                public void http_upload_progress(int len, int total, HttpParameter param) {
	                }

		            public void http_download_progress(int len, int total, HttpParameter param) {
		            }
                }, null, 0);
			}
        });
        holder.comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records this row as the comment target, then asks the listener for a new
				// top-level comment with no reply user.
				toggleCommentLayoutVisibility(holder, row);

				if (listener != null) {
					commentRow = row;
					commentHolder = holder;
					commentUserId = userId;
					commentShowId = showId;
					
					listener.onComment(userId, showId, 0, null);
				}
			}
        });
        holder.share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCommentLayoutVisibility(holder, row);

				// The share title falls back to a fixed promotional text when the plain
				// description is empty.
				if (MiliApplication.isXiaoMiOne()) {
					String desc1 = JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(desc, 0), "c", "");
					if (desc1.length() > 0)
						SnsShareSelectorDialog.createShowDialog(activity, userId, showId, desc1, desc1, "http://kxapp.cn", JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(images, 0), "url", ""));
					else
						SnsShareSelectorDialog.createShowDialog(activity, userId, showId, "#米粒换物# 看看我朋友换到的宝贝", desc1, "http://kxapp.cn", JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(images, 0), "url", ""));
				} else {
					// Parsed with size 1 because only the plain text is needed for sharing.
					String desc1 = RichTextUtils.parseRichJson(desc, 1).toString();
					if (desc1.length() > 0)
						SnsShareSelectorDialog.createShowDialog(activity, userId, showId, desc1, desc1, "http://kxapp.cn", JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(images, 0), "url", ""));
					else
						SnsShareSelectorDialog.createShowDialog(activity, userId, showId, "#米粒换物# 看看我朋友换到的宝贝", desc1, "http://kxapp.cn", JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(images, 0), "url", ""));
				}
			}
        });
        // With neither likes nor comments the container is hidden; otherwise it is rebuilt to
        // match this item.
        if (comments == null && like == null)
			holder.comments.setVisibility(View.GONE);
        else {
        	holder.comments.setVisibility(View.VISIBLE);
        	showComments(row, userId, showId, holder, like, comments);
        }

        return view;
	}

	/**
	 * Appends a newly posted comment to the row recorded by the last comment click, creating
	 * "comment_list" and its "list" when absent, then re-renders that row; with no recorded target
	 * it does nothing.
	 */
	public void onSubmitComment(Object data) {
		if (commentHolder != null) {
			ShowList showList = (ShowList) Global.getSharedInstance().manager.find_widget(ShowList.class.getName(), new WIDGET_UID());
			if (showList != null) {
				// commentRow indexes the ShowList widget's list, so the widget must still hold the
				// same item order as when the comment was started.
				Object item = showList.list[commentRow];
				
				Object comments = JsonHelper.getJsonForKey(item, "comment_list");
				if (comments == null) {
					comments = JsonHelper.createJson(false);
				}
				
				Object list = JsonHelper.getJsonForKey(comments, "list");
				if (list == null) {
					list = JsonHelper.createJson(true);
					JsonHelper.setJsonForKey(comments, "list", list);
				}
				
				// New comments go to the end, matching the oldest-first order used when paging.
				JsonHelper.addObjectToArray(data, list);

				JsonHelper.setJsonForKey(item, "comment_list", comments);
				
				showComments(commentRow, commentUserId, commentShowId, commentHolder, JsonHelper.getJsonForKey(item, "judge"), comments);
				
				// The target is cleared so a second call without a new comment click does nothing.
				commentRow = -1;
				commentUserId = -1;
				commentShowId = -1;
				commentHolder = null;
			}
		}
	}

}

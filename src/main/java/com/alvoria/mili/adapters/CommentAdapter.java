/*
 * Binds comment replies from JSON into recycled cells for the fixed-list base FiexedAdatper. Each
 * row shows avatar, name, rich-text content and time. Avatar taps open the commenter's profile.
 * The reply button goes through the base onClick with a tag describing the comment author, and
 * long presses are reported to the base listener.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import java.util.Hashtable;

import model.Global;

/**
 * @Description: 评论回复adapter
 *
 */
public class CommentAdapter extends FiexedAdatper {

	public CommentAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected View cellForRow(final int position, View convertView,ViewGroup parent, final Object item, int status) {
		ItemCommentHolder holder;
		View convertView_ = convertView;
		
		if(convertView_ == null) {
			convertView_ = mInflater.inflate(R.layout.item_final_comment_cell_new, null);
			holder = new ItemCommentHolder();
			
			holder.name = (TextView)convertView_.findViewById(R.id.name);
			holder.comment = (TextView)convertView_.findViewById(R.id.comment);
			// Lets links inside the rich-text comment respond to taps.
			holder.comment.setMovementMethod(LinkMovementMethod.getInstance());
			holder.time = (TextView)convertView_.findViewById(R.id.time);
			holder.logo = (URLImageView)convertView_.findViewById(R.id.logo);
			holder.replyButton  = convertView_.findViewById(R.id.reply);
			// The adapter itself handles reply taps, and its onClick expects the Hashtable tag
			// that is set further down.
			holder.replyButton.setOnClickListener(this);
			convertView_.setTag(holder);
		}else{
			holder = (ItemCommentHolder)convertView_.getTag();
		}
		
		Object user_info = JsonHelper.getJsonForKey(item, "user_info");
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(user_info, "logo",null),1);
		final long user_id = JsonHelper.getLongForKey(user_info, "user_id", 0);
		final int gender = JsonHelper.getIntForKey(user_info, "gender", 0);
		
		holder.logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     ProfileActivity.launch(v.getContext(),user_id, gender);
			}
		});
		
		// Shows the plain nick when MiliApplication.isXiaoMiOne() is true, otherwise the rich-text
		// nick_x json.
		if(MiliApplication.isXiaoMiOne()){
			holder.name.setText(JsonHelper.getStrForKey(user_info, "nick", null));
		}else{
			Object objContent1 = JsonHelper.getJsonForKey(user_info, "nick_x");
			RichTextUtils.bindTextViewWithRichJson(holder.name, objContent1);
		}
		
		Object objContent2 = JsonHelper.getJsonForKey(item, "content_rich");
		
		RichTextUtils.bindTextViewWithRichJson(holder.comment, objContent2);
	
		holder.time.setText(Global.time2DisplayString(JsonHelper.getLongForKey(item, "created_at", 0)));
		
		// Rebuilt on each bind so the reused button reports this row: type 评论回复, with the
		// user_info json as value.
		Hashtable<String,Object> info = new Hashtable<String,Object>();
		info.put("type", "评论回复");
		info.put("value", user_info);
		holder.replyButton.setTag(info);
		
		// Returns false so the long press is not consumed. The listener receives the data position
		// and the item.
		convertView_.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(listener!=null){
					listener.cellItemLongClicked(position, item);
				}
				return false;
			}
		});
		return convertView_;
	}
}

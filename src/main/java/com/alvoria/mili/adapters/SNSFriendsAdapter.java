/*
 * Lists contacts and shows each one in one of three states. These are: already joined (with a
 * follow button or an already-friends label), already invited, or not joined, with an invite
 * button. A row's is_invite flag of 0 can be overridden by asking the adapter's listener about the
 * URL-encoded identity. Button taps report "follow" or "add" back through that same listener.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;

import model.ObjectList;

public class SNSFriendsAdapter extends SimpleAdapter {
    
    public SNSFriendsAdapter(Context context, ObjectList model, PullToRefreshListView listView) {
        super(context, model, listView);
    }
    
    @Override
    protected View cellForRow(int position, View convertView, ViewGroup parent, Object json, int index) {
        SNSFriendHolder holder = null;
        View view = null;
        if (convertView == null) {
            holder = new SNSFriendHolder();
            view = mInflater.inflate(R.layout.sns_friends_list_cell, null);
            
            holder.name = (TextView) view.findViewById(R.id.sns_friends_name);
            holder.join = (TextView) view.findViewById(R.id.sns_friends_join);
            holder.joinPic = (ImageView) view.findViewById(R.id.sns_friends_join_pic);
            holder.invite = (TextView) view.findViewById(R.id.sns_friends_invite);
            holder.invitePic = (ImageView) view.findViewById(R.id.sns_friends_invite_pic);
            holder.inviteContainer = (ViewGroup)view.findViewById(R.id.invite_container);
            
            view.setTag(holder);
        } else {
            holder = (SNSFriendHolder) convertView.getTag();
            view = convertView;
        }
        
        int is_friend = JsonHelper.getIntForKey(json, "is_friend", 0);
        int is_invite = JsonHelper.getIntForKey(json, "is_invite", 0);
        long uid = JsonHelper.getLongForKey(json, "user_id", 0);
        int type = JsonHelper.getTypeForKey(json, "identity");
        // When getTypeForKey returns 4 the identity is read as a string; otherwise it is read as a
        // long and turned into text (a long 12345 becomes "12345"). The result is URL-encoded in
        // both cases.
        String identity = utils.URLEncode(type == 4 ? JsonHelper.getStrForKey(json, "identity", "") : ""+JsonHelper.getLongForKey(json, "identity", 0));
        
        holder.name.setText(JsonHelper.getStrForKey(json, "nick", ""));
        if (is_invite == 0 && listener != null) {
            // The listener must answer "is_add" with a non-null Integer, since the result is cast
            // and unboxed with no check.
            Integer res = (Integer)listener.ask("is_add", identity);
            is_invite = res.intValue();
        }
        // A known user (uid above 0) who is not invited gets the join state. Any positive
        // is_invite gets the invited state, even when uid is set. Everything else gets the invite
        // button.
        if (uid > 0 && is_invite == 0) {
            // 如果已经是好友
            if (is_friend > 0) {
                holder.join.setText("已是好友");
                holder.joinPic.setBackgroundResource(R.drawable.msg_btn_followed);
                // Cleared because a recycled row may still hold the follow listener from an
                // earlier row.
                holder.joinPic.setOnClickListener(null);
                holder.invitePic.setVisibility(View.INVISIBLE);
            } else {
                holder.join.setText("已加入");
                holder.joinPic.setBackgroundResource(R.drawable.msg_btn_follow);
                holder.invitePic.setVisibility(View.INVISIBLE);
                // The click handler updates this cell in place right after reporting, without
                // waiting for any result or redrawing the list.
                final SNSFriendHolder captured = holder;
                holder.joinPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (listener != null) {
                            listener.cellItemClicked("follow", uid);
                            captured.join.setText("已是好友");
                            captured.joinPic.setBackgroundResource(R.drawable.msg_btn_followed);
                            captured.joinPic.setOnClickListener(null);
                        }
                    }});
            }
            // Visibilities are set in every branch so that a recycled row never keeps another
            // state's layout.
            holder.invite.setVisibility(View.GONE);
            holder.join.setVisibility(View.VISIBLE);
            holder.joinPic.setVisibility(View.VISIBLE);
        } else if (is_invite > 0){
            holder.invite.setText("已邀请");
            holder.joinPic.setBackgroundResource(R.drawable.msg_btn_followed);
            // Cleared so an invited row cannot fire a follow or add handler left from a recycled
            // row.
            holder.joinPic.setOnClickListener(null);
            holder.invitePic.setVisibility(View.INVISIBLE);
            
            holder.invite.setVisibility(View.VISIBLE);
            holder.join.setVisibility(View.INVISIBLE);
            holder.joinPic.setVisibility(View.VISIBLE);
        } else {
            // 如果尚未加入，则显示邀请
            holder.joinPic.setBackgroundResource(R.drawable.friend_btn_invite);
            holder.invite.setVisibility(View.GONE);
            holder.join.setVisibility(View.INVISIBLE);
            holder.invitePic.setVisibility(View.INVISIBLE);
            holder.joinPic.setVisibility(View.VISIBLE);
            holder.joinPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (listener != null) {
                        // After reporting, the list redraws, and this row's state then comes from
                        // the listener's "is_add" answer for the same identity.
                        listener.cellItemClicked("add", identity);
                        notifyDataSetChanged();
                    }
                }});
        }
        
        return view;
    }
    

}

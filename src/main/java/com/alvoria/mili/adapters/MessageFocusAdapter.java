/*
 * Binds followed-product message rows into a pull-to-refresh list: each row shows the product's
 * name, place, distance, countdown to end_time, bid price and picture from object_info, plus the
 * publisher's avatar and name from user_info. Row taps and product-picture taps go through
 * toFinalProduct to UGCFinalActivity, while avatar taps open ProfileActivity with the publisher's
 * user_id. MiliApplication.isXiaoMiOne() switches both the product name and the owner line from
 * rich text to plain text.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextBuilder;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class MessageFocusAdapter extends SimpleAdapter {
    /**
     * Both fields are overwritten on every cellForRow call, so between calls they hold only the
     * last row bound.
     */
    private Object userObject;
    private Object productObject;
    private Context context;

    public MessageFocusAdapter(Context mContext, ObjectList items, PullToRefreshListView listView) {
        super(mContext, items, listView);
        this.context = mContext;
        emptyDataTips = "没有消息";
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The pull-to-refresh header occupies position 0, so the click position is shifted
                // down by one; the null check skips positions that resolve to no item.
                Object obj = getItemJson(arg2 - 1);
                if (obj != null) {
                    toFinalProduct(obj);
                }
            }
        });
    }

    /**
     * Launches the product page with object_info's object_id and user_id; a missing id falls back
     * to 0 and is still passed on.
     */
    private void toFinalProduct(Object jsonObj) {
        Object json = JsonHelper.getJsonForKey(jsonObj, "object_info");
        long productId = JsonHelper.getLongForKey(json, "object_id", 0);
        long userId = JsonHelper.getLongForKey(json, "user_id", 0);
        UGCFinalActivity.launch(context, productId, userId);
    }

    protected View cellForRow(int position, View convertView, ViewGroup parent, final Object json, int index) {
        FocusHolder holder;
        if (convertView == null) {
            holder = new FocusHolder();
            convertView = mInflater.inflate(R.layout.message_focus_list_cell, null);
            holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.message_focus_left_image);
            holder.logo = (URLImageView) convertView.findViewById(R.id.message_focus_left_small_urlimage);
            holder.productPic = (URLImageView) holder.leftLayout.findViewById(R.id.message_left_urlimage);
            holder.name = (TextView) convertView.findViewById(R.id.message_focus_name_textView);
            holder.loc = (TextView) convertView.findViewById(R.id.message_focus_loc_textView);
            holder.dis = (TextView) convertView.findViewById(R.id.message_focus_dis_textView);
            holder.countDown = (CountDownTextView) convertView.findViewById(R.id.message_focus_time_textView);
            holder.owner = (TextView) convertView.findViewById(R.id.message_focus_owner_textView);
            holder.money = (TextView) convertView.findViewById(R.id.message_focus_money_textView);
            convertView.setTag(holder);
        } else {
            holder = (FocusHolder) convertView.getTag();
        }
        productObject = JsonHelper.getJsonForKey(json, "object_info");
        // name is read as an indexed list of fragment objects, each with a type under t and its
        // content under c.
        Object name = JsonHelper.getJsonForKey(productObject, "name");
        // 小米版只显示名字中的纯文本片段（t == 8），其它版本显示富文本名字
        if(MiliApplication.isXiaoMiOne()){
            // Only the first fragment with t equal to 8 is shown, and the loop stops there; for
            // fragments with t values 3, 8, 8 the text is the second fragment's c.
            for(int i = 0;i<JsonHelper.getCount(name);i++){
                Object child = JsonHelper.getJsonForIndex(name, i);
                if(JsonHelper.getIntForKey(child, "t", -1) != 8){
                    continue;
                }else{
                    holder.name.setText(JsonHelper.getStrForKey(child, "c", ""));
                    break;
                }
            }
        }else{
            RichTextUtils.bindTextViewWithRichJson(holder.name, name);
        }
        holder.loc.setText(JsonHelper.getStrForKey(productObject, "poi_name", ""));
        holder.dis.setText(JsonHelper.getStrForKey(productObject, "distance", ""));
        // A missing end_time passes 0 to the countdown view.
        holder.countDown.setTime(JsonHelper.getLongForKey(productObject, "end_time", 0));
        // bid_price is read as an int, so a missing price shows the text 0.
        holder.money.setText(String.valueOf(JsonHelper.getIntForKey(productObject, "bid_price", 0)));
        holder.productPic.setUrlWithType(JsonHelper.getStrForKey(productObject, "logo", ""), 0);
        userObject = JsonHelper.getJsonForKey(json, "user_info");
        final long user_id = JsonHelper.getLongForKey(userObject, "user_id", 0);
        // The rich nickname nick_x is used only off the XiaoMi build and only when present; it is
        // parsed at the owner view's text size, truncated to int, and gets the same suffix as the
        // plain branch so both lines read nick followed by 发布.
        if(!MiliApplication.isXiaoMiOne() && JsonHelper.getJsonForKey(userObject, "nick_x") != null){
            RichTextBuilder builder = RichTextUtils.parseRichJson(JsonHelper.getJsonForKey(userObject, "nick_x"), (int)holder.owner.getTextSize());
            builder.append("发布");
            holder.owner.setText(builder);
        }else{
            holder.owner.setText(JsonHelper.getStrForKey(userObject, "nick", "") + "发布");
        }
        holder.logo.setUrlWithType(JsonHelper.getStrForKey(userObject, "logo", ""), 1);
        // json and user_id are captured as finals and both listeners are reset on every bind, so a
        // recycled cell always targets its current row.
        holder.productPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toFinalProduct(json);
            }
        });
        holder.logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("user_id", user_id);
                intent.setClass(context, ProfileActivity.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}

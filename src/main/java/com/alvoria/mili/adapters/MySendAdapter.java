/*
 * Shows the items a user has put up as grid cells and lets the list's owner hide or unhide them.
 * The constructor sets a tap handler that opens the item page, refusing hidden items to anyone but
 * the owner. It also sets a long-press handler that offers a hide/unhide menu on the owner's list,
 * but only once an item's countdown has ended; it then posts the change and flips the item's
 * privately value locally. cellForRow reads that same privately value to pick the hidden look or
 * the normal price, countdown and badge look, so the local flip plus notifyDataSetChanged redraws
 * the cell without a reload.
 */
package com.alvoria.mili.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;

import model.Global;
import model.ObjectList;
import model.UserItemList;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class MySendAdapter extends SimpleAdapter {
    
    /**
     * Kept for the dialog, wait view, item launch and drawable lookups, which all run after the
     * constructor has returned.
     */
    private Context  context;
    
    public MySendAdapter(Context context, ObjectList model, PullToRefreshGridView gridView) {
        super(context, model, gridView);
        this.context = context;
        hide_footer_view = true;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Object json = getItemJson(position);
                int hidden = JsonHelper.getIntForKey(json, "privately", -1);
                if (json != null) {
                    // The condition reduces to hidden > 0 && !isMineItems(). A hidden item
                    // (privately above 0) is refused to visitors but still opens for the owner,
                    // and a missing key gives -1 and counts as visible.
                    if (hidden > 0 && (hidden <= 0 || !isMineItems()) ) {
                        CustomToast.showToast("该物品已被隐藏", false, false);
                    } else {
                        long itemId = JsonHelper.getLongForKey(json, "object_id", 0);
                        long authorId = JsonHelper.getLongForKey(json, "user_id", 0);
                        UGCFinalActivity.launch(context, itemId, authorId);
                    }
                }
            }});
        
        gridView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Only the list's owner gets the menu; for other users false is returned and the
                // press is not consumed. The model is cast to UserItemList with no type check, so
                // this adapter expects that model type.
                if (((UserItemList)model).getUid() == Global.getSharedInstance().getAccount().getUid()) {
                    // Stored in a field rather than a local because the dialog click and the HTTP
                    // callback below read it later.
                    deleteJson = getItemJson(position);
                    if (deleteJson == null) return false;
                    // This CountDownTextView is not added to any layout here; it serves only to
                    // test whether end_time has passed.
                    final CountDownTextView countDownTextView = new CountDownTextView(context);
                    countDownTextView.setTime(JsonHelper.getLongForKey(deleteJson, "end_time", 0));
                    // While the countdown is still running the press is consumed (true) and no
                    // menu appears.
                    if (countDownTextView.isOver()) {
                        final String[] items = { "隐藏物品", "取消" };
                        int hidden = JsonHelper.getIntForKey(deleteJson, "privately", -1);
                        // A missing key (-1) keeps the hide label. Any value above 0 shows
                        // the unhide label.
                        if (hidden > 0) {
                            items[0] = "取消隐藏";
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.app_name);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Index 0 is the hide/unhide entry; index 1, cancel, only closes
                                // the dialog.
                                if (item == 0) {
                                    int hide = JsonHelper.getIntForKey(deleteJson, "privately", -1);
                                    long uid = JsonHelper.getLongForKey(deleteJson, "user_id", -1);
                                    long id = JsonHelper.getLongForKey(deleteJson, "object_id", -1);
                                    String url = "/object/hide.json?user_id=" + uid  +  "&object_id=" + id + "&accessToken=";
                                    // The request carries cancel=1 when the item is hidden now,
                                    // and goes without it otherwise.
                                    if (hide > 0) {
                                        url =  url + "&cancel=1";
                                    }
                                    // Both ids default to -1, so a row missing either key sends no
                                    // request and shows no wait view.
                                    if (uid > 0 && id > 0) {
                                        final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(context);
                                        
                                        HttpQueueListener listener = new HttpQueueListener() {
                                            @Override
                                            public void http_callback(HttpQueue p, HttpResult res, HttpParameter hptr, int id) {
                                                // Dismissed before the result is checked, so the
                                                // wait view also closes when ret is not 0, in which
                                                // case nothing else happens.
                                                alert.cancel();
                                                int ret = JsonHelper.getIntForKey(res.hjson, "ret", -1);
                                                if (ret == 0) {
                                                    // deleteJson is read when the response arrives, so
                                                    // it is whichever item was last long-pressed at that
                                                    // moment. The flag is flipped locally: for example,
                                                    // privately 1 becomes -1 (drawn as visible), and -1
                                                    // or 0 becomes 1.
                                                    int hiddenFlag = JsonHelper.getIntForKey(deleteJson, "privately", -1);
                                                    if (hiddenFlag > 0) {
                                                        JsonHelper.setIntForKey(deleteJson, "privately", -1);
                                                    } else {
                                                        JsonHelper.setIntForKey(deleteJson, "privately", 1);
                                                    }
                                                    // Redraws the grid so cellForRow picks up the new
                                                    // privately value.
                                                    notifyDataSetChanged();
                                                    CustomToast.showToast("操作成功", true, false);
                                                }
                                            }
                                            
                                            @Override
                                            public void http_upload_progress(int total, int progress, HttpParameter hptr) {
                                            }
                                            
                                            @Override
                                            public void http_download_progress(int total, int progress, HttpParameter hptr) {
                                            }
                                        };
                                        Global.getSharedInstance().multiRequest.post_form(url, null, listener, null, 0);
                                    }
                                }
                            }
                        });
                        builder.show();
                    } else {
                        return true;
                    }
                }
                return false;
            }});

    }
    
    /**
     * True only when the model is a UserItemList whose uid equals the signed-in account's uid; any
     * other model type gives false instead of reaching a cast.
     */
    private boolean isMineItems() {
        boolean flag = (model instanceof UserItemList && 
                ((UserItemList)model).getUid() == Global.getSharedInstance().getAccount().getUid());
        return flag;
    }
    
    /**
     * Row JSON of the item last long-pressed on the owner's list, shared by the dialog listener
     * and the HTTP callback and replaced by each such press.
     */
    private Object deleteJson;
    
    @Override
    protected View cellForRow(int position, View convertView, ViewGroup parent, Object json,  int index) {
        View view;
        SellOrBidItemHolder holder;
        // Recycled views reuse the holder kept in their tag, so every view state changed below has
        // to be set on each call, not only on inflation.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.user_item_send, null);
            holder = new SellOrBidItemHolder();
            holder.logo = (URLImageView) view.findViewById(R.id.imageView1);
            holder.money = (TextView) view.findViewById(R.id.textView1);
            holder.extra = (ImageView) view.findViewById(R.id.extra);
            holder.countDown = ((CountDownTextView) view.findViewById(R.id.textView2));
            holder.priceContainer = ((RelativeLayout) view.findViewById(R.id.price_container));
            holder.hideImage = ((ImageView) view.findViewById(R.id.hide_img));
            view.setTag(holder);
        } else {
            holder = (SellOrBidItemHolder) convertView.getTag();
            view = convertView;
        }
        // Cleared first so that a badge left on a recycled cell does not carry over; the branches
        // below show it again when needed.
        holder.extra.setVisibility(View.GONE);
        int hidden = JsonHelper.getIntForKey(json, "privately", -1);
        Object picJson = JsonHelper.getJsonForIndex(JsonHelper.getJsonForKey(json, "pic_list"), 0);
        // Hidden items drop the price and countdown and show the hide badge. The owner still sees
        // the picture, while others see hide_img in its place.
        if (hidden > 0) {
            holder.countDown.setObjectHidden();
            holder.priceContainer.setVisibility(View.GONE);
            holder.extra.setImageResource(R.drawable.mili_item_hide);
            holder.extra.setVisibility(View.VISIBLE);
            if(isMineItems()) {
                String purl = JsonHelper.getStrForKey(picJson, "url", null);
                // Without a url from the first pic_list entry, setUrlWithType is skipped and only
                // the placeholder is set.
                if (purl != null) {
                    holder.logo.setUrlWithType(purl, 0);
                }
                
                // 设置默认图片
                int category = JsonHelper.getIntForKey(json, "category_id", 0);
                // Category ids past the end of defaultPicPath fall back to entry 0. For example,
                // with 5 entries, category 7 uses defaultPicPath[0].
                if (category >= defaultPicPath.length) category = 0;
                int resId = defaultPicPath[category];
                Drawable drawable = context.getResources().getDrawable(resId);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                holder.logo.setPlaceholder(bitmap);             
                holder.logo.setVisibility(View.VISIBLE);
            } else {
                holder.hideImage.setVisibility(View.VISIBLE);
                holder.logo.setVisibility(View.GONE);
            }
        } else {
            // Restores the views that the hidden branch may have turned off on a recycled cell.
            holder.priceContainer.setVisibility(View.VISIBLE);
            holder.logo.setVisibility(View.VISIBLE);
            holder.hideImage.setVisibility(View.GONE);
            int money = JsonHelper.getIntForKey(json, "bid_price", 0);
            holder.money.setText(String.valueOf(money));
            
            String purl = JsonHelper.getStrForKey(picJson, "url", null);
            if (purl != null) {
                holder.logo.setUrlWithType(purl, 0);
            }
            
            // 设置默认图片
            int category = JsonHelper.getIntForKey(json, "category_id", 0);
            if (category >= defaultPicPath.length) category = 0;
            int resId = defaultPicPath[category];
            Drawable drawable = context.getResources().getDrawable(resId);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            holder.logo.setPlaceholder(bitmap);
            holder.countDown.setTime(JsonHelper.getLongForKey(json, "end_time", 0));
            // Badge order is: more than one in stock, then official, then ended. For example,
            // stock 3 with is_official 1 shows the multiple badge. isOver depends on setTime
            // having just been called with this row's end_time.
            if(JsonHelper.getIntForKey(json, "stock", -1) > 1) {
                holder.extra.setImageResource(R.drawable.mili_home_mutiple);
                holder.extra.setVisibility(View.VISIBLE);
            } else if(JsonHelper.getIntForKey(json, "is_official", -1) > 0) {
                holder.extra.setImageResource(R.drawable.mili_home_official);
                holder.extra.setVisibility(View.VISIBLE);
            } else if (holder.countDown.isOver()){
                holder.extra.setImageResource(R.drawable.detail_pic_end);
                holder.extra.setVisibility(View.VISIBLE);
            } else {
                holder.extra.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        // Besides counting, this toggles the background: the empty picture when there are no rows
        // and none otherwise. It runs on every call, so the background follows each data change.
        int count = super.getCount();
        if (background != null) {
            if (count == 0) {
                background.setBackgroundResource(R.drawable.mili_profile_bid_empty);                
            } else {
                background.setBackgroundDrawable(null);
            }
        }
        return count;
    }


}

/*
 * Re-publishes an existing item from the data map passed in as "content". launch puts that map
 * into the intent. onCreate changes the title, fills the quantity button for vendors, and hides
 * the quantity row once the item has bids. upload turns fields of content into an /object/add.json
 * query and posts it through the shared multiRequest queue. The callback closes the waiting
 * dialog, then finishes the activity when ret is 0 or shows the server's error text otherwise.
 */
package com.alvoria.mili.activities.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.WaittingAlertView;

import java.io.Serializable;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class NewRepublishActivity extends NewPublishActivityBase {
  
  public static final void launch(Context context, Object content) {
    Intent intent =  new Intent();
    // The cast needs content to be Serializable; any other object throws ClassCastException here,
    // before the activity starts.
    intent.putExtra("content", (Serializable)content);
    intent.setClass(context, NewRepublishActivity.class);
    context.startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    titleBar.setCenterText(R.string.republish);
    // A missing "stock" key gives 1, so a vendor then sees a group count of 1.
    int stock = JsonHelper.getIntForKey(content, "stock", 1);
    Button num_ViewTag = (Button)viewList.get(0).findViewById(R.id.item_num);
    if(Global.getSharedInstance().isVendor()) {
    	String nums = String.valueOf(stock);
    	num_ViewTag.setText(getString(R.string.item_sale_group, nums));
    	// The tag keeps the same count as a string: stock 5 gives the label formatted with "5" and
    	// the tag "5".
    	num_ViewTag.setTag(nums);
	}
	// bid_num is -1 when absent; one or more bids hides the whole quantity container.
	int bid_num = JsonHelper.getIntForKey(content, "bid_num", -1);
	if(bid_num > 0) 
		viewList.get(0).findViewById(R.id.item_num_container).setVisibility(View.GONE);
  }
  
  @Override
  void upload() {
    
    String name = (String)content.get("name");
    String objectId = String.valueOf(content.get("object_id"));
    String description = (String)content.get("description");
    Object price = content.get("start_price");
    Object type = content.get("type");
    // content must hold "loc", since toString is called on it. Its string form is parsed first,
    // and the raw value is used if parsing gives null.
    Object loc = JsonHelper.parse(content.get("loc").toString());
    if(loc == null)
      loc = content.get("loc");
    Object images = content.get("images");
    
    // circleId is -1 when loc has no circle_id, and only positive ids are sent below.
    long circleId = JsonHelper.getLongForKey(loc, "circle_id", -1);
    
    StringBuffer params = new StringBuffer();
    params.append("/object/add.json?");
    params.append("&accessToken=");
    
    if(name != null) {
      params.append("&name=");
      params.append(utils.URLEncode(name));
    }
    
    if(type != null) {
      params.append("&category_id=");
      params.append(JsonHelper.getLongForKey(type, "category_id", 0));
    }
    
    if(loc != null) {
        params.append("&location=");
        params.append(utils.URLEncode(JsonHelper.toString(loc)));
    }
    
    if(circleId > 0) {
      params.append("&circle_id=");
      params.append(utils.URLEncode(String.valueOf(circleId)));
    }
    
    if(description != null) {
      params.append("&description=");
      params.append(utils.URLEncode(description));
    }
    
    if (content.containsKey("stock")) {
      params.append("&stock=");
      params.append(content.get("stock"));
    }

    Object bid_days = content.get("bid_days");
    Object delivery_type = content.get("delivery_type");
    // The auction fields are sent only when start_price exists. For example, with no bid_days and
    // no delivery_type the query gains "&bid_days=1&mail=0" from the defaults.
    if(price != null) {
      params.append("&start_price=");
      params.append(JsonHelper.getIntForKey(content, "start_price", 0));
      params.append("&bid_days=");
      if(bid_days != null)
        params.append(String.valueOf(bid_days));
      else
        params.append(JsonHelper.getIntForKey(content, "bid_days", 1));
      params.append("&auto_rebid=");
      params.append(JsonHelper.getIntForKey(content, "auto_rebid", 0));
      params.append("&mail=");
      // delivery_type takes priority over a "mail" key when the value for mail is chosen.
      if(delivery_type != null)
        params.append(String.valueOf(delivery_type));
      else
        params.append(JsonHelper.getIntForKey(content, "mail", 0));
      params.append("&distance_limit=");
      params.append(JsonHelper.getIntForKey(content, "distance_limit", 0));
    }
    
    // Images are joined with %3b, the encoded ';'. Two images with imgstr "a" and "b" give
    // "&pics=a%3bb". An image without imgstr adds an empty segment.
    if(images != null) {
      int count = JsonHelper.getCount(images);
      if(count > 0) {
        params.append("&pics=");
        for (int i = 0; i < count; i++) {
          if(i > 0) {
            params.append("%3b");
          }
          Object image = JsonHelper.getJsonForIndex(images, i);
          String imgStr = JsonHelper.getStrForKey(image, "imgstr", "");
          params.append(utils.URLEncode(imgStr));
        }
      }
    }
    
    // The site ids are appended as returned, without URL encoding.
    String site_ids = snsSelectView.selectSnsString();
    if(site_ids != null) {
      params.append("&site_ids=");
      params.append(site_ids);
    }
    
    final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
    alert.setLoadingText("正在发布");
    alert.show();
    
    Global.getSharedInstance().multiRequest.post_form(params.toString(), null, new HttpQueueListener() {
      
      @Override
      public void http_download_progress(int arg0, int arg1, HttpParameter arg2) {}
      @Override
      public void http_upload_progress(int arg0, int arg1, HttpParameter arg2) {}
      @Override
      public void http_callback(HttpQueue httpQueue, HttpResult result,
          HttpParameter httpParam, int code) {
        // A missing ret reads as -100, so a reply without it takes the error branch.
        int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
        
        if(ret == 0) {
          alert.cancel();
          
          CustomToast.showToast("重新发布物品成功，快到发现里边看看吧！", true, false);
          
          NewRepublishActivity.this.finish();
        }
        else {
          alert.cancel();
          CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
        }

      }
    }, null, 0);
  }

}

/*
 * Creates a new item listing, with a draft kept in the default SharedPreferences under
 * "publish_draft". launch reloads that draft into the intent. onResume asks the server for a
 * default location while the location button is empty. That request carries mask 1 and this
 * activity's hashCode, so onPause can cancel it. finish is overridden: if anything was entered and
 * nothing was published, it asks before leaving and saves the draft without loc; otherwise it
 * clears the draft. upload posts the listing and on success opens the dashboard's browse tab and
 * finishes. quit is the way out that skips the override.
 */
package com.alvoria.mili.activities.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;

import model.Global;
import model.Profile;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class PublishActivity extends PublishActivityBase {

  private static final String TAG = "PublishActivity";
  /**
   * Set true only after a successful upload, so the following finish call skips the exit prompt.
   * The no-prompt branch of finish resets it to false.
   */
  private boolean publishSucc = false;
  
  public static void launch(Context context) {
    String jsonStr = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).getString("publish_draft", null);
    // When parsing gives null, for example when no draft was saved, the intent carries no
    // "content" extra.
    Object jdata = JsonHelper.parse(jsonStr);
    Intent intent = new Intent(context, PublishActivity.class);
    if(jdata != null) {
      intent.putExtra("content", (Serializable)jdata);
    }
    
    context.startActivity(intent);
    MobclickAgent.onEvent(context, "publish_pv");
  }
  
  
  /**
   * 请求默认地址信息
   */
  @SuppressWarnings("unchecked")
  private void requestDefaultLocation() {
      HttpParameter param = new HttpParameter();
      // mask 1 together with this activity's hashCode identifies the request; onPause builds the
      // same pair to cancel it.
      param.mask = 1;
      param.arg0 = hashCode();
      String url = "/object/default_position.json?";
      url += "&accessToken=";
      Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
          @Override
          public void http_callback(HttpQueue httpQueue, HttpResult result,
                  HttpParameter httpParam, int type) {
              int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
              Object obj = JsonHelper.getJsonForKey(result.hjson, "data");
              // A failed call, a missing "data" value or an empty one leaves the current location
              // unchanged.
              if (ret != 0 || obj == null || JsonHelper.getCount(obj) <= 0)
                  return;
              // The server's location replaces "loc" in content before showLocation is called.
              content.put("loc", obj);
              showLocation();
          }
          @Override
          public void http_upload_progress(int speed, int maxfilecount, HttpParameter httpParam) {}
          @Override
          public void http_download_progress(int speed, int maxfilecount, HttpParameter httpParam) {}
      }, param, 0);
  }
  
  @Override
  public void finish() {
    // buidContent runs first, so the checks below see the values currently on screen.
    buidContent();
    String title = (String)content.get("name");
    String descriptionText = (String)content.get("description");
    Object price = content.get("price");
    Object type = content.get("type");
    Object loc = content.get("loc");
    Object images = content.get("images");
    
    // Any one of the six values counts as an edit. For example, a single image with all other
    // fields empty still brings up the prompt.
    boolean editted = false;
    editted |= (title != null && title.length() > 0);
    editted |= (descriptionText != null && descriptionText.length() > 0);
    editted |= (price != null);
    editted |= (type != null);
    editted |= (loc != null);
    editted |= JsonHelper.getCount(images) > 0;
    if (editted && !publishSucc) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("你的物品还没有完成发布，确定退出吗？");
      builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).edit();
          // loc is removed from content itself before saving, so a restored draft holds no
          // location and onResume asks for the default again.
          content.remove("loc");
          edit.putString("publish_draft", JsonHelper.toString(content)).commit();
          
          quit();
        }
      });
      // A null listener only closes the dialog, and the activity stays open.
      builder.setNegativeButton("取消", null);
      builder.show();
      MobclickAgent.onEvent(this, "publish_cance");
    } else {
      // Reached when nothing was entered or the upload has already succeeded; the draft is cleared
      // before leaving.
      publishSucc = false;
      // 清空草稿
      PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).edit()
      .remove("publish_draft").commit();
      quit();
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back is sent through the overridden finish, so leaving with unsaved input always shows the
      // prompt.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
          this.finish();
          return true;
      }
      return super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      HttpParameter param = new HttpParameter();
      param.mask = 1;
      param.arg0 = hashCode();
      Global.getSharedInstance().multiRequest.cancel(param);
  }
  
  @Override
  protected void onResume() {
      super.onResume();
      Button loc = (Button) findViewById(R.id.location);
      String location = loc.getText().toString();
      // The default is requested only while the button text is empty, so a location already shown
      // is not replaced on resume.
      if (TextUtils.isEmpty(location)) 
          requestDefaultLocation();
  }
  
  /**
   * Calls Activity.finish directly and bypasses the draft check in the override.
   */
  void quit() {
    super.finish();
  }
  
  @Override
  void upload() {
    
    String title = (String)content.get("name");
    String descriptionText = (String)content.get("description");
    Object price = content.get("price");
    Object type = content.get("type");
    Object loc = content.get("loc");
    Object images = content.get("images");
    
    // loc is parsed from its string form with fastjson, so content must hold "loc" here. A missing
    // circle_id gives -1, and -1 keeps circle_id out of the query.
    Long circleId = JsonHelper.getLongForKey(JSONObject.parse(loc.toString()), "circle_id", -1);
    
    StringBuffer params = new StringBuffer();
    params.append("/object/add.json?");
    params.append("&accessToken=");
    
    if(title != null) {
      params.append("&name=");
      params.append(utils.URLEncode(title));
    }
    
    if(type != null) {
      params.append("&category_id=");
      params.append(JsonHelper.getLongForKey(type, "category_id", 0));
    }
    
    if(circleId != null && circleId.longValue() != -1) {
        params.append("&circle_id=");
        params.append(utils.URLEncode(String.valueOf(circleId)));
    }
    
    if(loc != null) {
      params.append("&location=");
      Log.i(TAG, "location:" + loc);
      // Unlike the republish flow, the location is sent as the plain string form of the stored
      // value.
      params.append(utils.URLEncode(loc + ""));
    }
    
    if(descriptionText != null) {
      params.append("&description=");
      params.append(utils.URLEncode(descriptionText));
    }
    
    // Here price is a sub-object. delivery_type is sent as mail and fall_price as expected_price.
    // A price with no bid_days sends "&bid_days=1".
    if(price != null) {
      params.append("&start_price=");
      params.append(JsonHelper.getIntForKey(price, "start_price", 0));
      params.append("&bid_days=");
      params.append(JsonHelper.getIntForKey(price, "bid_days", 1));
      params.append("&auto_rebid=");
      params.append(JsonHelper.getIntForKey(price, "auto_rebid", 0));
      params.append("&mail=");
      params.append(JsonHelper.getIntForKey(price, "delivery_type", 0));
      params.append("&distance_limit=");
      params.append(JsonHelper.getIntForKey(price, "distance_limit", 0));
      params.append("&expected_price=");
      params.append(JsonHelper.getIntForKey(price, "fall_price", 0));
    }
    
    if(images != null) {
      int count = JsonHelper.getCount(images);
      if(count > 0) {
        // Image strings are URL-encoded and joined with %3b, the encoded ';', as in the republish
        // request.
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
    
    String site_ids = sns_select.selectSnsString();
    if(site_ids != null) {
      params.append("&site_ids=");
      params.append(site_ids);
    }
    
    // stock is appended as stored, without encoding.
    if(content.containsKey("stock")) {
      params.append("&stock=");
      params.append(content.get("stock"));
    }
    
    final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
    alert.setLoadingText("正在发布");
    alert.show();
    
    Global.getSharedInstance().multiRequest.post_form(params.toString(), null, new HttpQueueListener() {
      
      @Override
      public void http_download_progress(int arg0, int arg1, HttpParameter arg2) {}
      @Override
      public void http_upload_progress(int arg0, int arg1, HttpParameter arg2) {}
      
      
      @SuppressWarnings("unchecked")
      @Override
      public void http_callback(HttpQueue httpQueue, HttpResult result,
          HttpParameter httpParam, int code) {
        int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
        
        if(ret == 0) {
          alert.cancel();
          CustomToast.showToast("发布成功", true, false);
          
          // 拼装url
          String thumbUrl = JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(content.get("images"), 0), "url", null);
          HashMap<String, Object> extra = new HashMap<String, Object>();
          long uid = Global.getSharedInstance().getAccount().getUid();
          
          WIDGET_UID uidWidget = new WIDGET_UID();
          uidWidget.uid = uid;
          // The current account's profile decides the extra type: an empty bind_list gives
          // "bindhint", and any entry gives an empty string.
          Object profile = Global.getSharedInstance().manager.create_widget("model.Profile", uidWidget);
          Object profileData = ((Profile)profile).getData();
          Object bindList = JsonHelper.getJsonForKey(profileData, "bind_list");
          int size = JsonHelper.getCount(bindList);
          if(size > 0)
            extra.put("type", "");
          else 
            extra.put("type", "bindhint");
          if(thumbUrl != null)
              extra.put("url", thumbUrl);
          // The dashboard is opened before this activity closes, with the extras built above.
          DashboardActivity.executeAction(PublishActivity.this, "tab_browse", extra);
          
          // With publishSucc true, finish takes its no-prompt branch: it clears the draft, resets
          // the flag and calls quit.
          publishSucc = true;
          PublishActivity.this.finish();
          PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).edit()
          .remove("publish_draft").commit();
        }
        else {
          alert.cancel();
          CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
        }

      }
    }, null, 0);
    // Logged as soon as the request is queued, whatever the reply turns out to be.
    MobclickAgent.onEvent(this, "publish_submit");
  }
}

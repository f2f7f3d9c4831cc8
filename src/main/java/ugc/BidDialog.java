/*
 * Shows a bid entry dialog for one object. createDialog builds it with the user and object ids and
 * fills in the current top price, the user's own balance from the shared account profile and an
 * optional countdown, then shows it. Submitting posts the entered price to the bid endpoint behind
 * a waiting alert. On success, the new balance from the response is written back into the profile
 * JSON and the dialog closes. Otherwise the server's error text is shown and the dialog stays open
 * for another try.
 */
package ugc;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class BidDialog extends Dialog {
    
    /**
     * Kept as fields because the submit click handler reads them when it builds the request URL.
     */
    long user_id;
    long object_id;
    
    /**
     * Only the themed constructor sets this; createDialog uses that constructor, and the analytics
     * events read it.
     */
    Context context;

    private BidDialog(Context context) {
        super(context);
    }

    private BidDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Constructs, initializes and shows in one step; top is the displayed top price and ts the
     * countdown target.
     */
    public static void createDialog(Context context, long _user_id, long _object_id, final int top, long ts) {
        BidDialog dialog = new BidDialog(context, R.style.DialogTheme);
        dialog.init(_user_id, _object_id, top, ts);
        dialog.show();
    }

    void init(long _user_id, long _object_id, final int top, long ts) {
        this.user_id = _user_id;
        this.object_id = _object_id;
        
        setContentView(R.layout.bid_dialog);

        CountDownTextView time = (CountDownTextView)findViewById(R.id.countdown);
        ImageView time_icon = (ImageView)findViewById(R.id.time_icon);
        // The server time estimate divided by 1000 is subtracted from ts. The countdown and its
        // icon show only when the difference is positive and below 180*1000; a difference of 60
        // passes, while 0 or a negative value hides both views.
        long end_min = ts - TimerHelper.guessServerMsTime() / 1000;
        if(end_min > 0 && end_min < 180*1000) {
            time.setTime(ts, true);
            time_icon.setVisibility(View.VISIBLE);
            time_icon.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
            time_icon.setVisibility(View.GONE);
        }
        
        // The balance comes from the basic.mili field of the cached profile JSON and defaults to 0
        // when absent.
        Object json = Global.getSharedInstance().getAccount().getProfile().getData();
        Object baseJson = JsonHelper.getJsonForKey(json, "basic");
        final int value = JsonHelper.getIntForKey(baseJson, "mili", 0);
        
        TextView t = (TextView)findViewById(R.id.top);
        t.setText("" + top);
        
        t = (TextView)findViewById(R.id.value);
        t.setText("" + value);
        
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
                MobclickAgent.onEvent(context, "detail_want_cancel");
            }
        });
        
        findViewById(R.id.button_bid).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EditText t = (EditText)findViewById(R.id.price);
                String text = t.getText().toString();
                // Empty input shows a prompt and stops before any request; the commit event is
                // still logged.
                if(text == null || TextUtils.isEmpty(text)) {
                    CustomToast.showToast("请输入竞拍价格", true, false);
                    MobclickAgent.onEvent(context, "detail_want_commit");
                    return;
                }
                
                final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(getContext());
                
                alert.setLoadingText("正在提交");
                alert.show();
                // The price is URL-encoded because it is appended to the query string; accessToken
                // is sent empty.
                String url = "/object/bid.json?user_id="+user_id+"&object_id="+object_id+"&accessToken=&bid_price="  + utils.URLEncode(text);
                Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
                    
                    @Override
                    public void http_upload_progress(int uploaded, int total,
                            HttpParameter param) {
                        
                    }
                    
                    @Override
                    public void http_download_progress(int downloaded,
                            int total, HttpParameter param) {
                        
                    }
                    
                    @Override
                    public void http_callback(HttpQueue queue, HttpResult http_result,
                            HttpParameter param, int total_paused) {
                        // A missing ret reads as -100, so a response without it takes the failure
                        // branch.
                        int ret = JsonHelper.getIntForKey(http_result.hjson, "ret", -100);
                        if(ret == 0) {
                            alert.cancel();
                            CustomToast.showToast("提交成功！", true, false);
                            Object json = Global.getSharedInstance().getAccount().getProfile().getData();
                            Object baseJson = JsonHelper.getJsonForKey(json, "basic");
                            // The new balance comes from data.my_mili in the response, defaulting
                            // to 0, and overwrites basic.mili in the cached profile.
                            int new_mili = JsonHelper.getIntForKey(JsonHelper.getJsonForKey(http_result.hjson, "data"), "my_mili", 0);
                            JsonHelper.setIntForKey(baseJson, "mili", new_mili);
                            cancel();
                        } else {
                            alert.cancel();
                            // The server's error field is shown when present, otherwise a
                            // network-failure message.
                            String error = JsonHelper.getStrForKey(http_result.hjson, "error", "无法连接网络，请稍候重试");
                            CustomToast.showToast(error, false, false);
                        }
                    }
                }, null, 0);
                // Logged as soon as the request is queued, before its result arrives.
                MobclickAgent.onEvent(context, "detail_want_commit");
            }
        });
        
        MobclickAgent.onEvent(context, "detail_bid_detail_pv");
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keeps the soft keyboard shown whenever the dialog window gets focus, so the price can be
        // typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}

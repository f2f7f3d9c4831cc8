/*
 * Dialog for sharing an object, a show or a user badge to social networks chosen in a
 * SnsSelectView. Each factory builds the same layout through its own init method, which binds the
 * selector and wires the close and share buttons; only the endpoint and id parameter differ. A
 * share click checks that a network is chosen, builds a form URL with the typed text and the
 * selected site ids, and hands it to post. post shows a waiting alert and, when the response
 * arrives, closes the dialog on success or shows the server's error and keeps the dialog open.
 */
package ugc;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.SnsSelectView;
import com.alvoria.mili.view.WaittingAlertView;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class ShareItemDialog extends Dialog {
    private ShareItemDialog(Context context) {
        super(context);
    }
    
    private ShareItemDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public static void createObjectShareDialog(Context ctx, long userId, long objectId) {
        ShareItemDialog dialog = new ShareItemDialog(ctx, R.style.DialogTheme);
        dialog.initObjectShare(userId, objectId);
        dialog.show();
    }
    
    public static void createShowShareDialog(Context ctx, long userId, long showId) {
        ShareItemDialog dialog = new ShareItemDialog(ctx, R.style.DialogTheme);
        dialog.initShowShare(userId, showId);
        dialog.show();
    }
    
    public static void createUserShareDialog(Context ctx, long userId, long badgeId) {
        ShareItemDialog dialog = new ShareItemDialog(ctx, R.style.DialogTheme);
        dialog.initUserShare(userId, badgeId);
        dialog.show();
    }

    /**
     * Bound in each init method and released in cancel, so cancel relies on an init method having
     * run.
     */
    private SnsSelectView sns;
    
    private void post(String url) {
        // Each post gets its own alert, held in a final local so the response callback can dismiss
        // it.
        final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(getContext());
        alert.setLoadingText("正在上传数据...");
        alert.show();
        Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {
            
            @Override
            public void http_upload_progress(int completeSize, int totalSize, HttpParameter param) {
            }
            
            @Override
            public void http_download_progress(int completeSize, int totalSize, HttpParameter param) {
            }
            
            @Override
            public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int operation) {
                // A missing ret reads as -100, so an empty or failed response takes the error
                // branch.
                if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
                    alert.cancel();
                    CustomToast.showToast("分享成功", true, false);
                    cancel();
                } else {
                    alert.cancel();
                    // The server's error text is shown when present, otherwise a default network
                    // message; the dialog stays open so the user can retry.
                    String msg = JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试");
                    CustomToast.showToast(msg, false, false);
                }
            }
        }, null, 0);
    }
    
    private boolean validateInput() {
        boolean valid = true;
        String snsString = sns.selectSnsString();
        // A null or empty selection blocks the post and shows a prompt instead.
        if (TextUtils.isEmpty(snsString)) {
            valid = false;
            CustomToast.showToast("请选择分享的社交网络...", false, false);
        } 
        return valid;
    }
    
    
    @Override
    public void cancel() {
        super.cancel();
        // The selector's data is released after the dialog has closed.
        sns.releaseData();
    }
    
    void initObjectShare(final long user_id, final long object_id) {
        setContentView(R.layout.share_item_dialog);
        sns = (SnsSelectView) findViewById(R.id.sns_select);
        // Loads the selector's data; the matching release is in cancel.
        sns.bindData();
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    String word = ((EditText)findViewById(R.id.text)).getText().toString();
                    String snsString = sns.selectSnsString();
                    // Only the text is URL-encoded; the ids are numbers and go in as they are.
                    String url = "/object/share.json?user_id=" + user_id + "&object_id=" + object_id + "&accessToken=" + "&word=" + utils.URLEncode(word);
                    // A null selection string leaves site_ids out of the URL.
                    if (snsString != null) {
                        url = url + "&site_ids=" + snsString;
                    }
                    post(url);
                }
            }
        });
    }
    
    void initShowShare(final long uid, final long showId) {
        setContentView(R.layout.share_item_dialog);
        sns = (SnsSelectView) findViewById(R.id.sns_select);
        sns.bindData();
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    String word = ((EditText)findViewById(R.id.text)).getText().toString();
                    String snsString = sns.selectSnsString();
                    // Same form as the object share, aimed at the show endpoint with show_id.
                    String url = "/show/share.json?user_id=" + uid + "&show_id=" + showId + "&accessToken=" + "&word=" + utils.URLEncode(word);
                    if (snsString != null) {
                        url = url + "&site_ids=" + snsString;
                    }
                    post(url);
                }
            }
        });
    }
    
    void initUserShare(final long uid, final long badgeId) {
        setContentView(R.layout.share_item_dialog);
        sns = (SnsSelectView) findViewById(R.id.sns_select);
        sns.bindData();
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    String word = ((EditText)findViewById(R.id.text)).getText().toString();
                    String snsString = sns.selectSnsString();
                    // Same form again, aimed at the user endpoint with badge_id.
                    String url = "/user/share.json?user_id=" + uid + "&badge_id=" + badgeId + "&accessToken=" + "&word=" + utils.URLEncode(word);
                    if (snsString != null) {
                        url = url + "&site_ids=" + snsString;
                    }
                    post(url);
                }
            }
        });
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keeps the soft keyboard up so the share text can be typed in at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}

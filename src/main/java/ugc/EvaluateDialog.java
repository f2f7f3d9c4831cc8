/*
 * Dialog that lets the user rate an object with one to five stars plus text, and posts the rating
 * to the server. createDialog builds it, and init wires the star images, text field and buttons,
 * prefilling them from an earlier judgement if one is given. send then posts the form. The
 * response reaches callback, which on success patches the cached item's judge_list in place,
 * notifies the item and refreshes the owning BidlistActivity. Whether an entry is edited or
 * appended depends on modify, which init fixes by whether a previous judgement was passed.
 */
package ugc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.BidlistActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import model.Global;
import model.ItemInfo;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class EvaluateDialog extends Dialog {
    private static final int STAR_NUM = 5;
    
    /**
     * View ids of the star images in display order; init reads the first STAR_NUM entries, so
     * index i is star i+1.
     */
    static final int[] star_ids = { R.id.divider, R.id.imageView2,
        R.id.imageView3, R.id.imageView4, R.id.imageView5,
    };
    
    /**
     * Set only by the two-argument constructor, which createDialog uses; read for the refresh
     * check and the analytics event.
     */
    private Context context;
    
    private EvaluateDialog(Context context) {
        super(context);
    }
    
    private EvaluateDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public static void createDialog(Context ctx, long userId, long objectId, long toUserId, Object judgeObj) {
        EvaluateDialog dialog = new EvaluateDialog(ctx, R.style.DialogTheme);
        dialog.init(userId, objectId, toUserId, judgeObj);
        dialog.show();
    }
    
    /**
     * Star value captured when the request is sent, so callback records what was posted even if
     * star changes while waiting.
     */
    int upload_star;
    long user_id;
    long object_id;
    long to_user_id;
    int star;
    ImageView[] stars = new ImageView[STAR_NUM];
    EditText textView;
    /**
     * True when init received a previous judgement, which makes callback edit the account's
     * existing entry instead of appending one.
     */
    boolean modify;
    WaittingAlertView alert;
    Object json;

    /**
     * Handles the judge response. ret defaults to -100, so a missing or empty response counts as
     * failure, and then the alert is dismissed and the server's error shown.
     */
    void callback(Object json) {
    	if (JsonHelper.getIntForKey(json, "ret", -100) == 0) {
    		// The cached item is looked up by a key pairing the object id with the user id; with
    		// no cached item, only the refresh and messages below run.
    		WIDGET_UID wid = new WIDGET_UID();
    		wid.uid = object_id;
    		wid.cid = user_id;
    		ItemInfo itemInfo = (ItemInfo)Global.getSharedInstance().manager.find_widget("model.ItemInfo", wid);
    		if (itemInfo != null) {
    			Object data = itemInfo.getData();
	    		Object dataJson = JsonHelper.getJsonForKey(json, "data");
	    		Object judgeList;
	    		if (modify) {
	    			// Only the first entry whose user_id matches the signed-in account is updated,
	    			// using the word the server sent back; if none matches, the list stays as it
	    			// was.
	    			judgeList = JsonHelper.getJsonForKey(data, "judge_list");
	    			for (int i = 0, count = JsonHelper.getCount(judgeList); i < count; i++) {
	    				Object judge = JsonHelper.getJsonForIndex(judgeList, i);
	    				if (JsonHelper.getLongForKey(judge, "user_id", 0) == Global.getSharedInstance().getAccount().getUid()) {
	    					JsonHelper.setStrForKey(judge, "word", JsonHelper.getStrForKey(dataJson, "word", null));
	    					JsonHelper.setIntForKey(judge, "star", upload_star);
	    					break;
	    				}
	    			}
	    		} else {
		    		Object judge = JsonHelper.createJson(false);
		    		JsonHelper.setIntForKey(judge, "star", upload_star);
		    		JsonHelper.setLongForKey(judge, "user_id", Global.getSharedInstance().getAccount().getUid());
		    		JsonHelper.setStrForKey(judge, "word", JsonHelper.getStrForKey(dataJson, "word", null));
		    		judgeList = JsonHelper.getJsonForKey(data, "judge_list");
		    		// An item with no judge_list gets a fresh array here, which is stored back on
		    		// the data below so the new entry is kept.
		    		if (judgeList == null) {
		    			judgeList = JsonHelper.createJson(true);
		    		}
		    		JsonHelper.addObjectToArray(judge, judgeList);
	    		}
	    		// can_modify_judge is taken from the response and falls back to 0.
	    		JsonHelper.setIntForKey(data, "can_modify_judge", JsonHelper.getIntForKey(dataJson, "can_modify_judge", 0));
	    		JsonHelper.setJsonForKey(data, "judge_list", judgeList);
	    		itemInfo.execute_callback(0, 0, null, null);
    		}

    		if (context != null) {
    			if (context instanceof BidlistActivity)
    				((BidlistActivity)context).refresh();
    		}

    		// On success the waiting alert is dismissed, a toast is shown and the dialog itself
    		// closes.
    		alert.cancel();
    		CustomToast.showToast("评星成功！", true, false);
    		cancel();
    		alert = null;
    		return;
    	}
    	// On failure only the alert goes away; the dialog stays open with its stars and text, so
    	// the user can send again.
    	alert.cancel();
    	String msg =JsonHelper.getStrForKey(json, "error", "无法连接网络，请稍候重试");
    	CustomToast.showToast(msg, false, false);
		alert = null;
    }
    
    void init(long userId, long objectId, long toUserId, Object judgeObj) {
    	user_id = userId;
    	object_id = objectId;
    	to_user_id = toUserId;
    	setContentView(R.layout.evaluate_dialog);
    	findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
    	
    	View.OnClickListener starClickListener = new View.OnClickListener() {
    		public void onClick(View v) {
    			int i;
    			for (i = 0; i < STAR_NUM; i++)
    				if (stars[i] == v) {
    					// The clicked view's position gives the rating: tapping the third image
    					// gives star 3, which lights images 0 to 2 and dims 3 and 4. A view not in
    					// stars leaves star unchanged.
    					star = i + 1;
    					break;
    				}
    			
    			for (i = 0; i < star; i++)
    				stars[i].setImageResource(R.drawable.msg_star_icon);
    			for (i = star; i < STAR_NUM; i++)
    				stars[i].setImageResource(R.drawable.detail_star_off);
    		}
    	};
    	
    	textView = (EditText) findViewById(R.id.editText);
        // With the default of 0, every image starts dimmed.
        star = JsonHelper.getIntForKey(judgeObj, "star", 0);
        for (int i = 0; i < STAR_NUM; i++) {
            stars[i] = (ImageView) findViewById(star_ids[i]);
            stars[i].setOnClickListener(starClickListener);
            if (i < star)
                stars[i].setImageResource(R.drawable.msg_star_icon);
            else
                stars[i].setImageResource(R.drawable.detail_star_off);
        }
        textView.setText(JsonHelper.getStrForKey(judgeObj, "word", null));
        modify = judgeObj != null;

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	cancel();
            }
        });
        
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Keeps the soft keyboard shown while the dialog is on screen, so the text field can be
    	// typed in at once.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    void send() {
    	// With no star chosen, nothing is posted and no message is shown.
    	if (star != 0) {
    		alert = WaittingAlertView.createWaittingAlertView(getContext());
    		alert.setLoadingText("正在上传数据...");
    		alert.show();
    		String word = textView.getText().toString();
    		upload_star = star;
		// Only the text is URL-encoded; the ids and star are numbers and go in as they are.
		String url = "/object/judge.json?" + "&accessToken=" + "&user_id=" + user_id + "&object_id=" + object_id + "&to_user_id=" + to_user_id + "&star=" + star + "&word=" + utils.URLEncode(word) + "&with_can_modify=1";
		Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int operation) {
				// The response JSON goes straight to callback, which handles both success and
				// failure.
				callback(result.hjson);
			}

			@Override
			public void http_upload_progress(int completeSize, int totalSize, HttpParameter param) {
			}

			@Override
			public void http_download_progress(int completeSize, int totalSize, HttpParameter param) {
			}

		}, null, 0);
    	}
    	// The analytics event is logged on every tap of the send button, whether or not a request
    	// went out.
    	MobclickAgent.onEvent(context, "detail_evaluate_touch");
    }
}

/*
 * Activity that finishes a sign-up in two panels: a profile form (avatar, nickname, gender,
 * location, signature, invite code, agreement box) and a mobile-number verification form. onCreate
 * reads the "data" and "profile" maps from the intent, takes the starting panel from "login_step",
 * and inflates both layouts but shows only the one for step 1 or 6. Commit goes through
 * validateNextStepAndGivenTips and then server_str_basic. That method signs a POST with the oauth
 * token pair from data. On success it moves step 1 on to the mobile panel, or in step 6 returns a
 * result and finishes. Location comes from the location service or from a chosen POI; both feed
 * the LocationInfo widget, whose callback fills tvLocating.
 */
package com.alvoria.mili.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliSelectPicBaseActivity;
import com.alvoria.mili.activities.WebViewActivity;
import com.alvoria.mili.activities.map.PoiListActivity;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.SimpleButton;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import location.LocationData;
import location.LocationListener;

import model.Account;
import model.DiscoveryList;
import model.Global;
import model.LocationInfo;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class FinishInfo extends MiliSelectPicBaseActivity implements
         View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, LocationListener, WidgetListener {
		
	protected TitleBar mTitleBar;
	/**
	 * Current panel. Validation, the "ufile" upload and the success handling all branch on it, and
	 * a successful step 1 request advances it to STEP_6_MOBILE.
	 */
	private int step = STEP_0_DEFAULT;

	/**
	 * These values match the "login_step" numbers; onCreate compares against the literals 1 and 6,
	 * which are equal to them.
	 */
	private static final int STEP_0_DEFAULT = 0;
	private static final int STEP_1_INFO = 1;
	private static final int STEP_6_MOBILE = 6;
	
	/**
	 * Set by onValidateImageCropped. When non-null it counts as an avatar during validation and is
	 * posted as "ufile" with the step 1 request.
	 */
	Bitmap croppedImage;
	
	String[] career = { "计算机/互联网/通信", "生产/制造", "模特/演艺", "公务员/事业单位", "学生", "金融/投资/银行/保险",
			"服务业/个体经营", "医疗/护理", "律师/法务", "教育/培训", "其他" };

	/**
	 * Extras map holding login_step, oauth_token, oauth_token_secret, user_id and refresh_token;
	 * its token pair signs every request here.
	 */
	HashMap<String, Object> data;
	/**
	 * Extras map whose logo, nick and gender prefill the form and are returned as the result.
	 */
	HashMap<String, Object> profile;

	DatePicker datepicker;
	EditText edit;

	URLImageView logoImageView;
	EditText etNickname;
	private TextView tvLocating;
	private EditText edSign;
	private View one, two;
	
	private Button btnCommit;
	LinearLayout mainLayout;
	private RadioGroup rgGenderSelect;
	private SimpleButton btnGoCamera;
	private EditText edInvite;
	private CheckBox cbAgree;
	private String logo_urlString;
	private String nick;
	private int gender;
	private LocationInfo locationInfo;
	private ProgressBar pbLocating;
	private Button btnSelectPosition;

	/**
	 * Treats time as seconds since the epoch, converts it to milliseconds and formats it in the
	 * default time zone; for example 86400 becomes 86400000 ms, which in a UTC zone formats as
	 * 1970年01月02日.
	 */
	public static String getStrTime(long time) throws ParseException {
		String timeString = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
		time = time * (long)1000;
		timeString = sdf.format(time);
		return timeString;
    }
	
	/**
	 * Inverse of getStrTime: parses to midnight in the default time zone and divides by 1000, so
	 * 1970年01月02日 in UTC gives 86400; input that doesn't match the pattern throws ParseException.
	 */
	public static long getTime(String strTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
		Date date = sdf.parse(strTime);
		return date.getTime()/1000;
	}

	/**
	 * Called by both the commit button and the title bar's right button, so validation runs on
	 * either path.
	 */
	private void performCommitClick() {
		if(validateNextStepAndGivenTips()) {
			if (step == STEP_1_INFO) {
				// The invite code is kept URL-encoded in the static _code so the step 6 success
				// handler can still send it after the panel has changed.
				_code = utils.URLEncode(edInvite.getText().toString());
				// Gender is 0 only when rb_gender_0 is checked and 1 otherwise, including when
				// nothing is checked; x carries longitude and y latitude.
				server_str_basic("login_step6?nick="
						+ utils.URLEncode(etNickname.getText().toString())
						+ "&gender="
						+ (rgGenderSelect.getCheckedRadioButtonId() == R.id.rb_gender_0 ? 0
								: 1) + "&x=" + DiscoveryList.getLontitude() + "&y="
						+ DiscoveryList.getLatitude() + "&sign="
						+ utils.URLEncode(edSign.getText().toString())
						+ "&device_id=" + OpenApi.getDevice_id());
			} else if(step == STEP_6_MOBILE) {
				server_str_basic("mobile_check_verifycode.json?code=" 
								+ utils.URLEncode(valid_num.getText().toString()));
			}
		}
	}

	private void performGoCameraClick() {
		startPicImage();
	}
	
	private void showUnCompleteTips(int resId) {
		showUnCompleteTips(getResources().getString(resId));
	}
	
	/**
	 * The dialog's single button has a null listener, so pressing it only dismisses the dialog.
	 */
	private void showUnCompleteTips(String msg) {
		new AlertDialog.Builder(FinishInfo.this)
		.setMessage(msg)
		.setNegativeButton(R.string.action_confirm, null)
		.show();
	}
	
	/**
	 * Checks run in a fixed order, so only the first missing item is reported. Steps other than 1
	 * and 6 always pass.
	 */
	private boolean validateNextStepAndGivenTips() {
		switch (step) {
		case STEP_1_INFO:
			// A previously stored logo URL satisfies the avatar check even if no new picture was
			// cropped.
			if(croppedImage == null && TextUtils.isEmpty(logo_urlString)) {
				showUnCompleteTips(R.string.perfect_info_tips_none_logo);
				return false;
			}
			
			if(TextUtils.isEmpty(etNickname.getText().toString())) {
				showUnCompleteTips(R.string.perfect_info_tips_none_name);
				return false;
			}
			
			if(!cbAgree.isChecked()) {
				showUnCompleteTips("需要同意《米粒服务协议》！");
				return false;
			}
			break;
		// Both the number and the code must be filled in, although the request built afterwards
		// sends only the code.
		case STEP_6_MOBILE:
			if(TextUtils.isEmpty(mobile_input.getText().toString())) {
				showUnCompleteTips(R.string.perfect_info_tips_none_phoneNum);
				return false;
			}
			if(TextUtils.isEmpty(valid_num.getText().toString())) {
				showUnCompleteTips(R.string.perfect_info_tips_none_phoneCaptcha);
				return false;
			}
			break;
		}
		
		return true;
	}

	 /**
	  * Only RESULT_OK with request code 100 is handled; the "poi" extra is read for x and y, each
	  * defaulting to 0.
	  */
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
         switch(resultCode){
          case RESULT_OK:
        	  if(requestCode == 100) {
        		  Bundle bundle = data.getExtras();
  		          Object poi = bundle.get("poi");
  		          double x = JsonHelper.getDoubleForKey(poi, "x", 0);
	  			  double y = JsonHelper.getDoubleForKey(poi, "y", 0);
	  			  // Stops GPS updates so a later fix can't overwrite the manually chosen place.
	  			  Global.getSharedInstance().locationService.removeListener(this);
	  			 // setGps takes latitude first, so the POI's y and then x are passed, matching the
	  			 // order used in LocationChanged.
	  			 locationInfo.setGps(y, x);
		         locationInfo.refresh(hashCode());
        	  }
          }
     }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The agreement box gates the commit button. The title bar's right button is not gated,
		// but validation rejects an unchecked box on that path too.
		btnCommit.setEnabled(isChecked);
	}

	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_commit) {
			performCommitClick();
		}
		if(v.getId() == R.id.btn_go_camera) {
			performGoCameraClick();
		}
		
		if(v.getId() == R.id.btn_select_location) {
			PoiListActivity.choosePoi(this);
		}
	}
	
    /**
     * Gender is read from the group only when committing, so changes need no handling here.
     */
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finishinfo);
        // Both extras are cast without checks, so the launching code must supply "data" and
        // "profile" as maps.
        data = (HashMap<String, Object>) getIntent().getExtras().get("data");
        profile = (HashMap<String, Object>) getIntent().getExtras().get("profile");

        View titleView = findViewById(R.id.title_bar);
        if (titleView != null) {
        	initTitleBar(titleView);
        }
        
        // Both panels are inflated up front because a successful step 1 swaps in two without
        // recreating the activity; every view below is looked up regardless of the starting step.
        one = LayoutInflater.from(this).inflate(R.layout.finishinfo_one, null);
        two = LayoutInflater.from(this).inflate(R.layout.finishinfo_two, null);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        // Any value other than 1 or 6 leaves mainLayout empty.
        step = JsonHelper.getIntForKey(data, "login_step", 0);
        if (step == 1) {
        	//打点
            MobclickAgent.onEvent(FinishInfo.this, "login_editinfo_pv");
            mainLayout.addView(one);
    		mTitleBar.setCenterText(R.string.personal_info);
    		mTitleBar.setRightButtonBack(R.drawable.system_btn_go);
        } else if (step == 6){
        	//打点
        	MobclickAgent.onEvent(FinishInfo.this, "login_editmobile_pv");
        	mainLayout.addView(two);
    		mTitleBar.setCenterText(R.string.validation_phone);
    		mTitleBar.setRightButtonBack(R.drawable.system_btn_go);
        }

        logo_urlString = (String) profile.get("logo");
        nick = (String)profile.get("nick");
        // Unboxing requires profile to hold gender as an Integer; a missing value throws here.
        gender = (Integer) profile.get("gender");
        logoImageView = (URLImageView) one.findViewById(R.id.finishinfo_logo);
        logoImageView.setUrlWithType(logo_urlString, 1);
        
        etNickname = (EditText) one.findViewById(R.id.finishinfo_name);
        etNickname.setText(nick);
        
        pbLocating = (ProgressBar) one.findViewById(R.id.pb_locating);
        tvLocating = (TextView) one.findViewById(R.id.tv_locating);
        edSign = (EditText) one.findViewById(R.id.ed_sign);
        edInvite = (EditText) one.findViewById(R.id.ed_invite);
        cbAgree = (CheckBox) one.findViewById(R.id.cb_agree_protocol);
        cbAgree.setOnCheckedChangeListener(this);
        one.findViewById(R.id.protocol_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FinishInfo.this, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "米粒服务协议");
				bundle.putString("url", "http://terms.example/rules.php");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        btnCommit = (Button) one.findViewById(R.id.btn_commit);
        btnCommit.setOnClickListener(this);
        
        btnGoCamera = (SimpleButton) one.findViewById(R.id.btn_go_camera);
        btnGoCamera.setOnClickListener(this);
        
        rgGenderSelect = (RadioGroup) one.findViewById(R.id.rg_gender_select);
        rgGenderSelect.setOnCheckedChangeListener(this);
        
        btnSelectPosition = (Button) one.findViewById(R.id.btn_select_location);
        btnSelectPosition.setOnClickListener(this);
        btn_check = (Button) two.findViewById(R.id.btn_sendbind_mobile);
        bind = (Button) two.findViewById(R.id.btn_mobile_bind);
        valid_num = (EditText) two.findViewById(R.id.valid_num);
        //点击发送验证码
        mobile_input = (EditText) two.findViewById(R.id.mobile_input);
        final TextWatcher mTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
        };
        mobile_input.addTextChangedListener(mTextWatcher);
        // Requests an SMS code through server_code_basic, which only shows a toast and never
        // changes step.
        btn_check.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		//检查输入
        		if (TextUtils.isEmpty(mobile_input.getText().toString())) {
        			showUnCompleteTips(R.string.perfect_info_tips_none_phoneNum);
					return;
				}
        		server_code_basic("mobile_get_verifycode.json?number=" 
							+ utils.URLEncode(mobile_input.getText().toString()));
			}
			
        });
        
        // Sends the verification code without checking the number field and reuses
        // server_str_basic, so step 6 success handling applies here as well.
        bind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//检查输入
				if(valid_num.getText().length() == 0) {
					CustomToast.showToast("请输入验证码", true, false);
					return;
				}
				
				MobclickAgent.onEvent(FinishInfo.this, "login_editmobile_commit");
				server_str_basic("mobile_check_verifycode.json?code=" 
						+ utils.URLEncode(valid_num.getText().toString()));
			}
		});
        mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				performCommitClick();
			}
			
			@Override
			public void onLeftButtonClick() {
				// Backing out reports RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
			}
			
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent e) {
				
			}
		});
        
        // GPS updates are requested only when no forced coordinate is in use; the LocationInfo
        // widget is created either way, so a POI choice can still fill the location text.
        if(!DiscoveryList.getUseForceCoordinate()) {
        	Global.getSharedInstance().locationService.addListener(this);
        }
        locationInfo =(LocationInfo) Global.getSharedInstance().manager.create_widget("model.LocationInfo", null);
		locationInfo.add_listener(this);
	}
	
    /**
     * Unregisters from both sources and releases the widget; nulling locationInfo makes a late
     * LocationChanged skip its work through its null check.
     */
    @Override
	public void onDestroy() {
    	super.onDestroy();
		Global.getSharedInstance().locationService.removeListener(this);
		locationInfo.remove_listener(this);
		locationInfo.release();
		locationInfo =null;
	}

    @Override
    protected void onValidateImageCropped(Bitmap bitmap) {
    	// A null bitmap keeps the previous avatar and croppedImage unchanged.
    	if(bitmap!=null){
	    	croppedImage = bitmap;
	        logoImageView.setImageBitmap(bitmap);
    	}
    }
    /**
	 * 验证码
	 */
	EditText mobile_input, valid_num;
	Button btn_check, bind;
	
    /**
     * Signs the URL with the account's app key and secret plus the token pair from data, posts an
     * empty parameter table, and in the callback dismisses the waiting view on both outcomes.
     */
    void server_code_basic(String url){
    	final WaittingAlertView wv = WaittingAlertView.createWaittingAlertView(this);
		wv.setLoadingText("正在提交...");
		wv.show();
		
    	Account user = Global.getSharedInstance().getAccount();
    	String oath_token = (String) data.get("oauth_token");
    	String oauth_token_secret = (String) data.get("oauth_token_secret");
    	
    	String url1 = user.getLoginUrl() + "/user/" + url;
    	Hashtable<String, Object> param = new Hashtable<String, Object>();
    	url1 = OpenApi.getOpenApiPostSignature(url1, user.getXAuth_APP_KEY(), user.getXAuth_APP_SECRET(), oath_token, oauth_token_secret, param);
    	
    	HttpQueueListener cb = new HttpQueueListener(){

			@Override
			public void http_callback(HttpQueue pHttp, HttpResult pResult,
					HttpParameter pParam, int pCookie) {
				// A response without "ret" defaults to -100 and falls into the error branch, which
				// shows the server's "error" text or a default message.
				int ret = JsonHelper.getIntForKey(pResult.hjson, "ret", -100);
				if (ret == 0) {//正常
					wv.cancel();
					CustomToast.showToast("发送验证码成功", true, false);
				} else {
					wv.cancel();
					String error = JsonHelper.getStrForKey(pResult.hjson, "error", "无法连接网络，请稍候重试");
					CustomToast.showToast(error, false, false);
				}
			}

			@Override
			public void http_download_progress(int progress, int rate,
					HttpParameter pParam) {
				
			}

			@Override
			public void http_upload_progress(int progress, int rate,
					HttpParameter pParam) {
				
			}
    		
    	};
    	Global.getSharedInstance().multiHttp.post(url1, param, cb, null, null, 0, true, false);
    }
    
    /**
     * Builds the same signed POST as server_code_basic, but the success handler drives the step
     * flow.
     */
    void server_str_basic(String url) {
    	final WaittingAlertView wv = WaittingAlertView.createWaittingAlertView(this);
		wv.setLoadingText("正在提交...");
		wv.show();
		
    	Account user = Global.getSharedInstance().getAccount();
    	String oath_token = (String) data.get("oauth_token");
    	String oauth_token_secret = (String) data.get("oauth_token_secret");
    	
    	String url1 = user.getLoginUrl() + "/user/" + url;
    	Dictionary param = new Hashtable<String, Object>();
    	
    	// The bitmap is attached only in step 1, and it is added before signing, so the signature
    	// covers the same table that is posted.
    	if(step == STEP_1_INFO && croppedImage != null) {
    		param.put("ufile", croppedImage);
    	} else {
    		param.remove("ufile");
    	}
    	
    	url1 = OpenApi.getOpenApiPostSignature(url1, user.getXAuth_APP_KEY(), user.getXAuth_APP_SECRET(), oath_token, oauth_token_secret, param);

    	HttpQueueListener cb = new HttpQueueListener(){

			@Override
			public void http_callback(HttpQueue pHttp, HttpResult pResult,
					HttpParameter pParam, int pCookie) {
				int ret = JsonHelper.getIntForKey(pResult.hjson, "ret", -100);
				if (ret == 0) {//正常
					wv.cancel();
					CustomToast.showToast("操作成功", true, false);
					// Step 1 success swaps the visible panel and advances step, so the next commit
					// sends the verification request.
					if(step == STEP_1_INFO) {
						mainLayout.removeAllViewsInLayout();
			            mainLayout.addView(two);
			    		mTitleBar.setCenterText(R.string.validation_phone);
			    		step = STEP_6_MOBILE;
			    		MobclickAgent.onEvent(FinishInfo.this, "login_editmobile_getcode");
					} else if(step == STEP_6_MOBILE) {
						MobclickAgent.onEvent(FinishInfo.this, "login_editinfo_commit");
						Intent intent = new Intent();
						intent.putExtra("nick", nick);
						intent.putExtra("gender", gender);
						intent.putExtra("logo", logo_urlString);
						setResult(RESULT_OK, intent);
						finish();
						// Sends the invite code only when one was stored in step 1; _code is
						// cleared again in the request's callback.
						if (_code != null && _code.length() > 0) {
							//发送填写的邀请码
							// Signed as the new user: LoginActivity logs the account in only when
							// this result reaches it, after the request has been queued.
							Global.getSharedInstance().getAccount().loginAs(utils.parseLong(data.get("user_id")), (String) data.get("oauth_token"),
									(String) data.get("oauth_token_secret"), (String) data.get("refresh_token"));
							String codeUrl = "/user/code_invite_sign.json?&accessToken=&code=" + utils.URLEncode(_code);
							HttpQueueListener cb = new HttpQueueListener(){

								@Override
								public void http_callback(HttpQueue pHttp,
										HttpResult pResult, HttpParameter pParam,
										int pCookie) {
									// Cleared whatever the response is, so the code is sent at
									// most once per stored value.
									_code = "";
								}

								@Override
								public void http_download_progress(int progress,
										int rate, HttpParameter pParam) {
									
								}

								@Override
								public void http_upload_progress(int progress,
										int rate, HttpParameter pParam) {
									
								}
						    	
						    };
							Global.getSharedInstance().multiRequest.post_form(codeUrl, null, cb, null, 0);
						}
					} else {
						Intent intent = new Intent();
						intent.putExtra("nick", nick);
						intent.putExtra("gender", gender);
						intent.putExtra("logo", logo_urlString);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					wv.cancel();
					String error = JsonHelper.getStrForKey(pResult.hjson, "error", "无法连接网络，请稍候重试");
					CustomToast.showToast(error, false, false);
				}
				
			}

			@Override
			public void http_download_progress(int progress, int rate,
					HttpParameter pParam) {
				
			}

			@Override
			public void http_upload_progress(int progress, int rate,
					HttpParameter pParam) {
				
			}
    		
    	};
    	Global.getSharedInstance().multiHttp.post(url1, param, cb, null, null, 0, true, false);
    }
    
    /**
     * Static, so the stored invite code outlives this activity instance until the invite request's
     * callback empties it.
     */
    static String _code;

	/**
	 * Each fix updates the widget. The listener is dropped only once both coordinates are
	 * non-zero, so a 0,0 reading keeps updates coming.
	 */
	@Override
	public void LocationChanged(LocationData data) {
		if(locationInfo != null) {
			locationInfo.setGps(data.latitude, data.longitude);
			locationInfo.refresh(hashCode());
			if (data.latitude != 0.0 && data.longitude != 0.0) {
				Global.getSharedInstance().locationService.removeListener(this);
			}
		}
	}

	/**
	 * Event type 0 is taken as fresh location data: the spinner is hidden and the widget's data is
	 * shown as text; other events are ignored.
	 */
	@Override
	public void widgetCallback(Widget widget, int eventType, int eventArg, String event,Object[] param) {
		if (eventType == 0) {
				pbLocating.setVisibility(View.GONE);
			
			Object obj = locationInfo.getData();

			tvLocating.setText(obj.toString());
			
		}
	
		
	}
	
	/**
	 * Creates mTitleBar, which later steps in onCreate use to set the title and the right button.
	 */
	protected void initTitleBar(View titleBarView){
		mTitleBar = new TitleBar(this, titleBarView);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
	}
}

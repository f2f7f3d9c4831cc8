/*
 * Builds a task screen: each row is a small JSON object whose integer "action" code picks what a
 * tap does. onResume clears the activity's _list, adds a publish row and requests
 * /user/acquire.json. The response appends one row per section it contains and moves finished rows
 * behind the open ones. GuideListAdapter reads that same _list, and each cell's click handler
 * checks login before switching on the action code. The title bar's right button stays hidden
 * unless a separate settings request returns both a title and a link, which then open in
 * WebViewActivity.
 */
package com.alvoria.mili.activities.ugc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ContactsMatchingActivity;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.activities.WebViewActivity;
import com.alvoria.mili.activities.invite.InviteListActivity;
import com.alvoria.mili.activities.profile.Profile_badgelist;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.SevenDaysContinuousDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.Global;

import net.youmi.android.offers.OffersManager;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideGetMiliActivity extends MiliBaseActivity {

	/**
	 * Action codes are stored under each row's "action" key and read back in getView; a row
	 * without the key reads as 0, which matches no case in either switch, so such a row shows
	 * defaults and ignores taps.
	 */
	static private final int ACTION_PUBLISH = 1;
	static private final int ACTION_APP = 2;
	static private final int ACTION_INCOME = 3;
	static private final int ACTION_INVITED = 4;
	static private final int ACTION_CONTINUOUS = 5;
	static private final int ACTION_SNS = 6;
	static private final int ACTION_CONTACT = 7;
	static private final int ACTION_BAGDE = 8;
	
	/**
	 * Filled only by updateRightBtn's callback; both stay null until it returns, so a right-button
	 * tap before then does nothing.
	 */
	private String mRightBtnTitle = null;
	private String mRightBtnLink = null;
	private TitleBar mTitleBar = null;
	/**
	 * Uses the same both-non-empty check as updateRightBtn, so the page opens only when the
	 * visible button has a target; the title and link travel as the "title" and "url" extras.
	 */
	private void goRightBtnLinkPage(){
		if(!TextUtils.isEmpty(mRightBtnTitle) && !TextUtils.isEmpty(mRightBtnLink)){
			Intent intent = new Intent(this, WebViewActivity.class);
			Bundle data = new Bundle();
			data.putString("title", mRightBtnTitle);
			data.putString("url", mRightBtnLink);
			intent.putExtras(data);
			startActivity(intent);
		}
	
	}

	/**
	 * Caches one cell's child views and is stored as the view's tag, so a recycled cell skips the
	 * findViewById lookups.
	 */
	public class Holder {
		ImageView imageView;
		TextView title;
		TextView desc;
		TextView mili;
		TextView rewardedText;
		LinearLayout linearLayout;
		ImageView doneImageView;
		ImageView miliIcon;
	}

	/**
	 * Implements ListAdapter directly, with its row count taken from the activity's _list.
	 * Observer registration is ignored, so after refilling _list the activity calls setAdapter
	 * again to make the ListView rebuild.
	 */
	public class GuideListAdapter implements ListAdapter {

		private LayoutInflater _inflater;

		public GuideListAdapter(Context context) {
			_inflater = LayoutInflater.from(context);
		}

		/**
		 * Rows are never enabled as list items; taps are handled by the OnClickListener that
		 * getView puts on each cell.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int index) {
			return false;
		}

		/**
		 * Binds row index of _list into a new or recycled cell. Each bind resets the text and
		 * visibility defaults before the action switch changes them. Otherwise a recycled cell
		 * could keep a hidden reward area from the publish row or a hidden icon from the badge
		 * row.
		 */
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			Holder holder = null;
			if (view == null) {
				view = _inflater.inflate(R.layout.guide_mili_cell, null);
				holder = new Holder();
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.doneImageView = (ImageView) view.findViewById(R.id.image1);
				holder.linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.desc = (TextView) view.findViewById(R.id.desc);
				holder.mili = (TextView) view.findViewById(R.id.mili);
				holder.rewardedText = (TextView) view.findViewById(R.id.textView);
				holder.miliIcon = (ImageView) view.findViewById(R.id.mili_icon);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// Rows are the JSON objects built in onResume; the JsonHelper getters fall back to
			// defaults, so a missing "mili" shows 0.
			Object obj = _list.get(index);
			
			// "image" holds a drawable resource id that onResume stored, not a URL.
			holder.imageView.setImageResource(JsonHelper.getIntForKey(obj, "image", 0));
			holder.title.setText(JsonHelper.getStrForKey(obj, "title", ""));
			holder.desc.setText(JsonHelper.getStrForKey(obj, "desc", ""));
			holder.mili.setText(String.valueOf(JsonHelper.getIntForKey(obj, "mili",
					0)));
			holder.rewardedText.setText("已奖励");
			holder.miliIcon.setVisibility(View.VISIBLE);
			holder.linearLayout.setVisibility(View.VISIBLE);

			// Only rows placed in doneList carry finished=1; they get a fixed ARGB title color and
			// the done marker. Open rows use INVISIBLE rather than GONE, so the marker's space
			// stays in the layout.
			if (JsonHelper.getIntForKey(obj, "finished", 0)==1) {
				holder.title.setTextColor(0xff9a948c);
				holder.doneImageView.setVisibility(View.VISIBLE);
			} else {
				holder.title.setTextColor(_inflater.getContext().getResources()
						.getColor(R.color.black));
				holder.doneImageView.setVisibility(View.INVISIBLE);
			}

			// Kept final so the click listener below can use it; a new listener is set on every
			// bind, so a recycled cell always acts for its current row.
			final int action = JsonHelper.getIntForKey(obj, "action", 0);
			switch(action) {
			// The publish row has no reward to show, so its reward area is hidden; the badge row
			// changes the caption and hides the currency icon.
			case ACTION_PUBLISH:
				holder.linearLayout.setVisibility(View.INVISIBLE);
				break;
			case ACTION_BAGDE:
				holder.rewardedText.setText("已解锁徽章");
				holder.miliIcon.setVisibility(View.INVISIBLE);
				break;
			}
			
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Logged-out taps never reach the action switch. The app row's dialog logs in,
					// or skips to the offers wall without a reward. Every other row shows the
					// login prompt and stops.
					if (!Global.getSharedInstance().getAccount().hasLogin()){
						switch (action) {
						case ACTION_APP:
							new AlertDialog.Builder(GuideGetMiliActivity.this).setMessage("登录后才可获得奖励哦")
							.setPositiveButton("登录", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MiliApplication.showLogin(GuideGetMiliActivity.this);
								}
								})
								.setNegativeButton("跳过", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Same two offers-wall calls as the logged-in ACTION_APP
										// case, but the uid is read from an account that has not
										// logged in.
										OffersManager.getInstance(GuideGetMiliActivity.this).setCustomUserId(String.valueOf(Global.getSharedInstance().getAccount().getUid()));
										//显示全屏广告主界面(积分墙界面)--所有积分墙广告
										OffersManager.getInstance(GuideGetMiliActivity.this).showOffersWall();						}
								})
								.show();
							break;
						default:
							MiliApplication.validateLoginAndAlert(GuideGetMiliActivity.this);
							break;
						}
						return;
					}
					// Logged-in dispatch; an action code not listed here does nothing.
					switch (action) {
					case ACTION_PUBLISH:
						NewPublishActivity.launch(GuideGetMiliActivity.this, null);
						break;
					case ACTION_APP:
						// The custom user id is set on every tap, just before the wall is shown.
						OffersManager.getInstance(GuideGetMiliActivity.this).setCustomUserId(String.valueOf(Global.getSharedInstance().getAccount().getUid()));
						//显示全屏广告主界面(积分墙界面)--所有积分墙广告
						OffersManager.getInstance(GuideGetMiliActivity.this).showOffersWall();
						break;
					case ACTION_INCOME:
						startActivity(new Intent(GuideGetMiliActivity.this, InviteListActivity.class));
						break;
					case ACTION_INVITED:
						{
							// Shows a waiting view while fetching invite info; only a ret of 0
							// with data.expected above 0 leads to the code-entry popup, otherwise
							// the waiting view closes with no popup or an error toast.
							final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(GuideGetMiliActivity.this);
							alert.setLoadingText("正在加载数据，请稍候...");
							alert.show();
							Global.getSharedInstance().multiRequest.post_form("/user/code_invite_info.json?&accessToken=", null, new HttpQueueListener() {
								
								@Override
								public void http_upload_progress(int id, int progress, HttpParameter param) {
								}
								
								@Override
								public void http_download_progress(int id, int progress, HttpParameter param) { 
								}
								
								@Override
								public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int id) {
									alert.cancel();
									// The -100 default means a response without "ret" counts as
									// failure and goes to the error toast branch.
									if (JsonHelper.getIntForKey(result.hjson,"ret",-100) == 0){
										try {
											// Re-parses into org.json so getJSONObject and getInt
											// can be used; these throw when "data" or "expected"
											// is missing, and the catch then leaves the screen
											// without a popup.
											JSONObject jsonObject = new JSONObject(result.hjson.toString());
											jsonObject = jsonObject.getJSONObject("data");
											int expected = jsonObject.getInt("expected");
											if (expected > 0) {
												final LayoutInflater inflater = LayoutInflater.from(GuideGetMiliActivity.this);
												final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.invite_pop_dialog, null);
												// The popup is added straight to the activity's
												// content root, overlaying the list instead of
												// opening a Dialog; making it clickable and
												// focusable keeps taps from reaching the cells
												// beneath it.
												ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
												view.addView(layout);
												layout.setClickable(true);
												layout.setFocusable(true);
												layout.findViewById(R.id.invite_ok).setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// This waiting view shadows the outer one, which was
														// already cancelled when the info request returned.
														final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(GuideGetMiliActivity.this);
														alert.setLoadingText("提交中，请稍候...");
														alert.show();
														// The typed text is encoded and appended to the query
														// string.
														Global.getSharedInstance().multiRequest.post_form("/user/code_invite_sign.json?&accessToken=&code=" + 
																Uri.encode(((EditText)layout.findViewById(R.id.editText1)).getText().toString()), null, new HttpQueueListener() {
															
															@Override
															public void http_upload_progress(int id, int progress, HttpParameter param) {
															}
															
															@Override
															public void http_download_progress(int id, int progress, HttpParameter param) { 
															}
															
															@Override
															public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int id) {
																// The overlay is removed before the result is
																// checked, so a failed submit also closes the popup
																// and the user must tap the row again to retry.
																ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
																view.removeView(layout);
																alert.cancel();
																if (JsonHelper.getIntForKey(result.hjson,"ret",-100) == 0){
																	CustomToast.showToast("提交成功", true, false);
																}else{
																	CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
																}

															}
														}, null, 0);
													}
												});
												// Cancel only removes the overlay; no request is
												// sent.
												layout.findViewById(R.id.invite_cancel).setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
														view.removeView(layout);
													}
												});
											}
										} catch (JSONException e) {
										}
									}else{
										alert.cancel();
										CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);

									}

								}
							}, null, 0);
						}
						break;
					case ACTION_CONTINUOUS:
						{
							// "data" holds what onResume stored from the response's "continuous"
							// entry, which carries the "breaked" flag checked next.
							final Object data = JsonHelper.getJsonForKey(obj, "data");
							// breaked==1 asks the user to restart the streak first; a successful
							// start request sets breaked to 0 in data.
							if (JsonHelper.getIntForKey(data, "breaked", 0)==1) {
								new AlertDialog.Builder(GuideGetMiliActivity.this).setMessage("你的连续登陆中断了，从今天重新开始吧？加油！ ")
								.setPositiveButton("开始", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Global.getSharedInstance().multiRequest.post_form("/user/start_continuous.json?&accessToken=", null, new HttpQueueListener() {
											
											@Override
											public void http_upload_progress(int id, int progress, HttpParameter param) {
											}
											
											@Override
											public void http_download_progress(int id, int progress, HttpParameter param) { 
											}
											
											@Override
											public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int id) {
												if (JsonHelper.getIntForKey(result.hjson,"ret",-100) == 0){
													JsonHelper.setIntForKey(data, "breaked", 0);
												}

											}
										}, null, 0);
									}
								}).setNegativeButton("取消", null).show();
								// Leaves the switch so the broken-streak path never also opens the
								// seven-day dialog on the same tap.
								break;
							}
							// An unbroken streak shows the seven-day dialog with the same data
							// object.
							SevenDaysContinuousDialog.show(GuideGetMiliActivity.this, data);
						}
						break;
					case ACTION_SNS:
						startActivity(new Intent(GuideGetMiliActivity.this, SnsBindListActivity.class));
						break;
					case ACTION_CONTACT:
						{
							// Loads the user's settings first, then passes contact.enabled to
							// ContactsMatchingActivity.launch; ret is not checked here, so a
							// missing "contact" or "enabled" key passes 0.
							Global.getSharedInstance().multiRequest.send("/user/setting_get.json?&accessToken=",new HttpQueueListener(){
								public void http_callback(HttpQueue queue, HttpResult result,HttpParameter param,int id){
									Object data = JsonHelper.getJsonForKey(result.hjson,"data");
									ContactsMatchingActivity.launch(GuideGetMiliActivity.this, JsonHelper.getIntForKey(JsonHelper.getJsonForKey(data, "contact"), "enabled", 0));
								}
								public void http_upload_progress(int id, int progress,HttpParameter param){			
								}	
								public void http_download_progress(int id, int progress,HttpParameter param){
								}
							},null,0);
						}
						break;
					case ACTION_BAGDE:
						// Opens the badge list for the current account's uid through the "user_id"
						// extra.
						Intent intent=new Intent();
						intent.putExtra("user_id", Global.getSharedInstance().getAccount().getUid());
						intent.setClass(GuideGetMiliActivity.this,Profile_badgelist.class);
						startActivity(intent);
						break;
					}
				}
			});
			
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
		}

		@Override
		public int getCount() {
			// _list is created in onCreate before the adapter is attached, so this call always has
			// a list to size.
			return _list.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getItemViewType(int arg0) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

	}

	private ArrayList<Object> _list;
	private GuideListAdapter _adapter;

	/**
	 * Static entry point: starts this activity with an Intent that carries no extras.
	 */
	public static void launch(Context context) {
		final Intent intent = new Intent(context, GuideGetMiliActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Sends the type=1 settings request when the title bar is set up. Its callback stores title
	 * and link, and shows the right button only when both are non-empty; any exception while
	 * reading the response is caught and printed, leaving the button hidden.
	 */
	private void updateRightBtn(){
		Global.getSharedInstance().multiRequest.send("/user/title_setting.json?&type=1&accessToken=",
				new HttpQueueListener(){

					@Override
					public void http_callback(HttpQueue queue, HttpResult result,
							HttpParameter param, int id) {
						try{
							Object dataItem = JsonHelper.getJsonForKey(result.hjson, "data");
							mRightBtnTitle = JsonHelper.getStrForKey(dataItem, "title", null);
							mRightBtnLink = JsonHelper.getStrForKey(dataItem, "link", null);
							if(!TextUtils.isEmpty(mRightBtnTitle) && !TextUtils.isEmpty(mRightBtnLink)){
								mTitleBar.showRight();
								mTitleBar.setRightButtonText(mRightBtnTitle);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void http_download_progress(int id, int progress,
							HttpParameter param) {
						
					}

					@Override
					public void http_upload_progress(int id, int progress,
							HttpParameter param) {
						
					}
			
		}, null, 0);
	}
	/**
	 * The right button is hidden here first, so it appears only after updateRightBtn's callback
	 * finds both values. The back button sets RESULT_CANCELED and finishes.
	 */
	protected void initTitleBar(View view){
		mTitleBar = new TitleBar(this, view);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText("如何赚米");
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
			
			@Override
			public void onRightButtonClick() {
				goRightBtnLinkPage();
			}
		});
		// The request runs after the listener is set, so a right-button tap always reaches
		// goRightBtnLinkPage.
		updateRightBtn();
	}
	
	/**
	 * Order matters: _list must exist before setAdapter, which can call getCount at once. Also
	 * logs the "earn_pv" event through MobclickAgent.
	 */
	@Override
	public void onCreate(Bundle savestate) {
		super.onCreate(savestate);
		setContentView(R.layout.activity_guidemili);
		initTitleBar(findViewById(R.id.title_bar));
		_list = new ArrayList<Object>();
		_adapter = new GuideListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(_adapter);
		MobclickAgent.onEvent(this, "earn_pv");
	}

	/**
	 * The list is rebuilt on every resume, so returning from a screen that a row opened shows the
	 * server's current task state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The publish row is added before the request and always stays first, even if the request
		// fails.
		_list.clear();
		Object obj = JsonHelper.createJson(false);
		JsonHelper.setIntForKey(obj, "action", ACTION_PUBLISH);
		JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_publish);
		JsonHelper.setStrForKey(obj, "title", "发布宝贝");
		JsonHelper.setStrForKey(obj, "desc", "宝贝越好，被竞拍米粒越高");
		_list.add(obj);

		final com.alvoria.mili.view.WaittingAlertView alert = com.alvoria.mili.view.WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在加载");
		alert.show();
		// Reattaching here makes the ListView show the publish row alone while the request is
		// pending.
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(_adapter);
		// On ret 0 with non-null data, rows are appended in a fixed order: app (only when a
		// "youmi" key exists), income, invited, continuous, sns, contact and badge, with finished
		// rows moved to the end. Example: data with youmi, income, invited{finished:1} and
		// sns{finished:0}, but no continuous or contact, gives publish, app, income, sns, badge,
		// invited. On failure only the waiting view closes and the publish row remains.
		Global.getSharedInstance().multiRequest.send("/user/acquire.json?&accessToken=", new HttpQueueListener(){
			public void http_callback(HttpQueue queue, HttpResult result,HttpParameter param,int id){						
				alert.dismiss();	
				if (JsonHelper.getIntForKey(result.hjson,"ret",-100) == 0){
					Object data = JsonHelper.getJsonForKey(result.hjson, "data");
					if (data == null) return;
					int count = JsonHelper.getCount(data);
					// Scans the keys of data to find "youmi"; the row's amount comes from that
					// key's integer value.
					for (int i =0;i<count;i++){
						String key = JsonHelper.getKeyForIndex(data, i);
						if (key.equals("youmi")){
							Object obj = JsonHelper.createJson(false);
							JsonHelper.setIntForKey(obj, "action", ACTION_APP);
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_app);
							JsonHelper.setStrForKey(obj, "title", "App推荐");
							JsonHelper.setStrForKey(obj, "desc", "每日精选推荐哦");
							JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(data, "youmi", 0));
							_list.add(obj);
						}
					}
					// finished items are collected here and appended after the open ones
					List<Object> doneList = new ArrayList<Object>();
					
					Object obj = JsonHelper.createJson(false);
					JsonHelper.setIntForKey(obj, "action", ACTION_INCOME);
					JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_income);
					JsonHelper.setStrForKey(obj, "title", "邀请小伙伴");
					JsonHelper.setStrForKey(obj, "desc", "邀请越多，奖米粒越多");
					JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(data, "income", 0));
					_list.add(obj);
					
					Object invited = JsonHelper.getJsonForKey(data, "invited");
					if (invited != null){
						obj = JsonHelper.createJson(false);
						JsonHelper.setIntForKey(obj, "action", ACTION_INVITED);
						JsonHelper.setStrForKey(obj, "title", "绑定密友");
						JsonHelper.setStrForKey(obj, "desc", "填写密友昵称，得米粒");
						JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(invited, "rewarded", 0));
						if(JsonHelper.getIntForKey(invited, "finished", 0) == 1){
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_invited_gray);
							JsonHelper.setIntForKey(obj, "finished", 1);
							doneList.add(obj);
						}else{
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_invited);
							_list.add(obj);
						}
					}

					Object continuous = JsonHelper.getJsonForKey(data,"continuous");
					if (continuous != null){
						obj = JsonHelper.createJson(false);
						JsonHelper.setIntForKey(obj, "action", ACTION_CONTINUOUS);
						JsonHelper.setStrForKey(obj, "title", "连续登陆");
						JsonHelper.setStrForKey(obj, "desc", "连续7天，登录就送米");
						// The "continuous" object is stored with the row so the click handler can
						// read "breaked" and pass it to SevenDaysContinuousDialog.
						JsonHelper.setJsonForKey(obj, "data", continuous);
						JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(continuous, "rewarded", 0));
						if(JsonHelper.getIntForKey(continuous, "finished", 0) == 1){
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_continuous_gray);
							JsonHelper.setIntForKey(obj, "finished", 1);
							doneList.add(obj);
						}else{
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_continuous);
							_list.add(obj);
						}
					}
					
					Object sns = JsonHelper.getJsonForKey(data, "sns");
					if (sns != null){
						obj = JsonHelper.createJson(false);
						JsonHelper.setIntForKey(obj, "action", ACTION_SNS);
						JsonHelper.setStrForKey(obj, "title", "绑定社交账户");
						JsonHelper.setStrForKey(obj, "desc", "每绑定一个社交账号送5米");
						JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(sns, "rewarded", 0));
						if(JsonHelper.getIntForKey(sns, "finished", 0) == 1){
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_sns_gray);
							JsonHelper.setIntForKey(obj, "finished", 1);
							doneList.add(obj);
						}else{
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_sns);
							_list.add(obj);
						}
					}
					
					
					Object contact = JsonHelper.getJsonForKey(data,"contact");
					if (contact != null){	
						obj = JsonHelper.createJson(false);
						JsonHelper.setIntForKey(obj, "action", ACTION_CONTACT);
						JsonHelper.setStrForKey(obj, "title", "通讯录好友");
						JsonHelper.setStrForKey(obj, "desc", "看看小伙伴们谁在玩米粒");
						JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(contact, "rewarded", 0));
						// Unlike the other sections, contact counts as done when rewarded is above
						// 0 rather than by a finished flag; rewarded 5 gives the gray image and
						// moves it into doneList.
						if(JsonHelper.getIntForKey(contact, "rewarded", 0)>0){
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_contact_gray);
							JsonHelper.setIntForKey(obj, "finished", 1);
							doneList.add(obj);
						}else{
							JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_contact);
							_list.add(obj);
						}
					}
					
					// The income and badge rows are added whenever data exists, with amounts from
					// the integer "income" and "badge" keys.
					obj = JsonHelper.createJson(false);
					JsonHelper.setIntForKey(obj, "action", ACTION_BAGDE);
					JsonHelper.setIntForKey(obj, "image", R.drawable.guide_mili_bagde);
					JsonHelper.setStrForKey(obj, "title", "解锁徽章");
					JsonHelper.setStrForKey(obj, "desc", "解锁徽章，一大波米粒正在袭来！");
					JsonHelper.setIntForKey(obj, "mili", JsonHelper.getIntForKey(data, "badge", 0));
					_list.add(obj);
							
					
					// Appending doneList after the badge row puts every finished task below every
					// open one.
					_list.addAll(doneList);
					
					// setAdapter is called again because the adapter keeps no observers; this is
					// what makes the ListView pick up the rows added above.
					ListView listView = (ListView) findViewById(R.id.listView);
					listView.setAdapter(_adapter);
				}
				
			}
			public void http_upload_progress(int id, int progress,HttpParameter param){
				
			}	
			public void http_download_progress(int id, int progress, HttpParameter param){
				
			}
				
		},null,0);

	}
}

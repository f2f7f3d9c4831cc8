/*
 * Shows an invite screen where the user picks one of five social channels and either sees an
 * embedded friend list for a bound account or gets a single action button to bind an account or
 * share. onCreate looks up the views and builds the title bar, which sends a request for an
 * optional right-hand link. It then starts the invite-info request, loads the user's
 * social-account list, and wires the channel tabs. The invite code from the invite-info response
 * is kept in mCode and reused by the WeChat menu and the QQ share. Each tab click shades the
 * chosen tab, clears the container, and then either embeds InviteFriendsListActivity through the
 * LocalActivityManager or shows the action button.
 */
package com.alvoria.mili.activities.invite;

import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.WebViewActivity;
import com.alvoria.mili.activities.profile.InviteFriendsListActivity;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;

import model.Global;
import model.SnsList;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONObject;

import sns.TencentQQ;

public class InviteListActivity extends ActivityGroup {
	/**
	 * Holds the decor view of the embedded friend-list activity. Every channel switch empties it
	 * before anything new is added.
	 */
	private LinearLayout container = null;
	protected TitleBar mTitleBar;
	/**
	 * Set from the "code" key of the invite-info response, or "" when the key is absent. It stays
	 * null until that response arrives.
	 */
	private String mCode;
	private TextView mInviteTextView;
	/**
	 * Both filled from the title-setting response. The right title-bar button is shown and acts
	 * only when this title and mRightBtnLink are both non-empty.
	 */
	private String mRightBtnTitle = null;
	private String mRightBtnLink = null;
	/**
	 * One shared button whose text and click listener are swapped by showBindBtn for each tab.
	 */
	private Button mInvite;
	/**
	 * Shows the "app not installed" message for WeChat and QQ. Every tab click hides it first.
	 */
	private TextView mTextView;
	private ImageView mInviteBindImageView;
	private LinearLayout xinlang;
	private LinearLayout tengxunweibo;
	private LinearLayout kaixin;
	private LinearLayout weixin;
	private LinearLayout qq;
	/**
	 * Set to i + 1 for the matching entry and read back as count - 1, so it always refers to the
	 * same entry i.
	 */
	int count;
	/**
	 * Loaded once in initData. Every account tab handler returns at once while it is null.
	 */
	SnsList snsList;
	/**
	 * Non-null once any friend list has been embedded. The back button uses this to decide whether
	 * to call InviteFriendsListActivity.sendInvite before finishing.
	 */
	private View inviteListActivityView;
	
	/**
	 * Created lazily on the first QQ share. Activity results are forwarded to it only after it
	 * exists.
	 */
	private TencentQQ mTencentQQ;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (null != mTencentQQ) {
			mTencentQQ.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_list);
		initElement();
		initData();
		setListeners();
	}

	/**
	 * The right button starts hidden. updateRightBtn may reveal it later, once its asynchronous
	 * response supplies both a title and a link.
	 */
	protected void initTitleBar() {
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText("邀请好友");
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				goRightBtnLinkPage();
			}
			
			@Override
			public void onLeftButtonClick() {
				// Calls the static sendInvite only if a friend list was embedded at least once,
				// then always finishes.
				if (inviteListActivityView != null) {
					InviteFriendsListActivity.sendInvite();
				}				
				finish();
			}
			
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
				
			}
		});
		updateRightBtn();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0, "邀请微信好友");
		menu.add(Menu.NONE, 1, 0, "分享到朋友圈");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Builds the same message, description and per-user share link that the QQ listener
		// builds, using the current account's uid.
		String appMessage = "米粒-换物社区，邀请码:" + mCode;
		String uid = String.valueOf(Global.getSharedInstance().getAccount().getUid());
		String url = "http://www.invite-app.example/share/weixin.php?user_id=" + uid;
		// Any other item id shares nothing, but the method still returns true.
		switch(item.getItemId())
        {
			case 0:
				MiliApplication.getInstance().getWechat().share(appMessage, "拍卖你的闲置物品，换成米粒，免费拍别人的东西。填我的邀请码,得免费米粒。", url, 
						"http://img.invite-app.example/share/logo_96.png", 0);
				break;
			case 1:
				MiliApplication.getInstance().getWechat().share(appMessage, "拍卖你的闲置物品，换成米粒，免费拍别人的东西。填我的邀请码,得免费米粒。", url, 
						"http://img.invite-app.example/share/logo_96.png", 1);
				break;
        }
		return true;
	}

	/**
	 * Starts the asynchronous invite-info request, marks the Sina tab as selected, and then runs
	 * the same Sina lookup that the Sina tab click performs.
	 */
	private void initData() {
		popDialog();
		xinlang.setBackgroundColor(getResources().getColor(R.color.gray_2));
		tengxunweibo.setBackgroundColor(getResources().getColor(R.color.gray_1));
		kaixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
		weixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
		qq.setBackgroundColor(getResources().getColor(R.color.gray_1));
		mTextView.setVisibility(View.INVISIBLE);
		try {
			// The list comes from the shared manager by class name. A null result leaves the
			// container empty and hides the action button.
			snsList = (SnsList)Global.getSharedInstance().manager.create_widget("model.SnsList", null);
			if (snsList == null) return;
			
			boolean noBinding = true;
			
			// Each entry is re-parsed as JSON from its toString(). An entry that fails to parse or
			// lacks site_id is caught here and skipped, and the scan goes on.
			for (int i = 0; i < snsList.list.length; i++) {
				Object sns = snsList.list[i];
				try {
					JSONObject jsonObject = new JSONObject(sns.toString());
					int site_id = jsonObject.getInt("site_id");

					// sina
					if (site_id == 2) {
						noBinding = false;
						count = i + 1;
						Object object = snsList.list[count - 1];
						container.removeAllViews();
						// An account counts as usable only when is_bind is non-zero and is_expired
						// is zero, with both defaulting to 0. For example, is_bind 1 and
						// is_expired 1 gives the bind button, and an entry without is_bind is
						// treated as unbound.
						if (JsonHelper.getIntForKey(object, "is_bind", 0) != 0
								&& JsonHelper.getIntForKey(object, "is_expired", 0) == 0) {
							hideBindBtn();
							// The "isgone" extra and the static bar flag are both set before
							// startActivity, so they are in place when the child activity is
							// started.
							Intent intent = InviteFriendsListActivity.launch(
									InviteListActivity.this, object);
							intent.putExtra("isgone", true);
							InviteFriendsListActivity.setBarLayoutGone(true);
							// The child is started under the id "Module1". The Tencent Weibo and
							// Kaixin tabs use "Module2" and "Module3", so each channel has its own
							// id in the local activity manager.
							inviteListActivityView = getLocalActivityManager().startActivity(
									"Module1",
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
							container.addView(inviteListActivityView);
						} else {
							showBindBtn(site_id, "去绑定新浪微博",bind_sina);
						}
						// Stops at the first entry with site_id 2. Any later duplicates are
						// ignored.
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reached when no entry has site_id 2. The container is cleared and the Sina bind
			// button is shown.
			if (noBinding) {
				container.removeAllViews();
				showBindBtn(1,"去绑定新浪微博",bind_sina);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The action button, the message and the bind background start invisible. showBindBtn or the
	 * install checks reveal them later.
	 */
	private void initElement() {
		mInvite = (Button) findViewById(R.id.btnInvite);
		mTextView = (TextView) findViewById(R.id.textview_get_more);
		mInviteTextView = (TextView) findViewById(R.id.inviteTextView);
		container = (LinearLayout) findViewById(R.id.containerBody);
		xinlang = (LinearLayout) findViewById(R.id.xinlang);
		tengxunweibo = (LinearLayout) findViewById(R.id.tengxunweibo);
		kaixin = (LinearLayout) findViewById(R.id.kaixin);
		weixin = (LinearLayout) findViewById(R.id.weixin);
		qq = (LinearLayout) findViewById(R.id.qq);
		mInviteBindImageView = (ImageView)findViewById(R.id.invite_bind_bg);
		mInvite.setVisibility(View.INVISIBLE);
		mTextView.setVisibility(View.INVISIBLE);
		mInviteBindImageView.setVisibility(View.INVISIBLE);
		
		initTitleBar();
	}

	private void setListeners() {
		// Repeats initData's Sina lookup against the snsList already loaded, after shading this
		// tab as selected.
		xinlang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				xinlang.setBackgroundColor(getResources().getColor(R.color.gray_2));
				tengxunweibo.setBackgroundColor(getResources().getColor(R.color.gray_1));
				kaixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
				weixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
				qq.setBackgroundColor(getResources().getColor(R.color.gray_1));
				mTextView.setVisibility(View.INVISIBLE);
				try {
					if (snsList == null) return;
					
					boolean noBinding = true;
					
					for (int i = 0; i < snsList.list.length; i++) {
						Object sns = snsList.list[i];
						try {
							JSONObject jsonObject = new JSONObject(sns.toString());
							int site_id = jsonObject.getInt("site_id");

							// sina
							if (site_id == 2) {
								noBinding = false;
								count = i + 1;
								Object object = snsList.list[count - 1];
								container.removeAllViews();
								if (JsonHelper.getIntForKey(object, "is_bind", 0) != 0
										&& JsonHelper.getIntForKey(object, "is_expired", 0) == 0) {
									hideBindBtn();
									Intent intent = InviteFriendsListActivity.launch(
											InviteListActivity.this, object);
									intent.putExtra("isgone", true);
									InviteFriendsListActivity.setBarLayoutGone(true);
									inviteListActivityView = getLocalActivityManager().startActivity(
											"Module1",
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
									container.addView(inviteListActivityView);
								} else {
									showBindBtn(site_id,"去绑定新浪微博",bind_sina);
								}
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				

					if (noBinding) {
						container.removeAllViews();
						showBindBtn(1,"去绑定新浪微博",bind_sina);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Same lookup as the Sina tab but matches site_id 4, embeds under "Module2", and binds
		// through bind_tengxunweibo.
		tengxunweibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				xinlang.setBackgroundColor(getResources().getColor(R.color.gray_1));
				tengxunweibo.setBackgroundColor(getResources().getColor(R.color.gray_2));
				kaixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
				weixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
				qq.setBackgroundColor(getResources().getColor(R.color.gray_1));
				mTextView.setVisibility(View.INVISIBLE);
				try {
					if (snsList == null) return;
					
					boolean noBinding = true;
					
					for (int i = 0; i < snsList.list.length; i++) {
						Object sns = snsList.list[i];
						try {
							JSONObject jsonObject = new JSONObject(sns.toString());
							int site_id = jsonObject.getInt("site_id");

							// tencent weibo
							if (site_id == 4) {
								noBinding = false;
								count = i + 1;
								Object object = snsList.list[count - 1];
								container.removeAllViews();
								if (JsonHelper.getIntForKey(object, "is_bind", 0) != 0
										&& JsonHelper.getIntForKey(object, "is_expired", 0) == 0) {
									hideBindBtn();
									Intent intent = InviteFriendsListActivity.launch(
											InviteListActivity.this, object);
									intent.putExtra("isgone", true);
									InviteFriendsListActivity.setBarLayoutGone(true);
									inviteListActivityView = getLocalActivityManager().startActivity(
											"Module2",
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
									container.addView(inviteListActivityView);
								} else {
									showBindBtn(site_id,"去绑定腾讯微博",bind_tengxunweibo);
								}
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				

					if (noBinding) {
						container.removeAllViews();
						showBindBtn(4,"去绑定腾讯微博",bind_tengxunweibo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Same lookup but matches site_id 1, embeds under "Module3", and binds through
		// bind_kaixin.
		kaixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				xinlang.setBackgroundColor(getResources().getColor(R.color.gray_1));
				tengxunweibo.setBackgroundColor(getResources().getColor(R.color.gray_1));
				kaixin.setBackgroundColor(getResources().getColor(R.color.gray_2));
				weixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
				qq.setBackgroundColor(getResources().getColor(R.color.gray_1));
				mTextView.setVisibility(View.INVISIBLE);
				try {
					if (snsList == null) return;
					
					boolean noBinding = true;
					
					for (int i = 0; i < snsList.list.length; i++) {
						Object sns = snsList.list[i];
						try {
							JSONObject jsonObject = new JSONObject(sns.toString());
							int site_id = jsonObject.getInt("site_id");

							// kaixin
							if (site_id == 1) {
								noBinding = false;
								count = i + 1;
								Object object = snsList.list[count - 1];
								container.removeAllViews();
								if (JsonHelper.getIntForKey(object, "is_bind", 0) != 0
										&& JsonHelper.getIntForKey(object, "is_expired", 0) == 0) {
									hideBindBtn();
									Intent intent = InviteFriendsListActivity.launch(
											InviteListActivity.this, object);
									intent.putExtra("isgone", true);
									InviteFriendsListActivity.setBarLayoutGone(true);
									inviteListActivityView = getLocalActivityManager().startActivity(
											"Module3",
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
									container.addView(inviteListActivityView);
								} else {
									showBindBtn(site_id,"去绑定开心网",bind_kaixin);
								}
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				

					if (noBinding) {
						container.removeAllViews();
						showBindBtn(1,"去绑定开心网",bind_kaixin);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// WeChat needs no bound account. It only checks that WeChat is installed and then offers
		// the share button.
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				xinlang.setBackgroundColor(getResources().getColor(R.color.gray_1));
				tengxunweibo.setBackgroundColor(getResources().getColor(R.color.gray_1));
				kaixin.setBackgroundColor(getResources().getColor(R.color.gray_1));
				weixin.setBackgroundColor(getResources().getColor(R.color.gray_2));
				qq.setBackgroundColor(getResources().getColor(R.color.gray_1));
				container.removeAllViews();
				mTextView.setVisibility(View.INVISIBLE);
				if (!MiliApplication.getInstance().getWechat().isInstall()) {
					mTextView.setText("你没有安装微信");
					mTextView.setVisibility(View.VISIBLE);
					hideBindBtn();
				} else {
					// A siteId of -1 falls to the default case in showBindBtn, so the second
					// background is used. The button opens the options menu.
					showBindBtn(-1, "分享到微信", bind_weixin);
				}
			}
		});

		// QQ works like WeChat. The install check uses TencentQQ.isInstall, and the button
		// triggers bind_qq.
		qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				xinlang.setBackgroundColor(getResources().getColor(R.color.gray_1));
				tengxunweibo.setBackgroundColor(getResources().getColor(
						R.color.gray_1));
				kaixin.setBackgroundColor(getResources().getColor(
						R.color.gray_1));
				weixin.setBackgroundColor(getResources().getColor(
						R.color.gray_1));
				qq.setBackgroundColor(getResources().getColor(R.color.gray_2));
				container.removeAllViews();
				mTextView.setVisibility(View.INVISIBLE);
				if(!TencentQQ.isInstall(InviteListActivity.this)){
					mTextView.setText("你没有安装手机QQ");
					mTextView.setVisibility(View.VISIBLE);
					hideBindBtn();
				}else{
					showBindBtn(-1, "去邀请手机QQ好友", bind_qq);
				}
			}
		});
	}

	/**
	 * Site ids 1, 2 and 4 get invite_bind_bg1, and any other id gets invite_bind_bg2. For example,
	 * -1 from the WeChat and QQ tabs gives bg2. The button's text and listener are replaced on
	 * every call.
	 */
	private void showBindBtn(int siteId ,String text, View.OnClickListener listener) {
		int resId = R.drawable.invite_bind_bg1;
		switch(siteId){
		//开心网
		case 1:
			//新浪微博
		case 2:
			//腾讯微博
		case 4:
			resId = R.drawable.invite_bind_bg1;
			break;
			default:
				resId = R.drawable.invite_bind_bg2;
		}
		mInviteBindImageView.setImageResource(resId);
		mInviteBindImageView.setVisibility(View.VISIBLE);
		mInvite.setText(text);
		mInvite.setOnClickListener(listener);
		mInvite.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses GONE rather than the INVISIBLE set at start, so the hidden views also stop taking
	 * layout space.
	 */
	private void hideBindBtn() {
		mInviteBindImageView.setVisibility(View.GONE);
		mInvite.setVisibility(View.GONE);
	}

	/**
	 * The Sina, Tencent Weibo and Kaixin bind listeners all open SnsBindListActivity in the same
	 * way.
	 */
	View.OnClickListener bind_sina = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(InviteListActivity.this, SnsBindListActivity.class);
			startActivity(intent);
		}
	};

	View.OnClickListener bind_tengxunweibo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(InviteListActivity.this, SnsBindListActivity.class);
			startActivity(intent);
		}
	};

	View.OnClickListener bind_kaixin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(InviteListActivity.this, SnsBindListActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Opens the options menu, whose two items carry out the actual WeChat share.
	 */
	View.OnClickListener bind_weixin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openOptionsMenu();
		}
	};

	/**
	 * Creates the QQ helper on first use and keeps it, so onActivityResult can reach the same
	 * instance. It shares the same text and per-user link as the WeChat menu.
	 */
	View.OnClickListener bind_qq = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null == mTencentQQ) {
				mTencentQQ = new TencentQQ();
			}

			String msg = "米粒-换物社区，邀请码:" + mCode;
			String uid = String.valueOf(Global.getSharedInstance().getAccount().getUid());
			String url = "http://www.invite-app.example/share/weixin.php?user_id=" + uid;
			mTencentQQ.share(InviteListActivity.this, msg, "拍卖你的闲置物品，换成米粒，免费拍别人的东西。填我的邀请码,得免费米粒。", url,
					"http://img.invite-app.example/share/logo_96.png");
		}
	};

	/**
	 * Shows a waiting dialog, then posts to the invite-info endpoint. The dialog is cancelled in
	 * every response branch.
	 */
	private void popDialog() {
		StringBuffer sb = new StringBuffer();
		sb.append("/user/code_invite_info.json?&accessToken=");
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在加载数据，请稍候...");
		alert.show();
		
		Global.getSharedInstance().multiRequest.post_form(sb.toString(), null, new HttpQueueListener() {

			@Override
			public void http_upload_progress(int written, int total, HttpParameter param) {
				
			}

			@Override
			public void http_download_progress(int read, int total, HttpParameter param) {
				
			}

			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param,
					int loadid) {
				// A missing "ret" defaults to -100, which goes to the error branch just like any
				// other non-zero value.
				int nRet = JsonHelper.getIntForKey(result.hjson, "ret", -100);
				if (nRet == 0) {
					String str = result.hjson.toString();
					Object obj = JsonHelper.parse(str);
					Object data = JsonHelper.getJsonForKey(obj, "data");
					mCode = JsonHelper.getStrForKey(data, "code", "");
					int expected = JsonHelper.getIntForKey(data, "expected", 0);
					mInviteTextView.setVisibility(View.VISIBLE);
					// The info field is rich-text JSON, rendered at the text view's current text
					// size.
					mInviteTextView.setText(RichTextUtils.parseRichJson(JsonHelper.getJsonForKey(data, "info"),(int)mInviteTextView.getTextSize()));
					// A positive "expected" overlays an input panel on the content root so the
					// user can enter an invite code. With zero or less, only the dialog is closed.
					if (expected > 0) {
						alert.cancel();
						// The panel is inflated with no parent and added straight to the content
						// view. Making it clickable means it takes touches that land on it instead
						// of letting them reach the views underneath.
						final RelativeLayout layout = (RelativeLayout)LayoutInflater.from(InviteListActivity.this).inflate(R.layout.invite_pop_dialog, null);
						ViewGroup vgroup = (ViewGroup)InviteListActivity.this.findViewById(android.R.id.content);
						vgroup.addView(layout);
						layout.setClickable(true);
						layout.setFocusable(true);

						layout.findViewById(R.id.invite_ok).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								EditText editText = (EditText)layout.findViewById(R.id.editText1);
								String code = editText.getText().toString();
								// Sends the typed text as entered. uploadInviteCode decides
								// whether it is blank and removes the panel after a response.
								uploadInviteCode(code, layout);
							}
						});

						// Cancel removes only the overlay and sends no request.
						layout.findViewById(R.id.invite_cancel).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ViewGroup vgroup = (ViewGroup)InviteListActivity.this.findViewById(android.R.id.content);
								vgroup.removeView(layout);
							}
						});
					}else {
						alert.cancel();
					}
				} else {
					try {
						alert.cancel();
						// Shows the server's "error" text when present, otherwise a generic
						// network-failure message.
						String msg = JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试");
						CustomToast.showToast(msg, false,false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null, 0);
	}
	
	/**
	 * Sends the title-setting request. Whatever title and link come back are stored even if empty,
	 * and the button is shown only when both have text.
	 */
	private void updateRightBtn() {
		Global.getSharedInstance().multiRequest.send("/user/title_setting.json?&type=2&accessToken=", new HttpQueueListener() {
			@Override
			public void http_upload_progress(int written, int total, HttpParameter param) {
			}

			@Override
			public void http_download_progress(int read, int total, HttpParameter param) {
			}

			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param,
					int loadid) {
				try {
					Object data = JsonHelper.getJsonForKey(result.hjson, "data");
					mRightBtnTitle = JsonHelper.getStrForKey(data, "title",null);
					mRightBtnLink = JsonHelper.getStrForKey(data, "link",null);
					if (!TextUtils.isEmpty(mRightBtnTitle) && !TextUtils.isEmpty(mRightBtnLink)) {
						mTitleBar.showRight();
						mTitleBar.setRightButtonText(mRightBtnTitle);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null, 0);
	}
	
	/**
	 * Does nothing unless both the title and the link are non-empty. Otherwise it opens
	 * WebViewActivity with "title" and "url" extras.
	 */
	private void goRightBtnLinkPage() {	
		if (!TextUtils.isEmpty(mRightBtnTitle) && !TextUtils.isEmpty(mRightBtnLink)) {
			Intent intent = new Intent(InviteListActivity.this, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", mRightBtnTitle);
			bundle.putString("url", mRightBtnLink);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * A blank or whitespace-only code shows a prompt, sends no request, and leaves the overlay
	 * open.
	 */
	private void uploadInviteCode(String code, final RelativeLayout layout) {
		if (code.trim().length() == 0) {
			CustomToast.showToast("请输入邀请码", false,false);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("/user/code_invite_sign.json?&accessToken=");
			if(null != code) {
				// The code is appended to the query untrimmed and percent-encoded.
				sb.append("&").append("code").append("=").append(Uri.encode(code));
			}
			final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
			alert.setLoadingText("提交中，请稍候...");
			alert.show();
			
			Global.getSharedInstance().multiRequest.post_form(sb.toString(), null, new HttpQueueListener() {
				
				@Override
				public void http_upload_progress(int written, int total, HttpParameter param) {
					
				}
				
				@Override
				public void http_download_progress(int read, int total, HttpParameter param) {
					
				}
				
				@Override
				public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param,
						int loadid) {
					// Here too a missing "ret" counts as -100, so only an explicit 0 shows the
					// success message.
					int nRet = JsonHelper.getIntForKey(result.hjson, "ret", -100);
					if (nRet == 0) {
						alert.cancel();
						CustomToast.showToast("提交成功", true,false);
					} else {
						alert.cancel();
						String msg = JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试");
						CustomToast.showToast(msg, false,false);
					}
					// The overlay is removed after any response, whether it succeeded or failed.
					ViewGroup vgroup = (ViewGroup)InviteListActivity.this.findViewById(android.R.id.content);
					vgroup.removeView(layout);
				}
			}, null, 0);
		}
	}
}

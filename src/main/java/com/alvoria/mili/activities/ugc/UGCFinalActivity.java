/*
 * Shows one auction item's detail page: a header built from the cached item JSON, a bid preview, a
 * seller panel, the comment list, and a bottom command pad whose buttons depend on the item's
 * status and on whether the viewer owns, won or only watches the item. The data comes from an
 * ItemInfo widget created in onCreate; refreshes and pushed updates reach widgetCallback, which
 * rebuilds the views through reloadData, headCore and showCommandPad. Most user actions open a
 * confirm dialog, post a form through Global's multiRequest and, on success, call info.refresh so
 * the page redraws from fresh data. Older comments are paged in by CommentTask using lastStamp and
 * merged into currentCommentList, the list the adapter shows. onResume and onPause pair the
 * listener registration, polling, and enter and leave requests for this object.
 */
package com.alvoria.mili.activities.ugc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.publish.NewModifyActivity;
import com.alvoria.mili.activities.publish.NewRepublishActivity;
import com.alvoria.mili.adapters.CommentAdapter;
import com.alvoria.mili.adapters.ItemClickListener;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.util.PreferenceUtil;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.StringUtil;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.MiliHorizontalScrollView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import model.Global;
import model.ItemInfo;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import operation.StaticOperationHelper;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

import ugc.BidDialog;
import ugc.CommentDialog;
import ugc.CommentDialogListener;
import ugc.EvaluateDialog;
import ugc.ShareItemDialog;
import ugc.SnsShareSelectorDialog;
import ugc.VendorTipDialog;

public class UGCFinalActivity extends MiliBaseActivity implements WidgetListener, ItemClickListener,IWXAPIEventHandler,CommentDialogListener {
	/**
	 * Result of getItemState, relating the signed-in account to the item's owner and winner.
	 * headCore acts only on MINE, I_GOT and OTHER_GOT; UNKNOWN (no data) and NOBODY_GOT (no bids)
	 * change nothing.
	 */
	public enum ItemState {
		UNKNOWN, MINE, I_GOT, OTHER_GOT, NOBODY_GOT
	}
	
	/**
	 * Upper bound on bid avatars in showBidPreivew. Fewer are drawn when the screen width divided
	 * by the configured spacing gives a smaller count.
	 */
	static final int MAX_PREVIEW_NUM = 10;
	private LinearLayout guideContainer;
	public LinearLayout getGuideContainer() {
		return guideContainer;
	}

	/**
	 * Created on the first checkGuide call and then reused, so its guide state lasts across every
	 * headCore rebuild.
	 */
	UgcFinalGuideManager guideManager;
	CommentDialog commentDialog;
	/**
	 * Error overlay for widget id 136. It is inflated at most once, because widgetCallback only
	 * inflates while this is still null.
	 */
	View autorize_view;
	/**
	 * Vertical header handed to the CommentAdapter in onCreate, so it scrolls with the comments.
	 * headCore clears and refills its children on every pass.
	 */
	LinearLayout layout;
	ItemInfo info;
	ListView table;
	/**
	 * Every view headCore or formatSellerInfo put into layout, so the next pass can remove exactly
	 * those before adding fresh ones.
	 */
	Vector<View> views = new Vector<View>();
	/**
	 * ugcTop is inflated once in onCreate and reused on every pass; comment_header is added only
	 * when there are comments; desc_panel is replaced by a newly inflated panel on each
	 * formatSellerInfo call.
	 */
	View ugcTop,command_pad, comment_header,desc_panel;
	CommentAdapter adapter;
	private TextView txtView;
	TextView top_bid_text;
	View bidPreview;
	private ImageView mPriceBg;
	private ViewGroup mlocationContainer;
	private View mLoadingCell;
	/** 物品信息容器 */
	private ViewGroup mItemInfoContainer;
	WaittingAlertView alert;
	/** 别的物品 */
	private ViewGroup mOtherObjectsView;

	/** 别的物品 */
	private ViewGroup mOtherContainer;
	private long objectId = 0;
	/**
	 * Paging cursor sent as last_stamp by CommentTask. The value "0" means unset; reloadData then
	 * seeds it from the comment_id of the first cached comment, and each CommentTask result
	 * replaces it.
	 */
	private String lastStamp = "0";
	/**
	 * Copy of the item's with_returned value, set on every headCore pass. setWinStateForMe and
	 * reget_appel branch on it, so headCore must run before either.
	 */
	private int withreturn = 0;

	/**
	 * Row and JSON of the comment picked by a long press, kept in fields so the delete dialog and
	 * its request callback can act on them. -1 means no row is chosen.
	 */
	int mDeleteCommentRow = -1;
	Object mDeleteCommentJson;
	/**
	 * The adapter's working comment list. It stays null until reloadData, widget event 5 or
	 * CommentTask copies the cached comment_list into a new JSONArray; after that, older pages and
	 * new comments are merged here rather than into the cached data.
	 */
	Object currentCommentList;
	LayoutInflater inflater;
	private ImageView serviceBtn;
	/**
	 * Four comment-count labels, one per command-pad group. headCore, widget event 5 and
	 * CommentTask write the same number to all four so whichever group is visible shows it.
	 */
	private TextView txtCommentOther,txtCommentMine,txtCommentTwo,txtCommentOne,btnCommd4;

	protected TitleBar mTitleBar;

	/**
	 * Set by headCore when bid_num > 0. With it true, widget event 3 redraws only the bid preview
	 * and price; with it false, event 3 rebuilds the whole page.
	 */
	boolean showbid;

	/**
	 * These listener fields are matched by identity in setWinStateForMe to pick each button's
	 * label, so the action slots must reuse these instances rather than new listeners.
	 */
	View.OnClickListener modify_evaluate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			modify_evaluate();
		}
	};

	View.OnClickListener evaluate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			evaluate();
		}
	};

	View.OnClickListener agree_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			agree_appel();
		}
	};

	View.OnClickListener private_message = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			private_message();
		}
	};

	View.OnClickListener confirm_receive = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirm_receive();
		}
	};

	View.OnClickListener apply_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			apply_appel();
		}
	};

	View.OnClickListener jujue_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			jujue_appeal();
		}
	};

	View.OnClickListener cancel_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel_appel();
		}
	};

	// 退货凭证
	View.OnClickListener tuihuo_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long user_id = getIntent().getExtras().getLong("user_id");
			long object_id = getIntent().getExtras().getLong("object_id");
			// Uses request code 1102 and passes the ids from the launch intent, which is how every
			// handler here finds the current item.
			Intent intent = new Intent(UGCFinalActivity.this, PinzhengAcitvity.class);
			intent.putExtra("user_id", user_id);
			intent.putExtra("object_id", object_id);
			startActivityForResult(intent, 1102);
		}
	};

	View.OnClickListener reget_appel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reget_appel();
		}
	};


	/**
	 * Picks which first-run guide to show after a rebuild. The share guide follows once the bid
	 * guide has been shown; the bid guide gets the status and ownership so it can decide for
	 * itself. The float tip is shown only when the GetMi guide is not due and the countdown is
	 * still running.
	 */
	private void checkGuide(Object item_data) {
		if(guideManager == null){
			guideManager = new UgcFinalGuideManager(this);
		}
		
		int status = JsonHelper.getIntForKey(item_data, "status", -1); 
		// A missing is_mine reads as -1, so the item counts as not mine.
		boolean is_mine = JsonHelper.getIntForKey(item_data, "is_mine", -1) > 0;
		
		if(guideManager.bidGuided()){
			guideManager.showGuideShare(is_mine);
		}else{
			guideManager.showBidGuide(status, is_mine);
		}
		
		if(guideManager.isShowGetMi()){
			guideManager.guideGetMi();	
		}else{
			CountDownTextView nCountDownTimer = (CountDownTextView)ugcTop.findViewById(R.id.left_time);
			if(!nCountDownTimer.isOver()){
				// Reads user_info from info's data, the same object headCore passes as item_data;
				// an empty dive_info shows no tip.
				String dive_info = JsonHelper.getStrForKey(JsonHelper.getJsonForKey(info.getData(), "user_info"), "dive_info", "");
				if(dive_info.length()>0){
					getTitleBar().showFloatTip(dive_info);
				}
			}
		}
		
	}
	
	/**
	 * Shows the vendor tip dialog while the "vender_guide" preference is still 0 and the item has
	 * a stock above 1 with status 1. It runs after every widget callback; this class only reads
	 * the preference, so whether the dialog repeats depends on code outside it. Exceptions are
	 * printed and ignored so a bad value cannot break the callback.
	 */
	private void checkVendorTipShow(){
		try {
			int val = PreferenceUtil.getPreferences().getInt("vender_guide", 0);
			if(val==0){
				Object itemData = info.getData();
				if(itemData!=null){
					int stock = JsonHelper.getIntForKey(itemData, "stock", -1);
					int item_status = JsonHelper.getIntForKey(itemData, "status", -1);
					if(stock>1&&item_status==1){
						VendorTipDialog.createDialog(this, VendorTipDialog.VENDOR_DLG_TYPE.ITEM_GUIDE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens BidDialog with the intent's ids and the current bid_price and end_time, each 0 when
	 * absent. The analytics event is sent on every tap, including when the login check fails.
	 */
	private void commandActionBid() {
		if (MiliApplication.validateLoginAndAlert(this)) {
			Object data = info.getData();
			BidDialog.createDialog(this, getIntent().getExtras().getLong("user_id"),
					getIntent().getExtras().getLong("object_id"), JsonHelper.getIntForKey(data, "bid_price", 0),JsonHelper.getLongForKey(data, "end_time", 0));
		}
		MobclickAgent.onEvent(this, "detail_want_touch");// 报名人点击想买按钮
	}

	private void commandActionComment() {
		if (MiliApplication.validateLoginAndAlert(this)) {
			// A uid of -1 makes comment() show the plain prompt, and onSubmitComment then leaves
			// out to_user_id.
			comment(-1, null);
		}
	}

	private void commandActionEdit() {
		// modify() decides by status whether this edits, offers delete, or offers republish.
		modify();
	}

	private void commandActionShare() {
		if (MiliApplication.validateLoginAndAlert(this)) {
			shareSns();
		}
	}

	// 卖家信息
	private void formatSellerInfo(Object item_data) {
		// Inflates a new seller panel on each call and adds it to both layout and views, so
		// headCore's next pass removes it. mOtherObjectsView and mOtherContainer are rebound to
		// this panel, which showOtherItems fills afterwards.
		Object seller_info = JsonHelper.getJsonForKey(item_data, "user_info");
		
		// DescPanel
		desc_panel = inflater.inflate(R.layout.item_final_desc_new, null);
		
		/**添加别的物品视图 */
		mOtherObjectsView = (ViewGroup) desc_panel.findViewById(R.id.other_item_container);
		/** 更多布局 */
		mOtherContainer = (ViewGroup) desc_panel.findViewById(R.id.ta_other_container);

		// A fresh inflate has no layout params, so setViewMargin creates MATCH_PARENT by
		// WRAP_CONTENT params carrying the 10dp top gap.
		setViewMargin(desc_panel, 0, LocalDisplay.getScaledWidthPixelsByDP(10), 0, 0);
		views.addElement(desc_panel);
		layout.addView(desc_panel);
		boolean isXiaomiOne = MiliApplication.isXiaoMiOne();

		// Logo and Name
		setLogoUrl(desc_panel.findViewById(R.id.seller_logo), seller_info);
		
		// The signature line is made visible only when non-empty; otherwise the layout's default
		// visibility stands.
		String xSign = JsonHelper.getStrForKey(seller_info, "sign", "");
		if(!TextUtils.isEmpty(xSign)){
			TextView vSigntext = ((TextView) desc_panel.findViewById(R.id.saler_info));
			vSigntext.setText(xSign);
			vSigntext.setVisibility(View.VISIBLE);

		}
		
		//用户名
		if (isXiaomiOne) {
			// When MiliApplication.isXiaoMiOne() is true the plain nick is shown; otherwise the
			// rich-text nick_x JSON is bound.
			String name = JsonHelper.getStrForKey(seller_info, "nick", null);
			((TextView) desc_panel.findViewById(R.id.name)).setText(name);
		} else {
			RichTextUtils.bindTextViewWithRichJson((TextView)desc_panel.findViewById(R.id.name), JsonHelper.getJsonForKey(seller_info, "nick_x"));
		}

		Object location = JsonHelper.getJsonForKey(item_data, "location");
		//地址
		String loc_name = JsonHelper.getStrForKey(location, "name", null);
		((TextView) desc_panel.findViewById(R.id.info)).setText(loc_name);
		//距离限制
		{
			int distance = JsonHelper.getIntForKey(item_data, "distance_limit", 0);
			// distance_limit is used directly as an index into ItemInfo.distances; a missing key
			// gives index 0, and a value outside the array's range throws
			// ArrayIndexOutOfBoundsException.
			String scope = ItemInfo.distances[distance];
			((TextView) desc_panel.findViewById(R.id.bid_scope)).setText(scope);
		}
		//邮寄方式
		{
			// mail indexes ItemInfo.delivery_type the same way, with 2 as the index when the key
			// is missing.
			int mail = JsonHelper.getIntForKey(item_data, "mail", 2);
			String send_type = ItemInfo.delivery_type[mail];
			((TextView) desc_panel.findViewById(R.id.mail)).setText(send_type);
		}
		{
			//邮费备注
			String mail_remark = JsonHelper.getStrForKey(item_data, "mail_remark", "");
			((TextView) desc_panel.findViewById(R.id.mail_remark)).setText(mail_remark);
		}
		// is_brand is checked first, so a seller flagged both ways gets the brand token; with
		// neither flag the token keeps its layout visibility.
		if(JsonHelper.getIntForKey(seller_info, "is_brand", 0)!=0){
			ImageView logo_tip = (ImageView) desc_panel.findViewById(R.id.group_seller);
			logo_tip.setBackgroundResource(R.drawable.vendor_saler_token);
			desc_panel.findViewById(R.id.group_seller).setVisibility(View.VISIBLE);
		}else if(JsonHelper.getIntForKey(seller_info, "is_talented", 0)!=0){
			ImageView logo_tip = (ImageView) desc_panel.findViewById(R.id.group_seller);
			logo_tip.setBackgroundResource(R.drawable.talent_saler_token);
			desc_panel.findViewById(R.id.group_seller).setVisibility(View.VISIBLE);
		}
		

		//联系卖家
		{
			ImageView mask = (ImageView) desc_panel.findViewById(R.id.contact_saler);
			// The contact button is hidden for the viewer's own items. The click handler reads
			// user_info from info at tap time, so it uses the latest data rather than this call's
			// seller_info.
			long user_id = JsonHelper.getLongForKey(seller_info, "user_id", 0);
			if(user_id == Global.getSharedInstance().getAccount().getUid()){
				mask.setVisibility(View.INVISIBLE);
			}else{
				mask.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Object seller_info = JsonHelper.getJsonForKey(info.getData(), "user_info");
						
						ActivityChatting.gotoMessageFinalWithJson(UGCFinalActivity.this,seller_info,JsonHelper.toString(info.getData()), false, 0);
					}
				});
			}
			
		}
		//好评率
		{
			int buyer_judge_good_num = JsonHelper.getIntForKey(seller_info, "buyer_judge_good_num", 0);
			int buyer_judge_num = JsonHelper.getIntForKey(seller_info, "buyer_judge_num", 0);
			int seller_judge_good_num = JsonHelper.getIntForKey(seller_info, "seller_judge_good_num", 0);
			int seller_judge_num = JsonHelper.getIntForKey(seller_info, "seller_judge_num", 0);
			int sended_num = JsonHelper.getIntForKey(seller_info, "sended_num", 0);
			// All three sums must be nonzero, which also keeps the divisor below from being zero;
			// otherwise the whole stats row is hidden.
			if(sended_num!=0 && buyer_judge_good_num+seller_judge_good_num!=0 && buyer_judge_num+seller_judge_num!=0){
				((TextView) desc_panel.findViewById(R.id.sended)).setText("成交：" + sended_num);
				// Good ratings are divided by five times the rating count, then scaled to percent.
				// Example: good 12+8=20, ratings 3+2=5 gives 100*20/25 = 80, shown as "80"; 14
				// over 3 ratings gives 93.33…, shown as "93.3" by the one-decimal pattern.
				double value = 100.0*(buyer_judge_good_num + seller_judge_good_num) / (5.0 * (buyer_judge_num + seller_judge_num));
				String valueXi = new DecimalFormat("###.#").format(value);
				((TextView) desc_panel.findViewById(R.id.good)).setText("好评：" + valueXi + "%");
				desc_panel.findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);
			}else{
				desc_panel.findViewById(R.id.relativeLayout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Classifies the viewer from item JSON. Example: owner uid equals the account uid gives MINE;
	 * bid_num 3 with to_user_info whose user_id equals the account uid gives I_GOT; bid_num 3 with
	 * no to_user_info gives OTHER_GOT; bid_num 0 or missing (-1) gives NOBODY_GOT; null JSON gives
	 * UNKNOWN.
	 */
	private ItemState getItemState(Object json) {
		if (json != null) {
			long owner_uid = JsonHelper.getLongForKey(json, "user_id", 0);
			long mine_uid = Global.getSharedInstance().getAccount().getUid();

			if (owner_uid == mine_uid) {
				return ItemState.MINE;
			}

			int bid_num = JsonHelper.getIntForKey(json, "bid_num", -1);
			if (bid_num > 0) {
				Object winner = JsonHelper.getJsonForKey(json, "to_user_info");
				if (winner == null) {
					return ItemState.OTHER_GOT;
				}

				long winner_uid = JsonHelper.getLongForKey(winner, "user_id", 0);
				if (winner_uid == mine_uid) {
					return ItemState.I_GOT;
				}
				return ItemState.OTHER_GOT;
			}
			return ItemState.NOBODY_GOT;
		}
		return ItemState.UNKNOWN;
	}

	private void hideAllCommond() {
		// Hides all four button groups so showCommandPad can then reveal exactly one of them.
		if (command_pad != null) {
			command_pad.findViewById(R.id.one).setVisibility(View.GONE);
			command_pad.findViewById(R.id.two).setVisibility(View.GONE);
			command_pad.findViewById(R.id.three_other).setVisibility(View.GONE);
			command_pad.findViewById(R.id.three_mine).setVisibility(View.GONE);
		}

	}

	/**
	 * Every handler later reads object_id and user_id back from these extras. showCommandPad and
	 * setTitleFavor compare user_id with the account uid to decide whether the viewer owns the
	 * item.
	 */
	public final static void launch(Context context, long object_id, long uid) {
		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putLong("object_id", object_id);
		bundle.putLong("user_id", uid);

		intent.setClass(context, UGCFinalActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Rebuilds the horizontal picture strip from pic_list, or shows the no-pictures view when the
	 * list is empty or missing. Children are cleared first because ugcTop is reused across
	 * headCore passes.
	 */
	private void makePicPanel(Object pic_list, int status) {
		int count = JsonHelper.getCount(pic_list);
		if (count > 0) {
			{
				ViewGroup container = (ViewGroup) ugcTop.findViewById(R.id.pic_container);
				try {
					container.removeAllViews();
				} catch (Exception e) {
					e.printStackTrace();
				}

				int image_len = LocalDisplay.getScaledWidthPixelsByDP(130);
				int gap_len = LocalDisplay.getScaledWidthPixelsByDP(8);
				int screen_w = LocalDisplay.SCREEN_WIDTH_PIXELS;
				// Side padding that centres a single 130dp tile. Example: screen 1080px with a
				// 390px tile gives left padding 345 and right padding 690, so the last tile can
				// scroll to the centre too.
				int left_pad =  (screen_w - image_len)/2;

				ViewGroup.MarginLayoutParams container_param = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
				container.setPadding(left_pad,  0, left_pad*2, 0);
				container.setLayoutParams(container_param);
				
				MiliHorizontalScrollView pic_scroll_horizontal = (MiliHorizontalScrollView) ugcTop.findViewById(R.id.pic_scroll_horizontal);
				// One picture has nothing to scroll to, so horizontal scrolling is turned off.
				if(count == 1){
					pic_scroll_horizontal.scrollEnable(false);
				}
				
				for (int i = 0; i < count; i++) {
					LinearLayout pic_container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_final_pictures, null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(image_len,image_len);
					params.leftMargin = gap_len;
					pic_container.setLayoutParams(params);
					Object item = JsonHelper.getJsonForIndex(pic_list, i);
					URLImageView logo = ((URLImageView) pic_container.findViewById(R.id.logo));
					String url = JsonHelper.getStrForKey(item, "url", null);
					logo.setUrlWithType(url, 1);
					pic_container.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Object json = v.getTag();
							if (json != null) {
								MiliPictureGalleryActivity.launch(UGCFinalActivity.this, (JSONArray) json, 0, "com.alvoria.mili.viewphoto.item_pics");
							}
						}
					});
					// Every tile carries the whole pic_list as its tag, so the gallery always
					// receives all pictures; the cast in the click handler needs it to be a
					// fastjson JSONArray.
					pic_container.setTag(pic_list);
					container.addView(pic_container);
				}
				
			}
			ugcTop.findViewById(R.id.no_pics).setVisibility(View.GONE);
			ugcTop.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
		} else {
			ugcTop.findViewById(R.id.no_pics).setVisibility(View.VISIBLE);
			ugcTop.findViewById(R.id.pic_container).setVisibility(View.GONE);
		}

	}

	/**
	 * Wires the buttons of all four pad groups once in onCreate. Several buttons share one action:
	 * four call commandActionComment and three call commandActionShare, so each group has its own
	 * instance of the same control.
	 */
	private void setCommondPadAction() {
		if (command_pad != null) {
			command_pad.findViewById(R.id.bid).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionBid();
				}
			});
			command_pad.findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionComment();
				}
			});

			command_pad.findViewById(R.id.comment_mine).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionComment();
				}
			});

			command_pad.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionComment();
				}
			});

			command_pad.findViewById(R.id.two_comment).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionComment(); 
				}
			});

			command_pad.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionEdit(); 
				}
			});

			command_pad.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionShare(); 
				}
			});
			command_pad.findViewById(R.id.share_mine).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionShare(); 
				}
			});
			command_pad.findViewById(R.id.two_share).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commandActionShare(); 
				}
			});
		}
	}

	/**
	 * Confirms, then posts the delete request with the intent's ids. On success the page closes
	 * with finish(); on failure the server's error text is shown, or a network message when it has
	 * none.
	 */
	void deleteItem() {
		final long user_id = getIntent().getExtras().getLong("user_id");
		final long object_id = getIntent().getExtras().getLong("object_id");
		// 添加Builder类辅助建立AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(UGCFinalActivity.this);

		builder.setTitle("确定删除吗？")
				.setItems(new String[] { "确定", "取消" }, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							{
								{
									final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
									alert.setLoadingText("正在删除物品");
									alert.show();

									String url = "/object/delete.json?user_id=" + user_id + "&object_id=" + object_id + "&accessToken=";
									Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

										@Override
										public void http_upload_progress(int id, int total_size, HttpParameter param) {
										}

										@Override
										public void http_download_progress(int id, int total_size, HttpParameter param) {
										}

										@Override
										public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
											// A response without ret reads as -100, so only an
											// explicit 0 counts as success.
											if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
												alert.cancel();
												CustomToast.showToast("删除成功", true, false);
												finish();
											} else {
												alert.cancel();
												CustomToast.showToast(JsonHelper.getStrForKey(result.hjson,"error", "无法连接网络，请稍候重试"), false, false);
											}
										}
									}, null, 0);
								}
							}
						}
					}
				}).show();
	}

	/**
	 * Writes the new status into the cached item JSON and rebuilds the header from it, without
	 * waiting for a server refresh.
	 */
	private void setItemStatus(int status) {
		Object item_data = info.getData();
		if (item_data != null) {
			JsonHelper.setIntForKey(item_data, "status", status);
			headCore();
		}
	}

	/**
	 * Sets the favourite button in the title bar from item data and the pending follow state.
	 */
	private void setTitleFavor() {
		Object item_data = info.getData();

		final long user_id = getIntent().getExtras().getLong("user_id");
		final long object_id = getIntent().getExtras().getLong("object_id");
		
		int status = JsonHelper.getIntForKey(item_data, "status", 0x0);
		// 操作矩阵
		if (user_id == Global.getSharedInstance().getAccount().getUid()) {
			// 自己的集物分享设置
			if (status == 1) {
				mTitleBar.enableRight(true);
			} else {
				// 结束竞拍的其他状态就没有分享功能了
				mTitleBar.enableRight(false);
			}
		} else {
			// 别人的集物状态设置
			if (status == 1) {
				mTitleBar.enableRight(true);
			} else {
				// 结束竞拍的其他状态就没有分享功能了
				mTitleBar.enableRight(false);
			}
		}
		
		// This check runs last, so its result is what the right button ends with: disabled while
		// StaticOperationHelper reports a follow or unfollow for this object, enabled otherwise.
		if(StaticOperationHelper.IsFollowItem(object_id)
				|| StaticOperationHelper.IsUnFollowItem(object_id))
		{
			mTitleBar.enableRight(false);
			
		}else {
			mTitleBar.enableRight(true);
		}

		// The count and icon are touched only when getTypeForKey reports a nonzero type for
		// is_followed. A follow_num of 0 or less clears the count text rather than showing "0".
		if (JsonHelper.getTypeForKey(item_data, "is_followed") != 0) {
			int follow_num = JsonHelper.getIntForKey(item_data, "follow_num", 0);
			if(follow_num > 0){
				mTitleBar.setRightBtnBottomText(follow_num + "");
			} else {
				mTitleBar.setRightBtnBottomText("");
			}
			
			if(JsonHelper.getIntForKey(item_data, "is_followed", 0) != 0){
				mTitleBar.setRightButtonBack(R.drawable.system_shoucang_succ);
			} else {
				mTitleBar.setRightButtonBack(R.drawable.system_shoucang);
			}
		}
	}

	private void setViewMargin(View target_view, int left_margin, int top_margin, int right_margin, int bottom_margin) {
		// Casts to LinearLayout params, so target_view must be laid out by a LinearLayout or still
		// have no params; null params are replaced with MATCH_PARENT by WRAP_CONTENT.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target_view.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		params.setMargins(left_margin, top_margin, right_margin, bottom_margin);
		target_view.setLayoutParams(params);
	}

	/**
	 * Fills the sold-item panel: the buyer, the deal price, the transaction text, up to two rating
	 * cards, and the buyer command pad. headCore calls it with I_GOT for the winning buyer and
	 * with MINE for the owner of a single-stock item.
	 */
	private void setWinStateForMe(Object item_data, ItemState state) {
		if (item_data != null) {
			// 已经卖了的
			ViewGroup bid_info_buyer = (ViewGroup) ugcTop.findViewById(R.id.bid_info_buyer);

			View buyer_logo = bid_info_buyer.findViewById(R.id.buyer_logo);

			Object seller_json = JsonHelper.getJsonForKey(item_data, "user_info");
			Object buyer_json = JsonHelper.getJsonForKey(item_data, "to_user_info");

			setLogoUrl(buyer_logo, buyer_json);
			String buyer_name = JsonHelper.getStrForKey(buyer_json, "nick", "");
			TextView vbuyer_name = (TextView) bid_info_buyer.findViewById(R.id.buyer_name);
			
			RichTextUtils.bindTextViewWithRichJson(vbuyer_name, buyer_name);
			
			int price = JsonHelper.getIntForKey(item_data, "bid_price", 0);

			((TextView) bid_info_buyer.findViewById(R.id.chengjiao_price)).setText(String.valueOf(price));
			bid_info_buyer.setVisibility(View.VISIBLE);

			// 评价区域处理
			Object transaction_desc_json = JsonHelper.getJsonForKey(item_data, "transaction_desc");
			if (transaction_desc_json != null) {
				TextView tip = (TextView) bid_info_buyer.findViewById(R.id.buyer_succ_tip);
				RichTextUtils.bindTextViewWithRichJson(tip, transaction_desc_json);
				tip.setVisibility(View.VISIBLE);
			}

			Object judge_list = JsonHelper.getJsonForKey(item_data, "judge_list");
			// me_has_judge is true when the viewer's uid already appears in judge_list; it decides
			// whether "evaluate" is offered when modifying is not allowed.
			boolean me_has_judge = false;
			for (int i = 0; i < JsonHelper.getCount(judge_list); i++) {
				Object judge_item = JsonHelper.getJsonForIndex(judge_list, i);
				long uid = JsonHelper.getLongForKey(judge_item, "user_id", 0L);
				if (uid == Global.getSharedInstance().getAccount().getUid()) {
					me_has_judge = true;
					break;
				}
			}

			for (int i = 0; i < 2; i++) {
				View item_view;
				if (i == 0) {
					item_view = bid_info_buyer.findViewById(R.id.evaluate1);
				} else {
					item_view = bid_info_buyer.findViewById(R.id.evaluate2);
				}

				// Slot 0 and 1 show the first two entries of judge_list; a missing entry hides its
				// card.
				Object jude_item = JsonHelper.getJsonForIndex(judge_list, i);
				if (jude_item != null) {
					item_view.setVisibility(View.VISIBLE);
					// jude_user 为评星人，jude_we 为被评星人
					Object jude_user;
					Object jude_we;

					long juger_id = JsonHelper.getLongForKey(jude_item, "user_id", 0);
					long seller_id = JsonHelper.getLongForKey(seller_json, "user_id", 0);
					// The rater is matched against the seller: a seller's rating is shown as
					// seller rating buyer, and any other rater as buyer rating seller.
					if (juger_id == seller_id) {
						jude_we = buyer_json;
						jude_user = seller_json;
					} else {
						jude_we = seller_json;
						jude_user = buyer_json;
					}

					setLogoUrl(item_view.findViewById(R.id.user_logo), jude_user);
					String user_nick = JsonHelper.getStrForKey(jude_user, "nick", "");
					String we_nick = JsonHelper.getStrForKey(jude_we, "nick", "");
					((TextView) item_view.findViewById(R.id.title)).setText(user_nick + "给" + we_nick + "评星");

					{
						int star = JsonHelper.getIntForKey(jude_item, "star", 0);
						int star_ids[] = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
						// Shows as many stars as the rating. Example: star 3 shows star1 to star3
						// and hides star4 and star5; 0 or a missing star hides all five.
						for (int k = 0; k < star_ids.length; k++) {
							item_view.findViewById(star_ids[k]).setVisibility(k < star ? View.VISIBLE : View.GONE);
						}
					}

					{
						String desc = JsonHelper.getStrForKey(jude_item, "word", "");
						if (desc.length() > 0) {
							((TextView) item_view.findViewById(R.id.value)).setText(desc);
						} else {
							item_view.findViewById(R.id.value).setVisibility(View.GONE);
						}
					}
				} else {
					item_view.setVisibility(View.GONE);
				}
			}

			// 底部菜单
			{
				ViewGroup command_pad = (ViewGroup) bid_info_buyer.findViewById(R.id.buyer_command_pad);

				int status = JsonHelper.getIntForKey(item_data, "status", 0);
				int retrieve_ended = JsonHelper.getIntForKey(item_data, "retrieve_ended", 0);
				int can_modify_judge = JsonHelper.getIntForKey(item_data, "can_modify_judge", 0);
				int idx = 0;

				// Three action slots filled in order. Each branch below adds at most three
				// actions, matching the array size; idx counts how many were added.
				View.OnClickListener actions[] = new View.OnClickListener[3];
				// The owner's branch: a rating action first, then a refusal action for status 4 or
				// 6, then private message; statuses 2 and 3 add nothing extra.
				if (state == ItemState.MINE) {
					if (can_modify_judge != 0) {
						// 修改评价
						actions[idx++] = modify_evaluate;
					} else if (!me_has_judge) {
						// 评价
						actions[idx++] = evaluate;
					}
					if (status == 2) {
					} else if (status == 3) {

					} else if (status == 4) {
						actions[idx++] = jujue_appel;
					} else if (status == 6) {
						actions[idx++] = jujue_appel;
					}
					actions[idx++] = private_message;
				} else {
					// The buyer's branch. Example: status 2 with retrieve_ended 0 fills
					// confirm_receive, private_message and apply_appel into command_1 to
					// command_3.
					if (status == 2) {
						actions[idx++] = confirm_receive;
						actions[idx++] = private_message;
						if (retrieve_ended == 0) {
							actions[idx++] = apply_appel;
						}
					} else if (status == 3) {
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
						if (retrieve_ended == 0) {
							actions[idx++] = apply_appel;
						}
					} else if (status == 4) {
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
						actions[idx++] = cancel_appel;
					} else if (status == 5) {
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
					} else if (status == 6) {
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
						actions[idx++] = cancel_appel;
					} else if (status == 7) {
						actions[idx++] = confirm_receive;
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
					} else if (status == 8) {
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
					} else if (status == 9) {
						if (can_modify_judge != 0) {
							// 修改评价
							actions[idx++] = modify_evaluate;
						} else if (!me_has_judge) {
							// 评价卖家
							actions[idx++] = evaluate;
						}
						actions[idx++] = private_message;
						actions[idx++] = cancel_appel;
					}

				}

				btnCommd4 = ((TextView) command_pad.findViewById(R.id.command_4));
				System.out.println("state = " + status);
				System.out.println("withreturn = " + withreturn);
				
				// With no actions the whole buyer pad is hidden, and command_4 is not considered.
				if (idx == 0) {
					command_pad.setVisibility(View.GONE);
				} else {
					// The fourth button sits outside the three action slots. ugcTop is inflated
					// once, so it is hidden first and shown again only where this pass offers it.
					btnCommd4.setVisibility(View.GONE);
					// command_4 for the owner: withreturn 1 wires reget_appel; status 4 with
					// withreturn 0 also wires reget_appel with another label; status 6 with
					// withreturn 0 wires agree_appel; status 8 hides it. For the buyer it shows
					// for status 8 with withreturn 1, or status 9.
					if (state == ItemState.MINE) {
						// 我是卖家
						if (withreturn == 1) {
							// 有退货标志
							btnCommd4.setVisibility(View.VISIBLE);
							btnCommd4.setText("退货后退米");
							btnCommd4.setOnClickListener(reget_appel);
							
						} else if (status == 4 && withreturn == 0) {
							// 无退货标志
							btnCommd4.setVisibility(View.VISIBLE);
							btnCommd4.setText("同意退米");
							btnCommd4.setOnClickListener(reget_appel);

						} else if (status == 6 && withreturn == 0) {
							// 无退货标志
							btnCommd4.setVisibility(View.VISIBLE);
							btnCommd4.setText("同意退米");
							btnCommd4.setOnClickListener(agree_appel);

						}

						if (status == 8) {
							btnCommd4.setVisibility(View.GONE);

						}
					} else {
						// 我是买家
						if (status == 8 && withreturn == 1) {
							btnCommd4.setVisibility(View.VISIBLE);
							btnCommd4.setText("退货凭证");
							btnCommd4.setOnClickListener(tuihuo_appel);
						} else if (status == 9) {
							btnCommd4.setVisibility(View.VISIBLE);
							btnCommd4.setText("联系客服");
							btnCommd4.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ActivityChatting.goMessageFinalWithKefu(UGCFinalActivity.this);
								}
							});
						}
					}

					// Each slot's label comes from which listener field it holds, compared by
					// identity; an empty slot is hidden.
					int command_btns[] = { R.id.command_1, R.id.command_2, R.id.command_3 };
					for (int i = 0; i < command_btns.length; i++) {
						TextView btn = (TextView) command_pad.findViewById(command_btns[i]);
						if (actions[i] == null) {
							btn.setVisibility(View.GONE);
						} else {
							btn.setVisibility(View.VISIBLE);
							btn.setOnClickListener(actions[i]);
							if (actions[i] == modify_evaluate) {
								btn.setText("修改评星");
							} else if (actions[i] == evaluate) {
								btn.setText("评星");
							} else if (actions[i] == agree_appel) {
								btn.setText("同意退米");
							} else if (actions[i] == private_message) {
								btn.setText("私信");
							} else if (actions[i] == apply_appel) {
								btn.setText("申请退米");
							} else if (actions[i] == cancel_appel) {
								btn.setText("取消退米申请");
							} else if (actions[i] == confirm_receive) {
								btn.setText("确认收货");
							} else if (actions[i] == jujue_appel) {
								btn.setText("拒绝退米");
							}

						}

					}
				}
			}
		}
	}

	/**
	 * For items with a stock above 1, shows the group-sale panel with the deal price; otherwise
	 * hides it. Only reached when another user won.
	 */
	private void setWinStateForStandBy(Object item_data) {
		if (item_data != null) {

			int stock = JsonHelper.getIntForKey(item_data, "stock", -1);
			if (stock > 1) {
				// 待定状态
				ViewGroup bid_info_buyer = (ViewGroup) ugcTop.findViewById(R.id.group_sale_succ_4_standby);
				String tip = "群拍成功，成交价：" + String.valueOf(JsonHelper.getIntForKey(item_data, "bid_price", 0));
				((TextView)bid_info_buyer.findViewById(R.id.standby_see_price)).setText(tip);
				bid_info_buyer.setVisibility(View.VISIBLE);
			} else {
				ViewGroup bid_info_buyer = (ViewGroup) ugcTop.findViewById(R.id.group_sale_succ_4_standby);
				bid_info_buyer.setVisibility(View.GONE);
			}
		}

	}

	private void shareSns() {
		// Passes the whole ItemInfo to the share selector, with the ids from the launch intent.
		SnsShareSelectorDialog.createDialog(this, getIntent().getExtras().getLong("user_id"),
				getIntent().getExtras().getLong("object_id"), info);
		MobclickAgent.onEvent(this, "badge_sharebutton_touch");// 点击使用分享按钮次数
	}

	/**
	 * 显示其他物品的信息
	 */
	private void showOtherItems(){
		// Fills the seller's other-items row from the item's relative list. mOtherObjectsView is
		// null until formatSellerInfo has run with data, which this check covers.
		if(mOtherObjectsView != null){
			Object data = info.getData();
			Object relative_list = JsonHelper.getJsonForKey(data, "relative");
			
			Object user_info = JsonHelper.getJsonForKey(data, "user_info");
			int gender = JsonHelper.getIntForKey(user_info, "gender", 0);
			// gender 0 or missing takes the first pronoun; any other value takes the second.
			if(gender == 0){
				String item = String.format("%s的其它物品", "他");
				((TextView) desc_panel.findViewById(R.id.ta_items)).setText(item);
			}else{
				String item = String.format("%s的其它物品", "她");
				((TextView) desc_panel.findViewById(R.id.ta_items)).setText(item);
			}
			
			
			int childcount = JsonHelper.getCount(relative_list);
			if(childcount>0){
				int totallen = MiliApplication.getScreenWidthPixels() - getResources().getDimensionPixelSize(R.dimen.otheritem_gap);
				int imagelen = getResources().getDimensionPixelSize(R.dimen.otheritem_logo_width);
				int pad_len = getResources().getDimensionPixelSize(R.dimen.otheritem_logo_distance);

				// Fits icons at a fixed spacing, at most three. Example: totallen 1000 and pad_len
				// 200 give 5, capped to 3, and pad_len becomes 333, so icons sit at left margins
				// 0, 333 and 666. If the spacing exceeds totallen, no icon is drawn.
				int showcount = totallen/pad_len;
				if(showcount>3){
					showcount = 3;
					pad_len = totallen/showcount; 
				}

				mOtherObjectsView.removeAllViews();
				
				for(int i=0;i<childcount && i<showcount; i++){
					final Object itemjson = JsonHelper.getJsonForIndex(relative_list, i);
					// This local layout is each icon tile, not the header field of the same name.
					RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_final_info_logo, null);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imagelen, imagelen);
					params.leftMargin = i*pad_len;
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					
					layout.setLayoutParams(params);
					mOtherObjectsView.addView(layout);
					

					final int privately = JsonHelper.getIntForKey(itemjson, "privately", -1);
					layout.setTag(itemjson);
					
					TextView name  = (TextView) layout.findViewById(R.id.name);
					// A privately value of 0 or less (or missing, -1) shows the picture, price and
					// name and makes the tile open that item; any positive value shows the hidden
					// placeholder and sets no click handler.
					if(privately<=0){
						// setItemImage writes the plain name first; the rich-text or formatted
						// name below replaces it.
						setItemImage(layout, itemjson);
						
						boolean isXiaomiOne = MiliApplication.isXiaoMiOne();
						
						if (!isXiaomiOne) {
							RichTextUtils.bindTextViewWithRichJson(name, JsonHelper.getJsonForKey(itemjson, "name"));
						} else {
							name.setText(StringUtil.formatChinesreAndEngStr(JsonHelper.getStrForKey(itemjson, "origin_name", "")));
						}
						
						layout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Object json = v.getTag();
								if (json != null) {
									if(privately<=0){
										long object_id = JsonHelper.getLongForKey(json, "object_id", -1);
										long user_id = JsonHelper.getLongForKey(json, "user_id", -1);
										if(object_id!=-1 && user_id!=-1){
											// This page closes before the other item's page opens,
											// so going back does not return here.
											finish();
											UGCFinalActivity.launch(UGCFinalActivity.this, object_id, user_id);
										}
									}else {
										CustomToast.showToast("该物品已被隐藏", false, false);
									}
								}
							}
						});
					}else{
						name.setText("隐藏");
						((URLImageView)layout.findViewById(R.id.item_logo)).setPlaceholder(BitmapFactory.decodeResource(this.getResources(), R.drawable.mili_default_logo_hide));
						layout.findViewById(R.id.price_container).setVisibility(View.GONE);
						
						ImageView extra = (ImageView) layout.findViewById(R.id.logo_extra);
						extra.setImageResource(R.drawable.mili_item_hide);
						extra.setVisibility(View.VISIBLE);
					}
				}
			}else{
				// With no related items the whole "more" block is hidden.
				mOtherContainer.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * 同意退米
	 */
	void agree_appel() {

		// The bidder and object ids come from item data rather than the launch intent.
		final Object other_info = JsonHelper.getJsonForKey(info.getData(), "to_user_info");
		final long bid_user_id = JsonHelper.getLongForKey(other_info, "user_id", 0);
		final long object_id = JsonHelper.getLongForKey(info.getData(), "object_id", 0);
		
		String msg = "同意退还米粒吗？确认后米粒将从你的账户扣除，返还给买家";
		
		int status = JsonHelper.getIntForKey(info.getData(), "status", 0);
		
		// Status 6 uses a different confirm text; the request is the same.
		if(status==6){
			msg = "同意退还米粒吗？同意后米粒将直接返还给对方";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("同意退米").setMessage(msg);
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
				alert.setLoadingText("正在提交...");
				alert.show();

				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id + "&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_download_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
						// On success info.refresh leads back to widgetCallback, which redraws the
						// page with the new status.
						if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
							alert.cancel();
							CustomToast.showToast("已同意退米申请，米粒已返还对方帐户", true, false);
							if (info != null)
								info.refresh(UGCFinalActivity.this.hashCode());
						} else {
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
		MobclickAgent.onEvent(this, "detail_confirmreturn_touch");// 同意退米的次数
	}

	/**
	 * 申请退米
	 */
	void apply_appel() {
		// Opens RetrieveActivity without a request code, so no result comes back here; the page
		// changes through the next refresh.
		final long user_id = getIntent().getExtras().getLong("user_id");
		final long object_id = getIntent().getExtras().getLong("object_id");

		Intent intent = new Intent();
		intent.putExtra("user_id", user_id);
		intent.putExtra("object_id", object_id);
		intent.setClass(this, RetrieveActivity.class);
		startActivity(intent);
	}

	@Override
	public Object ask(String question, Object param) {
		// This activity answers no widget queries.
		return null;
	}

	// 取消申请退米
	void cancel_appel() {
		// Withdraws the viewer's pending request for this object and refreshes on success.
		final long user_id = getIntent().getExtras().getLong("user_id");
		final long object_id = getIntent().getExtras().getLong("object_id");

		// The negative button carries R.string.yes and submits; the positive button carries
		// R.string.no and only closes the dialog.
		new AlertDialog.Builder(this).setTitle("取消退米申请")
				.setMessage("你已向对方发送退米申请。现在确认要撤销此申请吗？")
				.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
						alert.setLoadingText("正在提交...");
						alert.show();

						String url = "/object/cancel_retrieve.json?user_id=" + user_id + "&object_id=" + object_id + "&accessToken=";
						Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

							@Override
							public void http_upload_progress(int id, int total_size, HttpParameter param) {
							}

							@Override
							public void http_download_progress(int id, int total_size, HttpParameter param) {
							}

							@Override
							public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
								if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
									alert.cancel();
									CustomToast.showToast("已撤销退米申请", true, false);
									if (info != null)
										info.refresh(UGCFinalActivity.this.hashCode());
								} else {
									alert.cancel();
									CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
								}
							}
						}, null, 0);
					}
				})
				.setPositiveButton(R.string.no, null).show();

		MobclickAgent.onEvent(this, "detail_cancelreturn_touch");// 取消退米申请的次数
	}

	@Override
	public void cellItemClicked(String action, Object json) {

		// Only the action string "评论回复" is handled: it opens the comment dialog addressed to that
		// comment's author.
		if (action.equals("评论回复")) {
			long uid = JsonHelper.getLongForKey(json, "user_id", 0);
			String nick = JsonHelper.getStrForKey(json, "nick", "");
			comment(uid, nick);
		}
	}

	@Override
	public void cellItemLongClicked(int index, Object json) {
		// Deletion is offered only for the viewer's own comments; others' long presses are
		// ignored.
		long uid = JsonHelper.getLongForKey(json, "user_id", 0);
		if (uid != Global.getSharedInstance().getAccount().getUid()) {
			return;
		}
		mDeleteCommentRow = index;
		mDeleteCommentJson = json;
		new AlertDialog.Builder(this).setTitle("删除评论").setItems(new String[] { "确定", "取消" }, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// Without a working list (reloadData not yet run) or a chosen row there is
					// nothing to remove, so no request is sent.
					if (currentCommentList == null) {
						return;
					}
					if (mDeleteCommentRow == -1) {
						return;
					}
					long comment_id = JsonHelper.getLongForKey(mDeleteCommentJson, "comment_id", 0);
					final long user_id = getIntent().getExtras().getLong("user_id");
					final long object_id = getIntent().getExtras().getLong("object_id");
					final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
					alert.setLoadingText("正在删除评论");
					alert.show();
					String url = "/object/comment_drop.json?comment_id=" + comment_id + "&user_id=" + user_id
							+ "&object_id=" + object_id + "&accessToken=";
					Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

						@Override
						public void http_upload_progress(int id, int total_size, HttpParameter param) {
						}

						@Override
						public void http_download_progress(int id, int total_size, HttpParameter param) {
						}

						@Override
						public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
							alert.cancel();
							if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
								CustomToast.showToast("删除成功", true, false);
								// The row index is removed from currentCommentList, so the index
								// from the adapter must match a position in that list. The header
								// then shows the new count, and it is hidden when none remain.
								JsonHelper.removeForIndex(currentCommentList, mDeleteCommentRow);
								adapter.setJson(currentCommentList);
								adapter.notifyDataSetChanged();
								int count = JsonHelper.getCount(currentCommentList);
								txtView.setText(String.valueOf(count) + "条评论");

								txtView.setTextColor(getResources().getColor(R.color.commentlist_header2));
								comment_header.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
							} else {
								CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
							}
						}
					}, null, 0);
				}
			}
		}).show();

	}


	/**
	 * Opens the comment dialog after the login check. A uid above 0 uses a reply prompt naming
	 * nick; otherwise the plain prompt. Setting the listener sends the submission back to
	 * onSubmitComment.
	 */
	void comment(long uid, String nick) {
		if (MiliApplication.validateLoginAndAlert(this)) {
			commentDialog = CommentDialog.createDialog(this, getIntent().getExtras().getLong("user_id"),
					getIntent().getExtras().getLong("object_id"), uid, uid > 0 ? "回复" + nick : "请输入评论内容",JsonHelper.getJsonForKey(info.getData(), "user_info"));
			commentDialog.listener  = this;
			MobclickAgent.onEvent(this, "detail_comment_touch");// 评论的次数
		}
	}


	/**
	 * 确认退还
	 */
	void confirm_appel() {
		// Sends the same request as agree_appel with a different title and analytics event; the
		// status 6 text change works the same way.
		final Object other_info = JsonHelper.getJsonForKey(info.getData(), "to_user_info");
		final long bid_user_id = JsonHelper.getLongForKey(other_info, "user_id", 0);
		final long object_id = JsonHelper.getLongForKey(info.getData(), "object_id", 0);
		
		String msg = "同意退还米粒吗？确认后米粒将从你的账户扣除，返还给买家";
		
		int status = JsonHelper.getIntForKey(info.getData(), "status", 0);
		
		if(status==6){
			msg = "同意退还米粒吗？同意后米粒将直接返还给对方";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确认退米").setMessage(msg);
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
				alert.setLoadingText("正在提交...");
				alert.show();

				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id + "&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_download_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
						if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
							alert.cancel();
							CustomToast.showToast("已同意退米申请，米粒已返还对方帐户", true, false);
							if (info != null)
								info.refresh(UGCFinalActivity.this.hashCode());
						} else {
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
		MobclickAgent.onEvent(this, "detail_return_touch");// 退还的次数
	}

	/**
	 * 确认收货
	 */
	void confirm_receive() {
		// Posts the receipt confirmation for the intent's ids; on success the page is refreshed.
		final long user_id = getIntent().getExtras().getLong("user_id");
		final long object_id = getIntent().getExtras().getLong("object_id");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确认收货").setMessage("你确定收到物品了吗？确认后，你竞拍所用的米粒将转入对方账户");
		builder.setNegativeButton(R.string.action_no, null);
		builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
				alert.setLoadingText("正在提交...");
				alert.show();

				String url = "/object/confirm_receive.json?user_id=" + user_id + "&object_id=" + object_id + "&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_download_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
						if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
							alert.cancel();
							CustomToast.showToast("已确认收到物品！", true, false);
							if (info != null)
								info.refresh(UGCFinalActivity.this.hashCode());
						} else {
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}
				}, null, 0);
			}
		});
		builder.show();
		MobclickAgent.onEvent(this, "detail_confirm_touch");// 确认收货的次数
	}

	/**
	 * Opens a new rating of the other party: the buyer when the viewer is the seller, otherwise
	 * the seller. Passing null means there is no earlier rating to edit.
	 */
	void evaluate() {
		final Object data = info.getData();
		Object seller = JsonHelper.getJsonForKey(data, "user_info");
		Object buyer = JsonHelper.getJsonForKey(data, "to_user_info");
		long object_id = getIntent().getExtras().getLong("object_id");
		long user_id = getIntent().getExtras().getLong("user_id");
		long other_user_id;
		if (Global.getSharedInstance().getAccount().getUid() == JsonHelper.getLongForKey(seller, "user_id", 0)) {
			other_user_id = JsonHelper.getLongForKey(buyer, "user_id", 0);
		} else {
			other_user_id = JsonHelper.getLongForKey(seller, "user_id", 0);
		}
		EvaluateDialog.createDialog(this, user_id, object_id, other_user_id, null);
		MobclickAgent.onEvent(this, "detail_focus_touch");// 评星的次数

	}

	/**
	 * 收藏
	 */
	void favor() {
		// Starts a follow or unfollow depending on the cached is_followed, then redraws the pad so
		// setTitleFavor can disable the button while the operation is reported as in progress.
		final long user_id = getIntent().getExtras().getLong("user_id");
		final long object_id = getIntent().getExtras().getLong("object_id");
		int is_followed = JsonHelper.getIntForKey(info.getData(), "is_followed", 0);
		if (is_followed == 0) {
			StaticOperationHelper.FollowItem(user_id, object_id);
		} else {
			StaticOperationHelper.UnFollowItem(user_id, object_id);
		}

		showCommandPad();
		MobclickAgent.onEvent(this, "detail_focus_touch");// 收藏的次数
	}

	public TitleBar getTitleBar() {
		return mTitleBar;
	}

	/**
	 * Rebuilds the whole header from info's cached data and is the core of every redraw. The
	 * removal loop must run first; without it each pass would stack another copy of the panels in
	 * layout. Order after that: ugcTop, the seller panel, then the comment header.
	 */
	void headCore() {
		for (View v : views) {
			layout.removeView(v);
		}
		views.removeAllElements();
		views.addElement(ugcTop);
		layout.addView(ugcTop);

		// Any queued work tagged with this activity's hashCode from a previous pass is cancelled
		// before the same tag is set again for work started during this pass.
		QueryQueueHelper.cancelWithSeqs(new int[] { hashCode() });
		TimerHelper.cancelWithSeqs(new int[] { hashCode() });
		QueryQueueHelper.setSeqs(new int[] { hashCode() });
		TimerHelper.setSeqs(new int[] { hashCode() });

		Object item_data = info.getData();
		int status = JsonHelper.getIntForKey(item_data, "status", 0);
		int bid_num = JsonHelper.getIntForKey(item_data, "bid_num", -1);
		Object to_user_info = JsonHelper.getJsonForKey(item_data, "to_user_info");
		// Set before the status branches below, because setWinStateForMe reads it.
		withreturn = JsonHelper.getIntForKey(item_data, "with_returned", 0);
		
		long user_id = JsonHelper.getLongForKey(item_data, "user_id", 0);

		boolean is_mine = user_id == Global.getSharedInstance().getAccount().getUid();
		// Reset each pass, because the sold branch below may turn it orange and ugcTop is reused.
		top_bid_text.setTextColor(getResources().getColor(R.color.white));
		if (item_data != null) {
			mItemInfoContainer.setVisibility(View.VISIBLE);
			ugcTop.findViewById(R.id.nothing).setVisibility(View.GONE);
			// The loading cell is hidden once and the field nulled, so later passes skip it.
			if (mLoadingCell != null) {
				mLoadingCell.setVisibility(View.GONE);
				mLoadingCell = null;
			}

		}
		if (item_data != null) {
			int stock = JsonHelper.getIntForKey(item_data, "stock", -1);
			TextView group_sale_count = (TextView) ugcTop.findViewById(R.id.group_sale_count);
			// The "N件" count shows only for stock above 1; a missing stock reads as -1 and hides
			// it.
			if (stock >1) {
					String count = stock+"件";
					group_sale_count.setText(count);
					group_sale_count.setVisibility(View.VISIBLE);
			}else{
				group_sale_count.setVisibility(View.GONE);
			}
			int start_price = JsonHelper.getIntForKey(item_data, "start_price", 1);
			((TextView)ugcTop.findViewById(R.id.start_price)).setText("起价："+start_price);

			TextView tv_name = (TextView)ugcTop.findViewById(R.id.name);

			RichTextUtils.bindTextViewWithRichJson(tv_name, JsonHelper.getJsonForKey(item_data, "name"));

			RichTextUtils.bindTextViewWithRichJson(((TextView)ugcTop.findViewById(R.id.desc_new)), JsonHelper.getJsonForKey(item_data, "description"));

			long time_stamp = JsonHelper.getLongForKey(item_data, "created_at", 0);
			String time = Global.getTimeString(time_stamp);
			((TextView)ugcTop.findViewById(R.id.time)).setText(time);
			
			long end_time = JsonHelper.getLongForKey(item_data, "end_time", 0);
			
			CountDownTextView nCountDownTimer = (CountDownTextView)ugcTop.findViewById(R.id.left_time);
			nCountDownTimer.setTime(end_time, true);
			
			Object location = JsonHelper.getJsonForKey(item_data, "location");
			String loc_name = JsonHelper.getStrForKey(location, "name", "");
			// The location JSON is stored as the container's tag; its click handler reads name, x
			// and y from the tag to open SellerLocationActivity.
			mlocationContainer.setTag(location);
			((TextView)ugcTop.findViewById(R.id.location)).setText(loc_name);

			ViewGroup bid_info_myself = (ViewGroup) ugcTop.findViewById(R.id.bid_info_myself);
			if (is_mine) {
				bid_info_myself.setVisibility(View.GONE);
			} else {
				// Another user's own bid row is shown only for stock above 1 and a positive price
				// in my_bid.
				if(stock > 1){
					Object my_bid = JsonHelper.getJsonForKey(item_data, "my_bid");
					int my_bid_price = JsonHelper.getIntForKey(my_bid, "price", -1);
					int my_bid_rank = JsonHelper.getIntForKey(my_bid, "rank", -1);
					if (my_bid_price > 0) {
						bid_info_myself.setVisibility(View.VISIBLE);
						View logoContainer = bid_info_myself.findViewById(R.id.my_logo);
						Object myC_info = JsonHelper.getJsonForKey(my_bid, "user_info");
						setLogoUrl(logoContainer, myC_info);
						TextView myRank = (TextView)bid_info_myself.findViewById(R.id.my_rank);
						myRank.setText(String.valueOf(my_bid_rank));
						TextView myPrice = (TextView)bid_info_myself.findViewById(R.id.my_price);
						myPrice.setText(String.valueOf(my_bid_price));
						
					} else {
						bid_info_myself.setVisibility(View.GONE);
					}
					
				}else {
					bid_info_myself.setVisibility(View.GONE);
				}
				
			}

			Object pic_list = JsonHelper.getJsonForKey(item_data, "pic_list");
			makePicPanel(pic_list, status);
		}
		int stock = -1;
		if (item_data != null) {
			stock = JsonHelper.getIntForKey(item_data, "stock", -1);
			formatSellerInfo(item_data);

		}
		// bid_num > 0 draws the avatar preview; otherwise work tagged for the activity or the
		// preview is cancelled and the preview is hidden.
		if (bid_num > 0) {
			showbid = true;
			showBidPreivew();
		} else {
			showbid = false;
			QueryQueueHelper.cancelWithSeqs(new int[] { hashCode(), bidPreview.hashCode() });
			bidPreview.setVisibility(View.GONE);
		}
		// status 0 changes nothing; status 1 only swaps the price background for multi-stock
		// items; any other status with a winner or bids picks the sold panel by getItemState.
		if (status != 0) {
			if (status == 1) {
				if(stock > 1){
					mPriceBg.setImageResource(R.drawable.detail_price_nomination);
				}
			} else {
				if (to_user_info != null || bid_num > 0) {
					if(stock > 1){
						mPriceBg.setImageResource(R.drawable.detail_price_done);
						top_bid_text.setTextColor(getResources().getColor(R.color.orange_2));
					}
					ItemState state = getItemState(item_data);
					if (state == ItemState.OTHER_GOT) {
						setWinStateForStandBy(item_data);
					} else if (state == ItemState.I_GOT) {
						setWinStateForMe(item_data, ItemState.I_GOT);
					} else if (state == ItemState.MINE) {
						// For a multi-stock owner this replaces the "current bids" text that
						// showBidPreivew wrote earlier in the same pass.
						if(stock > 1){
							TextView bid_total = (TextView) bidPreview.findViewById(R.id.bid_total);
							bid_total.setText("共有"+bid_num+"人拍得");
						}else{
							setWinStateForMe(item_data, ItemState.MINE);
						}
					}
				}
			}
		}
		
		int comment_num = JsonHelper.getIntForKey(item_data, "comment_num", 0);
		if (comment_num > 0) {
			views.addElement(comment_header);
			layout.addView(comment_header);
			txtView.setText(comment_num + "条评论");
			String numText = String.valueOf(comment_num);
			txtCommentOther.setText(numText);
			txtCommentMine.setText(numText);
			txtCommentOne.setText(numText);
			txtCommentTwo.setText(numText);
			
			// The header shows the count; above 20 comments it shows the "查看较早的评论..." text
			// instead, and the header's click handler only starts CommentTask when its text equals
			// that string.
			if (comment_num > 20) {
				txtView.setText("查看较早的评论...");
				txtView.setTextColor(getResources().getColor(R.color.commentlist_header));
			}
		} else {
			if(showbid) {
				// With bids but no comments, the preview's bottom padding is set equal to its left
				// padding.
				bidPreview.setPadding(bidPreview.getPaddingLeft(), bidPreview.getPaddingTop(), bidPreview.getPaddingRight(), bidPreview.getPaddingLeft());
			}
		}
		
		if(item_data!=null){
			// 显示引导
			checkGuide(item_data);
		}
	}

	/**
	 * Sets up the title bar icons and handlers. The right button toggles the favourite after the
	 * login check.
	 */
	protected void initTitleBar(View rootView) {
		mTitleBar = new TitleBar(this, rootView);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setRightButtonBack(R.drawable.system_shoucang);

		mTitleBar.setCenterBack(R.drawable.global_titlebar_mili);

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

			@Override
			public void onLeftButtonClick() {
				@SuppressWarnings("deprecation")
				List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
				// When this is the only activity in its task, back opens DashboardActivity instead
				// of leaving the app; otherwise it finishes with RESULT_CANCELED.
				if (taskList.size() != 1 || taskList.get(0).numActivities != 1) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(UGCFinalActivity.this, DashboardActivity.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onRightButtonClick() {
				if (MiliApplication.validateLoginAndAlert(UGCFinalActivity.this)) {
					favor();
				}
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
		});

		
	}

	/**
	 * Refuses the other party's request: same endpoint as agreeing, with disagree=1 added.
	 */
	void jujue_appeal() {
		final Object other_info = JsonHelper.getJsonForKey(info.getData(), "to_user_info");
		final long bid_user_id = JsonHelper.getLongForKey(other_info, "user_id", 0);
		final long object_id = JsonHelper.getLongForKey(info.getData(), "object_id", 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("拒绝退米").setMessage("确定要拒绝对方的退米申请吗");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
				alert.setLoadingText("正在提交...");
				alert.show();

				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id + "&disagree=1&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_download_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
						if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
							alert.cancel();
							CustomToast.showToast("已拒绝对方的退米申请", true, false);
							if (info != null)
								info.refresh(UGCFinalActivity.this.hashCode());
						} else {
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();

	}

	// 修改评星
	void modify_evaluate() {
		// Like evaluate, but passes the viewer's existing entry from judge_list, or null if none,
		// so the dialog edits it.
		final Object data = info.getData();
		Object seller = JsonHelper.getJsonForKey(data, "user_info");
		Object buyer = JsonHelper.getJsonForKey(data, "to_user_info");
		long object_id = getIntent().getExtras().getLong("object_id");
		long user_id = getIntent().getExtras().getLong("user_id");
		long other_user_id;
		if (Global.getSharedInstance().getAccount().getUid() == JsonHelper.getLongForKey(seller, "user_id", 0)) {
			other_user_id = JsonHelper.getLongForKey(buyer, "user_id", 0);
		} else {
			other_user_id = JsonHelper.getLongForKey(seller, "user_id", 0);
		}
		Object found = null;
		Object judge_list = JsonHelper.getJsonForKey(data, "judge_list");
		for (int i = 0; i < JsonHelper.getCount(judge_list); i++) {
			Object judge = JsonHelper.getJsonForIndex(judge_list, i);
			if (JsonHelper.getLongForKey(judge, "user_id", 0) == Global.getSharedInstance().getAccount().getUid()) {
				found = judge;
				break;
			}
		}
		EvaluateDialog.createDialog(this, user_id, object_id, other_user_id, found);
		MobclickAgent.onEvent(this, "detail_evaluate_cancel");// 取消评星的次数
	}

	/**
	 * -1 is RESULT_OK. Request 107 hands the picked users to the open comment dialog; request 108
	 * opens the share dialog. A result code of 1102 is checked only when the result is not OK, and
	 * it sets status 6 locally.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == -1 && requestCode != 108) {
			if (requestCode == 107 && data != null) {
				ArrayList users = (ArrayList) data.getSerializableExtra("USERS");
				commentDialog.appendAtUsers(users);
			}
		}else if (requestCode == 108 && resultCode == -1) {
			ShareItemDialog.createObjectShareDialog(UGCFinalActivity.this, getIntent().getExtras().getLong("user_id"),
					getIntent().getExtras().getLong("object_id"));
		}else if (resultCode == 1102) {
			setItemStatus(6);
		}
		if(Global.getSharedInstance().snsShareManager.getTencent()!=null){
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Views must exist before headCore runs at the end: layout, ugcTop and the fields found
		// inside it, comment_header and txtView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_final_activity_new);
		View rootView = findViewById(R.id.title_bar);
		if (rootView != null) {
			initTitleBar(rootView);
		}
		
		table = (ListView) findViewById(R.id.list);

		command_pad = findViewById(R.id.item_final_command_pad);
		txtCommentOther = (TextView) findViewById(R.id.comment_num);
		txtCommentMine = (TextView) findViewById(R.id.comment_mine_num);
		txtCommentTwo = (TextView) findViewById(R.id.two_comment_num);
		txtCommentOne = (TextView) findViewById(R.id.comment_one_num);
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// The pad's listeners are attached once here; the pad stays hidden until showCommandPad
		// runs on the first data callback.
		setCommondPadAction();
		command_pad.setVisibility(View.GONE);

		guideContainer = (LinearLayout)findViewById(R.id.guide_container);
		 inflater = getLayoutInflater();
		 
		ugcTop = inflater.inflate(R.layout.item_final_top_new, null);
		mLoadingCell = ugcTop.findViewById(R.id.loading_cell);
		mPriceBg = (ImageView) ugcTop.findViewById(R.id.price_tip);
		mlocationContainer = (ViewGroup) ugcTop.findViewById(R.id.location_container);
		mlocationContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object max_scope_json = v.getTag();
				if (max_scope_json != null) {
					String name = JsonHelper.getStrForKey(max_scope_json, "name", "");
					double x = JsonHelper.getDoubleForKey(max_scope_json, "x", 0);
					double y = JsonHelper.getDoubleForKey(max_scope_json, "y", 0);

					SellerLocationActivity.launch(UGCFinalActivity.this, name, x, y);
				}
			}
		});

		mItemInfoContainer = (ViewGroup)ugcTop.findViewById(R.id.item_info_all_container);
		top_bid_text = (TextView)ugcTop.findViewById(R.id.top_bid_text);
		bidPreview = ugcTop.findViewById(R.id.bid_list);
		 comment_header = inflater.inflate(R.layout.item_final_comment_header_new, null);
		setViewMargin(comment_header, 0, LocalDisplay.getScaledWidthPixelsByDP(10), 0, 0);
		txtView = ((TextView) comment_header.findViewById(R.id.text));
		
		bidPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long object_id = getIntent().getExtras().getLong("object_id");
				long user_id = getIntent().getExtras().getLong("user_id");
				Object item_data =  info.getData();
				int status = JsonHelper.getIntForKey(item_data, "status", 1);
				int stock = JsonHelper.getIntForKey(item_data, "stock", 1);

				BidlistActivity.launch(UGCFinalActivity.this, object_id, user_id,status,stock);
			}
		});
		comment_header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The header's text is the paging trigger: only the "查看较早的评论..." text starts
				// CommentTask. alert is created once and reused, and CommentTask closes it.
				if (txtView.getText().equals("查看较早的评论...")) {
					if (alert == null) {
						alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
					}
					alert.setLoadingText("请稍等...");
					alert.show();
					new CommentTask().execute();
				}
			}
		});
		
		adapter = new CommentAdapter(this);
		// The item header layout sits at the top of the list as the adapter's header.
		adapter.setHeader(layout);
		adapter.listener = this;
		long user_id = getIntent().getExtras().getLong("user_id");
		long object_id = getIntent().getExtras().getLong("object_id");

		objectId = object_id;
		System.out.println("object_id = " + object_id);
		WIDGET_UID wuid = new WIDGET_UID();
		wuid.uid = object_id;
		wuid.cid = user_id;

		// The widget is keyed by object_id as uid and user_id as cid; onSubmitComment looks it up
		// with the same key.
		info = (ItemInfo) Global.getSharedInstance().manager.create_widget("model.ItemInfo", wuid);

		headCore();
		
		table.setAdapter(adapter);
		System.out.println("data = " + JsonHelper.toString(JsonHelper.getJsonForKey(info.getData(), "comment_list")));

		// The adapter starts on the cached comment_list; reloadData later switches it to the copy
		// in currentCommentList.
		adapter.setJson(JsonHelper.getJsonForKey(info.getData(), "comment_list"));
		
		serviceBtn = (ImageView) findViewById(R.id.service);
		serviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 联系客服
				if (MiliApplication.validateLoginAndAlert(UGCFinalActivity.this)) {
					ActivityChatting.goMessageFinalWithKefu(UGCFinalActivity.this);
				}
			}
		});
		
		MobclickAgent.onEvent(this, "detail_pv");// 详情页的访问次数

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// info is null after this, so a request's callback that comes later checks it first.
		info.release();
		info = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back mirrors the title bar's left button: the only activity in its task goes to
		// DashboardActivity; otherwise normal back handling runs. The menu key is consumed and
		// does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			@SuppressWarnings("deprecation")
			List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
			if (taskList.size() != 1 || taskList.get(0).numActivities != 1) {
				return super.onKeyDown(keyCode, event);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, DashboardActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes onResume: widget callbacks stop reaching this activity, its pending refresh and
	 * tagged work are cancelled, and the leave-polling request is posted with no listener.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		long object_id = getIntent().getExtras().getLong("object_id");

		info.remove_listener(this);
		info.cancelRefresh(hashCode());

		QueryQueueHelper.cancelWithSeqs(new int[] { hashCode() });
		TimerHelper.cancelWithSeqs(new int[] { hashCode() });

		Global.getSharedInstance().multiRequest.post_form("/object/leavePolling.json?&accessToken=&object_id=" + object_id, null, null, null, 0);

		Global.getSharedInstance().polling.leave_polling();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	 /**
	  * Both share SDK callbacks pass the current intent and the item ids to
	  * snsShareManager.handleWxIntent.
	  */
	 @Override
	 public void onReq(BaseReq req) {
	     long user_id = getIntent().getExtras().getLong("user_id");
		 long object_id =  getIntent().getExtras().getLong("object_id");
		 Global.getSharedInstance().snsShareManager.handleWxIntent(this.getIntent(), this,user_id,object_id);
	 }

	 @Override
	 public void onResp(BaseResp resp) {
		 long user_id = getIntent().getExtras().getLong("user_id");
		 long object_id =  getIntent().getExtras().getLong("object_id");
		 Global.getSharedInstance().snsShareManager.handleWxIntent(this.getIntent(), this,user_id,object_id);
	 }
	
	/**
	 * Requests a refresh tagged with this activity's hashCode and registers for widget callbacks,
	 * so data arriving while the page is visible reaches widgetCallback. The enter-polling request
	 * is posted with no listener.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		long object_id = getIntent().getExtras().getLong("object_id");
		info.refresh(hashCode());

		info.add_listener(this);

		Global.getSharedInstance().multiRequest.post_form("/object/enterPolling.json?&accessToken=&object_id=" + object_id, null, null, null, 0);

		Global.getSharedInstance().polling.enter_polling();
		
	}

	/**
	 * Posts a new comment or reply. Empty text sends nothing but still clears the dialog's send
	 * state and counts the analytics event.
	 */
	@Override
	public void onSubmitComment(long user_id, long object_id, long to_userid, String comment) {
		if (comment.length() > 0) {
			final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
			alert.setLoadingText("正在提交");
			alert.show();
			{

				String url = "/object/comment.json?user_id=" + user_id + "&object_id=" + object_id + "&accessToken=&content=" + utils.URLEncode(comment);
				// Only a positive target adds to_user_id; a new comment passes -1.
				if (to_userid > 0) {
					url += "&to_user_id=" + to_userid;
				}

				final long obj_id = object_id;
				final long usr_id = user_id;
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_download_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
						if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
							alert.cancel();
							CustomToast.showToast("发表成功", true, false);

							WIDGET_UID wuid = new WIDGET_UID();
							wuid.uid = obj_id;
							wuid.cid = usr_id;
							// The widget is found again by its key, and this local info is that
							// widget, not the field, so the update reaches whatever ItemInfo the
							// manager holds.
							ItemInfo info = (ItemInfo) Global.getSharedInstance().manager.find_widget("model.ItemInfo", wuid);
							if (info != null) {
								Object itemData = info.getData();
								Object comment_list = JsonHelper.getJsonForKey(itemData, "comment_list");
								int count = JsonHelper.getIntForKey(itemData, "comment_num", 0);
								count++;
								// The count is increased and the server's returned comment is
								// added to comment_list before event 5 fires, because
								// widgetCallback takes the last element of that list as the new
								// comment.
								JsonHelper.setIntForKey(itemData, "comment_num", count);
								
								Object commentData = JsonHelper.getJsonForKey(result.hjson, "data");
								JsonHelper.addObjectToArray(commentData, comment_list);
								
								// 5: 新增评论事件
								info.execute_callback(0, 5, null, null);
							}
							commentDialog.cancel();
						} else {
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}
				}, null, 0);
			}
		}
		commentDialog.clearSend();

		MobclickAgent.onEvent(this, "detail_comment_commit");// 确定提交的次数
	}

	/**
	 * Opens a chat with the other party of the deal: the seller when the viewer is the buyer,
	 * otherwise the buyer. The whole item JSON is passed as text.
	 */
	void private_message() {
		long my_id = Global.getSharedInstance().getAccount().getUid();
		Object item_data = info.getData();
		Object buyer = JsonHelper.getJsonForKey(item_data, "to_user_info");
		Object seller = JsonHelper.getJsonForKey(item_data, "user_info");
		if (JsonHelper.getLongForKey(buyer, "user_id", 0) == my_id) {
			ActivityChatting.gotoMessageFinalWithJson(this, seller, JsonHelper.toString(item_data), false, 0);
		} else {
			ActivityChatting.gotoMessageFinalWithJson(this, buyer, JsonHelper.toString(item_data), false, 0);
		}

	}

	/**
	 * Packs the item's current fields into the map NewModifyActivity expects. Missing name,
	 * pictures, description and category are left out; price settings go into their own nested
	 * map.
	 */
	void processModify() {
		Object data = info.getData();

		Object name = JsonHelper.getJsonForKey(data, "name");
		Object description = JsonHelper.getJsonForKey(data, "description");
		Object category_info = JsonHelper.getJsonForKey(data, "category_info");
		Object location = JsonHelper.getJsonForKey(data, "location");
		Object pic_list = JsonHelper.getJsonForKey(data, "pic_list");
		int stock = JsonHelper.getIntForKey(data, "stock", 1);

		HashMap<String, Object> priceMap = new HashMap<String, Object>();
		int start_price = JsonHelper.getIntForKey(data, "start_price", 0);

		priceMap.put("start_price", start_price);

		int bid_days = JsonHelper.getIntForKey(data, "bid_days", 0);
		priceMap.put("bid_days", bid_days);

		boolean auto_rebid = JsonHelper.getIntForKey(data, "auto_rebid", 0) != 0;
		priceMap.put("auto_rebid", auto_rebid);

		int mail = JsonHelper.getIntForKey(data, "mail", 0);
		priceMap.put("mail", mail);

		int distanceLimit = JsonHelper.getIntForKey(data, "distance_limit", 0);
		priceMap.put("distance_limit", distanceLimit);

		
		// The server's expected_price is passed under the key fall_price.
		int fall_price = JsonHelper.getIntForKey(data, "expected_price", 0);
		priceMap.put("fall_price", fall_price);

		
		HashMap<String, Object> modify_info_map = new HashMap<String, Object>();

		if (name != null) {
			modify_info_map.put("name", name);
		}
		if(pic_list!=null){
			modify_info_map.put("images", pic_list);
		}
		if (description != null) {
			modify_info_map.put("description", description);
		}
		if (category_info != null) {
			modify_info_map.put("type", category_info);
		}
		
		String mail_remark = JsonHelper.getStrForKey(data, "mail_remark", "");
		modify_info_map.put("mail_remark", mail_remark);
		if (location != null) {
			// 尽量填写circle_id
			long circleId = JsonHelper.getLongForKey(location, "circle_id",0);
			if(circleId<=0){
				Object circleInfo = JsonHelper.getJsonForKey(data, "circle_info");
				if(circleInfo!=null){
					circleId = JsonHelper.getLongForKey(circleInfo, "circle_id",0);
					if(circleId>0){
						JsonHelper.setLongForKey(location, "circle_id", circleId);
					}
				}
			}
			JsonHelper.removeForKey(location, "location");
			modify_info_map.put("loc", location);
		}
		modify_info_map.put("price", priceMap);
		
		long object_id = getIntent().getExtras().getLong("object_id");
		modify_info_map.put("object_id", object_id);

		modify_info_map.put("stock", stock);
		modify_info_map.put("bid_num", JsonHelper.getIntForKey(data, "bid_num", 0));
		
		
		NewModifyActivity.launch(this, modify_info_map);

	}

	/**
	 * Status 1 with no bids offers edit or delete; status 1 with bids goes straight to editing;
	 * any other status offers republish or cancel.
	 */
	void modify() {
		int status = JsonHelper.getIntForKey(info.getData(), "status", 0);
		if (status == 1) {
			// 竞拍中
			if (JsonHelper.getIntForKey(info.getData(), "bid_num", 0) == 0) {
				// 提供删除物品选项
				// 添加Builder类辅助建立AlertDialog
				AlertDialog.Builder builder = new AlertDialog.Builder(UGCFinalActivity.this);

				builder.setTitle("选择一个操作")
						.setItems(new String[] { "编辑物品", "删除物品" }, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									processModify();
								} else {
									deleteItem();
								}
							}
						}).show();
			} else {
				processModify();
			}
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(UGCFinalActivity.this);
			builder.setTitle(R.string.app_name);
			builder.setItems(new String[] { "重新发布", "取消" }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// 重新发布
						republish();

					} else {
						dialog.cancel();
					}
				}

			});
			builder.show();

		}

		MobclickAgent.onEvent(this, "detail_edit_touch");// 编辑的次数
	}

	/**
	 * Agrees to the other party's request. The title and message depend on withreturn, and status
	 * 6 changes the message when withreturn is not 1. The request is the same in every case.
	 */
	void reget_appel() {
		final Object other_info = JsonHelper.getJsonForKey(info.getData(), "to_user_info");
		final long bid_user_id = JsonHelper.getLongForKey(other_info, "user_id", 0);
		final long object_id = JsonHelper.getLongForKey(info.getData(), "object_id", 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (withreturn == 1) {
			builder.setTitle("退货后退米").setMessage("确定退货后退还米粒吗？当买家退还物品之后，你需要将米粒返还买家。");
		}else{
			builder.setTitle("同意退米").setMessage("同意退还米粒吗？确认后米粒将从你的账户扣除，返还给买家");
			int status = JsonHelper.getIntForKey(info.getData(), "status", 0);
			if(status==6){
				builder.setMessage("同意退还米粒吗？同意后米粒将直接返还给对方");
			}
			
		}
		
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(UGCFinalActivity.this);
				alert.setLoadingText("正在提交...");
				alert.show();

				String url = "/object/agree_retrieve.json?bid_user_id=" + bid_user_id + "&object_id=" + object_id + "&accessToken=";
				Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

					@Override
					public void http_upload_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_download_progress(int id, int total_size, HttpParameter param) {
					}

					@Override
					public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int seq) {
						if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
							alert.cancel();
							// withreturn is read again when the response arrives to pick the toast
							// text.
							if (withreturn == 1) {
								CustomToast.showToast("已同意退米申请，等待买家退货", true, false);
							} else {
								CustomToast.showToast("已同意退米申请，米粒已返还对方帐户", true, false);
							}
							if (info != null)
								info.refresh(UGCFinalActivity.this.hashCode());
						} else {
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
						}
					}
				}, null, 0);
			}
		});
		builder.setNegativeButton("不同意", null);
		builder.show();
	}

	/**
	 * Full redraw on widget event 0: header, pad and price, then the comment list.
	 */
	void reloadData() {
		headCore();
		showCommandPad();

		// Seeds the paging cursor once from the first cached comment's id; later reloads keep
		// whatever CommentTask stored.
		if (lastStamp.equals("0")) {
			Object json = JsonHelper.getJsonForIndex(JsonHelper.getJsonForKey(info.getData(), "comment_list"), 0);
			lastStamp = String.valueOf(JsonHelper.getLongForKey(json, "comment_id", 0));
		}
		top_bid_text.setText(""+JsonHelper.getIntForKey(info.getData(), "bid_price", 0 ));
		// The working list is copied from the cache only once, so comments already paged in or
		// added survive later reloads.
		if (currentCommentList == null) {
			Object srcArray = JsonHelper.getJsonForKey(info.getData(), "comment_list");
			this.currentCommentList = new JSONArray();
			for (int i = 0; i < JsonHelper.getCount(srcArray); i++) {
				Object item = JsonHelper.getJsonForIndex(srcArray, i);
				JsonHelper.addObjectToArray(item, currentCommentList);
			}
		}
		adapter.setJson(currentCommentList);
	}

	/**
	 * Builds the same map as processModify, including the circle_id fill-in, but opens
	 * NewRepublishActivity.
	 */
	void republish() {
		final Object data = info.getData();

		Object name = JsonHelper.getJsonForKey(data, "name");
		Object description = JsonHelper.getJsonForKey(data, "description");
		Object category_info = JsonHelper.getJsonForKey(data, "category_info");
		Object location = JsonHelper.getJsonForKey(data, "location");
		Object pic_list = JsonHelper.getJsonForKey(data, "pic_list");
		

		HashMap<String, Object> priceMap = new HashMap<String, Object>();
		int start_price = JsonHelper.getIntForKey(data, "start_price", 0);

		priceMap.put("start_price", start_price);

		int bid_days = JsonHelper.getIntForKey(data, "bid_days", 0);
		priceMap.put("bid_days", bid_days);

		boolean auto_rebid = JsonHelper.getIntForKey(data, "auto_rebid", 0) != 0;
		priceMap.put("auto_rebid", auto_rebid);

		int mail = JsonHelper.getIntForKey(data, "mail", 0);
		priceMap.put("mail", mail);

		int distanceLimit = JsonHelper.getIntForKey(data, "distance_limit", 0);
		priceMap.put("distance_limit", distanceLimit);

		
		int fall_price = JsonHelper.getIntForKey(data, "expected_price", 0);
		priceMap.put("fall_price", fall_price);

		final HashMap<String, Object> modify_info_map = new HashMap<String, Object>();

		if (name != null) {
			modify_info_map.put("name", name);
		}
		if(pic_list!=null){
			modify_info_map.put("images", pic_list);
		}
		if (description != null) {
			modify_info_map.put("description", description);
		}
		if (category_info != null) {
			modify_info_map.put("type", category_info);
		}
		
		String mail_remark = JsonHelper.getStrForKey(data, "mail_remark", "");
		modify_info_map.put("mail_remark", mail_remark);
		if (location != null) {
			// 尽量填写circle_id
			long circleId = JsonHelper.getLongForKey(location, "circle_id",0);
			if(circleId<=0){
				Object circleInfo = JsonHelper.getJsonForKey(data, "circle_info");
				if(circleInfo!=null){
					circleId = JsonHelper.getLongForKey(circleInfo, "circle_id",0);
					if(circleId>0){
						JsonHelper.setLongForKey(location, "circle_id", circleId);
					}
				}
			}
			JsonHelper.removeForKey(location, "location");
			modify_info_map.put("loc", location);
		}
		modify_info_map.put("price", priceMap);
		
		int stock = JsonHelper.getIntForKey(data, "stock", 1);
		modify_info_map.put("stock", stock);
		modify_info_map.put("bid_num", JsonHelper.getIntForKey(data, "bid_num", 0));
		
		
		long object_id = getIntent().getExtras().getLong("object_id");
		modify_info_map.put("object_id", object_id);
		
		
		NewRepublishActivity.launch(this, modify_info_map);

	}

	/**
	 * Binds one bid avatar: the bidder's logo and their bid_price, 0 when absent.
	 */
	void setBidLogoUrl(View logoContainer, Object user_info) {
		URLImageView iv = (URLImageView) logoContainer.findViewById(R.id.logo);
		String logo = JsonHelper.getStrForKey(user_info, "logo", null);
		iv.setUrlWithType(logo, 1);
		
		TextView tvText = ((TextView) logoContainer.findViewById(R.id.price));
		int price = JsonHelper.getIntForKey(user_info, "bid_price", 0);
		tvText.setText("" + price);
	}

	/**
	 * Uses the first picture of the item's pic_list as its icon; a missing list leaves the URL
	 * null.
	 */
	void setItemImage(View item, Object info) {
		URLImageView logo = ((URLImageView) item.findViewById(R.id.item_logo));
		Object pic = JsonHelper.getJsonForKey(info, "pic_list");
		Object size_item = JsonHelper.getJsonForIndex(pic, 0);
		String url = JsonHelper.getStrForKey(size_item, "url", null);
		logo.setUrlWithType(url, 0);
		
		TextView tvText = ((TextView) item.findViewById(R.id.price));
		tvText.setText("" + JsonHelper.getIntForKey(info, "bid_price", 0));
		
		TextView tvName = ((TextView) item.findViewById(R.id.name));
		tvName.setText("" + JsonHelper.getStrForKey(info, "name", ""));
	}

	/**
	 * Binds the avatar and opens that user's profile on tap. The id and gender are captured at
	 * bind time, so a later data change needs a new call.
	 */
	void setLogoUrl(View logoContainer, Object user_info) {
		URLImageView iv = (URLImageView) logoContainer.findViewById(R.id.logo);

		final long user_id = JsonHelper.getLongForKey(user_info, "user_id", 0);
		final int gender = JsonHelper.getIntForKey(user_info, "gender", 0);

		String logo = JsonHelper.getStrForKey(user_info, "logo", null);
		iv.setUrlWithType(logo, 1);

		logoContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileActivity.launch(UGCFinalActivity.this, user_id, gender);
			}
		});
	}

	/**
	 * Redraws the bid avatars from bid_list plus any extra_bid_list entries.
	 */
	void showBidPreivew() {
		bidPreview.setVisibility(View.VISIBLE);
		// Work from an earlier draw tagged with the activity or preview hash is cancelled, and
		// both tags are set while the avatars are created.
		QueryQueueHelper.cancelWithSeqs(new int[] { hashCode(), bidPreview.hashCode() });
		QueryQueueHelper.setSeqs(new int[] { hashCode(), bidPreview.hashCode() });
		Object item_data = info.getData();
		Object bid_list = JsonHelper.getJsonForKey(item_data, "bid_list");
		
		Object extra_bid_list = JsonHelper.getJsonForKey(item_data, "extra_bid_list");
		// Extra entries are added through JsonHelper.addObjectToArray before the count is taken,
		// so they count toward the avatars drawn.
		if(extra_bid_list != null &&  JsonHelper.getCount(extra_bid_list)>0) {
			for (int i = 0; i < JsonHelper.getCount(extra_bid_list); i++) {
				Object item = JsonHelper.getJsonForIndex(extra_bid_list, i);
				JsonHelper.addObjectToArray(item, bid_list);
			}
		}
		
		int count = JsonHelper.getCount(bid_list);

		int bid_num = JsonHelper.getIntForKey(item_data, "bid_num", 0);
		TextView bid_total = (TextView) bidPreview.findViewById(R.id.bid_total);
		bid_total.setText("目前已有"+bid_num+"次竞拍");

		int totallen = MiliApplication.getScreenWidthPixels() - getResources().getDimensionPixelSize(R.dimen.bidpreview_gap);
		int imagelen = getResources().getDimensionPixelSize(R.dimen.bidpreview_logo_width);
		int pad_len = getResources().getDimensionPixelSize(R.dimen.bidpreview_logo_distance);

		// Same fitting rule as showOtherItems, capped at MAX_PREVIEW_NUM. Example: totallen 1000
		// and pad_len 80 give 12, capped to 10, with pad_len 100.
		int showcount = totallen/pad_len;
		if (showcount > MAX_PREVIEW_NUM) {
			showcount = MAX_PREVIEW_NUM;
			pad_len = totallen/showcount; 
		}

		RelativeLayout preview = (RelativeLayout)bidPreview.findViewById(R.id.bid_preview);
		preview.removeAllViews();

		for (int i = 0; i < count && i < showcount; i++) {
			Object item = JsonHelper.getJsonForIndex(bid_list, i);
			FrameLayout container = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.item_final_bid_icon, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imagelen,imagelen);
			params.leftMargin = i*pad_len;
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			container.setLayoutParams(params);
			setBidLogoUrl(container, item);

			preview.addView(container);

		}
		// After the avatars are created the tag set returns to the activity's hashCode alone, as
		// headCore set it.
		QueryQueueHelper.setSeqs(new int[] { hashCode() });
	}

	/**
	 * Updates the title bar, then reveals one pad group. Example: status 5 shows group one for
	 * anyone; an owner sees two at status 0 and three_mine at 1 or 2; others see two at 0 or 2 and
	 * three_other at 1.
	 */
	void showCommandPad() {
		setTitleFavor();
		
		// 有 SmartBar 时不显示底部工具栏
        if(MiliApplication.hasSmartBar()){
        	command_pad.setVisibility(View.GONE);
        }else {
        	command_pad.setVisibility(View.VISIBLE);
            Object item_data = info.getData();
            long user_id = getIntent().getExtras().getLong("user_id");
            int status = JsonHelper.getIntForKey(item_data, "status", 0);
            // 操作矩阵
            hideAllCommond();
            if (status != 1 && status != 0 && status != 2) {
                command_pad.findViewById(R.id.one).setVisibility(View.VISIBLE);

            } else {
                if (user_id == Global.getSharedInstance().getAccount().getUid()) {
                    // 自己的
                    if (status == 0) {
                        command_pad.findViewById(R.id.two).setVisibility(View.VISIBLE);

                    } else {
                        //显示编辑按钮
                        command_pad.findViewById(R.id.three_mine).setVisibility(View.VISIBLE);

                    }
                } else {
                    if (status != 1) {
                        command_pad.findViewById(R.id.two).setVisibility(View.VISIBLE);
                    } else {
                        command_pad.findViewById(R.id.three_other).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
	}

	@Override
	public void widgetCallback(Widget w, int id, int event, String arg, Object[] result) {
		if (id == 0) {
			// Widget id 0 events: 2 redraws only the pad, 0 reloads everything, 3 redraws the bids
			// or reloads, 4 asks for a new refresh, 5 appends the newest comment.
			if (event == 2) {
				showCommandPad();
			} else if (event == 0) {
				reloadData();
			} else if (event == 3) {

				if (showbid) {
					showBidPreivew();
					top_bid_text.setText("" + JsonHelper.getIntForKey(info.getData(), "bid_price", 0));
				} else {
					reloadData();
				}
			} else if (event == 4) {
				info.refresh(hashCode());

			} else if (event == 5) {
				Object comment_list = JsonHelper.getJsonForKey(info.getData(), "comment_list");
				int count = JsonHelper.getCount(comment_list);
				// The newest comment is the last element of the cached list. Example: three cached
				// comments give index 2; an empty list gives index -1 and null, so nothing is
				// added.
				Object last = JsonHelper.getJsonForIndex(comment_list, count - 1);
				if (last != null) {

					if (currentCommentList == null) {
						currentCommentList = new JSONArray();
					}
					JsonHelper.addObjectToArray(last, currentCommentList);

					adapter.setJson(currentCommentList);
					// Scrolls to the end so the new comment is in view.
					table.smoothScrollToPosition(adapter.getCount());
				}
				
				int num = JsonHelper.getIntForKey(info.getData(), "comment_num", 0);
				if (num > 0) {
					String numText = String.valueOf(num);
					txtCommentOther.setText(numText);
					txtCommentMine.setText(numText);
					txtCommentOne.setText(numText);
					txtCommentTwo.setText(numText);
				}
			}

		} else {
			// For other widget ids, event 0 with id 136 inflates the error view into the root
			// once; its empty click listener makes it clickable, so taps on it are taken by the
			// overlay.
			if (event == 0) {
				if (id == 136 && autorize_view == null) {
					autorize_view = inflater.inflate(R.layout.item_final_error, (ViewGroup) findViewById(R.id.root));
					autorize_view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
						}
					});
				}
			} else if (event == 2) {
				showCommandPad();
			}

		}
		// Runs after every callback, whatever its id or event.
		checkVendorTipShow();
		showOtherItems();
	}

	/**
	 * Fetches one page of older comments outside the ItemInfo widget and merges it into the front
	 * of currentCommentList.
	 */
	private class CommentTask extends AsyncTask<Integer, Object, Object> {

		private HttpURLConnection getUrlConnection(URL url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both the connect and read timeouts are 50 seconds.
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");

			return conn;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			// Requests 20 comments before lastStamp for this object; objectId was fixed in
			// onCreate from the launch intent.
			String url = Global.getSharedInstance().getAccount().getLoginUrl() + "/object/comment_list.json?object_id=" + UGCFinalActivity.this.objectId + "&last_stamp=" + UGCFinalActivity.this.lastStamp
					+ "&num=20";
			System.out.println(url);
			return getResult(url);

		}

		public Object getResult(String urlText) {
			URL url = null;
			HttpURLConnection uc = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				url = new URL(urlText);
				uc  = getUrlConnection(url);
				is  = uc.getInputStream();
				bis  = new BufferedInputStream(is);
	            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
	            int current = 0;
	            // Reads the body byte by byte through the buffered stream until end of stream,
	            // then decodes it as UTF-8 and parses it.
	            while ((current = bis.read()) != -1){
	                baf.append((byte)current);
	            }
	            String result = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
	            System.out.println("result = " + result);
	  			
	            return JsonHelper.parse(result.getBytes());
	        } catch (MalformedURLException e) {
	        } catch (IOException e) {
	        } catch (Exception e) {
	        } finally {
	            if (bis != null) {
	                try {
	                	bis.close();
	                } catch (IOException e) {
	                }
	            }
	            if (is != null) {
	                try {
	                	is.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
	            if (uc != null) {
	            	uc.disconnect();
	            }
	        }
			// Any failure above ends here with null, so the page and its stamp stay as they were.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A failed fetch or an activity already destroyed skips the merge, but the wait alert
			// is still closed below.
			if (result != null && info != null) {
				int num = JsonHelper.getIntForKey(UGCFinalActivity.this.info.getData(), "comment_num", 0);
				Object data = JsonHelper.getJsonForKey(JsonHelper.getJsonForKey(result, "result"), "data");

				// The cursor moves to the page's last_stamp, so the next tap asks for the comments
				// before this page.
				UGCFinalActivity.this.lastStamp = String.valueOf(JsonHelper.getLongForKey(data, "last_stamp", 0));

				if (currentCommentList == null) {
					Object srcArray = JsonHelper.getJsonForKey(UGCFinalActivity.this.info.getData(), "comment_list");
					UGCFinalActivity.this.currentCommentList = new JSONArray();
					for (int i = 0; i < JsonHelper.getCount(srcArray); i++) {
						Object item = JsonHelper.getJsonForIndex(srcArray, i);
						JsonHelper.addObjectToArray(item, currentCommentList);
					}
				}

				Object comment_list = JsonHelper.getJsonForKey(data, "list");
				// Inserting at 0 from the last item backwards keeps the page order. Example: a
				// page [a, b, c] inserts c, then b, then a, giving a, b, c ahead of the existing
				// comments.
				for (int i = JsonHelper.getCount(comment_list) - 1; i >= 0; i--) {
					Object item = JsonHelper.getJsonForIndex(comment_list, i);
					JsonHelper.insertObjectToIndex(currentCommentList, item, 0);
				}

				int count = JsonHelper.getCount(currentCommentList);
				// Once the merged list holds at least comment_num entries, the header shows the
				// count and stops being a paging trigger; otherwise it keeps the "查看较早的评论..." text
				// so another tap fetches more.
				if (count >= num) {
					txtView.setText(String.valueOf(count) + "条评论");
					txtView.setTextColor(getResources().getColor(R.color.commentlist_header2));
				} else {
					txtView.setText("查看较早的评论...");
					txtView.setTextColor(getResources().getColor(R.color.commentlist_header));
				}
					
				if (num > 0) {
					String numText = String.valueOf(num);
					txtCommentOther.setText(numText);
					txtCommentMine.setText(numText);
					txtCommentOne.setText(numText);
					txtCommentTwo.setText(numText);
				}
				
				UGCFinalActivity.this.adapter.setJson(currentCommentList);
				UGCFinalActivity.this.adapter.notifyDataSetChanged();
			}
			UGCFinalActivity.this.alert.cancel();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
}

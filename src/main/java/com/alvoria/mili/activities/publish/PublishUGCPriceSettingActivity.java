/*
 * Edits an item's pricing options (start price, bid days, auto-rebid, distance limit, fall price
 * and delivery type) held in the map `content`. The map arrives as the "price" extra and is
 * returned as the "price" result extra. onCreate loads the map from the intent, then lets saved
 * instance state replace it, records the incoming values in the primitive_* fields, and calls
 * showContent to push the map into the views. Picker dialogs write straight into the map or
 * mDeliveryType. save validates the on-screen values, copies them into the map and finishes with
 * RESULT_OK. back compares current values with the primitive_* snapshot and asks for confirmation
 * only when something differs.
 */
package com.alvoria.mili.activities.publish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;

import java.util.HashMap;

import model.Global;
import model.ItemInfo;

public class PublishUGCPriceSettingActivity extends MiliBaseActivity {
	
	/**
	 * Bid-duration labels for 1 to 20 days: index i holds i+1 days, so picker index `which` means
	 * which+1 days, and showContent reverses this with bid_days-1.
	 */
	public static final String bid_days_strings[] = new String[20];
	static {
		for (int i=0; i<20; i++)
			bid_days_strings[i] = (i+1) + "天";
	}
	
	EditText start_price, mFallPriceEditText;
	Button bid_days, distance_limit;
	CheckBox auto_rebid;
	/**
	 * Snapshot of the incoming values, used only by back to detect unsaved changes; -1 means
	 * unset, while auto-rebid defaults to 1 (checked) and distance limit to index 0.
	 */
	int primitive_start_price = -1;
	int primitive_bid_days = -1;
	int primitive_auto_rebid = 1;
	int primitive_distance_limit = 0;
	int primitive_delivery_type = -1;
	private TextView txtDeliveryType;
	/**
	 * Parallel arrays: the label at index i goes with the code at the same index, e.g. index 1
	 * pairs "买家自取" with code 3.
	 */
	private static CharSequence mDeliveryItems[] = {"卖家送货", "买家自取", "卖家包邮", "快递到付"};
	private static int mDeliveryTypes[] = {2, 3, 4, 5};
	/**
	 * -1 means no delivery type chosen yet; save refuses to finish while it stays -1.
	 */
	private int mDeliveryType = primitive_delivery_type;
	/**
	 * Shared state written by the pickers, showContent, save and onSaveInstanceState; onCreate may
	 * replace the whole map with the incoming or saved one.
	 */
	HashMap<String, Object> content = new HashMap<String, Object>();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through back() so unsaved changes trigger the prompt; returning true
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds each current value with the same default as its snapshot (empty price and missing bid
	 * days give -1, missing distance gives 0), so an untouched screen compares equal. Example:
	 * incoming start_price 50, nothing edited, so the activity closes with RESULT_CANCELED and no
	 * dialog.
	 */
	void back() {
		String price_string = start_price.getText().toString();
		// Bid days and distance are read from the map rather than the buttons, because the pickers
		// store them there.
		Integer bid_days = (Integer)content.get("bid_days");
		Integer distance_limit = (Integer)content.get("distance_limit");
		int newAutoRebidValue = auto_rebid.isChecked() ? 1 : 0;
		int newDistanceLimit = distance_limit!=null ? distance_limit : 0;
		int newDeliveryType = mDeliveryType;
		int newStartPrice = price_string!=null && price_string.length()>0 ? utils.parseInt(price_string) : -1;
		int newBidDays = bid_days!=null ? bid_days : -1;
		
		if (newStartPrice == primitive_start_price && newBidDays == primitive_bid_days
				&& newAutoRebidValue == primitive_auto_rebid && newDistanceLimit == primitive_distance_limit
				&& newDeliveryType == primitive_delivery_type) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// "保存" runs save, which may fail validation and leave the screen open with a toast; "退出"
		// discards the edits.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("价格尚未保存");
		dialog.setMessage("你的物品价格信息还没有保存，确定退出吗？");
		dialog.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save();
			}
		}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Stores the day count as which+1 and sets bid_days_modified, which RepublishActivity forwards
	 * to the server.
	 */
	public void bid_daysClicked(View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setItems(bid_days_strings, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				content.put("bid_days", which+1);
				content.put("bid_days_modified", 1);
				bid_days.setText(bid_days_strings[which]);
			}
		});
		dialog.show();
	}
	
	/**
	 * The distance limit is stored as the picker index into ItemInfo.distances, and showContent
	 * uses it directly as an index.
	 */
	public void distanceLimit_daysClicked(View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setItems(ItemInfo.distances, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				content.put("distance_limit", which);
				distance_limit.setText(ItemInfo.distances[which]);
			}
		});
		dialog.show();
	}

	protected TitleBar mTitleBar;
	/**
	 * The right button saves and the left button behaves like the back key.
	 */
	protected void initTitleBar(View titleView) {
		mTitleBar = new TitleBar(this,titleView);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setRightButtonText(R.string.save);
		mTitleBar.setCenterText(R.string.price_set);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				save();
			}
			
			@Override
			public void onLeftButtonClick() {
				back();
			}

			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent motion) {
				
			}
		});
	}
	
    /**
     * 显示选择交付方式的Dialog
     */
    private void showSelectDeliveryTypeDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("请选择交付方式");
    	builder.setItems(mDeliveryItems, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the server code, not the list index: picking index 0 stores 2.
				mDeliveryType = mDeliveryTypes[which];
				txtDeliveryType.setText(mDeliveryItems[which]);
				
			}
		});
    	builder.show();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_price_setting);
		
		View titleView = findViewById(R.id.title_bar);
		if (titleView != null) {
			initTitleBar(titleView);
		}
		
		start_price = (EditText)findViewById(R.id.start_price);
		bid_days = (Button)findViewById(R.id.bid_days);
		auto_rebid = (CheckBox)findViewById(R.id.auto_rebid);
		distance_limit = (Button)findViewById(R.id.distance_limit);
		mFallPriceEditText = (EditText) findViewById(R.id.falled_price);
		txtDeliveryType = (TextView)findViewById(R.id.deliveryType);
		txtDeliveryType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDeliveryTypeDialog();
			}
		});
		
		// The incoming "price" map both becomes `content` and seeds the primitive_* snapshot,
		// field by field, only for keys that are present.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			HashMap<String, Object> tmpPrice = (HashMap<String, Object>)bundle.get("price");
			if (tmpPrice != null) {
				content = tmpPrice;
				if (content.get("start_price") != null)
					primitive_start_price = (Integer)content.get("start_price");
				if (content.get("bid_days") != null)
					primitive_bid_days = (Integer)content.get("bid_days");
				if (content.get("auto_rebid") != null)
					primitive_auto_rebid = (Boolean)(content.get("auto_rebid")) ? 1 : 0;
				if (content.get("distance_limit") != null)
					primitive_distance_limit = (Integer)content.get("distance_limit");
				if (content.get("delivery_type") != null)
					primitive_delivery_type = (Integer) content.get("delivery_type");
			}
		}
		// After recreation the saved map replaces `content`, but the snapshot still comes from the
		// intent, so restored edits still count as unsaved.
		if (savedInstanceState != null) {
			content = (HashMap<String, Object>)savedInstanceState.get("price");
		}
		// Covers a saved bundle without a "price" entry, which would leave the map null.
		if (content==null)
			content = new HashMap<String, Object>();
		
		showContent();

		final ScrollView scrollview = (ScrollView)findViewById(R.id.scrollview);
		// Hides the keyboard once a drag starts; returning false lets the ScrollView still scroll.
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int whatAction = event.getAction();
				if (whatAction == MotionEvent.ACTION_MOVE) {
					AppUtils.hideInputMethod(PublishUGCPriceSettingActivity.this);
				}
				return false;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The start price, checkbox and delivery type are copied here because they otherwise live
		// only in views or fields; bid days and distance are already in the map.
		String tmp = start_price.getText().toString();
		if (tmp != null && tmp.length() > 0) {
			int start_priceValue = utils.parseInt(tmp);
			content.put("start_price", start_priceValue);
		}
		content.put("auto_rebid", auto_rebid.isChecked());
		content.put("delivery_type", mDeliveryType);
		outState.putSerializable("price", content);
	}
	
	/**
	 * Checks run in order and the first failure shows a toast, returns false and keeps the screen
	 * open. Example: a non-vendor entering 500 passes the empty checks, then fails the 300 limit.
	 */
	boolean save() {
		String price_string = start_price.getText().toString();
		String bid_days_string = bid_days.getText().toString();
		String fallPriceSring = mFallPriceEditText.getText().toString();
		int start_priceValue = -1;
		if (price_string != null && price_string.length() > 0)
			start_priceValue = utils.parseInt(price_string);
		// Bid days are parsed from the button text that the picker or showContent set, not taken
		// from the map.
		int bid_daysValue = utils.parseInt(bid_days_string);
		int fallPriceValue = utils.parseInt(fallPriceSring);
		
		if (start_priceValue == -1) {
			CustomToast.showToast("请输入起拍米粒数", false, false);
			return false;
		}
		if (bid_daysValue == -1) {
			CustomToast.showToast("请输入拍卖有效期", false, false);
			return false;
		}
		
		// Vendors may start at up to 1000, everyone else at up to 300.
		if (Global.getSharedInstance().isVendor()) {
			if (start_priceValue > 1000) {
				CustomToast.showToast("起拍米粒值不能超过1000", false, false);
				return false;
			}
		} else {
			if (start_priceValue > 300) {
				CustomToast.showToast("起拍米粒值不能超过300", false, false);
				return false;
			}
		}
		
		if (start_priceValue < 0) {
			CustomToast.showToast("起拍米粒值不能小于0", false, false);
			return false;
		}
		
		if (bid_daysValue < 0 || bid_daysValue >= 30) {
			CustomToast.showToast("请选择希望交付物品拍卖有效期必须在1天到30天之间地点", false, false);
			return false;
		}
		if (mDeliveryType == -1) {
			CustomToast.showToast("请选择交付方式", false, false);
			return false;
		}
		
		// The map is updated only after every check passes, so a failed save changes nothing
		// beyond what the pickers already stored.
		content.put("start_price", start_priceValue);
		Intent it = new Intent();
		content.put("auto_rebid", auto_rebid.isChecked());
		content.put("delivery_type", mDeliveryType);
		content.put("fall_price", fallPriceValue);
		it.putExtra("price", content);
		setResult(RESULT_OK, it);
		finish();
		return true;
	}
	
	/**
	 * Missing keys reset their views: price, fall price and bid days are cleared, the checkbox
	 * falls back to the snapshot, distance shows the first option, and delivery shows "请选择..".
	 */
	void showContent() {
		Integer start_price = (Integer)content.get("start_price");
		Integer bid_days = (Integer)content.get("bid_days");
		Boolean auto_rebid_val = (Boolean)content.get("auto_rebid");
		Integer distance_limit_value = (Integer)content.get("distance_limit");
		Integer deliveryType = (Integer) content.get("delivery_type");
		Integer fallPrice = (Integer) content.get("fall_price");
		if (start_price == null)
			this.start_price.setText(null);
		else
			this.start_price.setText(start_price.toString());
		if (fallPrice == null) {
			mFallPriceEditText.setText(null);
		} else {
			mFallPriceEditText.setText(fallPrice.toString());
		}
		if (bid_days == null)
			this.bid_days.setText(null);
		else
			this.bid_days.setText(bid_days_strings[bid_days-1]);
		if (auto_rebid_val == null) {
			auto_rebid.setChecked(primitive_auto_rebid!=0);
		} else {
			auto_rebid.setChecked(auto_rebid_val);
		}
		if (distance_limit_value == null) {
			distance_limit.setText(ItemInfo.distances[0]);
		} else {
			distance_limit.setText(ItemInfo.distances[distance_limit_value]);
		}
		
		if(deliveryType == null) {
			txtDeliveryType.setText("请选择..");
			mDeliveryType = -1;
		}else {
			mDeliveryType = deliveryType;
			// The placeholder label stays when the code matches no entry in mDeliveryTypes, even
			// though mDeliveryType keeps that code.
			txtDeliveryType.setText("请选择..");
			for (int i = 0; i < mDeliveryTypes.length; i++) {
				if (mDeliveryTypes[i] == mDeliveryType)
					txtDeliveryType.setText(mDeliveryItems[i]);
			}
		}
	}
	
}

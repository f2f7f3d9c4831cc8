/*
 * Shows one user's item list, chosen by a comma-separated status string passed in the launching
 * intent: sent, bid or liked items. For sent and bid lists it uses a grid, adds a
 * UserItemListFilterPanel to the content frame, and refilters the inherited model_2 whenever a
 * panel option is picked. For the liked list it adds an avatar header, which onResume fills from
 * the viewed user's Profile. The "types" extra is read by both initTitleBar and onCreate with no
 * null check, so callers must supply it, as launch does.
 */
package com.alvoria.mili.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.MyLikingAdapter;
import com.alvoria.mili.adapters.MyMiliAdapter;
import com.alvoria.mili.adapters.MySendAdapter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.PreferenceUtil;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.BlurImageView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.umeng.analytics.MobclickAgent;

import model.Global;
import model.Profile;
import model.UserItemList;
import model.WIDGET_UID;

public class UserItemListActivity extends SimpleActivity {

	/**
	 * Status codes given to UserItemList.setTypes; the "ALL" values join several single codes with
	 * commas, so one query covers every status of that list.
	 */
	public static final String	TYPE_ALL_SENDING = "1,2,3";	//已发单列表的TYPE
	public static final String	TYPE_SENDING_INPROGRESS = "1";
	public static final String	TYPE_SENDING_SUCCESS = "2";	
	public static final String	TYPE_SENDING_FAILED = "3";		
	public static final String	TYPE_ALL_BIDING = "4,5";		//已抢单列表的TYPE
	public static final String	TYPE_BIDING_INPROGRESS = "4";
	public static final String	TYPE_BIDING_SUCCESS = "5";	
	public static final String	TYPE_WAITING_JUDGE = "7";
	public static final String	TYPE_ALL_LIKING = "10,11";		//我喜欢列表的TYPE
	public static final String	TYPE_WAITING_RECEIPET = "12";		//寄卖已发单--》等待收货列表的TYPE
	public static final String	TYPE_WAITING_OBJECT = "13";		//寄卖已抢单--》等待对方交易列表的TYPE
		
	/**
	 * Built in onCreate for the viewed user; reloadUserinfo reads its "basic" data.
	 */
	private Profile profile;
	private UserItemListFilterPanel filterPanel;
	/**
	 * Index of the active filter: 0 all, 1 success, 2 in progress, 3 failed. It starts at 0 to
	 * match the panel's selectedValue, so picking the current option again is ignored.
	 */
	private int selectedIndex = 0;
	/**
	 * Only set for the liked list; on other lists it stays null and reloadUserinfo does nothing.
	 */
	private View headerView;
	
	/**
	 * The relation goes into the "type" extra, which onCreate reads back as an int into uid1.uid1.
	 */
	public static void launch(Activity activity, String types, long uid, int relation, String title){
//		友盟统计
		if(types == TYPE_ALL_LIKING)
			MobclickAgent.onEvent(activity, "profile_fav_pv");
		Intent intent = new Intent(activity, UserItemListActivity.class);
		intent.putExtra("types", types);
		intent.putExtra("user_id", uid);
		intent.putExtra("type", relation);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}
	
	private void showGuide(){
		// The guide appears only on the signed-in user's own list and only once. The flag is saved
		// before the overlay is built, so it stays seen even if the screen closes straight away.
		if(getIntent().getExtras().getLong("user_id") != Global.getSharedInstance().getAccount().getUid() ||
			PreferenceUtil.getPreferences().getBoolean("user_item_list_guide", false))
			return;
		PreferenceUtil.getEditor().putBoolean("user_item_list_guide", true).commit();	//设置引导已经看过
		final RelativeLayout layout = new RelativeLayout(this);		//创建引导栈
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Translucent black backdrop; being clickable and focusable keeps touches from reaching
		// the list underneath.
		layout.setBackgroundColor(0xA0000000);
		layout.setClickable(true);
		layout.setFocusable(true);
		ImageView guide = new ImageView(this);	//创建引导内容
		RelativeLayout.LayoutParams guideParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		guideParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		guide.setLayoutParams(guideParams);
		guide.setImageResource(R.drawable.profile_guide);
		layout.addView(guide);
		// Added on top of the content frame; the click listener below removes the same view, so a
		// single tap dismisses it.
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		vg.addView(layout);		//添加引导栈
		//触摸隐藏
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
				vg.removeView(layout);
			}
		});
	}
	
	public Profile getProfile() {
		return profile;
	}

	@Override
	protected void initTitleBar() {
		Intent intent = getIntent();
		String title = "";
		if (intent != null) {
			title = intent.getStringExtra("title");
		}
		mTitleBar.setCenterText(title);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		// The filter button appears only for sent and bid lists, the same cases in which onCreate
		// creates filterPanel.
		if(getIntent().getStringExtra("types").equals(TYPE_ALL_BIDING) 
				|| getIntent().getStringExtra("types").equals(TYPE_ALL_SENDING)){
			mTitleBar.setRightButtonBack(R.drawable.user_item_list_filter);
		}
        mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void onRightButtonClick(){
				if(filterPanel != null)
					filterPanel.show();
			}
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
				// Any title bar touch other than the right button closes the panel; the right
				// button toggles it through show.
				if(event != TitleBar.TitleMotionEvent.RIGHT_CLICK && filterPanel != null)
					filterPanel.hide();
			}
        });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String types = getIntent().getStringExtra("types");
		if(types.equals(TYPE_ALL_BIDING) || types.equals(TYPE_ALL_SENDING))
			setContentView(R.layout.activity_simple_grid);
		else
			setContentView(R.layout.activity_simple_list);
		
		WIDGET_UID uid = new WIDGET_UID();
		uid.uid = getIntent().getExtras().getLong("user_id");
		// The profile belongs to the listed user, not necessarily the signed-in account.
		setProfile((Profile) Global.getSharedInstance().manager.create_widget("model.Profile", uid));
				
		WIDGET_UID uid1 = new WIDGET_UID();
		uid1.uid = getIntent().getExtras().getLong("user_id");
		uid1.uid1 = getIntent().getExtras().getInt("type");
		if(getIntent().hasExtra("types")){
			//设置需要的document参数
			if(types.equals(TYPE_ALL_BIDING) || types.equals(TYPE_ALL_SENDING)){
				showGuide();
				initWith("model.UserItemList", uid1, MySendAdapter.class);
				selectedIndex = 0;
				filterPanel = new UserItemListFilterPanel(this);
				// Controls whether the panel offers the "failed" option, which only sent lists
				// have.
				filterPanel.isSendList = types.equals(TYPE_ALL_SENDING) ? true : false;
				FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
				content.addView(filterPanel);
				filterPanel.setPanelClickListener(new UserItemListFilterPanel.PanelClickListener() {
					@Override
					public void onItemClicked(int value) {
						if(selectedIndex == value)
							return;
						selectedIndex = value;
						// For example, picking value 1 sets types to "2" on a sent list or to "5"
						// on a bid list, then reloads.
						switch(value){
						//全部
						case 0:
							((UserItemList)model_2).setTypes(types.equals(TYPE_ALL_SENDING) ? TYPE_ALL_SENDING : TYPE_ALL_BIDING);
							model_2.refresh(hashCode());
							break;
						//已成功
						case 1:
							((UserItemList)model_2).setTypes(types.equals(TYPE_ALL_SENDING) ? TYPE_SENDING_SUCCESS : TYPE_BIDING_SUCCESS);
							model_2.refresh(hashCode());
							break;
						//进行中
						case 2:
							((UserItemList)model_2).setTypes(types.equals(TYPE_ALL_SENDING) ? TYPE_SENDING_INPROGRESS : TYPE_BIDING_INPROGRESS);
							model_2.refresh(hashCode());
							break;
						//已失败
						case 3:
							// Bid lists have no failed status, so value 3 leaves the model
							// unchanged there.
							if(types.equals(TYPE_ALL_SENDING)){
								((UserItemList)model_2).setTypes(TYPE_SENDING_FAILED);
								model_2.refresh(hashCode());
							}
							break;
						default:
							break;
						};
					}
				});
			}else
				initWith("model.UserItemList", uid1, MyLikingAdapter.class);
			((UserItemList)model_2).setTypes(getIntent().getStringExtra("types"));
//判断是简单列表还是带头像的列表
			if(getIntent().getStringExtra("types").equals(TYPE_ALL_LIKING)){
				headerView = View.inflate(this, R.layout.profile_user_avatar, null);
				listView.addHeaderView(headerView);
				// Clearing the cache colour hint and the divider suits the header's own
				// background.
				listView.setCacheColorHint(0);
				listView.setDivider(null);
			}
		}else
			initWith("model.UserItemList", uid1, MyMiliAdapter.class);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Rebuilt on every resume so profile edits made elsewhere show up when the user returns.
		reloadUserinfo(headerView);
		if(adapter != null)
			adapter.background = (ImageView) findViewById(R.id.backgroundImageView);
		//对自己已发单刷新，保证数据最新
		if(model_2 != null && getIntent().hasExtra("types")){
			long user_id = getIntent().getExtras().getLong("user_id");
			String types = getIntent().getExtras().getString("types");
			// Only the signed-in user's own sent list is refreshed on resume; other users' lists
			// and bid or liked lists keep their loaded data.
			if(user_id == Global.getSharedInstance().getAccount().getUid() && TYPE_ALL_SENDING.equals(types) )
				model_2.refresh(hashCode());
		}
	}
	
	void reloadUserinfo(View headerView) {
		if(headerView != null){
			headerView.findViewById(R.id.profile_edit).setVisibility(View.GONE);
	        // The activity's hashCode is the same value passed to every model_2.refresh call here.
	        int[] seqs = { this.hashCode() };
	        QueryQueueHelper.setSeqs(seqs);

	    	//基本资料
	    	URLImageView logo = ((URLImageView)headerView.findViewById(R.id.user_headimage));
	    	// Every field comes from the "basic" object; the last argument of each JsonHelper call
	    	// is its fallback, so a missing "mili" count is shown as "0".
	    	Object basic = JsonHelper.getJsonForKey(getProfile().getData(), "basic");
	    	logo.setUrlWithType(JsonHelper.getStrForKey(basic, "logo", null), 1);
	    	((BlurImageView)headerView.findViewById(R.id.blur_logo)).setUrlWithType(JsonHelper.getStrForKey(basic, "logo", null), 1);
	    	((TextView)headerView.findViewById(R.id.user_name)).setText(JsonHelper.getStrForKey(basic, "nick", null));//用户名
	    	((TextView)headerView.findViewById(R.id.user_milinumber)).setText(""+JsonHelper.getIntForKey(basic, "mili", 0));//米粒数
	    	//签名
	    	String sign = JsonHelper.getStrForKey(basic, "sign", null);
	    	if(sign != null && sign.length() > 0)
	    		((TextView)headerView.findViewById(R.id.sign)).setText(sign);
	    	// The signature row shows only for a non-empty sign; otherwise it is removed from the
	    	// layout.
	    	headerView.findViewById(R.id.sign).setVisibility((sign != null && sign.length() != 0) ?
	    			View.VISIBLE : View.GONE);
		}
	}
	
	public void setProfile(Profile profile) {
		this.profile = profile;
	}

}

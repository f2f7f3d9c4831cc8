/*
 * Lets the user edit their basic profile and avatar, then sends the edits in one info_update
 * request. The three list views show rows from map_list1, map_list2 and map_list3, which getValue
 * fills from the "basic" object of the shared account profile. Tapping a row opens a dialog that
 * writes the chosen value into that row's map and into a matching new* field. The new* fields use
 * -1, an empty string or false to mean untouched, and the save button, the back prompts and the
 * server callback all read them. Edits reach the shared profile JSON only after the server answers
 * with ret 0; a cropped avatar is uploaded separately and put at the front of the logo list.
 */
package com.alvoria.mili.activities.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliSelectPicBaseActivity;
import com.alvoria.mili.activities.map.PoiListActivity;
import com.alvoria.mili.adapters.LogoListAdapter;
import com.alvoria.mili.util.BitmapUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CornerListView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.HorizontalListView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

//基本信息                   
//接口名 ：/user/info_update.json      
//参数: nick,gender,birthday,career,orgnization,resident,sign

public class Profile_edit extends MiliSelectPicBaseActivity{

	/**
	 * Drives list1. It is a custom adapter rather than a SimpleAdapter because the birthday row
	 * needs a clickable lock toggle.
	 */
	BaseAdapter adapter1; 
	SimpleAdapter adapter2;
	SimpleAdapter adapter3;
	private CornerListView mListView1 = null;
	private CornerListView mListView2 = null;
	private CornerListView mListView3 = null;
	/**
	 * Row data for the three lists. Each row map holds title, content and arrow keys prefixed
	 * table1_, table2_ or table3_, and the listeners and setBid address rows by fixed index, so
	 * row order must match those indexes.
	 */
	ArrayList<HashMap<String, Object>> map_list1 = null;
	ArrayList<HashMap<String, Object>> map_list2 = null;
	ArrayList<HashMap<String, Object>> map_list3 = null;
	private Button saveBtn;
	/**
	 * Pending text edits. An empty string means the field was not edited, so it is left out of the
	 * request and out of the profile update after saving.
	 */
	private String newNick = "";
	private String newCareer = "";
	private String newSign = "";
	private String newResident = ""; // 位置城市
	private String newOrgnization = "";
	/**
	 * Set by logochange. It makes _ContextIsChange report a change even when no row was edited.
	 */
	private Boolean logoisChange = false;
	private Boolean agePrivacyChanged = false;
	/**
	 * Stays -1 until the lock on the birthday row is tapped, then holds 0 or 1. The success
	 * callback stores it only when it is not -1.
	 */
	private int newAgePrivacy = -1;
	/**
	 * Birthday in whole seconds since the epoch, as returned by getTime; -1 means untouched.
	 */
	private long newBirth = -1;// 生日
	/**
	 * Index picked in the gender dialog, 0 for the first label and 1 for the second; -1 means
	 * untouched.
	 */
	private int newGender = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit);

		View titleBarView = findViewById(R.id.title_bar);
		if (null != titleBarView) {
			initTitleBar(titleBarView);
		}

		// The row lists must exist before getValue runs, because setBid writes the cached profile
		// values into fixed rows of all three lists.
		map_list1 = getDataSource1();
		map_list2 = getDataSource2();
		map_list3 = getDataSource3();
		// A ParseException is only printed, and onCreate goes on with the rows as setBid left
		// them.
		try {
			getValue();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		saveBtn = (Button) findViewById(R.id.savebutton);

		adapter1 = new Adapter1();
		mListView1 = (CornerListView) findViewById(R.id.list1);
		mListView1.setAdapter(adapter1);
		OnItemListSelectedListener1 s_listener = new OnItemListSelectedListener1();
		mListView1.setOnItemClickListener(s_listener);

		adapter2 = new SimpleAdapter(this, map_list2,
				R.layout.simple_list_item, new String[] { "table2_title",
						"table2_content", "table2_arrow" }, new int[] {
						R.id.item_title, R.id.item_content, R.id.imageArrow });
		mListView2 = (CornerListView) findViewById(R.id.list2);
		mListView2.setAdapter(adapter2);
		OnItemListSelectedListener2 s_listener2 = new OnItemListSelectedListener2();
		mListView2.setOnItemClickListener(s_listener2);

		adapter3 = new SimpleAdapter(this, map_list3,
				R.layout.simple_list_item, new String[] { "table3_title",
						"table3_content", "table3_arrow" }, new int[] {
						R.id.item_title, R.id.item_content, R.id.imageArrow });
		mListView3 = (CornerListView) findViewById(R.id.list3);
		mListView3.setAdapter(adapter3);
		OnItemListSelectedListener3 s_listener3 = new OnItemListSelectedListener3();
		mListView3.setOnItemClickListener(s_listener3);

		mListView1.setVerticalScrollBarEnabled(false);
		mListView2.setVerticalScrollBarEnabled(false);
		mListView3.setVerticalScrollBarEnabled(false);

		// Swaps the pressed background by hand and returns false, so the click listener below
		// still receives the tap.
		saveBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					saveBtn.setBackgroundResource(R.drawable.global_btn_commit_green_pressed);
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					saveBtn.setBackgroundResource(R.drawable.global_btn_commit_green);
				return false;
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing changed the screen closes without a request.
				if(!_ContextIsChange()){
					CustomToast.showToast("您没有做任何修改", true, false);
					finish();
					return;
				}
				// Only edited fields go into the request. Each one also fires its own analytics
				// event, except residence and organization.
				HashMap<String, String> kv = new HashMap<String, String>();
				if(!TextUtils.isEmpty(newNick)){
					kv.put("nick", newNick);
					MobclickAgent.onEvent(Profile_edit.this, "me_editinfo_name");
				}
				if (newGender != -1){
					kv.put("gender", String.valueOf(newGender));
					MobclickAgent.onEvent(Profile_edit.this, "me_editinfo_gender");
				}
				if(!TextUtils.isEmpty(newCareer)){
					kv.put("career", newCareer);
					MobclickAgent.onEvent(Profile_edit.this, "me_editinfo_work");
				}
				if(!TextUtils.isEmpty(newSign)){
					kv.put("sign", newSign);
					MobclickAgent.onEvent(Profile_edit.this, "me_editinfo_signature");
				}
				if(!TextUtils.isEmpty(newResident))
					kv.put("resident", newResident);
				if(!TextUtils.isEmpty(newOrgnization))
					kv.put("orgnization", newOrgnization);
				if (newBirth != -1){
					kv.put("birthday", String.valueOf(newBirth));
					MobclickAgent.onEvent(Profile_edit.this, "me_editinfo_birth");
				}
				// age_privacy is always sent, even when nothing else changed. Its value is the
				// lock toggle's choice in Adapter1, or the cached profile value when untouched.
				kv.put("age_privacy", String.valueOf(newAgePrivacy != -1 ? newAgePrivacy : JsonHelper.getIntForKey(JsonHelper.getJsonForKey(Global.getSharedInstance()
						.getAccount().getProfile().getData(), "basic"), "age_privacy", 0)));
				// server_basic only queues the request. The screen finishes right after without
				// waiting, so the outcome is shown by a toast from the callback.
				server_basic(kv);
				// The value of adapter.getSelectedLogo() is inserted at the front of model_2
				// before the save's outcome is known, whether or not it later succeeds.
				adapter.model_2.insert_fake_row_to_ahead(adapter.getSelectedLogo());
				finish();
				
			}
		});

		// The logo adapter is assigned after the save listener is registered; that listener reads
		// adapter only when clicked, by which time it is set.
		adapter = new LogoListAdapter(this);
		imageList = (HorizontalListView) findViewById(R.id.logoListView);
		imageList.setAdapter(adapter);
		
		MobclickAgent.onEvent(this, "me_editinfo_pv");
	}

	/**
	 * Returns true when any pending-edit state has left its start: one of the two flags is set,
	 * gender or birthday is not -1, or a text field has been reassigned from its initial empty
	 * string.
	 */
	private Boolean _ContextIsChange() {
		if (agePrivacyChanged || logoisChange || newGender != -1
				|| newNick != "" || newCareer != "" || newSign != ""
				|| newResident != "" || newOrgnization != ""
				|| newBirth != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no pending edit, back closes at once; otherwise a dialog asks before discarding, and
	 * its negative button only dismisses. Returning true consumes the key so the default back
	 * handling does not also run, and the repeat-count check ignores auto-repeat from a held key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (!_ContextIsChange()) {
				finish();
			} else {
				new AlertDialog.Builder(Profile_edit.this)
						.setTitle("提示")
						.setMessage("确定放弃所做修改？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected TitleBar mTitleBar;
	/**
	 * Sets up a back button on the left and hides the right button, so only the left callback does
	 * anything.
	 */
	protected void initTitleBar(View titleBarView){
		mTitleBar = new TitleBar(this, titleBarView);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.profile_edit);

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				
			}

			@Override
			public void onLeftButtonClick() {

				// Tests the gender, text and birthday fields directly rather than calling
				// _ContextIsChange. When the user confirms, it sets RESULT_CANCELED before
				// finishing.
				if (newGender == -1 && newNick == "" && newCareer == ""
						&& newSign == "" && newResident == ""
						&& newOrgnization == "" && newBirth == -1) {
					finish();
				} else {
					new AlertDialog.Builder(Profile_edit.this)
							.setTitle("提示")
							.setMessage("确定放弃所做修改？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											setResult(RESULT_CANCELED);
											finish();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				}
				
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent ev_action) {
			}
		});
	}

	/**
	 * Builds the three list1 rows with placeholder content that setBid overwrites. Rows 0, 1 and 2
	 * are nickname, gender and birthday, matching the positions handled in
	 * OnItemListSelectedListener1 and Adapter1.
	 */
	public ArrayList<HashMap<String, Object>> getDataSource1() {
		map_list1 = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> item1 = new HashMap<String, Object>();
		HashMap<String, Object> item2 = new HashMap<String, Object>();
		HashMap<String, Object> item3 = new HashMap<String, Object>();

		item1.put("table1_title", "昵称");
		item1.put("table1_content", "XXX");
		item1.put("table1_arrow", null);
		item2.put("table1_title", "性别");
		item2.put("table1_content", "男");
		item2.put("table1_arrow", null);
		item3.put("table1_title", "生日");
		item3.put("table1_content", "1985年8月5日");
		// Adapter1 never reads table1_arrow; it sets the lock image for row 2 itself.
		item3.put("table1_arrow", R.drawable.global_btn_locked);

		map_list1.add(item1);
		map_list1.add(item2);
		map_list1.add(item3);

		return map_list1;
	}

	/**
	 * One signature row, read and written at index 0 by OnItemListSelectedListener2 and setBid.
	 */
	public ArrayList<HashMap<String, Object>> getDataSource2() {
		map_list2 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("table2_title", "签名");
		item1.put("table2_content", "");
		item1.put("table2_arrow", null);
		map_list2.add(item1);
		return map_list2;
	}

	/**
	 * Career, organization and residence rows. Row 2's location icon is drawn by the SimpleAdapter
	 * through the imageArrow mapping.
	 */
	public ArrayList<HashMap<String, Object>> getDataSource3() {
		map_list3 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item1 = new HashMap<String, Object>();
		HashMap<String, Object> item2 = new HashMap<String, Object>();
		HashMap<String, Object> item3 = new HashMap<String, Object>();

		item1.put("table3_title", "职业");
		item1.put("table3_content", "XXX");
		item1.put("table3_arrow", null);
		item2.put("table3_title", "单位");
		item2.put("table3_content", "XXX");
		item2.put("table3_arrow", null);
		item3.put("table3_title", "居住地");
		item3.put("table3_content", "XXX");
		item3.put("table3_arrow", R.drawable.global_btn_getloc);

		map_list3.add(item1);
		map_list3.add(item2);
		map_list3.add(item3);

		return map_list3;
	}

	/**
	 * Maximum nickname length in characters, enforced by the input filter in the nickname dialog.
	 */
	private static final int MAX_LENGTH = 8;

	/**
	 * Handles taps on list1. The picker and edit box are kept in fields, so the dialog callbacks
	 * read the view created for the current tap.
	 */
	class OnItemListSelectedListener1 implements AdapterView.OnItemClickListener {
		DatePicker datepicker;
		EditText edit;

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (position == 0) {
				edit = new EditText(Profile_edit.this);
				// The edit box starts from the row's current text, so a second edit continues from
				// the last unsaved value, with the cursor placed at the end.
				edit.setText(map_list1.get(0).get("table1_content").toString());
				edit.setSelection(edit.getText().toString().length());
				edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						MAX_LENGTH) });
				new AlertDialog.Builder(Profile_edit.this)
						.setTitle("昵称")
						.setView(edit)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									// Only the confirm button records the nickname; cancel just
									// redraws the list.
									public void onClick(DialogInterface dialog,
											int whichButton) {
										map_list1.get(0).put(
												"table1_content",
												edit.getText().toString());
										newNick = edit.getText().toString();
										adapter1.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										adapter1.notifyDataSetChanged();
									}
								}).show();
			} else if (position == 1) {
				// The checked item starts at the pending gender or, when none was picked, at the
				// cached profile gender, which defaults to 0.
				Object basicObj = JsonHelper.getJsonForKey(Global
						.getSharedInstance().getAccount().getProfile()
						.getData(), "basic");
				final String[] items = { "男", "女" };
				new AlertDialog.Builder(Profile_edit.this)
						.setTitle("性别")
						.setSingleChoiceItems(items,
								newGender != -1 ? newGender : JsonHelper
										.getIntForKey(basicObj, "gender", 0),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// which is the item index, so only 0 or 1 can arrive.
										// Picking an item dismisses the dialog; there is no
										// confirm button.
										newGender = which;
										if (newGender == 0) {
											map_list1.get(1).put(
													"table1_content", "男");
										} else if (newGender == 1) {
											map_list1.get(1).put(
													"table1_content", "女");
										}
										adapter1.notifyDataSetChanged();
										dialog.dismiss();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										adapter1.notifyDataSetChanged();
									}
								}).show();
			} else if (position == 2) {
				datepicker = new DatePicker(Profile_edit.this);

				// With no birthday picked this session, the picker starts from the cached birthday
				// in seconds. A missing value reads as 0, the epoch start, shown in the device
				// time zone.
				if (newBirth == -1) {
					long birth = JsonHelper.getLongForKey(JsonHelper
							.getJsonForKey(Global.getSharedInstance()
									.getAccount().getProfile().getData(),
									"basic"), "birthday", 0);
					// Each field is formatted separately in the default time zone. MM gives 1 to
					// 12 while DatePicker months start at 0, so "08" becomes month 7.
					SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
					SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
					SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
					String str_year = sdfYear.format(new Date(birth * 1000));
					String str_month = sdfMonth.format(new Date(birth * 1000));
					String str_day = sdfDay.format(new Date(birth * 1000));
					datepicker.updateDate(Integer.parseInt(str_year),
							Integer.parseInt(str_month) - 1,
							Integer.parseInt(str_day));
				} else {
					SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
					SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
					SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
					String str_year = sdfYear
							.format(new Date(newBirth * 1000));
					String str_month = sdfMonth.format(new Date(newBirth * 1000));
					String str_day = sdfDay.format(new Date(newBirth * 1000));
					datepicker.updateDate(Integer.parseInt(str_year),
							Integer.parseInt(str_month) - 1,
							Integer.parseInt(str_day));
				}

				new AlertDialog.Builder(Profile_edit.this)
						.setTitle("生日")
						.setView(datepicker)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Builds the row text without zero padding, so month index
										// 7 and day 5 become 8月5日. getTime's pattern still parses
										// these single digits back to seconds at local midnight.
										String cal = datepicker.getYear() + "年"
												+ (datepicker.getMonth() + 1)
												+ "月" + datepicker.getDayOfMonth() + "日";
										map_list1.get(2).put("table1_content",
												cal);
										adapter1.notifyDataSetChanged();

										// A ParseException leaves newBirth unchanged and is only
										// printed.
										try {
											newBirth = getTime(cal);
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										adapter1.notifyDataSetChanged();
									}
								}).show();
			}
		}
	}

	/**
	 * Handles the single signature row; the edit dialog is built the same way as the nickname one
	 * but with no length limit.
	 */
	class OnItemListSelectedListener2 implements AdapterView.OnItemClickListener {
		EditText edit;

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (position == 0) {
				edit = new EditText(Profile_edit.this);
				edit.setText(map_list2.get(0).get("table2_content").toString());
				edit.setSelection(edit.getText().toString().length());
				AlertDialog alert = new AlertDialog.Builder(Profile_edit.this)
						.setTitle("签名")
						.setView(edit)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										newSign = edit.getText().toString();
										map_list2.get(0).put(
												"table2_content",
												newSign);
										adapter2.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										adapter2.notifyDataSetChanged();
									}
								}).create();
				alert.show();
				// The keyboard mode is set after show(), once the dialog window exists, so the
				// keyboard opens together with the dialog.
				alert.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			// Redraws list2 on every tap, before any dialog button is pressed.
			adapter2.notifyDataSetChanged();
		}
	}

	class OnItemListSelectedListener3 implements AdapterView.OnItemClickListener {
		EditText edit;
		/**
		 * Career choices. The checked item is found by comparing the row text to these strings, so
		 * a cached career that is not in the list leaves nothing checked.
		 */
		String[] career = { "计算机/互联网/通信", "生产/制造", "模特/演艺", "公务员/事业单位",
				"学生", "金融/投资/银行/保险", "服务业/个体经营", "医疗/护理", "律师/法务", "教育/培训",
				"其他" };

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (position == 0) {
				String ss = map_list3.get(0).get("table3_content").toString();
				int i;
				for (i = 0; i < career.length; i++) {
					if (ss.equals(career[i]))
						break;
				}
				// no matching career: nothing checked
				if (i == career.length)
					i = -1;
				new AlertDialog.Builder(Profile_edit.this)
						.setTitle("职业")
						.setSingleChoiceItems(career, i,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Stores the chosen label itself rather than its index, so
										// the request sends the text.
										newCareer = career[which];
										map_list3.get(0).put("table3_content",
												career[which]);
										adapter3.notifyDataSetChanged();
										dialog.dismiss();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										adapter3.notifyDataSetChanged();
									}
								}).show();
			} else if (position == 1) {
				// Organization is free text; the value is only recorded when confirm is pressed.
				edit = new EditText(Profile_edit.this);
				edit.setText(map_list3.get(1).get("table3_content").toString());
				edit.setSelection(edit.getText().toString().length());
				AlertDialog alert = new AlertDialog.Builder(Profile_edit.this)
						.setTitle("单位")
						.setView(edit)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										newOrgnization = edit.getText()
												.toString();
										map_list3.get(1).put("table3_content",
												newOrgnization);
										adapter3.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										adapter3.notifyDataSetChanged();
									}
								}).create();
				alert.show();
				alert.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			} else if (position == 2) {
				// Opens the place picker. The chosen place name is later read in onActivityResult
				// from the poi extra of request 100.
				PoiListActivity.choosePoi(Profile_edit.this);
			}
			adapter3.notifyDataSetChanged();
		}
	}

	/**
	 * Only RESULT_OK is handled; any other result code leaves the screen as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			// Album pick: the returned URI is resolved to a file path and decoded, bounded by the
			// screen size, before onPickedPhoto receives it.
			if (requestCode == 106 && data != null) {
				Uri imageUri = data.getData();
				String filePath = getFilePathFromUri(imageUri);
				int width = MiliApplication.getScreenWidthPixels();
				int height = MiliApplication.getScreenHeightPixels();
				Bitmap bm = BitmapUtils.decodeFile(filePath, width, height, true);
				if (null != bm) {
					onPickedPhoto(bm, 1);
				}
			} else if (requestCode == 107) {
				// Camera capture: the camera writes to the URI passed as EXTRA_OUTPUT and may
				// return no intent or no data, so the stored mCaptureImageOutputFileUri is used in
				// that case.
				Uri capturedImageUri = null == data ? mCaptureImageOutputFileUri
						: (null == data.getData() ? mCaptureImageOutputFileUri
								: data.getData());
				String capturedImageFilePath = getFilePathFromUri(capturedImageUri);
				int width = MiliApplication.getScreenWidthPixels();
				int height = MiliApplication.getScreenHeightPixels();
				Bitmap bm = BitmapUtils.decodeFile(capturedImageFilePath, width,
						height, true);
				if (null != bm) {
					onPickedPhoto(bm, 2);
				}
			} else if (requestCode == 105
					&& data != null) {
				// A cropped bitmap arrives as the EXTRA_BMP_CROPEDIMAG extra and goes straight to
				// upload.
				onValidateImageCropped(data
						.<Bitmap> getParcelableExtra("EXTRA_BMP_CROPEDIMAG"));
			} else{
				// Any other request code reads the extras, and only request 100 uses them. It
				// takes the place name from the poi object, or null when that object has no name.
				Bundle bundle = data.getExtras();
				if (requestCode == 100) { // choose poi
					newResident = JsonHelper.getStrForKey(bundle.get("poi"),
							"name", null);
					map_list3.get(2).put("table3_content", newResident);
					adapter3.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	@Override
	protected void onValidateImageCropped(Bitmap bitmap) {
		if (bitmap != null) {
			final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
			alert.setLoadingText("正在上传头像...");
			alert.show();
			Dictionary<String, Object> uploadPhotoPostDataList = new Hashtable<String, Object>();
			uploadPhotoPostDataList.put("ufile", bitmap);

			Global.getSharedInstance().multiRequest.post_form(
					"/user/logo_upload.json?&accessToken=", uploadPhotoPostDataList,
					new HttpQueueListener() {
						@Override
						public void http_callback(HttpQueue netqueue, HttpResult result, HttpParameter param,
								int countOfFinnishedRequest) {
							// The dialog is dismissed first, so it closes on success and failure
							// alike. ret defaults to -100 when the response has no ret, and that
							// counts as failure.
							alert.dismiss();
							int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
							if (ret == 0) {
								Object objData = JsonHelper.getJsonForKey(result.hjson, "data");
								// On success, a new JSON object holding only the returned logo
								// value is inserted at the front of the logo list, so the new
								// avatar shows first without a reload.
								Object fake_data = JsonHelper.createJson(false);
								String logo = JsonHelper.getStrForKey(objData, "logo", "");
								JsonHelper.setJsonForKey(fake_data, "logo", logo);
								adapter.model_2.insert_fake_row_to_ahead(fake_data);
								adapter.notifyDataSetChanged();
							} else {
								// Shows the server's error text, or the fallback network message
								// when the response has none.
								CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"),
										false, false);
							}
						}

						public void http_upload_progress(int uploaded, int total, HttpParameter param) {
						}

						public void http_download_progress(int downloaded, int total, HttpParameter param) {
						}
					}, null, 0);

		}
	}

	/**
	 * Where the camera writes its photo. It is kept in the instance state because the activity may
	 * be recreated while the camera app is in front.
	 */
	private Uri mCaptureImageOutputFileUri = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("capture_image_output_uri", mCaptureImageOutputFileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCaptureImageOutputFileUri = savedInstanceState.getParcelable("capture_image_output_uri");
	}

	/**
	 * Offers the camera for item 0 and the album for any other item. The camera path creates the
	 * output file first; if that fails, the dialog just closes and nothing is started.
	 */
	public void uploadPic() {
		new AlertDialog.Builder(this).setItems(new String[] { "拍照", "选择手机中的照片" },
		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					final File outFile = getOutputMediaFile();
					if (outFile == null)
						break;
					mCaptureImageOutputFileUri = Uri.fromFile(outFile);

					Intent cameraIntent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

					cameraIntent
							.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

					// The file URI is both handed to the camera and kept in the field, which the
					// request 107 branch reads back.
					cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
							mCaptureImageOutputFileUri);
					startActivityForResult(cameraIntent, 107);

					break;
				default:
					// Album selection is started by the base activity's doPickAlbumPhoto.
					doPickAlbumPhoto();
				}
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		}).show();

	}

	/**
	 * Creates an empty JPEG file, named from the current time, in the mili folder under the public
	 * Pictures directory. Returns null when the folder cannot be made or the file cannot be
	 * created.
	 */
	public static File getOutputMediaFile() {
		
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"mili");

		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.d("MyCameraApp", "failed to create directory");
			return null;
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");
		try {
			mediaFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mediaFile;
	}
	
	/**
	 * Parses Y年M月D日 text in the default time zone to local midnight and returns whole seconds
	 * since the epoch. The result depends on the zone: a zone 8 hours ahead of UTC gives 28800
	 * fewer seconds than UTC for the same text.
	 */
	public static long getTime(String user_time) throws ParseException {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

		long l = sdf.parse(user_time).getTime();
		l /= 1000;
		return l;
	}

	/**
	 * Inverse of getTime: multiplies the seconds to milliseconds and formats them with zero-padded
	 * month and day in the default time zone.
	 */
	public static String getStrTime(long l) throws ParseException {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

		String time = sdf.format(l * 1000);
		return time;
	}

	/**
	 * The horizontal logo list. model_2 is the list model that the save button and the upload
	 * callback insert rows into.
	 */
	private LogoListAdapter adapter;
	private HorizontalListView imageList;

	/**
	 * Writes cached profile values into the rows. Any gender other than 0 shows the second label,
	 * and the birthday in seconds is formatted by getStrTime.
	 */
	void setBid(long birthday, int gender, String career, String resident,
			String sign, String nick, String orgnization) throws ParseException {
		if (gender == 0) {
			map_list1.get(1).put("table1_content", "男");
		} else {
			map_list1.get(1).put("table1_content", "女");
		}
		map_list1.get(0).put("table1_content", nick);
		map_list1.get(2).put("table1_content", getStrTime(birthday));
		map_list2.get(0).put("table2_content", sign);
		map_list3.get(0).put("table3_content", career);
		map_list3.get(1).put("table3_content", orgnization);
		map_list3.get(2).put("table3_content", resident);
	}

	/**
	 * Renders list1 from map_list1 with the same row layout the SimpleAdapters use, adding the
	 * lock toggle on row 2.
	 */
	private class Adapter1 extends BaseAdapter {

		@Override
		public int getCount() {
			return map_list1.size();
		}

		@Override
		public Object getItem(int position) {
			return map_list1.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Reuses a recycled row view when offered. Each call resets the text, the arrow
			// visibility and, for row 2, the lock state and listener.
			if (view == null)
				view = LayoutInflater.from(Profile_edit.this).inflate(
						R.layout.simple_list_item, null);

			HashMap<String, Object> map_data = map_list1.get(position);
			String str_table1_title = (String) map_data.get("table1_title");
			final String str_table1_content = (String) map_data
					.get("table1_content");

			((TextView) view.findViewById(R.id.item_title))
					.setText(str_table1_title);
			((TextView) view.findViewById(R.id.item_content))
					.setText(str_table1_content);
			ImageView lockBtn = (ImageView) view.findViewById(R.id.imageArrow);
			if (position == 2) {
				lockBtn.setClickable(true);
				lockBtn.setImageResource(R.drawable.radio_lock_unlock);
				Object basic = JsonHelper.getJsonForKey(Global
						.getSharedInstance().getAccount().getProfile()
						.getData(), "basic");
				// Selected means age_privacy 1. The pending value wins over the cached one, so
				// redraws keep the user's toggle.
				lockBtn.setSelected(newAgePrivacy != -1 ? newAgePrivacy == 1 : JsonHelper.getIntForKey(basic,
						"age_privacy", 0) == 1);
				lockBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap flips the state: a selected lock becomes age_privacy 0 and an
						// unselected one becomes 1. agePrivacyChanged then makes _ContextIsChange
						// report a change.
						boolean selected = v.isSelected();
						Object basic = JsonHelper.getJsonForKey(Global
								.getSharedInstance().getAccount().getProfile()
								.getData(), "basic");
						// The toggle is kept on this screen and written to the shared profile
						// data only after a successful save.
						newAgePrivacy = selected ? 0 : 1;
						v.setSelected(!selected);
						agePrivacyChanged = true;
					}
				});
				view.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
			} else
				view.findViewById(R.id.imageArrow).setVisibility(View.GONE);

			return view;
		}
	}

	/**
	 * Reads the cached basic profile, defaulting missing numbers to 0 and strings to empty, and
	 * passes them to setBid. It leaves the new* fields alone, so loading never counts as an edit.
	 */
	private void getValue() throws ParseException {
		Object o = JsonHelper.getJsonForKey(Global.getSharedInstance()
				.getAccount().getProfile().getData(), "basic");
		long birthday = JsonHelper.getLongForKey(o, "birthday", 0);
		int gender = JsonHelper.getIntForKey(o, "gender", 0);
		String career = JsonHelper.getStrForKey(o, "career", "");
		String resident = JsonHelper.getStrForKey(o, "resident", "");
		String orgnization = JsonHelper.getStrForKey(o, "orgnization", "");
		setBid(birthday, gender, career, resident, JsonHelper.getStrForKey(o,
				"sign", ""), JsonHelper.getStrForKey(o, "nick", ""),
				orgnization);
	}

	/**
	 * Sends the edited fields as URL-encoded query parameters of an info_update POST with no form
	 * body; an empty map returns without a request. HashMap iteration gives no fixed parameter
	 * order. The callback reads the new* fields when the response arrives, not a copy taken here.
	 */
	void server_basic(HashMap<String, String> kv) {
		if (kv == null || kv.size() == 0) {
			return;
		}
		StringBuffer params = new StringBuffer();
		params.append("/user/info_update.json?");
		for (Map.Entry<String, String> entry : kv.entrySet()) {
			params.append(entry.getKey()).append("=").append(utils.URLEncode(entry.getValue()))
					.append("&");
		}
		// The accessToken key always comes last in the query.
		params.append("accessToken=");

		Global.getSharedInstance().multiRequest.post_form(params.toString(),
				null, new HttpQueueListener() {
					@Override
					public void http_callback(HttpQueue netqueue,
							HttpResult result, HttpParameter param,
							int countOfFinnishedRequest) {
						int ret = JsonHelper
								.getIntForKey(result.hjson, "ret", -100);
						// Only ret 0 copies the edits into the shared profile's basic object. Any
						// other ret, including the -100 default, only shows the server error or
						// the fallback message.
						if (ret == 0) {
							CustomToast.showToast("保存成功", true, false);
							if (newGender != -1){
								saveIntValue("gender", newGender);
							}
							if (newAgePrivacy != -1) {
								saveIntValue("age_privacy", newAgePrivacy);
							}
							if (!TextUtils.isEmpty(newNick)) {
								saveStrValue("nick", newNick);
							}
							if (!TextUtils.isEmpty(newCareer)) {
								saveStrValue("career", newCareer);
							}
							if (!TextUtils.isEmpty(newSign)) {
								saveStrValue("sign", newSign);
							}
							if (!TextUtils.isEmpty(newResident)) {
								saveStrValue("resident", newResident);
							}
							if (!TextUtils.isEmpty(newOrgnization)) {
								saveStrValue("orgnization", newOrgnization);
							}
							if (newBirth != -1) {
								saveLongValue("birthday", newBirth);
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy年MM月dd日");
								long nowDate = 0;
								try {
									nowDate = getTime(sdf.format(new Date()));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// age in whole years, by calendar date
								Calendar nowCal = Calendar.getInstance();
								Calendar birthCal = Calendar.getInstance();
								birthCal.setTimeInMillis(newBirth * 1000);
								// Year difference, minus one when this year's birthday has not
								// come yet. Born in month 8 on day 5, with today in month 3 thirty
								// years later, this gives 30 - 1 = 29.
								int age = nowCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
								if (nowCal.get(Calendar.MONTH) < birthCal.get(Calendar.MONTH)
										|| (nowCal.get(Calendar.MONTH) == birthCal.get(Calendar.MONTH)
										&& nowCal.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.DAY_OF_MONTH)))
									age--;
								// The age is stored in the basic object next to the new birthday.
								saveIntValue("age", age);
							}
						} else {
							CustomToast.showToast(
									JsonHelper.getStrForKey(result.hjson,
											"error", "无法连接网络，请稍候重试"), false,
									false);
						}
					}

					@Override
					public void http_upload_progress(int uploaded, int total,
							HttpParameter param) {

					}

					@Override
					public void http_download_progress(int downloaded,
							int total, HttpParameter param) {

					}

				}, null, 0);
	}

	/**
	 * Each helper writes one key in place into the shared profile's basic object. They are called
	 * only from the save callback after a successful response.
	 */
	private void saveIntValue(String key, int value) {
		JsonHelper.setIntForKey(JsonHelper.getJsonForKey(Global
				.getSharedInstance().getAccount().getProfile().getData(),
				"basic"), key, value);
	}

	private void saveLongValue(String key, long value) {
		JsonHelper.setLongForKey(JsonHelper.getJsonForKey(Global
				.getSharedInstance().getAccount().getProfile().getData(),
				"basic"), key, value);
	}

	private void saveStrValue(String key, String value) {
		JsonHelper.setStrForKey(JsonHelper.getJsonForKey(Global
				.getSharedInstance().getAccount().getProfile().getData(),
				"basic"), key, value);
	}

	/**
	 * Marks the avatar as changed so _ContextIsChange treats the screen as edited; nothing in this
	 * class clears the flag.
	 */
	public void logochange() {
		logoisChange = true;
	}
}

/*
 * Shows a user's follow or fan list as rows grouped by letter. The data comes from a
 * model.MyProfileFriendList widget built from the intent's "type" and "user_id" extras. Each time
 * the widget reports id 0, widgetCallback switches between the list and the empty placeholder and
 * installs a new ListAdapter. That adapter's constructor flattens the groups into rows and
 * rewrites mIndexer and the side letter bar, so both always match the most recently built adapter.
 * Typing in the search box builds a filtered adapter the same way. The widget listener is added in
 * onCreate and onRestart, removed in onStop, and the data is refreshed in onResume.
 */
package com.alvoria.mili.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.view.LetterListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import model.Global;
import model.SimpleList;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

public class MyProfileFriendListActivity extends MiliBaseActivity implements
		WidgetListener {

	/**
	 * Widget holding the friend data; each element of its list field is one letter group, whose
	 * first key is the group tag mapped to an array of user objects.
	 */
	private SimpleList model;

	private ListView mListView;
	private EditText mEditText;

	private RelativeLayout friend_list_container;
	private RelativeLayout empty_bkg;
	private ImageView empty_icon;
	private TextView empty_text;

	private LetterListView mLetterListView;// 用来显示字母的索引列表
	/**
	 * Maps each group tag to the row position of that group's first user; every ListAdapter
	 * constructor clears and refills it, and getView and the letter bar listener read it.
	 */
	private HashMap<String, Integer> mIndexer;// 存放索引

	/**
	 * Placeholder avatars indexed by the user's "gender" value: 0 selects the male image and 1 the
	 * female one.
	 */
	private static int[] defaultPicPath = {
			R.drawable.global_head_default_male_75,
			R.drawable.global_head_default_female_75 };

	/**
	 * Flattens grouped friend JSON into one row per user, and builds the section index as a side
	 * effect of construction.
	 */
	private class ListAdapter extends BaseAdapter {
		private Object[] mList;
		private Context context;
		private LayoutInflater mInflater;

		public ListAdapter(Context ctx, Object[] msgList) {
			context = ctx;
			mInflater = LayoutInflater.from(ctx);
			// The activity shares one map across all adapters, so clearing it here drops positions
			// left by the previous adapter.
			mIndexer.clear();
			// 初始化字母表
			List<String> alphas = new ArrayList<String>();
			// 按字母分组展开后的list
			List<Object> sortedlist = new ArrayList<Object>();

			// position counts flattened rows: for groups {A:[a1,a2]} and {B:[b1]} the rows become
			// a1, a2, b1, and mIndexer becomes A→0, B→2.
			int position = 0;
			// A null msgList yields zero rows and a letter bar holding only the trailing empty
			// entry.
			for (int i = 0; msgList != null && i < msgList.length; i++) {
				String tag = JsonHelper.getKeyForIndex(msgList[i], 0);
				alphas.add(tag);
				Object ar = JsonHelper.getJsonForKey(msgList[i], tag);
				for (int j = 0; j < JsonHelper.getCount(ar); j++) {
					Object reslut = JsonHelper.getJsonForIndex(ar, j);
					// Stamps each user with its group tag so getView can fill the header text
					// without looking back at the group.
					JsonHelper.setStrForKey(reslut, "alpha", tag);
					sortedlist.add(reslut);
					// Only the first user of a group records a position, so the stored value is
					// the group's start row; a group with an empty array adds its tag to the
					// letter bar but gets no entry here.
					if (!mIndexer.containsKey(tag)) {
						mIndexer.put(tag, position);
					}
					position++;
				}
			}
			mList = new Object[sortedlist.size()];
			mList = sortedlist.toArray(mList);
			alphas.add("");
			// 初始化侧边快速索引
			mLetterListView.index = new String[alphas.size()];
			// The letter bar gets every group tag in order followed by the empty string, and
			// invalidate redraws it with the new entries.
			mLetterListView.index = alphas.toArray(mLetterListView.index);
			mLetterListView.invalidate();
		}

		/**
		 * Stored on the row through setTag so a recycled row reuses its looked-up child views.
		 */
		private class ViewHolder {
			URLImageView logo;
			RelativeLayout leftLayout;
			RelativeLayout rightLayout;
			TextView name;
			TextView description;
			TextView location;
			TextView alpha;
		}

		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;

			ViewHolder holder = null;
			// A new row and holder are built only when no recycled view is offered; otherwise the
			// holder stored on convertView is reused.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.friend_list_item, null);
				holder = new ViewHolder();

				holder.leftLayout = (RelativeLayout) view
						.findViewById(R.id.myprofile_friend_left_image);
				holder.rightLayout = (RelativeLayout) view
						.findViewById(R.id.myprofile_friend_right_content);
				holder.logo = (URLImageView) holder.leftLayout
						.findViewById(R.id.message_left_urlimage);
				holder.name = (TextView) holder.rightLayout
						.findViewById(R.id.friend_name_textView);
				holder.description = (TextView) holder.rightLayout
						.findViewById(R.id.friend_user_description_textView);
				holder.location = (TextView) holder.rightLayout
						.findViewById(R.id.friend_loc_textView);

				holder.alpha = (TextView) view.findViewById(R.id.alpha);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			final Object json = mList[position];

			String name = JsonHelper.getStrForKey(json, "nick", "");
			// When MiliApplication.isXiaoMiOne() returns true, the plain nick is shown; otherwise
			// the "nick_x" JSON is rendered as rich text into the same TextView.
			if (MiliApplication.isXiaoMiOne())
				holder.name.setText(name);
			else {
				Object richjson = JsonHelper.getJsonForKey(json, "nick_x");
				RichTextUtils.bindTextViewWithRichJson(holder.name, richjson);
			}

			// Missing fields default to empty strings, so a user with only a career shows "
			// career" with two leading spaces.
			String residentStr = JsonHelper.getStrForKey(json, "resident", "")
					+ " "
					+ JsonHelper.getStrForKey(json, "organization", "")
					+ " "
					+ JsonHelper.getStrForKey(json, "career", "");
			holder.description.setText(residentStr);

			String cityStr = JsonHelper.getStrForKey(json, "city", "");
			holder.location.setText(cityStr);

			String alpha = JsonHelper.getStrForKey(json, "alpha", "");
			holder.alpha.setText(alpha);
			// picType and picURL are scratch fields overwritten on every bind; picType selects the
			// placeholder from defaultPicPath.
			picType = JsonHelper.getIntForKey(json, "gender", 0);
			picURL = JsonHelper.getStrForKey(json, "logo", "");
			holder.logo.setUrlWithType(picURL, 1);

			// 设置默认头像图片
			Bitmap bitmap = ((BitmapDrawable) context.getResources()
					.getDrawable(defaultPicPath[picType])).getBitmap();
			holder.logo.setPlaceholder(bitmap);
			// A new listener is attached on each bind, so a recycled row opens the profile of the
			// user it now shows, captured in the final json.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toPerson(json);
				}
			});

			// 设置字母索引：只在每个字母分组的第一条数据上显示
			holder.alpha.setVisibility(View.GONE);
			// The header was hidden just above because recycled rows may carry a visible one; it
			// is shown only at a group's start row, e.g. rows 0 and 2 in the A/B example.
			for (Integer value : mIndexer.values()) {
				if (value == position) {
					holder.alpha.setVisibility(View.VISIBLE);
					break;
				}
			}
			return view;
		}

		private int picType;
		private String picURL;

		/**
		 * Opens ProfileActivity for the row's "user_id", passing 0 when the field is missing.
		 */
		private void toPerson(Object json) {
			Intent intent = new Intent();
			intent.putExtra("user_id", JsonHelper.getLongForKey(json,
					"user_id", 0L));
			intent.setClass(context, ProfileActivity.class);
			context.startActivity(intent);
		}

	}

	/**
	 * A "type" of "follow" selects the follow title, empty-state art and analytics event; any
	 * other value, including null, selects the fans wording.
	 */
	protected void initTitleBar() {
		TitleBar titleBar = new TitleBar(this, findViewById(R.id.title_bar));

		String type = getIntent().getExtras().getString("type");
		// 关注
		if (type != null && type.equals("follow")) {
			titleBar.setCenterText("关注");
			empty_icon
					.setImageResource(R.drawable.mili_profile_follow_empty);
			empty_text.setText("你还没有关注任何人");
			MobclickAgent.onEvent(MyProfileFriendListActivity.this,
					"follow_pv");
		}
		// 粉丝
		else {
			titleBar.setCenterText("粉丝");
			empty_icon
					.setImageResource(R.drawable.mili_profile_friend_follow_empty);
			empty_text.setText("还没有人关注你哟");
			MobclickAgent.onEvent(MyProfileFriendListActivity.this,
					"fans_pv");
		}
		titleBar.setLeftButtonBack(R.drawable.system_btn_back);
		// The search icon is shown only on the logged-in account's own list, and
		// onRightButtonClick checks the uid again, so the right button does nothing on someone
		// else's list.
		final long uid = getIntent().getExtras().getLong("user_id");
		if (uid == Global.getSharedInstance().getAccount().getUid()) {
			titleBar.setRightButtonBack(R.drawable.mili_contact_search_icon);
		}
		titleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent motionEvent) {

			}

			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onRightButtonClick() {
				if (uid == Global.getSharedInstance().getAccount()
						.getUid()) {
					startActivity(new Intent(
							MyProfileFriendListActivity.this,
							MyProfileFindFriendsListActivity.class));
				}

			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_friend_list);

		friend_list_container = (RelativeLayout) findViewById(R.id.friend_list_container);
		empty_bkg = (RelativeLayout) findViewById(R.id.empty);
		empty_icon = (ImageView) empty_bkg.findViewById(R.id.empty_icon);
		empty_text = (TextView) empty_bkg.findViewById(R.id.empty_text);

		// initTitleBar writes into empty_icon and empty_text, so it must come after these lookups.
		initTitleBar();
		Bundle bundle = getIntent().getExtras();
		// The widget is keyed by the same extras the title bar reads, with "type" stored in sid1.
		WIDGET_UID uid = new WIDGET_UID();
		uid.sid1 = bundle.getString("type");
		uid.uid = bundle.getLong("user_id");
		model = (SimpleList) Global.getSharedInstance().manager.create_widget(
				"model.MyProfileFriendList", uid);
		// onStop removes this registration and onRestart adds it back.
		model.add_listener(this);

		mListView = (ListView) findViewById(R.id.listView);
		mEditText = (EditText) findViewById(R.id.search_text);
		mLetterListView = (LetterListView) findViewById(R.id.letterListView);
		mLetterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		// mIndexer must exist before any ListAdapter is built, since the constructor clears and
		// fills it.
		mIndexer = new HashMap<String, Integer>();
		mEditText
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						if (model != null) {
							// The query and each nick are both lowercased with the default locale
							// and matched by prefix, so "Al" matches "alice" but not "sally".
							String content = mEditText.getText().toString()
									.toLowerCase(Locale.getDefault());
							// A blank or whitespace-only query restores the full grouped list from
							// model.list.
							if (content.trim().length() == 0) {
								mListView.setAdapter(new ListAdapter(
										MyProfileFriendListActivity.this,
										model.list));
								return;
							}

							Object json = null;
							// Groups are scanned in order and the scan returns at the first group
							// with any matching nick; when no nick matches, no adapter is set and
							// the current rows stay.
							for (int i = 0; i < model.list.length; ++i) {
								List<Object> searchFriendsList = new ArrayList<Object>();
								String tag = JsonHelper.getKeyForIndex(
										model.list[i], 0);
								Object ar = JsonHelper.getJsonForKey(
										model.list[i], tag);

								for (int j = 0; j < JsonHelper
										.getCount(ar); ++j) {
									json = JsonHelper.getJsonForIndex(ar, j);
									String name = JsonHelper.getStrForKey(
											json, "nick", "");

									if (name.toLowerCase(Locale.getDefault())
											.startsWith(content)) {
										searchFriendsList.add(json);
									}
								}

								if (searchFriendsList.size() > 0) {

									// sub is filled with the matches as an array and stored under
									// the group's tag in subResult, the same shape as one element
									// of model.list, so ListAdapter flattens it like the full
									// data.
									Object subResult = JsonHelper.createJson(false);

									Object sub = JsonHelper.createJson(true);
									for (int k = 0; k < searchFriendsList
											.size(); ++k) {
										JsonHelper.addObjectToArray(
												searchFriendsList.get(k), sub);
									}
									JsonHelper.setJsonForKey(subResult, tag, sub);
									mListView
											.setAdapter(new ListAdapter(
													MyProfileFriendListActivity.this,
													new Object[] { subResult }));
									return;
								}

							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (model != null) {
			// Asks for fresh data on each resume, tagged with this activity's hashCode; results
			// are handled in widgetCallback.
			model.refresh(hashCode());
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (model != null) {
			// onRestart runs before onResume, so the listener removed in onStop is back before the
			// refresh is requested.
			model.add_listener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (model != null) {
			model.remove_listener(this);
		}
	}

	@Override
	public void widgetCallback(Widget w, int id, int param2, String info_s,
			Object[] params) {

		switch (id) {
		case 0: {
			// The empty placeholder replaces the list when model.list is null or empty; the
			// adapter is rebuilt either way so mIndexer and the letter bar match the new data.
			if (model.list != null && model.list.length > 0) {
				friend_list_container.setVisibility(View.VISIBLE);
				empty_bkg.setVisibility(View.GONE);
			} else {
				friend_list_container.setVisibility(View.GONE);
				empty_bkg.setVisibility(View.VISIBLE);
			}
			mListView.setAdapter(new ListAdapter(
					MyProfileFriendListActivity.this, model.list));
		}
			break;

		}
	}

	/**
	 * Scrolls to the first row of the touched letter's group; a letter with no mIndexer entry,
	 * such as the trailing empty one or an empty group, is ignored.
	 */
	private class LetterListViewListener implements
			LetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(String s) {

			if (mIndexer.get(s) != null) {
				int position = mIndexer.get(s);
				mListView.setSelection(position);
			}
		}

	}
}

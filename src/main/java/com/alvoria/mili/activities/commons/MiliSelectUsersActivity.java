/*
 * Shows a list of users grouped into titled sections, lets the user tick several of them, and
 * returns the ticked user objects to the calling activity. Section data comes from an AtList
 * model: once the model reports data, the adapter flattens the sections into one array. Every
 * selection, search hit and bottom avatar refers to a user by its index in that flat array. An
 * alphabet bar jumps to section starts, typed text filters the list by each user's search_py
 * field, and each ticked user gets an avatar in a horizontal strip at the bottom. Confirming saves
 * up to the first three ticked users to shared preferences under the same key that onCreate reads
 * back as the previous selection.
 */
package com.alvoria.mili.activities.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.TitleBar.TitleBarButtonClickListener;
import com.alvoria.mili.view.TitleBar.TitleMotionEvent;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.view.AlphabetIndexerBar;
import com.alvoria.view.AlphabetIndexerBar.OnIndexerChangedListener;
import com.alvoria.view.PinnedHeaderListView;
import com.alvoria.view.PinnedHeaderListView.PinnedHeaderAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import model.AtList;
import model.Global;
import model.Widget;
import model.WidgetListener;

/**
 * Acts as the model's listener, the list's click handler and the search box's text watcher, so all
 * three feed the same selection and search state held in its fields.
 */
public class MiliSelectUsersActivity extends MiliBaseActivity implements
		WidgetListener, OnItemClickListener, TextWatcher {
	/**
	 * Intent extra key under which onConfirmClicked returns the list of chosen user objects.
	 */
	public static final String RESULT_EXTRA_S_USERS = "USERS";

	/**
	 * Static so that luanchForResult can hand the caller's object to the new instance; onCreate
	 * passes it on to the model, and each launch overwrites it.
	 */
	private static Object usrObject;
	AtList mModelAtList;
	Object mPlaintArray = null;
	/**
	 * Selected users as indices into the flat array, in the order they were ticked; list rows,
	 * bottom avatars and the confirm result all read it.
	 */
	private ArrayList<Integer> mSelectedUserIndexArrayList = new ArrayList<Integer>();
	/**
	 * Flat-array indices of the users matching the current search, in flat order; while searching,
	 * list position p maps to index get(p).
	 */
	private ArrayList<Integer> mSearchResultIndexArrayList = new ArrayList<Integer>();

	private PinnedHeaderListView mPinnedHeaderListView = null;
	private View mPinnedHeaderView = null;
	private UserAdapter mAdapter = null;
	private AlphabetIndexerBar mAlphaSectionBar = null;

	private LinearLayout mSelectedAvatarLayout = null;
	private HorizontalScrollView mBottomScrollView = null;
	private EditText mSearchEditText = null;

	private TitleBar mTitleBar;
	/**
	 * True while the search box holds non-blank text; it switches the adapter between the search
	 * hits and the full sectioned list.
	 */
	boolean bSearching = false;

	/**
	 * Starts the picker with request code 107 and a slide-up animation. The object is stored after
	 * the start call; the new activity's onCreate runs later on the main thread and reads it
	 * there.
	 */
	public static void luanchForResult(Activity context, Object obj) {
		Intent intent = new Intent();
		intent.setClass(context, MiliSelectUsersActivity.class);
		context.startActivityForResult(intent, 107);
		context.overridePendingTransition(R.anim.slide_in_from_bottom,
				R.anim.slide_fadeout);
		usrObject = obj;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		// The model is created by class name through the shared manager, and it receives the user
		// object and the previously saved selection before this activity registers as its
		// listener.
		mModelAtList = (AtList) Global.getSharedInstance().manager
				.create_widget("model.AtList", null);
		System.out.println("usrobject = " + usrObject);
		// Reads the selection saved by the last confirm, falling back to an empty JSON array when
		// none was stored.
		selectObject = JsonHelper.parse(getSharedPreferences("mili",
				Context.MODE_PRIVATE).getString("atlist", "[]"));
		System.out.println("mili select = " + JsonHelper.toString(selectObject));
		this.mModelAtList.setUsrObject(usrObject);
		this.mModelAtList.setSelectObject(selectObject);
		this.mModelAtList.add_listener(this);
		initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters before releasing, so the model stops calling back into an activity that is
		// going away; the field is then nulled.
		this.mModelAtList.remove_listener(this);
		this.mModelAtList.release();
		this.mModelAtList = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 第一次进入该界面的时候手动刷新。
		if (this.mModelAtList.getData() == null) {
			this.refresh();
		}
	}

	/**
	 * Asks the model to reload, tagging the request with this activity's hash code; results arrive
	 * later through widgetCallback.
	 */
	private void refresh() {
		this.mModelAtList.refresh(hashCode());
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the reverse of the launch animation, sliding the screen back out downward.
		overridePendingTransition(R.anim.slide_fadein,
				R.anim.slide_out_to_bottom);

	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);

		mPinnedHeaderListView = (PinnedHeaderListView) this
				.findViewById(R.id.list);
		mPinnedHeaderView = inflater.inflate(R.layout.section_header_defalut,
				mPinnedHeaderListView, false);
		mPinnedHeaderListView.setPinnedHeaderView(mPinnedHeaderView);
		mAdapter = new UserAdapter(getApplicationContext());
		mPinnedHeaderListView.setAdapter(mAdapter);
		mPinnedHeaderListView.setOnScrollListener(mAdapter);

		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		initTitleBar();

		mAlphaSectionBar = (AlphabetIndexerBar) findViewById(R.id.section_bar);
		mAlphaSectionBar
				.setOnIndexerChangedListener(new OnIndexerChangedListener() {
					@Override
					public void onIndexerChanged(String str) {
						KXLog.w("sectionbar",
								"onIndexerChanged>> %s", str);
						// A null letter is ignored and a blank one scrolls to the top. Any other
						// letter is matched against section titles, ignoring case, and the list
						// moves only when a matching section is found.
						if (str != null) {
							int result = -1;
							if (str.equals(" ")) {
								mPinnedHeaderListView.setSelection(0);
							} else {

								Object[] sectionTitles = mAdapter.getSections();
								if (sectionTitles != null
										&& sectionTitles.length != 0) {

									// A "#" press jumps to the start of the last section. Example:
									// titles [A, B, #] with starts [0, 2, 5] give section 2 and
									// position 5.
									if (("#").equalsIgnoreCase(str)) {
										int section = sectionTitles.length - 1;
										result = mAdapter
												.getPositionForSection(section);
									} else if (("#")
											.equalsIgnoreCase((String) sectionTitles[sectionTitles.length - 1])) {
										// 除去最后一个以外进行搜索
										for (int i = sectionTitles.length - 2; i >= 0; --i) {
											if (str.equalsIgnoreCase(sectionTitles[i]
													.toString())) {
												// 当前位置应该是第一个
												result = mAdapter
														.getPositionForSection(i);
												break;
											}
										}
									} else {
										// Without a trailing "#" section, every title is compared,
										// from the last one to the first.
										for (int i = sectionTitles.length - 1; i >= 0; --i) {
											if (str.equalsIgnoreCase(sectionTitles[i]
													.toString())) {
												result = mAdapter
														.getPositionForSection(i);
												KXLog.w(
														"$$$ seach result>> section=%d, position=%d",
														i, result);
												break;
											}
										}
									}
									// result stays -1 when no title matches, so pressing a letter
									// that has no users leaves the list where it is.
									if (result >= 0) {
										mPinnedHeaderListView
												.setSelection(result);
									}

								}
							}
						}
					}
				});

		mPinnedHeaderListView.setOnItemClickListener(this);

		Object friendlist = this.mModelAtList.getData();
		// Shows whatever data the model already holds; fresh data reaches the adapter later
		// through widgetCallback after the refresh below.
		mAdapter.setSectionableData(JsonHelper.getJsonForKey(friendlist,
				"list"));
		// 底端显示
		mSelectedAvatarLayout = (LinearLayout) findViewById(R.id.selected_avatar_layout);
		mBottomScrollView = (HorizontalScrollView) findViewById(R.id.bottom_scrollview);
		mSearchEditText = (EditText) findViewById(R.id.search_input);
		mSearchEditText.addTextChangedListener(this);

		this.refresh();
	}
	
	private Object selectObject;

	private void initTitleBar() {
		mTitleBar.setCenterText(R.string.title_select_user);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);

		mTitleBar.setRightButtonText(R.string.title_action_refresh);
		// The right button is given text but hidden, and its click handler does nothing.
		mTitleBar.hideRight();

		mTitleBar
				.setTitleBarButtonClickListener(new TitleBarButtonClickListener() {

					@Override
					public void onRightButtonClick() {
					}

					@Override
					public void onLeftButtonClick() {
						// Back returns RESULT_CANCELED with no intent, so the caller gets no user
						// list.
						setResult(RESULT_CANCELED);
						finish();
					}

					@Override
					public void clickCallBack(View view,
							TitleMotionEvent motionEvent) {
					}
				});
	}

	@Override
	public void widgetCallback(Widget widget, int type, int code,
			String errMsg, Object[] params) {
		// Only callback type 0 reloads the list from the model's "list" entry; other types and the
		// error message are ignored.
		if (type == 0) {
			Object friendlist = this.mModelAtList.getData();
			mAdapter.setSectionableData(JsonHelper.getJsonForKey(friendlist,
					"list"));
		}
	}

	/**
	 * Adapter over the section data. It builds the flat user array and the table of section
	 * starts, and it also serves the alphabet indexer, the pinned header and scroll events.
	 */
	private class UserAdapter extends BaseAdapter implements SectionIndexer,
			PinnedHeaderAdapter, OnScrollListener {
		LayoutInflater mInflater = null;
		Object mSectionableData = null;
		ArrayList<String> mSectionTitleArray = null;
		/**
		 * Flat-array position where each section begins, in ascending order; getSectionForPosition
		 * binary-searches it.
		 */
		Integer[] mSectionPositions = null;

		public UserAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			computeSectionIndexer();
		}

		/**
		 * Rebuilds the flat array and the section tables from mSectionableData. Each section entry
		 * is read as an object whose first key is the title and whose value is that section's user
		 * array. Example: section A with 2 users and section B with 3 give starts [0, 2] and a
		 * flat array of 5 users.
		 */
		private void computeSectionIndexer() {

			// Writes the activity's flat array, so selection and search indices taken before a
			// reload then refer to the rebuilt array.
			mPlaintArray = JsonHelper.createJson(true);
			mSectionTitleArray = new ArrayList<String>();
			ArrayList<Integer> sectionPositionArray = new ArrayList<Integer>();

			int sectionCount = JsonHelper.getCount(this.mSectionableData);
			for (int i = 0; i < sectionCount; ++i) {
				// The start is recorded before this section's users are appended, so it equals the
				// number of users in all earlier sections.
				sectionPositionArray.add(JsonHelper.getCount(mPlaintArray));

				Object jsonForSection = JsonHelper.getJsonForIndex(
						this.mSectionableData, i);
				String section = JsonHelper.getKeyForIndex(jsonForSection, 0);
				if (section != null) {
					Object friendsOfSection = JsonHelper.getJsonForKey(
							jsonForSection, section);
					mSectionTitleArray.add(section);

					int count = JsonHelper.getCount(friendsOfSection);
					for (int j = 0; j < count; ++j) {
						Object json = JsonHelper.getJsonForIndex(
								friendsOfSection, j);
						JsonHelper.addObjectToArray(json, mPlaintArray);
					}
				}
			}

			mSectionPositions = new Integer[sectionPositionArray.size()];
			sectionPositionArray.toArray(mSectionPositions);

		}

		@Override
		public int getCount() {
			// While searching, the list shows only the hits; otherwise every flattened user is a
			// row.
			return bSearching ? mSearchResultIndexArrayList.size()
					: JsonHelper.getCount(mPlaintArray);
		}

		@Override
		public Object getItem(int position) {
			return JsonHelper.getJsonForIndex(mPlaintArray, bSearching
					? mSearchResultIndexArrayList.get(position) : position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// offectPosition stays 0 while searching, so cellForRowAt receives the list position
			// itself; otherwise it receives the row's index within its section. Example: with
			// starts [0, 2], position 3 gives section 1, offset 2 and in-section row 1, while
			// realIndex stays 3.
			int realIndex = 0, section = 0, offectPosition = 0;
			if (bSearching) {
				realIndex = mSearchResultIndexArrayList.get(position);
			} else {
				section = getSectionForPosition(position);
				offectPosition = getPositionForSection(section);
				realIndex = position;
			}

			return cellForRowAt(position - offectPosition, section, realIndex,
					convertView, parent);
		}

		/**
		 * Outside search, the user is read from the section data by section and in-section row.
		 * During search, position is the list position and is mapped through the hit list. Views
		 * are reused through an AtUserViewHolder stored as the view's tag.
		 */
		public View cellForRowAt(int position, int section, int realIndex,
				View convertView, ViewGroup parent) {
			Object userObject;
			String sections = "";
			if (bSearching) {
				int searchIndex = mSearchResultIndexArrayList.get(position);
				userObject = JsonHelper.getJsonForIndex(mPlaintArray,
						searchIndex);
			} else {
				Object jsonForSection = JsonHelper.getJsonForIndex(
						this.mSectionableData, section);
				sections = JsonHelper.getKeyForIndex(jsonForSection, 0);
				Object friendsOfSection = JsonHelper.getJsonForKey(
						jsonForSection, sections);
				userObject = JsonHelper.getJsonForIndex(friendsOfSection,
						position);

			}

			String userName = JsonHelper.getStrForKey(userObject, "nick", "");
			AtUserViewHolder holder;
			if (convertView == null) {
				convertView = this.mInflater
						.inflate(R.layout.item_select_user, null);
				holder = new AtUserViewHolder();
				holder.sectionTextView = (TextView) convertView
						.findViewById(R.id.section_header);
				holder.diverView = convertView.findViewById(R.id.divider_line);
				holder.radionBtn = convertView.findViewById(R.id.radio_btn);
				holder.logoImageView = (URLImageView) convertView
						.findViewById(R.id.logo_image);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.name_textview);

				convertView.setTag(holder);
			} else {
				holder = (AtUserViewHolder) convertView.getTag();
			}

			// Only the first row of each section shows the section title, in place of the divider;
			// search results show no titles.
			if (position == 0 && !bSearching) {
				holder.sectionTextView.setText(sections);
				holder.sectionTextView.setVisibility(View.VISIBLE);
				holder.diverView.setVisibility(View.GONE);
			} else {
				holder.sectionTextView.setVisibility(View.GONE);
				holder.diverView.setVisibility(View.VISIBLE);
			}

			// The tick is derived from the flat index, so a recycled view never keeps the tick of
			// the row it showed before.
			boolean isSelected = mSelectedUserIndexArrayList
					.contains(realIndex);
			holder.radionBtn.setSelected(isSelected);
			holder.nameTextView.setText(userName);

			String avatar = JsonHelper.getStrForKey(userObject, "logo", "");
			holder.logoImageView.setUrlWithType(avatar, 1);
			return convertView;

		}

		private class AtUserViewHolder {
			TextView sectionTextView;
			View diverView, radionBtn;
			URLImageView logoImageView;
			TextView nameTextView;
		}

		@Override
		public Object[] getSections() {
			KXLog.w("^^^^^^^^ sections>>%s", this.mSectionTitleArray);
			return this.mSectionTitleArray.toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			// Out-of-range sections give -1, which getPinnedHeaderState treats as having no next
			// section.
			return (section >= 0 && section < mSectionPositions.length) ? mSectionPositions[section]
					: -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			int i = -1;
			if ((position >= 0) && (mPlaintArray != null)
					&& (position < JsonHelper.getCount(mPlaintArray))) {
				// A miss returns -(insertion point) - 1, so -i - 2 is the section whose start lies
				// just before position. Example: with starts [0, 2], position 3 gives -3 and then
				// section 1, while position 2 hits section 1 directly.
				i = Arrays.binarySearch(mSectionPositions, position);
				if (i < 0) {
					i = -i - 2;
				}
			}
			return i;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			if (header != null) {
				int section = getSectionForPosition(position);
				TextView headerTextView = (TextView) header;
				if ((mSectionTitleArray != null) && (section >= 0)
						&& (section < mSectionTitleArray.size())) {
					headerTextView.setText(mSectionTitleArray.get(section));
				} else {
					headerTextView.setText("");
				}
			}
		}

		@Override
		public int getPinnedHeaderState(int position) {
			// 0: header gone, 1: header visible, 2: header pushed up
			if (bSearching) {
				return 0;
			} else {
				if (position < 0 || mSectionTitleArray == null
						|| mSectionTitleArray.size() == 0) {
					return 0;
				}
				// Looks up where the following section starts; for the last section that lookup
				// gives -1.
				int section = getSectionForPosition(position) + 1;
				int nextSectionPosition = getPositionForSection(section);

				// State 2 is returned for the last row of a section, so the next header can push
				// the pinned one up. Example: with starts [0, 2], position 1 is followed by a
				// section start at 2 and gives 2, while position 0 gives 1.
				return (nextSectionPosition != -1)
						&& (position == nextSectionPosition - 1) ? 2
						: 1;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if ((view != null) && (view instanceof PinnedHeaderListView)) {
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Hides the keyboard as soon as the user drags the list.
			if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				AppUtils.hideInputMethod(MiliSelectUsersActivity.this);
			}

		}

		/**
		 * Replaces the section data, rebuilds the flat array and tables, then redraws;
		 * computeSectionIndexer must run first because getCount and getView read its results.
		 */
		public void setSectionableData(Object data) {
			JsonHelper.toString("data = " + data);
			mSectionableData = data;
			computeSectionIndexer();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mPinnedHeaderListView) {
			View radioBtn = view.findViewById(R.id.radio_btn);
			// The row's own tick view drives the toggle; cellForRowAt set it from
			// mSelectedUserIndexArrayList.
			if (radioBtn.isSelected()) {
				radioBtn.setSelected(false);
				// Outside search the list position is already the flat index, because the flat
				// array holds the users in list order; during search it is mapped through the hit
				// list.
				int removeIndex = bSearching ? mSearchResultIndexArrayList
						.get(position) : position;
				removeSectectedAvatar(removeIndex);
			} else {
				radioBtn.setSelected(true);
				int addIndex = bSearching ? mSearchResultIndexArrayList
						.get(position) : position;
				addSelectedAvatar(addIndex);
			}
		}
	}

	protected void removeSectectedAvatar(Integer index) {
		// index is an Integer, so ArrayList.remove removes the matching value rather than the
		// element at that position.
		mSelectedUserIndexArrayList.remove(index);
		// Finds the bottom avatar by the id that addSelectedAvatar gave it.
		int viewId = createIdOfItemView(index);
		View convertView = mSelectedAvatarLayout.findViewById(viewId);
		mSelectedAvatarLayout.removeView(convertView);

		// Drops any scroll still pending from an earlier add.
		mBottomScrollView.removeCallbacks(delayScrollTask);

	}

	protected void addSelectedAvatar(Integer index) {
		mSelectedUserIndexArrayList.add(index);

		View itemLayout = getSelectedAvatarView(null, index);
		int viewId = createIdOfItemView(index);
		itemLayout.setId(viewId);

		int childCount = mSelectedAvatarLayout.getChildCount();
		// Inserts before the strip's last child so that child stays at the end; on an empty strip
		// the index is -1, which ViewGroup.addView treats as an append.
		mSelectedAvatarLayout.addView(itemLayout, childCount - 1);

		// Scrolls to the right end after 300 ms, once the new avatar has been laid out, so that it
		// comes into view.
		mBottomScrollView.postDelayed(delayScrollTask, 300);
	}

	protected Runnable delayScrollTask = new Runnable() {
		@Override
		public void run() {
			mBottomScrollView.fullScroll(View.FOCUS_RIGHT);
		}
	};

	/**
	 * View id of a bottom avatar, derived from its flat index so that removal can find it; flat
	 * index 5 gives id 105.
	 */
	protected int createIdOfItemView(int index) {
		return index + 100;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Lower-casing with a fixed English locale keeps the match independent of the device
		// language; blank input ends search mode.
		String query = s.toString().trim().toLowerCase(Locale.ENGLISH);
		mSearchResultIndexArrayList.clear();
		if (TextUtils.isEmpty(query)) {
			bSearching = false;
		} else {
			bSearching = true;
			int count = JsonHelper.getCount(this.mPlaintArray);
			for (int i = 0; i < count; ++i) {
				Object jsonForIndex = JsonHelper.getJsonForIndex(mPlaintArray,
						i);
				String search_py = JsonHelper.getStrForKey(jsonForIndex,
						"search_py", "");
				// A user matches when the query appears anywhere in its search_py value; a user
				// without that key is read as an empty string and matches nothing.
				if (search_py.toLowerCase(Locale.ENGLISH).contains(query)) {
					mSearchResultIndexArrayList.add(i);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void onConfirmClicked(View view) {
		int size = mSelectedUserIndexArrayList.size();
		ArrayList<Object> userArray = new ArrayList<Object>(
				mSelectedUserIndexArrayList.size());
		
		Object json = JsonHelper.parse("[]");
		for (int i = 0; i < size; ++i) {
			int index = mSelectedUserIndexArrayList.get(i);
			Object jiObject = JsonHelper.getJsonForIndex(mPlaintArray,
					index);
			userArray.add(jiObject);
			// Only the first three ticked users go into the saved array, while the returned list
			// holds all of them in the order they were ticked.
			if (userArray.size() <= 3) {
				JsonHelper.addObjectToArray(jiObject, json);
			}
		}
		
		System.out.println("select usr = " + JsonHelper.toString(json));
		// Saved under the preferences name and key that onCreate reads into selectObject on the
		// next launch.
		this.getSharedPreferences("mili",
				Context.MODE_PRIVATE).edit().putString("atlist", JsonHelper.toString(json)).commit();

		Intent intent = new Intent();
		// The list of user objects is returned as a Serializable extra under RESULT_EXTRA_S_USERS.
		intent.putExtra(RESULT_EXTRA_S_USERS, userArray);
		
		setResult(RESULT_OK, intent);
		finish();
	}

	private View getSelectedAvatarView(View convertView, int i) {
		int index = i;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.item_bottom_user,
					null);
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds the flat index set below, so tapping an avatar unticks that
					// user.
					int index = (Integer) v.getTag();
					removeSectectedAvatar(index);

					// Redraws the list so that the row's tick, derived from
					// mSelectedUserIndexArrayList, is cleared too.
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		Object jsonForIndex = JsonHelper.getJsonForIndex(mPlaintArray,
				index);
		
		URLImageView imageView = (URLImageView) convertView
				.findViewById(R.id.logo_image);
		String avatar = JsonHelper.getStrForKey(jsonForIndex,
				"logo", "");
		imageView.setUrlWithType(avatar, 1);
		
		convertView.setTag(index);
		return convertView;
	}

}

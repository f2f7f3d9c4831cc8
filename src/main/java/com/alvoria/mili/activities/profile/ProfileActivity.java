/*
 * Shows a user's profile page, either the signed-in user's own or another user's, driven by a
 * shared Profile widget fetched again on each resume. onResume asks the widget manager for the
 * widget, starts a refresh tagged with this activity's hashCode and listens. Each successful
 * callback runs reloadData, which raises privacy or ban dialogs and rebuilds three areas: the
 * bottom command pad, the top logo pager (LogoController) and the tab content pager
 * (ContentController). onPause cancels that refresh and listener and onDestroy releases the
 * widget. Other people's profiles also get follow, message and blacklist actions.
 */
package com.alvoria.mili.activities.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.JournalAccountActivity;
import com.alvoria.mili.activities.MiliBaseFragmentActivity;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.chat.chatting.DotView;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.BaiduMapImageGetter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.PreferenceUtil;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.BlurImageView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;

import model.DiscoveryList;
import model.Global;
import model.Profile;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import operation.StaticOperationHelper;

public class ProfileActivity extends MiliBaseFragmentActivity implements
		WidgetListener, View.OnClickListener {

	/**
	 * Preference key whose stored boolean decides whether the same-city friend banner may appear
	 * on one's own profile; it defaults to true and is set to false when the banner is closed.
	 */
	public static final String KEY_PROFILE_SHOW_RECOMMEND = "g_profile_show_recommend";

	/**
	 * True while one of the ban or privacy dialogs from reloadData is open, so repeated reloads do
	 * not stack more dialogs; each dialog button resets it.
	 */
	boolean showAlert;
	/**
	 * Profile owner, read from the launch intent; comparing it with the account uid decides
	 * own-profile versus other-profile layout throughout.
	 */
	long user_id;
	protected int gender = 0;
	protected TitleBar mTitleBar;
	protected ImageView userHeadimage;
	Profile profile;
	/**
	 * Bottom action bar; it is created on first need in showCommandPad and stays null when
	 * MiliApplication.hasSmartBar() is true.
	 */
	View commandPad;

	private DotView indicatorLogo;

	private ScrollView svBody;
	private ProfileGuideManager guideManager;
	private ViewPager vpLogo;
	private ViewPager vpContent;
	LogoController logoController;
	ContentController contentController;

	/**
	 * Adapter and page listener for the content pager. For one's own profile it has one page, an
	 * InfoFragment. For others it has four: positions 0 to 2 are ItemsFragments and position 3 is
	 * an InfoFragment. After every selection or item change it resizes the pager to the active
	 * fragment's measured height.
	 */
	private class ContentController extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener, IItemsFragmentEventListener {
		private boolean isMe;

		public ContentController(boolean isMe) {
			super(getSupportFragmentManager());
			this.isMe = isMe;
		}

		/**
		 * Item type passed to each ItemsFragment, indexed by page position, so page 1 receives
		 * type 1.
		 */
		private int[] types = { 0, 1, 2 };

		@Override
		public Fragment getItem(int position) {
			Fragment result;
			// The last page is the info page, so for others position 3 of 4 becomes an
			// InfoFragment, and for oneself the only page, position 0, does too.
			if (isMe || position == this.getCount() - 1) {
				InfoFragment fragment = new InfoFragment();
				fragment.bindData(profile);
				Bundle mBundle = new Bundle();
				mBundle.putLong("user_id", user_id);
				mBundle.putBoolean("isMe", isMe);
				fragment.setArguments(mBundle);
				fragment.mListener = this;

				result = fragment;
			} else {
				ItemsFragment fragment = new ItemsFragment();
				fragment.mListener = this;
				Bundle mBundle = new Bundle();
				mBundle.putLong("user_id", user_id);
				mBundle.putInt("type", types[position]);
				fragment.setArguments(mBundle);
				result = fragment;

				// The pager is resized to the new fragment's measured height as soon as it is
				// created; resetViewPagerHeight raises any small value to the minimum height.
				resetViewPagerHeight(fragment.getMeasuredHeight());
			}
			return result;
		}

		/**
		 * Overrides the adapter method only to resize the pager to the visible fragment, without
		 * calling super.
		 */
		public void notifyDataSetChanged() {
			Fragment f = getActiveFragment(
					ProfileActivity.this.getSupportFragmentManager(),
					vpContent, vpContent.getCurrentItem());
			if (f instanceof ItemsFragment) {
				resetViewPagerHeight(((ItemsFragment) f).getMeasuredHeight());
			} else if (f instanceof InfoFragment) {
				resetViewPagerHeight(((InfoFragment) f).getMeasuredHeight());
			}
		};

		// Returns the number of pages
		@Override
		public int getCount() {
			// For example isMe gives 1 page and another user gives 4, matching the four tab cells
			// set up in setContentView.
			int result = isMe ? 1 : 4;
			return result;
		}

		@Override
		public void onItemChanged() {
			Fragment f = getActiveFragment(
					ProfileActivity.this.getSupportFragmentManager(),
					vpContent, vpContent.getCurrentItem());
			if (f instanceof ItemsFragment) {
				resetViewPagerHeight(((ItemsFragment) f).getMeasuredHeight());
			} else if (f instanceof InfoFragment) {
				resetViewPagerHeight(((InfoFragment) f).getMeasuredHeight());
			}
		}

		@Override
		public void onGetMore(int tabIndex) {
			switch (tabIndex) {
			case 0:
				UserItemListActivity.launch(ProfileActivity.this, "1,2,3",
						user_id, 0, "拍出");
				break;
			case 1:
				UserItemListActivity.launch(ProfileActivity.this, "4,5",
						user_id, 0, "拍入");
				break;
			case 2:
				UserItemListActivity.launch(ProfileActivity.this, "10,11",
						user_id, 0, "收藏");
				break;

			default:
				break;
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			View tabView = ((ProfileActivity) vpContent.getContext())
					.findViewById(R.id.profile_tab);
			tabView.findViewById(R.id.layout_tab_1).findViewById(R.id.imageView2)
					.setVisibility(View.VISIBLE);
			tabView.findViewById(R.id.layout_tab_2).findViewById(R.id.imageView2)
					.setVisibility(View.VISIBLE);
			tabView.findViewById(R.id.layout_tab_3).findViewById(R.id.imageView2)
					.setVisibility(View.VISIBLE);
			tabView.findViewById(R.id.layout_tab_4).findViewById(R.id.imageView2)
					.setVisibility(View.VISIBLE);
			tabView.findViewById(R.id.layout_tab_1).findViewById(R.id.imageView1)
					.setVisibility(View.INVISIBLE);
			tabView.findViewById(R.id.layout_tab_2).findViewById(R.id.imageView1)
					.setVisibility(View.INVISIBLE);
			tabView.findViewById(R.id.layout_tab_3).findViewById(R.id.imageView1)
					.setVisibility(View.INVISIBLE);
			tabView.findViewById(R.id.layout_tab_4).findViewById(R.id.imageView1)
					.setVisibility(View.INVISIBLE);
			switch (position) {
			case 0:
				tabView.findViewById(R.id.layout_tab_1).findViewById(R.id.imageView1)
						.setVisibility(View.VISIBLE);
				tabView.findViewById(R.id.layout_tab_1).findViewById(R.id.imageView2)
						.setVisibility(View.INVISIBLE);
				break;
			case 1:
				tabView.findViewById(R.id.layout_tab_2).findViewById(R.id.imageView1)
						.setVisibility(View.VISIBLE);
				tabView.findViewById(R.id.layout_tab_2).findViewById(R.id.imageView2)
						.setVisibility(View.INVISIBLE);
				break;

			case 2:
				tabView.findViewById(R.id.layout_tab_3).findViewById(R.id.imageView1)
						.setVisibility(View.VISIBLE);
				tabView.findViewById(R.id.layout_tab_3).findViewById(R.id.imageView2)
						.setVisibility(View.INVISIBLE);
				break;
			case 3:
				tabView.findViewById(R.id.layout_tab_4).findViewById(R.id.imageView1)
						.setVisibility(View.VISIBLE);
				tabView.findViewById(R.id.layout_tab_4).findViewById(R.id.imageView2)
						.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}

			Fragment f = getActiveFragment(
					ProfileActivity.this.getSupportFragmentManager(),
					vpContent, vpContent.getCurrentItem());
			if (f instanceof ItemsFragment) {
				resetViewPagerHeight(((ItemsFragment) f).getMeasuredHeight());
			} else if (f instanceof InfoFragment) {
				resetViewPagerHeight(((InfoFragment) f).getMeasuredHeight());
			}
		}

	}

	/**
	 * Looks up the fragment that FragmentPagerAdapter registered for a page. The lookup relies on
	 * the adapter's "android:switcher:<viewId>:<position>" tag format and returns null if that
	 * page has not been created yet.
	 */
	public static Fragment getActiveFragment(FragmentManager manager,
			ViewPager container, int position) {
		return manager.findFragmentByTag(makeFragmentName(container.getId(),
				position));
	}

	/**
	 * For example view id 42 and index 3 give "android:switcher:42:3".
	 */
	private static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	/**
	 * Adapter for the top pager: page 0 is the avatar card and, for other users only, page 1 is a
	 * location card with a map image. The DotView indicator is sized to the page count and follows
	 * the selected page.
	 */
	private class LogoController extends PagerAdapter implements
			ViewPager.OnPageChangeListener {

		private ArrayList<View> views = new ArrayList<View>();
		private DotView indicator;
		private URLImageView lbsLogo;
		private ImageView mapImageView;
		private View viewMap;
		private View viewAvatar;

		/**
		 * initViews runs before the indicator is initialised because getCount is views.size(),
		 * which is only known once the pages are inflated.
		 */
		public LogoController(Context context, DotView indicator) {
			initViews(context);
			this.indicator = indicator;
			indicator.init(getCount());
			indicator.setSelected(0);
		}

		private void initViews(Context context) {
			viewAvatar = View.inflate(context, R.layout.profile_user_avatar,
					null);
			views.add(viewAvatar);
			// Also stores the avatar image in the activity field so notifyDataSetChanged can
			// attach the gallery click handler to it.
			userHeadimage = (ImageView) viewAvatar
					.findViewById(R.id.user_headimage);
			View edit = viewAvatar.findViewById(R.id.profile_edit);

			boolean isMe = user_id == Global.getSharedInstance().getAccount()
					.getUid();
			edit.setVisibility(isMe ? View.VISIBLE : View.GONE);
			if (isMe) {
				// With a single page the dot indicator is hidden; for other users the map page is
				// added, so the indicator shows two dots.
				indicatorLogo.setVisibility(View.GONE);
				edit.setOnClickListener(ProfileActivity.this);
			} else {
				indicatorLogo.setVisibility(View.VISIBLE);
				// 地图
				viewMap = View.inflate(context, R.layout.profile_map_view, null);
				views.add(viewMap);
				mapImageView = (ImageView) viewMap
						.findViewById(R.id.iv_map_bg);
				lbsLogo = (URLImageView) viewMap.findViewById(R.id.lbsLogo);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The pages are kept in the views list and reused, so removing a page only detaches
			// it; instantiateItem adds the same View back.
			container.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			container.addView(v, 0);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// 在此设置查看大图
			userHeadimage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The gallery reads basic.logo_list from the profile at click time, so it
					// shows the latest loaded data.
					JSONArray arr = (JSONArray) JsonHelper.getJsonForKey(
							JsonHelper.getJsonForKey(profile.getData(),
									"basic"), "logo_list");
					MiliPictureGalleryActivity.launch(ProfileActivity.this,
							arr, 0, "com.alvoria.mili.viewphoto.logo_pics");
				}
			});
			reloadUserinfo(viewAvatar,lbsLogo);

			if (lbsLogo != null) {
				showMap(MiliApplication.getScreenWidthPixels(),
						(int) (140 * MiliApplication.getScreenDensity()),
						mapImageView);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			indicator.setSelected(position);
		}
	}

	/**
	 * Starts this screen for a user. onCreate reads both extras through getExtras(), so this path,
	 * or another that sets the same extras, is needed.
	 */
	public static void launch(Context context, long uid, int gender) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra("user_id", uid);
		intent.putExtra("gender", gender);
		context.startActivity(intent);
	}

	/**
	 * Sets the content pager height to h but never lower than the screen height minus 280 dp. For
	 * example a 1920 px screen at density 3.0 gives a floor of 1920 - 840 = 1080, so h = 600
	 * becomes 1080 and h = 1500 is kept. It then scrolls the body back to the top.
	 */
	private void resetViewPagerHeight(int h) {
		int defH = (int) (MiliApplication.getScreenHeightPixels() - 280 * MiliApplication.getScreenDensity());

		if (h < defH) {
			h = defH;
		}

		// If there are no layout params yet, new LinearLayout params are created with width -1
		// (MATCH_PARENT); otherwise the existing height is changed and a layout pass is requested.
		if (vpContent.getLayoutParams()==null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, h);
			vpContent.setLayoutParams(params);
		}else {
			vpContent.getLayoutParams().height = h;
			vpContent.requestLayout();
		}
		svBody.smoothScrollTo(0, 0);
	}

	/**
	 * Fills one tab cell with its count and label and routes its clicks, which with this activity
	 * as listener go to onClick.
	 */
	private void setTabCell(View comp, String numberText, String descText,
			View.OnClickListener listener) {
		TextView desc = (TextView) comp.findViewById(R.id.tv_desc);
		desc.setText(descText);
		TextView number = (TextView) comp.findViewById(R.id.tv_number);
		number.setText(numberText);
		comp.setOnClickListener(listener);
	}

	/**
	 * Created during construction on the main thread, so posted runnables run there and can touch
	 * views.
	 */
	private Handler imageHandler = new Handler();

	/**
	 * Shows the location map. A cached bitmap is used at once. Otherwise a fetch starts only when
	 * DiscoveryList has a coordinate, and the result is posted to the main thread; a null result
	 * leaves the image unchanged.
	 */
	private void showMap(final int width, final int height,
			final ImageView imageView) {
		Bitmap mapImage = BaiduMapImageGetter.getCachedImage();
		if (mapImage != null) {
			imageView.setImageBitmap(mapImage);
			return;
		}
		if (DiscoveryList.getHaveCoordinate()) {
			BaiduMapImageGetter.run(width, height, DiscoveryList.getLatitude(),
					DiscoveryList.getLontitude(),
					new BaiduMapImageGetter.OnCompleteListener() {
						@Override
						public void onComplete(final Bitmap mapImage) {
							if (mapImage != null) {
								imageHandler.post(new Runnable() {
									@Override
									public void run() {
										imageView.setImageBitmap(mapImage);
									}
								});
							}
						}
					});
		}
	}

	/**
	 * Click handler for the blacklist action. It asks for confirmation, then posts the blacklist
	 * request with a waiting dialog. When "ret" is 0 it broadcasts "black_friend" for this user
	 * and closes the screen; otherwise it shows the server's "error" text or a default network
	 * message in the waiting dialog.
	 */
	public void black_clicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("拉黑此人?");
		builder.setMessage("若该用户对你造成了骚扰，你可以将他拉黑。拉黑后，你们自动解除好友关系，他不能查看你的信息，也不能给你发私信。");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("拉黑此人", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without an access token the user is sent to the login prompt and no request is
				// made.
				if (Global.getSharedInstance().getAccount().getAccess_token() == null) {
					MiliApplication
							.validateLoginAndAlert(ProfileActivity.this);
				} else {
					final WaittingAlertView alert = WaittingAlertView
							.createWaittingAlertView(ProfileActivity.this);
					alert.setLoadingText("正在拉黑");
					alert.show();
					String url = "/user/blacklist_add.json?&accessToken=&user_id="
							+ user_id;
					Global.getSharedInstance().multiRequest
							.post_form(url, null, new HttpQueueListener() {

								@Override
								public void http_upload_progress(int written,
										int total, HttpParameter jobParam) {
								}

								@Override
								public void http_download_progress(
										int vlength, int len2,
										HttpParameter jobParam) {
								}

								@Override
								public void http_callback(HttpQueue sender,
										HttpResult hresult, HttpParameter param,
										int response_code) {
									// A missing "ret" reads as -100 and is handled as a failure.
									int ret = JsonHelper.getIntForKey(
											hresult.hjson, "ret", -100);
									if (ret == 0) {
										Global.getSharedInstance().manager.board_cast_message(
												null, null,
												"black_friend", 1, 0,
												user_id);
										finish();
										alert.cancel();
									} else {
										String error = JsonHelper.getStrForKey(
												hresult.hjson, "error",
												"无法连接网络，请检查网络设置后重试");
										alert.setTitle(error);
									}
								}
							}, null, 0);
				}
			}
		});
		builder.show();
		MobclickAgent.onEvent(this, "profile_other_black");
	}

	/**
	 * Shows the fill-in-profile guide on start, only when user_id is positive, reusing one guide
	 * manager per activity.
	 */
	public void checkGuide() {
		if (user_id > 0) {
			if (guideManager == null) {
				guideManager = new ProfileGuideManager();
			}
			guideManager.showWriteInfoGuide(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_profile);

		vpLogo = (ViewPager) findViewById(R.id.vp_logo);
		vpContent = (ViewPager) findViewById(R.id.vp_content);
		indicatorLogo = (DotView) findViewById(R.id.indicator_logo);
		svBody = (ScrollView) findViewById(R.id.profile_scroll_view);
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));

		// getExtras() must be non-null, which launch ensures by putting both extras.
		user_id = getIntent().getExtras().getLong("user_id");
		gender = getIntent().getExtras().getInt("gender");

		// Only views and intent values are set up here; the profile widget is first obtained in
		// onResume, which Android always calls after onCreate.
		initTitleBar();

		svBody.setFillViewport(true);

		MobclickAgent.onEvent(this, "profile_other_pv");
	}

	public TitleBar getTitleBar() {
		return mTitleBar;
	}

	/**
	 * Configures the title bar with only a back button that closes the screen; the right button is
	 * hidden and its callbacks do nothing.
	 */
	protected void initTitleBar() {
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);

		mTitleBar.hideRight();

		/**
		 * Sets title bar view callback of pressing buttons.
		 */
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void clickCallBack(View widget, TitleBar.TitleMotionEvent event) {
			}
		});
	}

	/**
	 * Shows the same-city friend banner, only on one's own profile and only while the preference
	 * allows it. A separate Profile widget is created just to read its "intracity" data and is
	 * released right after. A total above 0 shows the banner with that count; 0 or a missing value
	 * hides it. Closing it stores false so later visits skip it, and tapping it opens the
	 * suggestion list with the data's "token".
	 */
	protected void initFriendSuggest() {
		final View recommend = findViewById(R.id.recommend);
		if (user_id != Global.getSharedInstance().getAccount().getUid()) {
			recommend.setVisibility(View.GONE);
			return;
		}

		boolean show = PreferenceUtil.getPreferences().getBoolean(
				KEY_PROFILE_SHOW_RECOMMEND, true);

		if (show) {
			WIDGET_UID p = new WIDGET_UID();
			p.uid = user_id;
			model.Profile suggestProfile = (model.Profile) Global.getSharedInstance().manager
					.create_widget("model.Profile", p);

			final Object data = JsonHelper.getJsonForKey(
					suggestProfile.getData(), "intracity");
			suggestProfile.release();
			int total = JsonHelper.getIntForKey(data, "total", 0);
			if (total > 0) {
				recommend.setVisibility(View.VISIBLE);
				TextView num = (TextView) findViewById(R.id.num);
				num.setText(String.valueOf(total));

				TextView textView = (TextView) recommend
						.findViewById(R.id.textView);
				textView.setText("共找到" + total + "个同城好友");
				findViewById(R.id.close).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View closeView) {
								recommend.setVisibility(View.GONE);
								// 记录不在显示
								PreferenceUtil
										.getEditor()
										.putBoolean(
												ProfileActivity.KEY_PROFILE_SHOW_RECOMMEND,
												false).commit();
							}
						});

				recommend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(ProfileActivity.this,
								"profile_me_localfriends");
						Intent intent = new Intent();
						intent.setClass(ProfileActivity.this,
								FriendSuggestListActivity.class);
						intent.putExtra("token", JsonHelper.getStrForKey(data,
								"token", ""));
						startActivity(intent);
					}
				});
			} else {
				recommend.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Rebuilds the whole screen from the current profile data and runs after onResume and after
	 * each successful refresh. A nonzero basic.is_forbidden offers to keep browsing or leave. A
	 * relation of 3 or 4 shows a message and closes the screen when confirmed or cancelled.
	 * Because showAlert is set by whichever dialog opens first, at most one of them appears per
	 * call.
	 */
	void reloadData() {

		Object basic = JsonHelper.getJsonForKey(profile.getData(), "basic");

		int privacy = JsonHelper.getIntForKey(basic, "is_forbidden", 0);
		if (privacy != 0 && showAlert == false) {
			showAlert = true;
			new AlertDialog.Builder(this)
					.setMessage(
							"温馨提示：该用户因违反“米粒相关条例”，已被米粒君封禁，是否继续浏览？！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showAlert = false;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
									showAlert = false;
								}
							}).show();
		}

		// 隐私处理
		int relation = JsonHelper.getIntForKey(basic, "relation", -1);
		// Relation 3 and 4 give two different privacy messages, and the pronoun comes from
		// basic.gender, where 0 selects the first pronoun.
		if (showAlert == false && (relation == 3 || relation == 4)) {
			showAlert = true;
			int gender = JsonHelper.getIntForKey(basic, "gender", 0);
			String target = gender == 0 ? "他" : "她";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			switch (relation) {
			case 3:
				builder.setMessage("由于你的隐私设置,你不能查看" + target + "的主页");
				break;
			case 4:
				builder.setMessage("由于对方的隐私设置,你不能查看" + target + "的主页");
				break;
			default:
				break;
			}
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showAlert = false;
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showAlert = false;
					finish();
				}
			}).show();
		}

		// The command pad is updated first, then the top pager, then the tabs and content pager;
		// setTopView only refreshes the cards once its controller already exists.
		showCommandPad();

		setTopView();
		setContentView();
	}



	/**
	 * Fills the avatar card, the shared sign view and the title from basic. The same logo URL goes
	 * to the avatar, the blurred background and, when present, the map-page logo. The badge is the
	 * brand icon, else the talent icon, else a gender icon, with gender defaulting to 1. The
	 * rating row appears only when sended and both rating sums are nonzero.
	 */
	void reloadUserinfo(View v,URLImageView lbsLogo) {
		// The activity's hashCode is registered as the query sequence here, and onPause passes the
		// same value to cancelWithSeqs.
		QueryQueueHelper.setSeqs(new int[] { hashCode() });
		URLImageView user_headimage = (URLImageView) v
				.findViewById(R.id.user_headimage);
		Object data = profile.getData();
		Object basic = JsonHelper.getJsonForKey(data, "basic");
		user_headimage.setUrlWithType(
				JsonHelper.getStrForKey(basic, "logo", null),
				1);
		
		if (lbsLogo!=null) {
			lbsLogo.setUrlWithType(JsonHelper.getStrForKey(basic, "logo", null),
					1);
		}
		
		if (JsonHelper.getIntForKey(basic, "is_brand", 0) != 0) {
			((ImageView) v.findViewById(R.id.genderImageView))
					.setBackgroundResource(R.drawable.vendor_saler_token);
		} else if (JsonHelper.getIntForKey(basic, "is_talented", 0) != 0) {
			((ImageView) v.findViewById(R.id.genderImageView))
					.setBackgroundResource(R.drawable.talent_saler_token);
		} else {
			if (JsonHelper.getIntForKey(basic, "gender", 1) == 1) {
				((ImageView) v.findViewById(R.id.genderImageView))
						.setBackgroundResource(R.drawable.mili_profile_gender_female);
			} else {
				((ImageView) v.findViewById(R.id.genderImageView))
						.setBackgroundResource(R.drawable.mili_profile_gender_male);
			}
		}

		BlurImageView blur_logo = (BlurImageView) v.findViewById(R.id.blur_logo);
		blur_logo.setUrlWithType(
				JsonHelper.getStrForKey(basic, "logo", null),
				1);
		
		// When MiliApplication.isXiaoMiOne() is true the plain "nick" is used; otherwise the rich
		// "nick_x" JSON is rendered. The title below makes the same choice.
		if(MiliApplication.isXiaoMiOne()){
			((TextView) v.findViewById(R.id.user_name))
					.setText(JsonHelper.getStrForKey(basic, "nick", null));
		}else{
			RichTextUtils.bindTextViewWithRichJson((TextView) v.findViewById(R.id.user_name),
					JsonHelper.getJsonForKey(basic, "nick_x"));
		}
		
		((TextView) v.findViewById(R.id.user_milinumber))
				.setText(JsonHelper.getIntForKey(basic, "mili", 0) + "");

		// The first own-profile check uses basic.user_id; the later check on this screen's user_id
		// sets the final history visibility and adds the account-history click.
		if (JsonHelper.getLongForKey(basic, "user_id", 0L) == Global
				.getSharedInstance().getAccount().getUid()) {
			v.findViewById(R.id.distance).setVisibility(View.GONE);
			v.findViewById(R.id.profile_details_bg).setVisibility(View.VISIBLE);
			v.findViewById(R.id.line_vertical).setVisibility(View.VISIBLE);
			v.findViewById(R.id.history).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.distance).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.distance)).setText(JsonHelper
					.getStrForKey(basic, "distance", ""));

			v.findViewById(R.id.profile_details_bg).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.line_vertical).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.history).setVisibility(View.GONE);
		}

		if (user_id == Global.getSharedInstance().getAccount().getUid()) {
			v.findViewById(R.id.history).setVisibility(View.VISIBLE);
			v.findViewById(R.id.relativeLayout2).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ProfileActivity.this,
									JournalAccountActivity.class);
							startActivity(intent);
						}
					});
		} else {
			v.findViewById(R.id.history).setVisibility(View.GONE);
		}

		String sign = JsonHelper.getStrForKey(basic, "sign", null);
		// An empty sign gets a placeholder prompt only on one's own profile; for others it stays
		// empty and the sign view is hidden.
		if (sign == null || sign.length() == 0) {
			if (user_id == Global.getSharedInstance().getAccount().getUid()) {
				sign = "写签名，求喜欢的宝贝";
			}
		}

		((TextView) findViewById(R.id.sign)).setText(sign);
		v.findViewById(R.id.sign).setVisibility(
				(sign != null && sign.length() != 0) ? View.VISIBLE
						: View.GONE);
		/**
		 * Sets title bar center text.
		 */
		String uname = "";
		if(MiliApplication.isXiaoMiOne()){
			uname = JsonHelper.getStrForKey(basic, "nick", "");
			mTitleBar.setCenterText(uname);
		}else{
			mTitleBar.setCenterRichText(JsonHelper.getJsonForKey(basic, "nick_x"));
		}
		

		int buyer_judge_good_num = JsonHelper.getIntForKey(basic,
				"buyer_judge_good_num", 0);
		int buyer_judge_num = JsonHelper.getIntForKey(basic,
				"buyer_judge_num", 0);
		int seller_judge_good_num = JsonHelper.getIntForKey(basic,
				"seller_judge_good_num", 0);
		int seller_judge_num = JsonHelper.getIntForKey(basic,
				"seller_judge_num", 0);
		int sended = JsonHelper.getIntForKey(
				JsonHelper.getJsonForKey(data, "objects"), "sended", 0);
		if (sended != 0 && buyer_judge_good_num + seller_judge_good_num != 0
				&& buyer_judge_num + seller_judge_num != 0) {
			((TextView) v.findViewById(R.id.sended)).setText(String
					.valueOf(sended));

			// The rating is 100 times the sum of good ratings over 5 times the sum of all ratings.
			// For example 3 + 2 good over 1 + 1 total gives 100 * 5 / 10 = 50, shown as "50%";
			// 33.333 is shown as "33.3%".
			double var = 100.0 * (buyer_judge_good_num + seller_judge_good_num)
					/ ((buyer_judge_num + seller_judge_num) * 5.0);
			((TextView) v.findViewById(R.id.good)).setText(new DecimalFormat(
					"###.#").format(var) + "%");
			v.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		}
	}

	/**
	 * A no-argument overload, separate from Activity.setContentView(int) used in onCreate. It
	 * fills the tab counts, marks tab 1 selected for other users, hides tab 4 on one's own
	 * profile, and attaches a new ContentController to the content pager. A nonzero
	 * objects.privacy shows a toast that some items are hidden.
	 */
	protected void setContentView() {
		boolean isMe = user_id == Global.getSharedInstance().getAccount()
				.getUid();
		Object socialData = JsonHelper.getJsonForKey(profile.getData(),
				"objects");
		int sending = JsonHelper.getIntForKey(socialData, "sending", 0);
		int bidding = JsonHelper.getIntForKey(socialData, "bidding", 0);
		int likeBidding = JsonHelper.getIntForKey(socialData, "like_bidding_on", 0);

		if (JsonHelper.getIntForKey(socialData, "privacy", 0) != 0) {
			Toast.makeText(ProfileActivity.this,
					"该主人已将部分物品隐藏，有些物品亲是看不到的哦！", Toast.LENGTH_LONG).show();
		}


		View toolBar = findViewById(R.id.profile_tab);
		
		toolBar.findViewById(R.id.layout_tab_1)
		.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
		toolBar.findViewById(R.id.layout_tab_2)
				.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
		toolBar.findViewById(R.id.layout_tab_3)
				.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
		toolBar.findViewById(R.id.layout_tab_4)
				.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
		toolBar.findViewById(R.id.layout_tab_1)
				.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
		toolBar.findViewById(R.id.layout_tab_2)
				.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
		toolBar.findViewById(R.id.layout_tab_3)
				.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
		toolBar.findViewById(R.id.layout_tab_4)
				.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
		
		if (!isMe) {
			toolBar.findViewById(R.id.layout_tab_1)
					.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
			toolBar.findViewById(R.id.layout_tab_1)
					.findViewById(R.id.imageView2).setVisibility(View.INVISIBLE);
		}
		
		setTabCell(toolBar.findViewById(R.id.layout_tab_1), sending + "", "拍出", this);
		setTabCell(toolBar.findViewById(R.id.layout_tab_2), bidding + "", "拍入",
				this);

		setTabCell(toolBar.findViewById(R.id.layout_tab_3), likeBidding + "", "收藏",
				this);
		toolBar.findViewById(R.id.layout_tab_4).setVisibility(
				isMe ? View.GONE : View.VISIBLE);
		if (!isMe) {
			toolBar.findViewById(R.id.layout_tab_4).setOnClickListener(this);
		}
		contentController = new ContentController(isMe);
		// FragmentPagerAdapter reuses a fragment already registered under its tag and does not
		// call getItem again. An existing InfoFragment therefore has to get the
		// fresh profile here.
		Fragment reg = getActiveFragment(getSupportFragmentManager(),
				vpContent, isMe ? 0 : 3);
		if (reg != null && reg instanceof InfoFragment) {
			((InfoFragment) reg).bindData(profile);
		}
		vpContent.setAdapter(contentController);
		vpContent.setOnPageChangeListener(contentController);
	}

	/**
	 * Creates the top pager adapter on the first call and only refreshes it afterwards, so the
	 * pages inflated in LogoController.initViews are kept.
	 */
	protected void setTopView() {
		if (logoController == null) {
			logoController = new LogoController(this, indicatorLogo);
			vpLogo.setOnPageChangeListener(logoController);
			vpLogo.setAdapter(logoController);
		} else {
			logoController.notifyDataSetChanged();
		}
	}

	/**
	 * Updates the bottom bar when the device has no smart bar. Null profile data shows the loading
	 * view. For other users the pad is inflated once, and the follow control is disabled with a
	 * spinner while an add or remove friend operation for this user is pending. Relation -1 or 0
	 * shows the follow state, 3 and 4 leave the pad unchanged, and any other value shows the
	 * unfollow state.
	 */
	void showCommandPad() {
		if (!MiliApplication.hasSmartBar()) {
			Object data = profile.getData();

			if (data == null) {
				findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.loadingView).setVisibility(View.GONE);

				if (user_id != Global.getSharedInstance().getAccount().getUid()) {
					if (commandPad == null) {
						// Inflating with a non-null root attaches the layout and returns that
						// root, so later lookups through commandPad search the whole
						// profile_layout.
						commandPad = getLayoutInflater().inflate(
								R.layout.profile_command_pad,
								(ViewGroup) this.findViewById(R.id.profile_layout));
					}

					if (StaticOperationHelper.IsAddFriend(user_id)
							|| StaticOperationHelper.IsRemoveFriend(user_id)) {
						commandPad.findViewById(R.id.progressBar).setVisibility(
								View.VISIBLE);
						commandPad.findViewById(R.id.relationView).setEnabled(
								false);
					} else {
						commandPad.findViewById(R.id.progressBar).setVisibility(
								View.GONE);
						commandPad.findViewById(R.id.relationView).setEnabled(
								true);
					}
					int relation = JsonHelper.getIntForKey(
							JsonHelper.getJsonForKey(data, "basic"), "relation",
							-1);

					if (relation == 3 || relation == 4) {

					} else {

						if (relation == -1 || relation == 0) {
							((ImageView) commandPad.findViewById(R.id.relationImage))
									.setImageResource(R.drawable.profile_bottombar_btn_follow);
							((TextView) commandPad.findViewById(R.id.relationText))
									.setText("加关注");
						} else {
							((ImageView) commandPad.findViewById(R.id.relationImage))
									.setImageResource(R.drawable.profile_bottombar_btn_unfollow);
							((TextView) commandPad.findViewById(R.id.relationText))
									.setText("取消关注");
						}

					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		checkGuide();
	}

	/**
	 * Undoes onResume's listener and refresh tagged with hashCode and cancels queued queries under
	 * the same sequence, so no callbacks reach a paused screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		profile.remove_listener(this);
		profile.cancelRefresh(hashCode());
		QueryQueueHelper.cancelWithSeqs(new int[] { hashCode() });
	}

	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.recommend).setVisibility(View.GONE);

		// The user can change between resumes (the me tab after a login), so the widget is asked
		// for again and the previous reference released.
		model.Profile previous = profile;
		WIDGET_UID p = new WIDGET_UID();
		p.uid = user_id;
		profile = (model.Profile) Global.getSharedInstance().manager
				.create_widget("model.Profile", p);
		if (previous != null) {
			previous.release();
		}
		// The refresh is started before the listener is added, and reloadData then draws whatever
		// data the widget already holds; showCommandPad shows the loading view while it is null.
		profile.refresh(hashCode());
		profile.add_listener(this);

		reloadData();
	}

	@Override
	public void widgetCallback(Widget widget, int code, int message,
			String action, Object[] results) {
		if (message == 0) {
			if (code == 0) {
				reloadData();
				initFriendSuggest();
			}
		} else if (message == 1) {
			if (JsonHelper.getIntForKey(JsonHelper.getJsonForKey(
					profile.getData(), "basic"), "relation", -1) == 1) {
				CustomToast.showToast("关注成功", true, false);
			}
			showCommandPad();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Balances the create_widget call from the last onResume; earlier references were already
		// released there.
		profile.release();
		profile = null;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.layout_tab_4) {
			vpContent.setCurrentItem(3);
		} else if (view.getId() == R.id.profile_edit) {
			startActivity(new Intent(this, Profile_edit.class));
		} else {
			gotoUserItemList(view);
		}
	}

	/**
	 * The list title is taken from the cell's R.id.title, else its R.id.tv_desc, else left empty;
	 * the type strings match ContentController.onGetMore.
	 */
	void gotoUserItemList(View tab) {
		String title = "";
		TextView titleText = (TextView) tab.findViewById(R.id.title);
		if (titleText == null) {
			titleText = (TextView) tab.findViewById(R.id.tv_desc);
		}
		if (titleText != null) {
			title = titleText.getText().toString();
		}

		switch (tab.getId()) {
		case R.id.layout_tab_1:
			UserItemListActivity.launch(ProfileActivity.this, "1,2,3", user_id,
					0, title);
			break;
		case R.id.layout_tab_2:
			UserItemListActivity.launch(ProfileActivity.this, "4,5", user_id, 0,
					title);
			break;
		case R.id.layout_tab_3:
			UserItemListActivity.launch(ProfileActivity.this, "10,11", user_id,
					0, title);
			break;

		default:
			break;
		}
	}

	/**
	 * Opens chat with this user's basic JSON, or prompts login when there is no access token.
	 */
	public void private_message_clicked(View view) {
		if (Global.getSharedInstance().getAccount().getAccess_token() == null) {
			MiliApplication.validateLoginAndAlert(this);
		} else {
			ActivityChatting.gotoMessageFinalWithJson(ProfileActivity.this,
					JsonHelper.getJsonForKey(profile.getData(), "basic"), null,
					false, 0);
			MobclickAgent.onEvent(this, "profile_other_msg");
		}
	}

	/**
	 * Toggles following. Relation -1 or 0 adds a friend and any other value removes one. The pad
	 * is disabled with a spinner first, and showCommandPad re-enables it once the widget reports
	 * the change and the operation is no longer pending.
	 */
	public void relation_clicked(View view) {
		if (Global.getSharedInstance().getAccount().getAccess_token() == null) {
			MiliApplication.validateLoginAndAlert(this);
		} else {
			if (!MiliApplication.hasSmartBar()) {
				// commandPad is only touched when there is no smart bar, the same condition under
				// which showCommandPad creates it.
				commandPad.findViewById(R.id.progressBar)
						.setVisibility(View.VISIBLE);
				commandPad.findViewById(R.id.relationView).setEnabled(false);
			}
			int relation = JsonHelper.getIntForKey(
					JsonHelper.getJsonForKey(profile.getData(), "basic"),
					"relation", -1);
			if (relation == -1 || relation == 0) {
				StaticOperationHelper.AddFriend(user_id);
				MobclickAgent.onEvent(this, "fans_pv_follow_btn");
				MobclickAgent.onEvent(this, "profile_other_focus");
			} else {
				StaticOperationHelper.RemoveFriend(user_id);
				MobclickAgent.onEvent(this, "profile_other_unfocus");
			}
		}
	}
}

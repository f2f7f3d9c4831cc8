/*
 * Shows a share chooser dialog in three variants (a generic page, a work item and a square task),
 * each built by a static factory that constructs the dialog, runs the matching init and shows it.
 * Each init inflates the same layout, binds the selector view and installs a click listener. The
 * first three rows are social networks whose bind state is checked through the row's tag. A bound
 * network is saved as the default and opens a ShareItemDialog, while an unbound one goes to a bind
 * prompt. Later rows go straight to the global snsShareManager. cancel releases the selector's
 * data.
 */
package ugc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.InviteFriendsListActivity;
import com.alvoria.mili.chat.util.BASE64Encoder;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.MD5;
import com.alvoria.mili.view.SnsShareSelectorView;

import model.Global;
import model.ItemInfo;

public class SnsShareSelectorDialog extends Dialog {

	/**
	 * select the Sns to share showing which Sns is bound.
	 */
	private SnsShareSelectorView snsShareSelector;

	public SnsShareSelectorDialog(Context context, int theme) {
		super(context, theme);
	}

	public SnsShareSelectorDialog(Context context) {
		super(context);
	}

	public SnsShareSelectorDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Treats a row as bound when its tag is null, or when is_expired is 0 and is_bind is nonzero;
	 * missing keys count as 0. For example, is_bind 1 with is_expired 1 gives false, so the caller
	 * shows the renewal prompt.
	 */
	private Boolean checkBinded(Object jsonbind) {
		if(jsonbind != null) {
			return (JsonHelper.getIntForKey(jsonbind, "is_expired", 0) == 0 && JsonHelper
				.getIntForKey(jsonbind, "is_bind", 0) != 0);
		} else {
			return true;
		}
	}

	/**
	 * 创建分享窗口
	 * @param context - Activity
	 * @param target_id - 用户id
	 * @param title - 分享标题
	 * @param content - 分享描述
	 * @param contentUrl - 分享链接
	 * @param picUrl - 分享图片
	 */
	public static void createDialog(final Context context, final long target_id, final long user_id, String title,
									String content, String contentUrl, String picUrl){
	    final SnsShareSelectorDialog dialog = new SnsShareSelectorDialog(context, R.style.DialogTheme);
	    // init must run before show so the layout and listeners exist when the dialog appears.
	    dialog.init(context, target_id, user_id, title, content, contentUrl, picUrl);
	    dialog.show();
	}

	/**
	 * 创建作品分享窗口
	 * @param context - Activity
	 * @param target_id - 用户id
	 * @param item - 作品
	 */
	public static void createDialog(final Context context,final long target_id,final long user_id,ItemInfo item){
	    final SnsShareSelectorDialog dialog = new SnsShareSelectorDialog(context, R.style.DialogTheme);
	    dialog.init(context, target_id, user_id, item);
	    dialog.show();
	}

	/**
	 * 创建广场任务分享窗口
	 * @param context - Activity
	 * @param target_id - 用户id
	 * @param show_id - 广场任务id
	 * @param title - 分享标题
	 * @param content - 分享描述
	 * @param contentUrl - 分享页面链接
	 * @param picUrl - 分享图片链接
	 */
	public static void createShowDialog(final Context context,final long target_id,final long show_id,String title,String content,String contentUrl,String picUrl){
		final SnsShareSelectorDialog dialog = new SnsShareSelectorDialog(context, R.style.DialogTheme);
		dialog.initShow(context, target_id, show_id, title, content, contentUrl, picUrl);
		dialog.show();
	}

	/**
	 * Builds a share link whose token holds an MD5 hash of the user id, target id, a fixed salt
	 * and the current time in milliseconds, followed by the same ids and time in clear text.
	 */
	private String getUrl(long user_id,long target_id){
		// 生成分享的URL
		long timestamp = System.currentTimeMillis();
		StringBuilder url = new StringBuilder();
		String tmpToken = MD5.getMD5(user_id + "_" + target_id + "_SALT_PLACEHOLDER"+"_"+timestamp);
		// For user 7, target 9 and time 1000, the raw token is the hash followed by _7_9_1000, and
		// this whole string is then Base64 encoded.
		tmpToken += "_" + user_id + "_" + target_id + "_" + timestamp;
		BASE64Encoder encoder = new BASE64Encoder();
		String token = encoder.encode(tmpToken.getBytes());
		// Replaces the two Base64 characters that have meaning in URLs with - and _, so the token
		// can sit in a query value.
		token = token.replace('+', '-').replace('/', '_');
		// 去掉末尾的'='
		while(token.lastIndexOf(61) != -1) {
			token = token.substring(0, token.length()-1);
		}
		url.append("http://share.example/app/object_info.php?object_token=");
		url.append(token);
		return url.toString();
	}
	/**
	 * Prompts for an unbound or expired network. Callers reach it only after checkBinded failed,
	 * and that requires a non-null tag.
	 */
	private void gotoSnsBind(final Activity activity, final Object jsonbind, final int position) {
		String alert_msg = "\u4f60\u8fd8\u6ca1\u6709\u7ed1\u5b9a\u8fd9\u4e2a\u793e\u4ea4\u7f51\u7edc\uff0c\u8bf7\u7ed1\u5b9a\u540e\u518d\u8fdb\u884c\u5206\u4eab";
		String posMsg = "\u786e\u5b9a";
		// A bound but expired account (is_bind nonzero, is_expired 1) switches the button label
		// and, for rows 0 to 2, picks a row-specific message. Otherwise the default text stays.
		if (JsonHelper.getIntForKey(jsonbind, "is_bind", 0)!=0 && JsonHelper.getIntForKey(jsonbind, "is_expired", 0)==1){
			posMsg = "\u7eed\u671f";
			if (position==0){
				alert_msg = "\u4f60QQ\u7a7a\u95f4\u8d26\u53f7\u6388\u6743\u9700\u8981\u7eed\u671f";
			} else if (position==1){
				alert_msg = "\u4f60\u65b0\u6d6a\u5fae\u535a\u8d26\u53f7\u6388\u6743\u9700\u8981\u7eed\u671f";
			} else if (position==2){
				alert_msg = "\u4f60\u5f00\u5fc3\u7f51\u8d26\u53f7\u6388\u6743\u9700\u8981\u7eed\u671f";
			}
		}

		new AlertDialog.Builder(getContext()).setTitle(R.string.app_name)
			.setMessage(alert_msg)
			.setPositiveButton(posMsg, new android.content.DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									// Opens the friend list screen with the bind data under
									// request code 108, so the result comes back to the host
									// activity's onActivityResult.
									if (jsonbind!=null)
										activity.startActivityForResult(InviteFriendsListActivity.launch(getContext(), jsonbind), 108);
								}
							})
			.setNegativeButton("\u53d6\u6d88",null).show();

	}
	/**
	 * init: 1.remove textView1 and bind the data; 2.set the
	 * OnItemClickListener; 3.set the button_cancel
	 */
	private void init(final Context context, final long target_id, final long user_id, String title,
						String content, String contentUrl, String picUrl) {
		setContentView(R.layout.share_selector_dialog);

	    // Removes textView1 from its parent. The work-item variant keeps this view.
	    View view = findViewById(R.id.textView1);
	    ((ViewManager)view.getParent()).removeView(view);

		snsShareSelector = (SnsShareSelectorView) findViewById(R.id.sns_share_selector);
		// Passes 0 as the second argument, while the work-item variant passes user_id.
		snsShareSelector.bindData(target_id, 0);

		snsShareSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows 0 to 2 are networks whose bind data travels in the row's tag. Any other row
				// shares at once.
				if(position < 3) {
					// 点击前三个社交网络
					Object bind = view.getTag();
					if(checkBinded(bind)) {
						// Saves the tapped network as the default before the share editor opens.
						setDefaultSnsSelect(position);
						ShareItemDialog.createUserShareDialog(getContext(), target_id, user_id);
					} else {
						gotoSnsBind((Activity)context, bind, position);
					}
				} else {
					// Rows from 3 on map to share targets from 0, so row 4 becomes target 1. The
					// dialog closes only on this branch.
					Global.getSharedInstance().snsShareManager.shareTo((Activity)context, position - 3,
							title, content, contentUrl, picUrl);
					cancel();
				}
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Work-item variant that builds the title, description, link and picture from the item's JSON
	 * at click time instead of taking them as arguments.
	 */
	private void init(final Context context, final long target_id, final long user_id, final ItemInfo itemInfo) {
		setContentView(R.layout.share_selector_dialog);

		snsShareSelector = (SnsShareSelectorView) findViewById(R.id.sns_share_selector);
		snsShareSelector.bindData(target_id, user_id);

		snsShareSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position < 3) {
					// 点击前三个社交网络
					Object bind = view.getTag();
					if (checkBinded(bind)) {
						setDefaultSnsSelect(position);
						ShareItemDialog.createObjectShareDialog(getContext(), target_id, user_id);
					} else {
						gotoSnsBind((Activity)context, bind, position);
					}
				} else {

					Object json_obj = itemInfo.getData();

					// Concatenating with the empty string turns the parsed rich text into a
					// String, and it yields "null" if the parser returns null.
					String title = ""+RichTextUtils.parseRichJson(JsonHelper
							.getJsonForKey(json_obj, "name"),0);
					String description = ""+RichTextUtils.parseRichJson(JsonHelper
							.getJsonForKey(json_obj, "description"),0);

					String url = getUrl(target_id, user_id);

					// Takes the url of the first entry in pic_list, with an empty string as the
					// default.
					Object pic_list = JsonHelper.getJsonForKey(json_obj, "pic_list");
					Object firstObj = JsonHelper.getJsonForIndex(pic_list, 0);
					String picUrl = JsonHelper.getStrForKey(firstObj, "url", "");

					Global.getSharedInstance().snsShareManager
							.shareTo((Activity)context, position
									- 3,
									title, description, url, picUrl);
				}
				// Closes the dialog after every click in this variant, including after the bind
				// prompt or share editor has opened.
				cancel();
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel();
					}
				});
	}

	/**
	 * init广场任务页分享dialog
	 * @param context - Activity
	 * @param target_id - 用户id
	 * @param show_id - 广场任务id
	 * @param title - 分享标题
	 * @param content - 分享描述
	 * @param contentUrl - 分享页面链接
	 * @param picUrl - 分享图片链接
	 */
	private void initShow(Context context, long target_id, long show_id, String title, String content, String contentUrl, String picUrl) {
		setContentView(R.layout.share_selector_dialog);

	    View view = findViewById(R.id.textView1);
	    ((ViewManager)view.getParent()).removeView(view);

		snsShareSelector = (SnsShareSelectorView) findViewById(R.id.sns_share_selector);
		//去掉作品信息展示
		snsShareSelector.bindData(target_id, 0);

		snsShareSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position < 3) {
					// 点击前三个社交网络
					Object bind = view.getTag();
					if(checkBinded(bind)) {
						setDefaultSnsSelect(position);
						// Opens the square-task share editor keyed by show_id rather than by a
						// user id.
						ShareItemDialog.createShowShareDialog(getContext(), target_id, show_id);
					} else {
						gotoSnsBind((Activity)context, bind, position);
					}
				} else {
					Global.getSharedInstance().snsShareManager.shareTo((Activity)context, position - 3,
							title, content, contentUrl, picUrl);
					cancel();
				}
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	//=========================== Util

	/**
	 * 保存默认选中的社交网络
	 */
	private void setDefaultSnsSelect(int position) {
		// Maps rows to stored values: row 0 gives [4], row 1 gives [2], and any other row (in
		// practice row 2) gives [1].
		String sns_select = "[1]";
		if(position == 0) {
			sns_select = "[4]";
		} else if(position == 1) {
			sns_select = "[2]";
		}
		// commit writes synchronously, so the value is stored before the next step runs.
		PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance).edit().putString("sns_select", sns_select).commit();
	}

	@Override
	public void cancel() {
		// Releases the selector's data after closing. The null check covers a cancel that happens
		// before any init has set the field.
		super.cancel();

		if(null != snsShareSelector) {
			snsShareSelector.releaseData();
		}
	}

}

/*
 * Shows a pull-to-refresh list backed by the "model.ShowList" model, with a header holding the
 * signed-in user's profile and a notification banner. The title bar's right button offers three
 * publish paths, each started with request code 110, and a child result of 110 refreshes the
 * model. The adapter calls onComment to open a comment dialog, and the dialog's submit comes back
 * to onSubmitComment, which posts the comment and hands the returned data to the adapter. The
 * model's widgetCallback drives the notification banner from the model's extra data, and onResume
 * reloads the header profile each time the screen returns.
 */
package com.alvoria.mili.activities.show;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.ShowListAdapter;
import com.alvoria.mili.adapters.ShowListAdapterListener;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.BlurImageView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;

import java.util.ArrayList;

import model.Global;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import ugc.CommentDialog;
import ugc.CommentDialogListener;

public class ShowListActivity extends SimpleActivity implements
		ShowListAdapterListener, CommentDialogListener, WidgetListener {

	/**
	 * Created in onComment; onActivityResult and onSubmitComment call it, so both rely on
	 * onComment having run first.
	 */
	private CommentDialog commentDialog;
	/**
	 * Inflated in onCreate and added as the list's first row; reloadUserinfo and widgetCallback
	 * fill it in later.
	 */
	private View headerView;

	@Override
	protected void initTitleBar() {
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setRightButtonBack(R.drawable.system_btn_publish);
		mTitleBar.setCenterText(R.string.show_list_title);
		mTitleBar
				.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void onRightButtonClick() {
						// The three items map by index in onClick below: 0 and 1 open the publish
						// screen with type 1 and 2, and 2 opens ShowMyBidingActivity. All three
						// use request code 110.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ShowListActivity.this);
						builder.setItems(new String[] { "拍照", "选择手机中的照片",
								"导入拍入物品" }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0: {
									Intent intent = new Intent();
									intent.putExtra("type", 1);
									intent.setClass(ShowListActivity.this,
											ShowPublishActivity.class);
									startActivityForResult(intent, 110);
									break;
								}
								case 1: {
									Intent intent = new Intent();
									intent.putExtra("type", 2);
									intent.setClass(ShowListActivity.this,
											ShowPublishActivity.class);
									startActivityForResult(intent, 110);
									break;
								}
								case 2: {
									Intent intent = new Intent();
									intent.setClass(ShowListActivity.this,
											ShowMyBidingActivity.class);
									startActivityForResult(intent, 110);
									break;
								}
								}
							}
						});
						builder.show();
					}

					@Override
					public void onLeftButtonClick() {
						ShowListActivity.this.setResult(RESULT_CANCELED);
						ShowListActivity.this.finish();
					}

					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
					}
				});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success, only request code 107 with a result intent is handled: its "USERS" list is
		// appended to the open comment dialog.
		if (resultCode == RESULT_OK) {

			if (requestCode == 107 && data != null) {
				ArrayList users = (ArrayList) data
						.getSerializableExtra("USERS");
				commentDialog.appendAtUsers(users);
			}
		} else if (resultCode == 110 && model_2 != null) {
			// Result code 110, not RESULT_OK, marks a finished publish flow (ShowMyBidingActivity
			// passes it back when its own child returns it), so the list is reloaded.
			model_2.refresh(hashCode());
		}
	}

	@Override
	public void onComment(long user_id, long show_id, long to_user_id,
			String nick) {
		// A non-null nick means a reply: the dialog targets to_user_id with a reply hint.
		// Otherwise to_user_id is passed as 0, and onSubmitComment then treats it as a plain
		// comment.
		if (nick != null) {
			commentDialog = CommentDialog.createDialog(this, user_id, show_id,
					to_user_id, "回复" + nick, null);
		} else {
			commentDialog = CommentDialog.createDialog(this, user_id, show_id,
					0, "请输入评论内容", null);
		}
		// Set after creation so the dialog's submit calls reach onSubmitComment.
		commentDialog.listener = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		// initWith sets up model_2 and adapter. The listener is added before refresh so
		// widgetCallback also fires for the first load.
		initWith("model.ShowList", new WIDGET_UID(), ShowListAdapter.class);
		model_2.add_listener(this);
		model_2.refresh(hashCode());

		headerView = getLayoutInflater().inflate(R.layout.show_list_header,
				null);
		mPullToRefreshListView.getRefreshableView().addHeaderView(headerView);
		mPullToRefreshListView.getRefreshableView().setDivider(null);
		mPullToRefreshListView.getRefreshableView().setSelector(
				new ColorDrawable(Color.TRANSPARENT));
		if (!MiliApplication.isXiaoMiOne()) {
		}
		// The banner starts hidden; widgetCallback shows it only when the model reports a non-zero
		// count.
		headerView.findViewById(R.id.notification).setVisibility(View.GONE);
		headerView.findViewById(R.id.notification).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (model_2 != null) {
							// Clearing extra drops the stored notification data once the user
							// opens the notification list.
							model_2.extra = null;
						}
						headerView.findViewById(R.id.notification)
								.setVisibility(View.GONE);
						Intent intent = new Intent();
						intent.setClass(ShowListActivity.this,
								ShowNotificationListActivity.class);
						startActivity(intent);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Detach from the model first so no widgetCallback touches the header of a destroyed
		// activity.
		model_2.remove_listener(this);
		super.onDestroy();
	}

	protected void onResume() {
		// The adapter's listener and activity are reassigned on every resume. The header profile
		// is then reloaded, so changes made on other screens show when returning.
		super.onResume();
		((ShowListAdapter) adapter).listener = this;
		((ShowListAdapter) adapter).activity = this;
		reloadUserinfo();
	}

	@Override
	public void onSubmitComment(long user_id, final long show_id,
			long to_user_id, String comment) {
		// Empty comments skip the request, but clearSend below runs in either case.
		if (comment.length() > 0) {
			final WaittingAlertView alert = WaittingAlertView
					.createWaittingAlertView(this);
			alert.setLoadingText("正在提交");
			alert.show();

			String url = "/show/comment.json?user_id=" + user_id + "&show_id="
					+ show_id + "&accessToken=&content="
					+ utils.URLEncode(comment);
			// A to_user_id of 0, a plain comment from onComment, leaves this parameter off.
			if (to_user_id > 0) {
				url += "&to_user_id=" + to_user_id;
			}

			Global.getSharedInstance().multiRequest
					.post_form(url, null, new HttpQueueListener() {

						@Override
						public void http_upload_progress(int total, int all,
								HttpParameter param) {

						}

						@Override
						public void http_download_progress(int total, int all,
								HttpParameter param) {

						}

						@Override
						public void http_callback(HttpQueue queue,
								HttpResult result, HttpParameter param,
								int max_length) {
							// The dialog is closed whether or not the post succeeded.
							commentDialog.cancel();
							// A missing "ret" defaults to -100, so only an explicit 0 counts as
							// success. The response's "data" then goes to the adapter.
							if (JsonHelper.getIntForKey(result.hjson, "ret",
									-100) == 0) {
								alert.cancel();
								CustomToast.showToast("发表成功", true, false);
								((ShowListAdapter) adapter)
										.onSubmitComment(JsonHelper
												.getJsonForKey(result.hjson,
														"data"));
							} else {
								alert.cancel();
								// Shows the server's "error" text, or the network-error fallback
								// string when that key is absent.
								CustomToast.showToast(JsonHelper.getStrForKey(
										result.hjson, "error", "无法连接网络，请稍候重试"),
										false, false);
							}
						}
					}, null, 0);
		}

		commentDialog.clearSend();

	}

	/**
	 * Fills the header from the "basic" object of the account profile: the logo (also drawn into
	 * the blurred background), the nick, an optional sign and a badge icon.
	 */
	void reloadUserinfo() {
		// Sets the query sequence list to this activity's hashCode, the same id passed to
		// model_2.refresh.
		QueryQueueHelper.setSeqs(new int[] { hashCode() });

		URLImageView head = (URLImageView) headerView
				.findViewById(R.id.user_headimage);
		Object basics = JsonHelper.getJsonForKey(Global.getSharedInstance()
				.getAccount().getProfile().getData(), "basic");
		head.setUrlWithType(JsonHelper.getStrForKey(basics, "logo", null),
				1);
		((BlurImageView) headerView.findViewById(R.id.blur_logo))
				.setUrlWithType(JsonHelper.getStrForKey(basics, "logo", null),
						1);
		((TextView) headerView.findViewById(R.id.user_name))
				.setText(JsonHelper.getStrForKey(basics, "nick", null));

		String sign = JsonHelper.getStrForKey(basics, "sign", null);
		if (sign != null && sign.length() > 0) {
			((TextView) headerView.findViewById(R.id.sign)).setText(sign);
		}
		// The sign row is hidden when the sign is null or empty; for example, "" gives GONE.
		headerView.findViewById(R.id.sign).setVisibility(
				sign == null || sign.length() == 0 ? View.GONE : View.VISIBLE);
		// A non-zero is_brand takes precedence over gender. A missing gender defaults to 1, which
		// picks the female icon.
		if (JsonHelper.getIntForKey(basics, "is_brand", 0) != 0) {
			((ImageView) headerView.findViewById(R.id.genderImageView))
					.setBackgroundResource(R.drawable.vendor_saler_token);
		} else if (JsonHelper.getIntForKey(basics, "gender", 1) == 1) {
			// female
			((ImageView) headerView.findViewById(R.id.genderImageView))
					.setBackgroundResource(R.drawable.global_ugc_filter_sex_female);
		} else {
			// male
			((ImageView) headerView.findViewById(R.id.genderImageView))
					.setBackgroundResource(R.drawable.global_ugc_filter_sex_male);
		}
	}

	@Override
	public void widgetCallback(Widget widget, int type, int result,
			String error, Object[] extra) {
		// Only type 0 updates the banner; other callback types are ignored.
		if (type == 0) {
			int nn = JsonHelper.getIntForKey(model_2.extra,
					"notification", 0);
			if (nn == 0) {
				headerView.findViewById(R.id.notification).setVisibility(
						View.GONE);
			} else {
				// Counts below 10 get a space on each side, so 3 shows as " 3 " while 12 shows as
				// "12".
				headerView.findViewById(R.id.notification).setVisibility(
						View.VISIBLE);
				((TextView) headerView.findViewById(R.id.number))
						.setText(nn < 10 ? " " + String.valueOf(nn) + " "
								: String.valueOf(nn));
				// Sender nicks longer than 10 characters are cut to their first 10 plus "...", so
				// a 15-character string shows 10 characters and the dots.
				String name = JsonHelper
						.getStrForKey(
								model_2.extra,
								"from_user_nicks",
								"");
				((TextView) headerView.findViewById(R.id.nick)).setText(name
						.length() > 10 ? name.substring(0, 10) + "..." : name);
			}
		}
	}

}

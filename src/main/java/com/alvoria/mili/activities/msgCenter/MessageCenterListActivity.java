/*
 * Shows one category of message centre entries in a list. The "type" extra picks both the title
 * caption and the adapter class, and it is passed as sid1 to initWith along with the
 * model.MessageCenterList model name.
 */
package com.alvoria.mili.activities.msgCenter;

import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.MessageBidAdapter;
import com.alvoria.mili.adapters.MessageCommentAdapter;
import com.alvoria.mili.adapters.MessageFocusAdapter;
import com.alvoria.mili.adapters.MessageNoticeAdapter;
import com.alvoria.mili.adapters.MessageProductAdapter;
import com.alvoria.mili.view.TitleBar;

import model.WIDGET_UID;

public class MessageCenterListActivity extends SimpleActivity {
	@Override
	protected void initTitleBar() {
		String caption = "";
		String message_type = getIntent().getExtras().getString("type");
		// Only "send" is compared with equals. The other tests call endsWith on the literal, so
		// they match any type that is a suffix of that word, such as "id" for the bid branch. An
		// unknown type leaves the caption empty, and a null type throws in the first endsWith.
		if ("send".equals(message_type))
			caption = "物品";
		else if ("bid".endsWith(message_type))
			caption = "竞拍";
		else if ("comment".endsWith(message_type))
			caption = "评论";
		else if ("notification".endsWith(message_type))
			caption = "通知";
		else if ("follow".endsWith(message_type))
			caption = "关注";

		mTitleBar.setCenterText(caption);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
			}

			@Override
			public void onLeftButtonClick() {
				setResult(0);
				finish();
			}

			@Override
			public void onRightButtonClick() {

			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_list);

		String message_type = getIntent().getExtras().getString("type");
		System.out.println("message type = " + message_type);

		WIDGET_UID uid = new WIDGET_UID();
		uid.sid1 = message_type;

		Class<?> clazz = null;
		// Uses the same matching as initTitleBar; an unmatched type passes a null adapter class to
		// initWith.
		if ("send".equals(message_type))
			clazz = MessageProductAdapter.class;
		else if ("bid".endsWith(message_type))
			clazz = MessageBidAdapter.class;
		else if ("comment".endsWith(message_type))
			clazz = MessageCommentAdapter.class;
		else if ("notification".endsWith(message_type))
			clazz = MessageNoticeAdapter.class;
		else if ("follow".endsWith(message_type))
			clazz = MessageFocusAdapter.class;
		initWith("model.MessageCenterList", uid, clazz);
	}
}

/*
 * A chat input footer that inflates the chatting_footer layout into itself. It wires up the text
 * field, the send button, the other-message button and the smiley panel, and switches between the
 * soft keyboard and the smiley panel. The constructor calls setView, which sets up the input
 * manager and the views and ends in keyboard mode through initUI(1). currentType records the mode
 * last set through initUI or setType2Emoji. Static accessors expose the private members to other
 * classes in the package.
 */
package com.alvoria.mili.chat.chatting;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.KXActivity;
import com.alvoria.mili.chat.util.ActivityUtil;
import com.alvoria.mili.chat.view.KXEditText;

/**
 * 新界面底部聊天面板，包含输入面板，表情面板，发送按钮等功能
 * 
 */
public class NewChatFooter extends LinearLayout {

	private InputMethodManager ims = null;
	/**
	 * Mode flag: 0 means the panel and keyboard are hidden, 1 means keyboard mode, and any other
	 * value only makes the footer visible in initUI.
	 */
	private int currentType = 0;

	private View chatting_footer = null;
	private KXEditText etChattingContent = null;
	private Button btnSend = null;
	private Button btnSendOtherMsg = null;
	private SmileyPanel smileyPanel = null;
	private ImageButton btnSwitchKS;
	
	private final KXActivity activity;

	public NewChatFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a KXActivity; any other context throws ClassCastException here.
		activity = (KXActivity)context;
		View view = findViewById(R.id.footer_view);
		setView(view);
	}

	/**
	 * These static accessors let classes in the same package reach private state without public
	 * getters.
	 */
	static KXActivity getActivity(NewChatFooter footer) {
		return footer.activity;
	}

	static KXEditText getEditText(NewChatFooter footer) {
		return footer.etChattingContent;
	}

	static Button getSendBtn(NewChatFooter footer) {
		return footer.btnSend;
	}

	static Button getSendOtherBtn(NewChatFooter footer) {
		return footer.btnSendOtherMsg;
	}

	static SmileyPanel getSmileyPanel(NewChatFooter footer) {
		return footer.smileyPanel;
	}

	static int getType(NewChatFooter footer) {
		return footer.currentType;
	}

	/**
	 * Stores mode 1 and returns the stored value.
	 */
	static int setType2Emoji(NewChatFooter footer) {
		footer.currentType = 1;
		return 1;
	}

	public final void setEditTextFocusListener(OnFocusChangeListener portrait) {
		etChattingContent.setOnFocusChangeListener(portrait);
	}

	public final void addTextChangedListener(TextWatcher mEditTextChangeListener) {
	}

	public final void clear() {
		// Any pending IME composition is dropped before the text is emptied.
		etChattingContent.clearComposingText();
		etChattingContent.setText("");
	}

	public KXEditText getEditView() {
		return etChattingContent;
	}

	/**
	 * Returns an empty string if the text field has not been set up yet.
	 */
	public final String getEditViewContent() {
		return etChattingContent != null ? etChattingContent.getText()
				.toString() : "";
	}

	public final int getType() {
		return currentType;
	}

	public final void hideSmilePanel() {
		smileyPanel.setVisibility(View.GONE);
	}

	/**
	 * 
	 * @param count
	 *            最大输入长度
	 */
	public final void initChatEditText(int count) {
		// Replaces any earlier filters on the field with a single length cap; with a count of 140,
		// a 141st character is rejected.
		InputFilter[] filters = { new InputFilter.LengthFilter(count) };
		etChattingContent.setFilters(filters);
	}

	public final void initUI(int type) {
		currentType = type;
		switch (type) {
		case 0:// 隐藏表情面板和软键盘
			smileyPanel.setVisibility(View.GONE);
			// HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly forced open.
			ims.hideSoftInputFromWindow(etChattingContent.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;

		case 1:// 键盘面板
				etChattingContent.requestFocus();
	 		etChattingContent.requestFocus();
			// 隐藏表情面板
			smileyPanel.setVisibility(View.GONE);
			// 显示软键盘
			ims.showSoftInput(etChattingContent, 0);
			break;
		default:
			// Any other type leaves the panel and keyboard as they are and only shows the footer.
			NewChatFooter.this.setVisibility(View.VISIBLE);
			break;
		}
	}

	public final boolean isSmileyPanelShown() {
		return smileyPanel.getVisibility() == View.VISIBLE;

	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (smileyPanel != null)
			smileyPanel.onConfigurationChanged(newConfig);
	}

	public final void setChattingContent(String textContent) {
		// Null or empty text, or a field that is not set up, leaves the current content unchanged.
		if (null == textContent || textContent.length() <= 0
				|| null == etChattingContent)
			return;
		etChattingContent.setText(textContent);
		// The plain text is set first so the helper can build spans from the view's content. The
		// spanned version then replaces it, and the cursor is moved to the end.
		SpannableString ss = SpannableStringUtil.getSpanString(etChattingContent);
		etChattingContent.setText(ss);
		etChattingContent
				.setSelection(etChattingContent.getText().length());
	}

	public void setOnClickSendButtonListener(
			OnClickListener onClickSendButtonListener) {
		btnSend.setOnClickListener(onClickSendButtonListener);
	}

	public void setOnClickSendOtherButtonListener(
			OnClickListener onClickSendOtherButtonListener) {
		btnSendOtherMsg.setOnClickListener(onClickSendOtherButtonListener);
	}

	public final void setView(View view) {

		ims = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Inflating with this as the root attaches the layout to the footer and returns the
		// footer, so the lookups below search inside it.
		chatting_footer = inflate(activity,
				R.layout.chatting_footer, this);

		// 输入框
		etChattingContent = (KXEditText) chatting_footer.findViewById(R.id.chatting_content_et);
		
		// 发送按钮
		btnSend = (Button) chatting_footer.findViewById(R.id.chatting_send_btn);
		// 发送其它类型消息的按钮
		btnSendOtherMsg = (Button) chatting_footer.findViewById(R.id.chatting_send_other_msg);

		// Send starts disabled, with its text white at alpha 0x80, about half opacity.
		btnSend.setEnabled(false);
		btnSend.setTextColor(0x80FFFFFF);

		etChattingContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public final boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's send action goes through the send button's click listener, so
				// both paths share one handler. Other actions return false so the default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					btnSend.performClick();
					return true;
				}

				return false;
			}
		});

		etChattingContent.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field closes the smiley panel. Returning false lets the field
				// handle the touch as usual, so the keyboard can open.
				smileyPanel.setVisibility(View.GONE);
				return false;
			}
		});

		smileyPanel = (SmileyPanel) findViewById(R.id.chatting_smiley_panel);

		btnSwitchKS = (ImageButton) chatting_footer.findViewById(R.id.chatting_switch);
		btnSwitchKS.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle: if the panel is hidden, the keyboard is hidden and the panel shown, with
				// a keyboard icon on the button. Otherwise the panel is hidden, the keyboard
				// shown, and the icon set back to the face image.
				if (smileyPanel.getVisibility() != View.VISIBLE) {
					etChattingContent.requestFocus();
					activity.hideSoftInputFromWindow();
					smileyPanel.setVisibility(View.VISIBLE);
					btnSwitchKS.setImageResource(R.drawable.msg_shortdetail_input_btn_keyboard);
				} else {
					smileyPanel.setVisibility(View.GONE);
					etChattingContent.requestFocus();
					ActivityUtil.showInputMethod(activity, etChattingContent);
					etChattingContent.requestFocus();
					btnSwitchKS.setImageResource(R.drawable.type_face_btn);
				}
			}
		});

		// Runs last because keyboard mode needs ims, the text field and the smiley panel to be
		// assigned already.
		initUI(1);

	}

}

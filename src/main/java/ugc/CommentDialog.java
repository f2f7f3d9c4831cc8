/*
 * Shows a comment box for an object, optionally replying to one comment, with a smiley panel that
 * alternates with the soft keyboard. createDialog builds, initializes and shows it, and stores the
 * current user for the mention picker. Callers set listener afterwards to receive the submitted
 * text. The face button, touches on the text box and the back key all go through switchKS, which
 * keeps the panel and the keyboard from being open together. Mentions picked in another screen
 * come back through appendAtUsers.
 */
package ugc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.commons.MiliSelectUsersActivity;
import com.alvoria.mili.chat.chatting.SmileyPanel;
import com.alvoria.mili.chat.util.ActivityUtil;
import com.alvoria.mili.chat.util.TextWatcherProxy;
import com.alvoria.mili.chat.view.KXEditText;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CommentDialog extends Dialog {
	
	/**
	 * Receives the submit; when it is null, the comment button does nothing beyond the login
	 * check.
	 */
	public CommentDialogListener listener;
	
	private KXEditText etChattingContent = null;
	private SmileyPanel smileyPanel = null;
	private ImageButton btnSwitchKS ;
	private Activity _activity;
	private InputMethodManager ims = null ;
	private LinearLayout facePanelContainer;
	/**
	 * Used only to delay showing the smiley panel.
	 */
	private Handler showFacePanelhandler = new Handler();
	
	/**
	 * Static, so it holds the user from the most recent createDialog across all instances; the
	 * mention button passes it to the user picker.
	 */
	private static Object usrInfo;

	private CommentDialog(Context context) {
		super(context);
		// The context must be an Activity, or this cast fails.
		this._activity = (Activity)context;
	}

	private CommentDialog(Context context, int theme) {
		super(context, theme);
		this._activity = (Activity)context;
	}

	public static CommentDialog createDialog(Activity context, long user_id, long object_id, long comment_id, String user_nick, Object currentUser) {
		CommentDialog dialog = new CommentDialog(context, R.style.DialogTheme);
		dialog.init(user_id, object_id, comment_id, user_nick);
		dialog.setOwnerActivity(context);
		dialog.show();
		usrInfo = currentUser;
		
		return dialog;
	}
	
	/**
	 * Needs the views found in init, so it runs at the end of init.
	 */
	private void initSmileyPanel() {
		smileyPanel = new SmileyPanel(_activity);
		smileyPanel.setVisibility(View.GONE);
		smileyPanel.setOnclickSmileListener(new OnClickFaceListener(_activity,etChattingContent));
		
		facePanelContainer.addView(smileyPanel);
		
		etChattingContent.addTextChangedListener(new TextWatcherProxy());
		
		btnSwitchKS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchKS();
			}
		});
	}
	private void showFacePanel() {
		if (showFacePanelhandler != null) {
			// Shows the panel 200 ms later rather than at once; switchKS issues the keyboard hide
			// just before this.
			showFacePanelhandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					smileyPanel.setVisibility(View.VISIBLE);
					
				}
			},200);
		}
	}
	/**
	 * 切换
	 */
	private void switchKS() {
		// Each call flips between panel mode and keyboard mode, and the button icon shows the mode
		// a tap would switch to.
		if (smileyPanel.getVisibility() != View.VISIBLE) {
			etChattingContent.requestFocus();
			if (ims!=null) {
				ims.hideSoftInputFromWindow(etChattingContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			showFacePanel();
			btnSwitchKS.setImageResource(R.drawable.mili_comment_keyboard_icon);
		} else {
			smileyPanel.setVisibility(View.GONE);
			etChattingContent.requestFocus();
			ActivityUtil.showInputMethod(_activity, etChattingContent) ;
			etChattingContent.requestFocus();
			btnSwitchKS.setImageResource(R.drawable.mili_comment_face_icon);
		}
	}
	
	public void appendAtUsers(ArrayList<Object> users) {
		int count = users.size();
		StringBuffer sb = new StringBuffer();
		// Users with an empty or missing nick are skipped. For nicks "a" and "b" the appended text
		// is "@a @b ", and an empty list appends nothing.
		for (int i = 0; i < count; i++) {
			String nick = JsonHelper.getStrForKey(users.get(i), "nick", "");
			if (!TextUtils.isEmpty(nick)) {
				sb.append("@").append(nick).append(" ");
			}
		}
		
		appendCommentText(sb.toString());
	}
	
	public void appendCommentText(String text) {
		etChattingContent.append(text);
	}
	
	public void clearSend() {
		etChattingContent.setText("");
		smileyPanel.setVisibility(View.GONE);
	}


	void init(final long user_id, final long object_id, final long comment_id, String user_nick) {
		setContentView(R.layout.comment_dialog);
		
		ims = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		btnSwitchKS = (ImageButton)findViewById(R.id.face);
		etChattingContent = (KXEditText)findViewById(R.id.content);
		etChattingContent.setHint(user_nick);
		facePanelContainer = (LinearLayout)findViewById(R.id.face_container);
		
		etChattingContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the text box still handle the touch, so tapping it while
				// the panel is open switches to the keyboard and places the cursor.
				if (smileyPanel.getVisibility() == View.VISIBLE) {
					switchKS();
				}
				return false;
			}
		});
		
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cancel();
				MobclickAgent.onEvent(_activity, "detail_comment_cancel");
			}
		});
		
		findViewById(R.id.button_comment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isLogined = MiliApplication.validateLoginAndAlert(getOwnerActivity());
				// When not logged in, validateLoginAndAlert handles the alert and nothing is
				// submitted.
				if (!isLogined)
					return;
				if (listener!=null) {
					// Surrounding whitespace is trimmed and runs of newlines collapse to one, so
					// "a\n\n\nb" is submitted as "a\nb"; empty text is still passed on.
					String text = etChattingContent.getText().toString().trim().replaceAll("\\n+", "\n");
					listener.onSubmitComment(user_id, object_id, comment_id, text);
				}
			}
		});
		findViewById(R.id.at).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker gets the user stored by the latest createDialog; its result goes to
				// the owner activity, not to this dialog.
				MiliSelectUsersActivity.luanchForResult(getOwnerActivity(), usrInfo);
			}
		});
	
		initSmileyPanel();
	}
	
	@Override
    public void onAttachedToWindow() {
		
        super.onAttachedToWindow();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first closes an open smiley panel and consumes the key; the dialog's default back
		// handling runs only when the panel is hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (smileyPanel.getVisibility() == View.VISIBLE) {
				LogUtil.i(smileyPanel, "close face panel");
				switchKS();
				return true;
			}
		}
			
		handled = super.onKeyDown(keyCode, event);

		return handled;
	}

}

/*
 * Builds the chat input bar by inflating the chatting_footer layout into this LinearLayout and
 * wiring the text field, send button, smiley panel and a hold-to-talk voice button. The
 * constructor calls setView, which looks up the child views, installs the listeners and ends with
 * initUI(1) to focus the field and show the keyboard. The voice button's touch listener runs a
 * small state machine kept in touchState, touchDown and lastY. A press starts recording, sliding
 * up past MAX_DISTANCE switches to delete, and actionTouchUp either moves the recorder to standby
 * or clears it before resetting. Package-level static accessors let helpers such as
 * ChatTextWatcher reach the child views, and the hosting context must be a KXActivity.
 */
package com.alvoria.mili.chat.chatting;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.KXActivity;
import com.alvoria.mili.chat.media.MediaRecordManager;
import com.alvoria.mili.chat.util.ActivityUtil;
import com.alvoria.mili.chat.view.KXEditText;

import ugc.RecordVoiceTipDialog;

/**
 * 消息底部编辑框
 */
public class ChatFooter extends LinearLayout {

	// 录制语音按钮当前的触摸状态
	private enum VoiceBtnTouchState {
		TouchState_Released, // 初始化状态及手指松开时的状态
		TouchState_Record, // 手指按住不动，或者上滑后又下滑的状态－录制状态
		TouchState_Delete // 手指按住上滑一段距离后的状态
	};

	private final static String RELEASE_END = "松开 结束";
	private final static String DOWN_SAY = "按下 说话";
	private final static int RELEASE_FINGER = R.drawable.mili_voice_sending_delete;
	private final static int DOWN_FINGER = R.drawable.mili_voice_sending_1;
	/**
	 * Upward travel, in MotionEvent pixel units, past which a press counts as delete; for example,
	 * a first move at y=100 followed by y=65 gives 35 > 30.
	 */
	private static final float MAX_DISTANCE = 30;

	private final KXActivity activity;
	private InputMethodManager ims = null;
	/**
	 * initUI uses 0 to hide the keyboard and 1 to focus the field and show it; any other value
	 * only makes the footer visible.
	 */
	private int currentType = 0;
	private View chatting_footer = null;
	private KXEditText etChattingContent = null;
	private Button btnSend = null;
	private Button btnSendOtherMsg = null;// 发送语音，表情等消息按钮
	private SmileyPanel smileyPanel = null;// 表情板

	
	private Button btnSwitchKV; // 文字软键盘按钮
	private Button btnRecord; // 录音按钮
	private LinearLayout contentInputContainer;

	private Vibrator vibrator;

	private RecordVoiceTipDialog voiceTipDlg;

	private VoiceBtnTouchState touchState;

	private MediaRecordManager recordManager;
	private MediaRecordManager.IAudioRecordListener recordListener;
	
	/**
	 * touchDown is true between ACTION_DOWN and actionTouchUp, and moves outside that window are
	 * ignored; lastY of 0 means no reference point yet, so the next move supplies it.
	 */
	private boolean touchDown = false;
	private float lastY = 0;

	public ChatFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast means any other context type throws ClassCastException when the layout is
		// inflated.
		this.activity = (KXActivity) context;
		final View popupLayout = findViewById(R.id.footer_view);
		setView(popupLayout);
	}

	static KXActivity getActivity(ChatFooter footer) {
		return footer.activity;
	}

	static KXEditText getEditText(ChatFooter footer) {
		return footer.etChattingContent;
	}

	static Button getSendBtn(ChatFooter footer) {
		return footer.btnSend;
	}

	static Button getSendOtherBtn(ChatFooter footer) {
		return footer.btnSendOtherMsg;
	}

	static SmileyPanel getSmileyPanel(ChatFooter footer) {
		return footer.smileyPanel;
	}

	static int getType(ChatFooter footer) {
		return footer.currentType;
	}

	/**
	 * Only stores type 1 and returns it; unlike initUI it changes no views.
	 */
	static int setType2Emoji(ChatFooter footer) {
		footer.currentType = 1;
		return 1;
	}

	/**
	 * 设置编辑框焦点变化事件
	 * @param l
	 */
	public final void setEditFocusListener(android.view.View.OnFocusChangeListener l) {
		etChattingContent.setOnFocusChangeListener(l);
	}
	
	/**
	 * 监听在聊天输入框内的文本变化
	 * @param watcher
	 */
	public final void addTextChangedListener(TextWatcher watcher) {
		// Each call adds one more wrapper, and every wrapper also updates the send button's
		// enabled state after each edit.
		etChattingContent.addTextChangedListener(new ChatTextWatcher(this, watcher));
	}
	
	/**
	 * Does the same as the text-mode branch of the switch button's click handler, but does not
	 * open the keyboard.
	 */
	public void changeVoiceToInput(){
		contentInputContainer.setVisibility(View.VISIBLE);
		btnRecord.setVisibility(View.GONE);
		btnSwitchKV.setBackgroundResource(R.drawable.msg_detail_voice_selector);
	}

	public final void clear() {
		// Any pending IME composition is dropped before the field is emptied.
		etChattingContent.clearComposingText();
		etChattingContent.setText("");
	}

	public KXEditText getEditView() {
		return etChattingContent;
	}

	public void setOnClickSendButtonListener(View.OnClickListener listener) {
		this.btnSend.setOnClickListener(listener);
	}

	public void setOnClickSendOtherButtonListener(View.OnClickListener listener) {
		this.btnSendOtherMsg.setOnClickListener(listener);
	}
	
	/**
	 * 获取编辑的消息内容
	 * @return
	 */
	public final String getEditViewContent() {
		// Returns "" when called before setView has assigned the field.
		return (etChattingContent != null) ? etChattingContent.getText().toString() : "";
	}

	/**
	 * 获取当前聊天输入类型
	 * @return
	 */
	public final int getType() {
		return currentType;
	}

	/**
	 * 隐藏表情布局
	 */
	public final void hideSmilePanel() {
		smileyPanel.setVisibility(View.GONE);
	}

	/**
	 * 初始化输入框
	 * @param currLen 初始化后，框内可以输入的字符数的长度
	 */
	public final void initChatEditText(int currLen) {
		// setFilters replaces any filters already on the field, so only this length cap applies;
		// for example, 140 allows at most 140 chars.
		InputFilter[] filters = new InputFilter[] {
			new InputFilter.LengthFilter(currLen)
		};
		etChattingContent.setFilters(filters);
	}

	/**
	 * 根据不同type设置界面
	 * @param type
	 */
	public final void initUI(int type) {
		this.currentType = type;
		// Only 0 and 1 change the keyboard and panel; for other types the smiley panel and
		// keyboard are left as they are.
		switch (type) {
		case 0:
			smileyPanel.setVisibility(View.GONE);
			// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
			ims.hideSoftInputFromWindow(etChattingContent.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 1:
			etChattingContent.requestFocus();
			etChattingContent.requestFocus();
			smileyPanel.setVisibility(View.GONE);
			ims.showSoftInput(etChattingContent, 0);
			break;
		default:
			setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 表情面面板显示
	 * @return true 被显示，false 没有显示
	 */
	public final boolean isSmileyPanelShown() {
		return smileyPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The panel is told about configuration changes only once it exists.
		if (smileyPanel != null) {
			smileyPanel.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * 设置聊天输入框的内容
	 * @param str 文本内容
	 */
	public final void setChattingContent(String str) {
		// Null or empty input leaves the current text untouched; it does not clear the field.
		if (str == null || str.length() <= 0) {
			return;
		}
		if (this.etChattingContent != null) {
			// The plain text goes in first because getSpanString reads from the field, not from
			// the string; its spanned result then replaces that text and the cursor moves to the
			// end.
			this.etChattingContent.setText(str);
			SpannableString spannableString = SpannableStringUtil.getSpanString(etChattingContent);
			this.etChattingContent.setText(spannableString);
			this.etChattingContent.setSelection(this.etChattingContent.getText().length());
		}
	}

	/**
	 * 设置录制语音录制监听
	 * @param recordListener
	 */
	public void setRecordVoiceListener(MediaRecordManager.IAudioRecordListener recordListener) {
		this.recordListener = recordListener;
	}
	
	/**
	 * Has no effect outside a press, because actionTouchUp drops the dialog.
	 */
	public void setVoiceDuration(long duration) {
		if(null != voiceTipDlg) 
			voiceTipDlg.setDuration(duration);
	}
	
	/**
	 * 开关键盘的切换事件
	 */
	private void setRecordEvent() {
		// 添加语音监听
		btnSwitchKV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either direction of the toggle first hides the smiley panel, then swaps the text
				// container and the record button and flips the switch icon.
				smileyPanel.setVisibility(View.GONE);
				if (contentInputContainer.getVisibility() == View.VISIBLE) {
					contentInputContainer.setVisibility(View.GONE);
					btnRecord.setVisibility(View.VISIBLE);
					btnSwitchKV
							.setBackgroundResource(R.drawable.msg_detail_keyboard_selector);
					activity.hideSoftInputFromWindow();
				} else {
					contentInputContainer.setVisibility(View.VISIBLE);
					btnRecord.setVisibility(View.GONE);
					btnSwitchKV
							.setBackgroundResource(R.drawable.msg_detail_voice_selector);
					activity.showSoftInputFromWindow();
				}
			}
		});

		btnRecord.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					
					// A press always starts from a clean reference point, so the drag distance is
					// measured only within this press.
					touchDown = true;
					lastY = 0;
					// Any exception from getting the vibrator or vibrating for 80 ms is printed
					// and ignored, so recording still starts.
					try {
						if(vibrator == null && activity != null) {
							vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
						}
						vibrator.vibrate(80);
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					// The tip dialog is created lazily inside popupwindow_container; if that
					// container is missing, no dialog exists and moves skip the tip updates.
					if(voiceTipDlg == null) {
						if(null != activity) {
							ViewGroup parent  = (ViewGroup) activity.findViewById(R.id.popupwindow_container);
							if(null != parent) {
								voiceTipDlg = RecordVoiceTipDialog.createDialog(activity, parent, DOWN_FINGER);
							}
						}
					} else {
						voiceTipDlg.setTip(DOWN_FINGER);
					}
			        
					touchState = VoiceBtnTouchState.TouchState_Record;
			        
					// The recorder is reused across presses; the listener is attached only when it
					// is first created, so a listener set later through setRecordVoiceListener
					// does not reach an existing recorder.
					if(null != recordManager) {
						recordManager.clear();
						recordManager.initialize();
					} else {
						recordManager = new MediaRecordManager();
						recordManager.setAudioRecordListener(recordListener);
					}
					
					recordManager.start();
					
					btnRecord.setText(RELEASE_END);
					
					break;
				}

				case MotionEvent.ACTION_MOVE:{
					
					// After the 60 s cutoff calls actionTouchUp, touchDown is false, so the
					// remaining moves of that press do nothing.
					if(touchDown) {
						if(voiceTipDlg != null) {
							// 移动完后手指 新的Y值
							float moveY = event.getY();
							// The first move of a press sets the baseline, so drag distance is
							// measured from there rather than from the down position.
							if(lastY <= 0) {
								lastY = moveY;
							}
                                                        
                            // With lastY 100, moveY 60 gives 40 > 30 and selects Delete, while
                            // moveY 80 gives 20 and returns to Record; sliding back down therefore
                            // cancels the delete.
                            if(lastY - moveY > MAX_DISTANCE) {
								// 上滑超过距离，进入删除状态
								voiceTipDlg.setTip(RELEASE_FINGER);
								touchState = VoiceBtnTouchState.TouchState_Delete;
								
							} else {
								// 回到录制状态
								voiceTipDlg.setTip(DOWN_FINGER);
								touchState = VoiceBtnTouchState.TouchState_Record;
							}
						}
						// 开始录音到达60秒，全部置Up
						if (!btnRecord.isSelected()&& (recordManager.getDuration() < 60 * 1000)) {
							// 正在录音
							btnRecord.setSelected(true);
							
						} else if ((recordManager.getDuration() >= 60 * 1000)) {
							// When recording reaches 60 000 ms, the press ends as if lifted,
							// keeping whichever Record or Delete state is current; below that
							// limit the first move marks the button selected.
							actionTouchUp();
						}
					}
					
					break;
				}

				case MotionEvent.ACTION_UP:{
					actionTouchUp();					
					break;
				}
					
				}
				
				// The touch is not consumed, so the Button's own touch handling (pressed state)
				// still runs.
				return false;
			}
		});
	}
	
	/**
	 * Ends a press. The Record state hands the recorder to standby; from Delete it is cleared.
	 */
	private void actionTouchUp(){
		lastY = 0;
		touchDown = false;
		if(touchState == VoiceBtnTouchState.TouchState_Record && recordManager != null) {
			recordManager.swithToState(MediaRecordManager.Voice_State.Record_Standby);
		} else if(touchState == VoiceBtnTouchState.TouchState_Delete && recordManager != null) {
			recordManager.clear();
		}
		
		// The popup container is emptied and the dialog reference dropped, so the next ACTION_DOWN
		// builds a new dialog.
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.popupwindow_container);
		if(parent != null) {
			parent.removeAllViews();
		}
		
		if(voiceTipDlg != null) {
			voiceTipDlg.dismiss();
			voiceTipDlg = null;
		}
		if(btnRecord.isSelected()) {
			btnRecord.setSelected(false);
		}
		
		// Resetting to Released means an extra up event neither moves the recorder to standby nor
		// clears it.
		touchState = VoiceBtnTouchState.TouchState_Released;
		btnRecord.setText(DOWN_SAY);
	}

	/**
	 * 设置底部布局及初始化按钮事件
	 * @param popupLayout
	 */
	public final void setView(final View popupLayout) {

		ims = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Passing this as the root attaches the layout to the footer and returns the footer
		// itself, so the lookups below search the inflated children.
		chatting_footer = inflate(activity, R.layout.chatting_footer, this);
		etChattingContent = (KXEditText) chatting_footer.findViewById(R.id.chatting_content_et);
		btnSend = (Button) chatting_footer.findViewById(R.id.chatting_send_btn);
		btnSendOtherMsg = (Button) chatting_footer.findViewById(R.id.chatting_send_other_msg);
		contentInputContainer = (LinearLayout) chatting_footer
				.findViewById(R.id.content_input_container);
		btnRecord = (Button) chatting_footer.findViewById(R.id.record_btn);
		btnSwitchKV = (Button) chatting_footer.findViewById(R.id.chatting_switch);
		
		// Send starts disabled with half-transparent text; ChatTextWatcher enables it once there
		// is non-blank text.
		btnSend.setEnabled(false);
		btnSend.setTextColor(0x80FFFFFF);// 半透明白色
		
		etChattingContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public final boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
						// The keyboard's send action reuses the send button's click listener;
						// other actions fall through to default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							ChatFooter.this.btnSend.performClick();
							return true;
						}
						return false;
					}
				});

		// Touching the field hides the smiley panel; returning false lets the field handle the
		// touch as usual.
		etChattingContent.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View v, MotionEvent event) {
				smileyPanel.setVisibility(View.GONE);
				return false;
			}
		});

		smileyPanel = (SmileyPanel) findViewById(R.id.chatting_smiley_panel);
		smileyPanel
				.setOnclickSmileListener(new OnClickSmileListener(this));
		
		// Must follow the lookups above, because the listeners reference btnSwitchKV, btnRecord
		// and contentInputContainer.
		setRecordEvent();

		// Runs last because initUI needs ims, etChattingContent and smileyPanel to be assigned.
		initUI(1);

	}

	/**
	 * 跳转表情面板事件
	 */
	public void showSmilyPanel() {
		// Toggles the panel: opening it hides the keyboard, and closing it reopens the keyboard on
		// the field.
		if (smileyPanel.getVisibility() != View.VISIBLE) {
			etChattingContent.requestFocus();
			activity.hideSoftInputFromWindow();
			smileyPanel.setVisibility(View.VISIBLE);
		} else {
			smileyPanel.setVisibility(View.GONE);
			etChattingContent.requestFocus();
			ActivityUtil.showInputMethod(activity, etChattingContent);
			etChattingContent.requestFocus();
		}
	}
}

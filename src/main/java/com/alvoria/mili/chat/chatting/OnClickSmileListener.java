/*
 * Turns a smiley panel click into an edit of ChatFooter's text field. Tab 1 inserts an emoji and
 * tab 0 a smiley, each picked by index from that tab's array. Tab 4 sends a delete key press, and
 * other tabs do nothing.
 */
package com.alvoria.mili.chat.chatting;

import android.util.Log;
import android.view.KeyEvent;

import com.alvoria.mili.chat.view.EmojiDrawableUtil;
import com.alvoria.mili.chat.view.KXEditText;

/**
 *
 * 处理表情点击事件的Listener类
 *
 */
final class OnClickSmileListener implements SmileyPanel.IonClickSmile {

    private static final String TAG = OnClickSmileListener.class.getName();

    private ChatFooter chatFooter = null;

	OnClickSmileListener(final ChatFooter cf) {
		chatFooter = cf;
	}

    public final void onClickSmile(int tabIndex,int index, String smileType) {
    	
    	KXEditText editText = ChatFooter.getEditText(chatFooter);
    	
    	switch(tabIndex){
    	
    	case 1:
    		try {
                // An index outside the array throws, and the error is caught and logged, so a bad
                // click inserts nothing instead of crashing.
                editText.addChar(EmojiDrawableUtil.getEmojis(ChatFooter.getActivity(chatFooter))[index]);
    		} catch (Exception e) {
    			Log.e(TAG, "", e);
    		}
    		break;
    		
    	case 0:
    		try {
    			editText.addChar(SmileArray.getSmiles(ChatFooter.getActivity(chatFooter))[index]);
    		} catch (Exception e) {
    			Log.e(TAG, "", e);
    		}
    		break;
    	case 4:
    			// 退格键
    			editText.getInputConnection().sendKeyEvent(
    					new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
    			editText.getInputConnection().sendKeyEvent(
    					new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DEL));
    	default:
    		
    		break;
    	}

    }

}

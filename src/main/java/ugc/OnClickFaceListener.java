/*
 * Turns smiley panel taps into edits of a KXEditText. Flag 0 inserts the face at pos from
 * SmileArray, flag 1 inserts the emoji at pos from EmojiDrawableUtil, and flag 4 sends a delete
 * keystroke through the field's input connection. Any other flag is ignored.
 */
package ugc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.alvoria.mili.chat.chatting.SmileArray;
import com.alvoria.mili.chat.chatting.SmileyPanel;
import com.alvoria.mili.chat.view.EmojiDrawableUtil;
import com.alvoria.mili.chat.view.KXEditText;

final class OnClickFaceListener implements SmileyPanel.IonClickSmile {
	private static final String TAG = OnClickFaceListener.class.getName();
    private Activity _ativity;
    private KXEditText editText=null;

    public OnClickFaceListener(Context ativity, KXEditText editText) {
          this.editText = editText;
          // The context must be an Activity, or this cast throws.
          _ativity = (Activity)ativity;
    }

    @Override
    public final void onClickSmile(int flag,int pos, String smile_value) {
        switch (flag) {
        case 0: // face
        	// A failed lookup, such as pos out of range, is logged and the tap is ignored.
        	try {
        		editText.addChar(SmileArray.getSmiles(_ativity)[pos]);
        	}catch(Exception e) {
        		Log.e(TAG, "", e);
        	}
            break;
        case 1: // emoji
        	try {
        		editText.addChar(EmojiDrawableUtil.getEmojis(_ativity)[pos]);
        	}catch(Exception e) {
        		Log.e(TAG, "", e);
        	}
            break;
        case 4: // backspace
		    // Sending down then up makes one full delete key press.
		    editText.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		    editText.getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL ));
		    break;
        }
    }
}

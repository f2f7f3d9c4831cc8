/*
 * Forwards content-change callbacks to the Handler given at construction as a USER_CHANGED
 * message, so the handler thread reacts to changed user data.
 */
package com.alvoria.mili.chat.db;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

public class UserContentObserver extends ContentObserver 
{
	
	public static final int USER_CHANGED = 2;
	
	Handler mHandler;
	
	public UserContentObserver(Handler h) {
		super(h);
		mHandler = h;
	}
	
	@Override
    public void onChange(boolean selfChange) {
        // Notify the handler
        super.onChange(selfChange);
        if (mHandler != null) {
        	Message msg = Message.obtain();
        	msg.what = USER_CHANGED;
			mHandler.sendMessage(msg);
		}
	}
}

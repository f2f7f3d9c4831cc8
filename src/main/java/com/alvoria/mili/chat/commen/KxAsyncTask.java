/*
 * Runs getObject on an AsyncTask background thread and returns its result to onPostExecute.
 */
package com.alvoria.mili.chat.commen;

import android.os.AsyncTask;

/**
 * 异步返回一个实例
 *
 *
 * @param <T>
 */
public abstract class KxAsyncTask<T> extends AsyncTask<Void, Void, T> {

	public abstract T getObject();

	@Override
	protected T doInBackground(Void... arg0) {
		return getObject();
	}

}

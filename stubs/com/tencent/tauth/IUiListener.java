// Stand-in for the Tencent QQ Connect SDK's IUiListener: the result of a login or share.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}

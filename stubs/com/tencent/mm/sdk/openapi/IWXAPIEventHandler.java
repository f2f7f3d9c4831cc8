// Stand-in for the WeChat OpenSDK's IWXAPIEventHandler: receives requests and responses from WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}

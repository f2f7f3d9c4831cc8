// Stand-in for the WeChat OpenSDK's BaseReq: a request sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}

// Stand-in for the WeChat OpenSDK's SendMessageToWX: the share request.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;
	}
}

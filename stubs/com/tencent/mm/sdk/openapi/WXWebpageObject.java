// Stand-in for the WeChat OpenSDK's WXWebpageObject: a shared web page link.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}

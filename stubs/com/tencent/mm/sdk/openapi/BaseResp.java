// Stand-in for the WeChat OpenSDK's BaseResp: a response from WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}

// Stand-in for the Sina Weibo SDK's WeiboDialogError.
package com.weibo.sdk.android;

public class WeiboDialogError {
}

/*
 * Plain data holder for one queued request with no behavior of its own; its package-private fields
 * are read and written directly.
 */
package network;

import java.util.Dictionary;

import model.Account;

public class RequestItem {
	int task_id;
	RequestQueue queue;
	HttpQueueListener listener;
	Object obj;
	int type;
	String code;
	String rcode;
	String action;
	Account account;
	boolean bSlient;
	boolean bEnterVerifyCode;
	String url;
	Dictionary<String, Object> form;
	HttpParameter param;
	int http_task_id;
	boolean checkVerify;
	int token_changed;
	int timeout;
	int priority;
}

/*
 * Queues HTTP requests per HttpQueue, orders them by priority and dispatches them as connection
 * capacity allows, OAuth-signing those marked with an access-token placeholder. Every instance
 * joins a static linked list, so token refreshes, logouts and task-id lookups reach all queues.
 * Per-domain token state is shared by all queues. It holds dispatch back while a login or refresh
 * request is in flight, and it counts token changes so that stale failures do not trigger another
 * token request. Replies that ask for a verification code park the item until a code is supplied,
 * then resend it.
 */
package network;

import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import model.Account;
import model.Global;

/**
 * Each instance is also the HttpQueue delegate that receives replies for its items and is
 * re-ticked on queue state changes.
 */
public class RequestQueue implements HttpQueueListener, StateChange {

	private static final String OAUTH_TOKEN_NEW_URL = "/xauth2/new.json?x_auth_mode=client_auth";
	private static final String REFRES_OAUTH_TOKEN_URL = "/xauth2/refresh_token.json?refresh_token=";
	/**
	 * Key in a domain's token dictionary holding the id of the pending login or refresh request as
	 * a string; "0" means none is pending and lets that domain's items be dispatched.
	 */
	static final String REFRESH_TOKEN_ID = "a";
	/**
	 * Key holding a counter, as a string, bumped on each successful login or refresh; items record
	 * it at dispatch so a token failure can be recognised as stale.
	 */
	static final String TOKEN_CHANGED = "b";
	
	/**
	 * Token dictionaries keyed by account domain, created lazily by getTokenJson.
	 */
	static Dictionary<String, Dictionary<String, String>> tokenJson = null;

	/**
	 * Queue states: normal, running a completion callback, or flagged so that __callback_task
	 * reports it to its caller.
	 */
	private static final int QUEUE_NORMAL = 0;
	private static final int QUEUE_EXECUTE_COMBINE_TASK = 1;
	private static final int QUEUE_NEED_DELETE = 2;
	
	/**
	 * Head of the list of all live queues, linked through next; the constructor appends and
	 * dealloc unlinks.
	 */
	static RequestQueue __queue_list = null;
	
	HttpQueue http;
	Vector<RequestItem> list = new Vector<RequestItem>();
	RequestQueue next;
	int state = QUEUE_NORMAL;
	
	/**
	 * When true, signed requests add lzma=1 to the query and pass the flag to the HTTP call.
	 */
	public static boolean useLzma = false;
	
	/**
	 * Nesting depth of __http_request_tick; only the outermost call dispatches.
	 */
	int tick_counter;

	/**
	 * Registers as delegate of the given HttpQueue and appends itself at the tail of the global
	 * list, so queues are visited in creation order.
	 */
	public RequestQueue(HttpQueue http) {
		this.http = http;
		http.add_delegate(this);
	
		if (__queue_list == null)
			__queue_list = this;
		else {
			RequestQueue queue = __queue_list;
			while (queue.next != null)
				queue = queue.next;
			queue.next = this;
		}
	}
	
	/**
	 * Completes an item: removes it from the queue, hands the listener a copy of the item's
	 * parameter, frees the item, then dispatches more work. Returns true when the state is
	 * QUEUE_NEED_DELETE after the listener ran, telling loops over this queue to stop; returns
	 * false when item or queue is null.
	 */
	static boolean __callback_task(HttpResult result, RequestQueue queue, RequestItem item, int result_code)
	{
		if (item == null || queue == null)
			return false;
		
		result = new HttpResult(result);
		HttpQueue http = queue.http;
		
		// Setting the state before the listener runs lets the check below see whether it was
		// changed to QUEUE_NEED_DELETE meanwhile.
		queue.state = QUEUE_EXECUTE_COMBINE_TASK;
		queue.list.removeElement(item);
		
		if (item.listener != null) {
			// item.param.obj points at the item itself, so the listener gets a fresh copy with obj
			// swapped back to the caller's value.
			HttpParameter param = new HttpParameter(item.param);
			param.obj = item.obj;
			item.listener.http_callback(queue.http, result, param, result_code);
		}
		
		__free_a_item(http, item);
		
		if (queue.state == QUEUE_NEED_DELETE)
			return true;
		
		queue.state = QUEUE_NORMAL;
		queue.__http_request_tick();
		return false;
	}
	
	/**
	 * Drops an item's references and cancels its HTTP task; it does not remove the item from its
	 * list, which each caller does itself. The form is only cleared for POST items (type 2).
	 */
	static void __free_a_item(HttpQueue queue, RequestItem item)
	{
		switch (item.type) {
		case 2:
			item.form = null;
			break;
		default:
			break;
		}
		
		queue.cancel_task(item.http_task_id);
		item.param = null;
		item.queue = null;
		item.obj = null;
		item.listener = null;
		item.url = null;
		item.code = null;
		item.rcode = null;
		item.action = null;
	}
	
	/**
	 * Handles the refresh-token reply for the account in param.obj. First it clears the domain's
	 * pending marker. On ret 0 it bumps the token counter, stores the new tokens and ticks every
	 * queue. A ret at or below -100, which is also the default when ret is missing, fails that
	 * account's items in all queues with a retry error and code -1. Any other ret logs the account
	 * out.
	 */
	static void _http_refresh_token_callback(HttpResult http, HttpParameter param, int status) {
		HttpResult result = new HttpResult(http);

        Account account = (Account) param.obj;

        Dictionary tokenJson = getTokenJson(account.getDomain());
        tokenJson.put(REFRESH_TOKEN_ID, "0");

        int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);

        result.hjson = JsonHelper.getJsonForKey(result.hjson, "data");
        if (result.hjson == null) {
            result.error = "server error";
            result.resultData = null;
        }

		if (ret == 0) {
			int token_changed = utils.parseInt((String) tokenJson.get(TOKEN_CHANGED));
			tokenJson.put(TOKEN_CHANGED, "" + (token_changed+ 1));
			
			// ret == 0, means success
			account.reset_oauth_token(JsonHelper.getStrForKey(result.hjson, "oauth_token", null),
					JsonHelper.getStrForKey(result.hjson, "oauth_token_secret", null),
					JsonHelper.getStrForKey(result.hjson, "refresh_token", null));
			
			// next is read before ticking, so the walk continues even if a queue unlinks itself
			// during the tick.
			for (RequestQueue queue = __queue_list; queue != null; ) {
				RequestQueue next = queue.next;
				if (queue.list != null) {
					queue.__http_request_tick();
				}
				queue = next;
			}
		} else if (ret <= -100){
			HttpResult result_1 = new HttpResult();
			result_1.error = "retry";
			result_1.resultData = null;
			
			for (RequestQueue queue = __queue_list; queue != null; ) {
				RequestQueue next = queue.next;
				// Items are copied out first because each completion removes from queue.list,
				// which would break iterating it directly.
				Vector<RequestItem> a = new Vector<RequestItem>();
							
				for (RequestItem item : queue.list) {
					if (item.account != account)
						continue;
					
					a.addElement(item);
				}
				for (RequestItem item : a) {
					// An earlier callback in this loop may already have removed this item.
					if (queue.list.indexOf(item) == -1)
						continue;
					
					// Stop on this queue once a completion reports QUEUE_NEED_DELETE.
					if (__callback_task(result_1, queue, item, -1))
						break;
				}
				a.removeAllElements();
				queue = next;
			}
		} else {
			account.send_message("inavliad access token", 0, 0, null);
			logout(account);
		}
	}
	
	/**
	 * Removes the first item with this task id from any queue and frees it without calling its
	 * listener.
	 */
	public static void cancel_task(int task_id)
	{
		for (RequestQueue queue = __queue_list; queue != null; queue = queue.next) {
			int count = queue.list.size();
			for (int i = 0; i < count; ++i) {
				RequestItem item = queue.list.elementAt(i);
				if (item.task_id != task_id)
					continue;
				
				__free_a_item(queue.http, item);
				queue.list.removeElementAt(i);
				return;
			}
		}
	}
	
	/**
	 * Completes the item with error "cancel" and code 1, so its listener is told; returns false
	 * when no queue holds the task.
	 */
	public static boolean cancel_validate(int task_id)
	{
		for (RequestQueue queue = __queue_list; queue != null; queue = queue.next) {
			RequestItem item = queue.__get_item_from_task(task_id);
			if (item == null)
				continue;
			
			HttpResult result = new HttpResult();
			result.error = "cancel";
			__callback_task(result, queue, item, 1);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the domain's token dictionary, creating the outer table and an empty entry on first
	 * use; the same dictionary is returned to every queue, so writes are shared.
	 */
	static Dictionary<String, String> getTokenJson(String domain)
	{
		if (tokenJson == null)
			tokenJson = new Hashtable<String, Dictionary<String,String>>();
		
		Dictionary<String, String> token = tokenJson.get(domain);
		if (token == null)
		{
			token = new Hashtable<String, String>();
			tokenJson.put(domain, token);
		}
		return token;		
	}

	/**
	 * Asks the owning HttpQueue about the item's current HTTP task; false when the task id is
	 * unknown.
	 */
	public static boolean is_connection(int task_id)
	{
		for (RequestQueue queue = __queue_list; queue != null; queue = queue.next) {
			RequestItem item = queue.__get_item_from_task(task_id);
			if (item == null)
				continue;
			
			return queue.http.is_connection(item.http_task_id);
		}
		return false;
	}
	
	/**
	 * Fails every queued item of the account, in all queues, with error "cancel" and code 1, using
	 * the same snapshot-then-check walk as the token callbacks.
	 */
	static void logout(Account account)
	{
	    HttpResult result = new HttpResult();
	    RequestQueue queue;

        RequestQueue next;

        result.error = "cancel";
	    result.resultData = null;
	    
	    for (queue = __queue_list; queue != null; queue = next) {
	    	 next = queue.next;
	    	Vector<RequestItem> a = new Vector<RequestItem>();
	        
	    	for (RequestItem  iter : queue.list) {
	    		if (iter.account != account )
	    			continue;
	            
	            a.addElement(iter);
	    	}
	    	for (RequestItem iter : a) {
	    		if (queue.list.indexOf(iter) == -1)
	                continue ;
	            
	            if (__callback_task(result, queue, iter, 1))
	                break;
	    	}
	        a.removeAllElements();
	    }
		
	}
	 
	/**
	 * Hands the task id and the server's rcode, action and url to the validate object as a "start
	 * validate" message; set_code_and_rcode is where the resulting code is stored on the item.
	 */
	static void request_qeueu_validate_code(int task_id ,String rcode, String action, String url)
	{	
		Object[] objs = new Object[]{task_id, rcode, action, url};
		Global.getSharedInstance().validate.send_message("start validate", 0, 0, objs);

	}
	
	/**
	 * Stores URL-encoded verification values on the item and ticks its queue. The selector only
	 * sends a waiting verify item once code is set, and the signed path appends these values and
	 * then clears them. Returns false when no queue holds the task.
	 */
	public static boolean set_code_and_rcode(int task_id,String code, String rcode, String action)
	{
		for (RequestQueue queue = __queue_list; queue != null; queue = queue.next) {
			RequestItem item = queue.__get_item_from_task(task_id);
			if (item == null)
				continue;
			
			item.code = utils.URLEncode(code);
			item.rcode = utils.URLEncode(rcode);
			item.action = utils.URLEncode(action);
			queue.__http_request_tick();
			return true;
		}
        return false;
	}
	
	/**
	 * Records the timeout for later dispatches and also applies it to the item's current HTTP
	 * task.
	 */
	public static void set_timeout(int task_id,int timeout)
	{
		for (RequestQueue queue = __queue_list; queue != null; queue = queue.next) {
			RequestItem item = queue.__get_item_from_task(task_id);
			if (item == null)
				continue;
			
			item.timeout = timeout;
			queue.http.set_item_timeout(item.http_task_id, timeout);
			break;
		}
	}
	
	/**
	 * Sends an unsigned item as-is: type 0 as GET, type 2 as a POST of item.form; other types are
	 * not sent. The returned HTTP task id marks the item as started.
	 */
	void ___http_request_tick_normal_item(RequestItem item)
	 {
	     switch (item.type) {
	         case 0:		
	        	item.http_task_id = http.get(__check_url(item.bSlient, item.url), this, item.param, null, 0, true, false);
	        	 if (item.timeout > 0)
	        		 http.set_item_timeout(item.http_task_id, item.timeout);
	             break;
	         case 2:
	        	 item.http_task_id = http.post(__check_url(item.bSlient, item.url), item.form, this, item.param, null, 0, true, false);
	        	 if (item.timeout > 0)
	        		 http.set_item_timeout(item.http_task_id, item.timeout);
	             break;
	         default:
	             break;
	     }
	 }
	
	 /**
	  * Builds a signed request from the login URL, the item path, any pending verification answer
	  * and the notice flags, then signs it with the app key and secret and the account's token
	  * pair.
	  */
	 void ___http_request_tick_verify_item(RequestItem item)
	 {
	     String url = item.account.getLoginUrl();
	     StringBuffer sb = new StringBuffer();
	     
	     sb.append(url);
	     sb.append(item.url);

	     if (item.code != null){
	    	 sb.append("&captcha=").append(item.code).append("&rcode=").append(item.rcode).append("&action=").append(item.action);
	         
	         // The verification answer goes out once; a later resend of the item is sent without
	         // it.
	         item.code = null;
	         item.rcode = null;
	         item.action = null;
	     }

	     // The notice and lzma flags are only added when the account has an access token.
	     if (item.account.getAccess_token() != null) {
	    	 if (useLzma)
	    		 sb.append("&notice=1&lzma=1");
	    	 else
	    		 sb.append("&notice=1");
	     }
	     
	     Dictionary token = getTokenJson(item.account.getDomain());
	     String token_changed = (String) token.get(TOKEN_CHANGED);
	     // Records the token generation used for this send; the reply handler compares it to see
	     // whether the token has changed since.
	     item.token_changed = utils.parseInt(token_changed);

	     switch (item.type) {
	         case 0:{
	        	 	url  = sb.toString();
	                 url = OpenApi.getOpenApiSignature(url, item.account.getXAuth_APP_KEY() , item.account.getXAuth_APP_SECRET(), item.account.getAccess_token(),
	                		                             item.account.getTokenSecret());

	                item.http_task_id = http.get(__check_url(item.bSlient, url), this, item.param, null, 0, true, useLzma);  
	                 if (item.timeout > 0)
	                	 http.set_item_timeout(item.http_task_id, item.timeout);
	             }
	             break;
	         case 2:{
	        	 // hform goes to the signature call first and receives the caller's form entries
	        	 // afterwards, so for a key present in both the caller's value wins.
	        	 Dictionary hform = new Hashtable();
				url = sb.toString();
				url = OpenApi.getOpenApiPostSignature(url, item.account.getXAuth_APP_KEY(),
						           item.account.getXAuth_APP_SECRET(), item.account.getAccess_token(),
	                     item.account.getTokenSecret(), hform);

				if (item.form != null) {
					Enumeration<String> keys = item.form.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						hform.put(key, item.form.get(key));
					}
				}
				item.http_task_id = http.post(__check_url(item.bSlient, url), hform, this, item.param, null, 0, true, useLzma);
				if (item.timeout > 0)
					http.set_item_timeout(item.http_task_id, item.timeout);

			}
							
				break;
			default:
				break;
	     }
	 }
	 
	 /**
	  * Puts back the "slient_" prefix that send and post_form strip into bSlient, so the URL
	  * handed to HttpQueue carries it again.
	  */
	 String __check_url(boolean bSlient, String url)
	 {
		 if (bSlient) {
			 url = "slient_" + url;
		 }
		 return url;
	 }
	 
	 /**
	  * Linear search of this queue only; returns null when absent.
	  */
	 RequestItem __get_item_from_task(int task_id)
	 {
		 for (RequestItem iter : list) {
			if (iter.task_id != task_id)
				continue;
			
			return iter;
		 }
		 return null;
	 }

	 RequestItem __http_request_get_tick_item()
	 {
	     // Items waiting for a verification code are handled before any other item.
	     if (http.can_run_more_connection() != true)
	         return null;

	     // While any item waits for a verification code, only those not yet sent and already
	     // holding a code may go; everything else in the queue is held back.
	     boolean validate_exists = false;
	     for (RequestItem iter: list) {
	         if (iter.bEnterVerifyCode != true)
	             continue;
	         
	         validate_exists = true;
	         if (iter.http_task_id != 0)
	        	 continue;
	         
	         if (iter.code == null)
	                continue;
            
	         return iter;
	     }

	     if (validate_exists != false)
	         return null;
	     
	     // Otherwise takes the first unsent item in list order, which is priority order, whose
	     // domain has no login or refresh pending.
	     for (RequestItem iter: list) {
	         if (iter.http_task_id != 0)
	             continue;
	         
	         if (0 != utils.parseInt(getTokenJson(iter.account.getDomain()).get( REFRESH_TOKEN_ID)))
	        	 continue;
	            
	         iter.http_task_id  = 0;
	         return iter;
	     }	     
	     return null;
	}

	 

	/**
	 * Dispatches items until the selector returns null. Each dispatch must make its item
	 * ineligible, through a nonzero HTTP task id or a pending login marker, or the loop would pick
	 * the same item again.
	 */
	void __http_request_tick()
	{	    
	    RequestItem item;

	    Account account = Global.getSharedInstance().getDefaultuser();

	    // Dispatches and completions call back into this method. The counter turns nested calls
	    // into no-ops, and the outer loop then picks up whatever they made eligible.
	    if (tick_counter++ == 0) {
	    	 item = __http_request_get_tick_item();
	    	 while (item != null)
	         {
	             if (item.checkVerify)
	             {
	                 // For the default user without a token, a login is started instead. The item
	                 // stays unsent until a new token arrives and the domain is unblocked.
	                 if (item.account == account)
	                 {
	                     if (item.account.getAccess_token() == null){
	                         // start login
	                         _new_access_token(item.account);
	                     }
	                     else{
	                         ___http_request_tick_verify_item(item);
	                     }
	                 }
	                 else ___http_request_tick_verify_item(item);
	             }
	             else ___http_request_tick_normal_item(item);
	             
	             item = __http_request_get_tick_item();
	         }
	    }
	    --tick_counter;
	    
	}


	/**
	 * Assigns a task id and inserts the item before the first unsent item of lower priority, so
	 * unsent items run in descending priority and equal priorities keep arrival order. Example:
	 * unsent priorities [5, 3] plus a new 4 give [5, 4, 3]; a new 5 gives [5, 5, 3].
	 */
	void __insertItemIntoList(RequestItem item)
	{
		item.task_id = utils.getUniqueID();

	    int i, count = list.size();
	    for (i = 0; i < count; ++i) {
	    	RequestItem temp = list.elementAt(i);
	        if (temp.priority < item.priority && temp.http_task_id == 0) {
	            list.insertElementAt(item,i);
	            __http_request_tick();
	            return;
	        }
	    }
	    
	    list.addElement(item);
	    __http_request_tick();
	}

	/**
	 * Handles the login reply. It clears the domain's pending marker; on ret 0 it bumps the token
	 * counter, logs the account in with the returned user id and tokens, and ticks all queues. Any
	 * other ret, including the HTTP status used when ret is missing, fails the account's items
	 * everywhere with "retry" and code -1.
	 */
	void _account_new_http_callback(HttpResult http, HttpParameter param, int status) {
        Object obj = http.hjson;
        int ret;
        Account account = (Account) param.obj;

        ret = JsonHelper.getIntForKey(obj, "ret", status);
        Dictionary tokenJson = getTokenJson(account.getDomain());
        tokenJson.put(REFRESH_TOKEN_ID, "0");
        if (ret == 0) // success
        {
            int token_changed = utils.parseInt((String) tokenJson.get(TOKEN_CHANGED));
            tokenJson.put(TOKEN_CHANGED, "" + (token_changed + 1));
            obj = JsonHelper.getJsonForKey(obj, "data");
            account.loginAs(JsonHelper.getLongForKey(obj, "user_id", 0L),
                    JsonHelper.getStrForKey(obj, "oauth_token", null),
                    JsonHelper.getStrForKey(obj, "oauth_token_secret", null),
                    JsonHelper.getStrForKey(obj, "refresh_token", null));

            for (RequestQueue queue = __queue_list; queue != null; ) {
                RequestQueue next = queue.next;
                if (queue.list != null) {
                    queue.__http_request_tick();
                }
                queue = next;
            }
        } else {
            HttpResult result = new HttpResult();
            result.error = "retry";
            result.resultData = null;

            for (RequestQueue queue = __queue_list; queue != null; ) {
                RequestQueue next = queue.next;
                Vector<RequestItem> a = new Vector<RequestItem>();

                for (RequestItem item : queue.list) {
                    if (item.account != account)
                        continue;

                    a.addElement(item);
                }
                for (RequestItem item : a) {
                    if (queue.list.indexOf(item) == -1)
                        continue;

                    if (__callback_task(result, queue, item, -1))
                        break;
                }
                a.removeAllElements();
                queue = next;
            }
        }
    }

	/**
	 * Requests a new access token using only the app credentials, through the shared Global HTTP
	 * queue rather than this queue's.
	 */
	void _new_access_token(Account account) {
        HttpParameter hparam = new HttpParameter();
        hparam.mask = 32;
        hparam.arg0 = account.hashCode();
        hparam.obj = account;
        // hparam, tagged with mask 32 and the account, is passed to the shared queue's cancel and
        // then tags the new post.
        Global.getSharedInstance().http.cancel(hparam);

        String url = account.getLoginUrl() + OAUTH_TOKEN_NEW_URL;
        Hashtable hform = new Hashtable();

        String signature = OpenApi.getOpenApiPostSignature(url, account.getXAuth_APP_KEY(), account.getXAuth_APP_SECRET(), null, null, hform);
        HttpQueueListener callback = new HttpQueueListener() {
			@Override
			public void http_download_progress(int so_far, int total, HttpParameter param) {
			}

			@Override
			public void http_upload_progress(int uploaded, int total,
					HttpParameter param) {
				
			}

			@Override
			public void http_callback(HttpQueue http, HttpResult result,
					HttpParameter param, int status) {
				_account_new_http_callback(result, param, status);
				
			}
		};
        // The value returned by the signature call is used as the URL to post to.
        int requestId = Global.getSharedInstance().http.post(signature, hform, callback, hparam, null, 5, true, false);
        Dictionary tokenJson = getTokenJson(account.getDomain());
        // Storing the request id blocks dispatch for this domain until the callback writes "0"
        // back.
        tokenJson.put(REFRESH_TOKEN_ID, "" + requestId);
    }
	
	 /**
	  * Works like _new_access_token, but posts the URL-encoded refresh token signed with the
	  * current token pair, tags with mask 16, and routes the reply to
	  * _http_refresh_token_callback.
	  */
	 void _refresh_access_token(Account account)
	 {
	     HttpParameter hparam = new HttpParameter();
	     hparam.mask = 16;
	     hparam.obj = account;
	     hparam.arg0 = account.hashCode();
	     Global.getSharedInstance().http.cancel(hparam);

	     String url = account.getLoginUrl() + REFRES_OAUTH_TOKEN_URL + utils.URLEncode(account.getRefreshTokn());
	     Hashtable hform = new Hashtable();

	     String signature = OpenApi.getOpenApiPostSignature(url, account.getXAuth_APP_KEY(),
	    		                 account.getXAuth_APP_SECRET(), account.getAccess_token(), account.getTokenSecret(), hform);
	     HttpQueueListener callback = new HttpQueueListener() {
				@Override
				public void http_download_progress(int so_far, int total, HttpParameter param) {
				}

				@Override
				public void http_upload_progress(int uploaded, int total,
						HttpParameter param) {
					
				}

				@Override
				public void http_callback(HttpQueue http, HttpResult result,
						HttpParameter param, int status) {
					_http_refresh_token_callback(result, param, status);
					
				}
			};
	     int requestId = Global.getSharedInstance().http.post(signature, hform, callback, hparam, null, 5, true, false);

	     Dictionary tokenJson = getTokenJson(account.getDomain());
	     tokenJson.put(REFRESH_TOKEN_ID, "" + requestId);
	 }
	
	/**
	 * Removes and frees, without callbacks, every item whose parameter matches param through
	 * HttpQueue.msg_mask, or every item when param is null, then ticks.
	 */
	public void cancel(HttpParameter param)
	{
		int count = list.size();
		for (int i = 0; i < count; ++i) {
			RequestItem item = list.elementAt(i);
			
			if (param != null)
				if (!HttpQueue.msg_mask(item.param, param))
					continue;
			
			__free_a_item(http, item);
			list.removeElementAt(i);
			// Stepping back keeps the index on the element that slid into the removed slot.
			--i;
			--count;
			}
		__http_request_tick();
	}
	
	/**
	 * Detaches from the HttpQueue and from the global list, then frees all items without calling
	 * their listeners.
	 */
	public void dealloc() {
		http.remove_delegate(this);
		
		if (__queue_list != this)
	    {
	        RequestQueue queue = __queue_list;
	        while (queue.next != null) {
	        	 if (queue.next == this)
	             {
	                 queue.next = next;
	                 break;
	             }
	        	 queue = queue.next;
	        }
	    }
	    else
	    {
	        __queue_list = next;
	    }

	    for(RequestItem item : list)
	    	__free_a_item(http, item);
	    
	    list.removeAllElements();
		
	}
	
	/**
	 * Every reply to an item sent by this queue arrives here, with param.obj holding the
	 * RequestItem.
	 */
	@Override
	public void http_callback(HttpQueue http, HttpResult result,
			HttpParameter param, int status) {
		request_http_queue_callback(result, param, status);
	}
	
	@Override
	public void http_download_progress(int so_far, int total, HttpParameter param) {
		
	}

	@Override
	public void http_upload_progress(int uploaded, int total, HttpParameter param) {
		
	}

	/**
	 * Queues a POST for the current account, or for the default user when the current one has no
	 * access token; returns the task id.
	 */
	public int post_form(String url, Dictionary<String, Object> form, HttpQueueListener listener,
			HttpParameter param, int priority) {
		Account account = Global.getSharedInstance().getAccount();
		if (account.getAccess_token() == null)
			account = Global.getSharedInstance().getDefaultuser();
        
		return post_form_with_account(url, form, listener, param, priority, account);
	}
	/**
	 * A leading "slient_" is stripped into bSlient, and an "&accessToken=" marker is removed and
	 * turns on signing. Example: "/a?x=1&accessToken=&y=2" becomes "/a?x=1&y=2" with checkVerify
	 * true.
	 */
	public int post_form_with_account(String url,
			Dictionary<String, Object> form, HttpQueueListener listener,
			HttpParameter param, int priority, Account account) {
		RequestItem item = new RequestItem();
		item.priority = priority;
		item.type = 2;
		
		if (url.startsWith("slient_")) {
			item.bSlient = true;
			url = url.substring("slient_".length());
		}
		int pos = url.indexOf("&accessToken=");
        if (pos != -1)
        {
            // 13 is the length of "&accessToken=".
            item.url = url.substring(0, pos)
            	+ url.substring(pos + 13);
            item.checkVerify = true;
        }
        else
        {
            item.url = url;
            item.checkVerify = false;
        }
        item.listener = listener;
        item.param = new HttpParameter(param);
        item.obj = item.param.obj;
        // param.obj now points to the item so the reply handler can find it; the caller's obj is
        // kept in item.obj and restored for the listener.
        item.param.obj = item;
        item.queue = this;
        item.form = form;
        item.account = account;
        __insertItemIntoList(item);

		return item.task_id;
	}
	
	/**
	 * Interprets a reply for an item. Token failures start a login or refresh and leave the item
	 * queued for resending, verification requests park it, and anything else completes it through
	 * __callback_task.
	 */
	void request_http_queue_callback(HttpResult result, HttpParameter param, int status) {
		HttpResult http = new HttpResult(result);
		RequestItem item = (RequestItem) param.obj;
		RequestQueue queue = item.queue;
		Account account = item.account;
		int action = 0;
		
		Dictionary tokenJson = getTokenJson(account.getDomain());
		// Marks the item unsent, so any path below that does not complete it lets the selector
		// send it again.
		item.http_task_id = 0;
		
		boolean retry = false;
		int ret;
		// Signed items take ret from the JSON body, defaulting to -100; unsigned items use the
		// HTTP status.
		if (item.checkVerify) {
			ret = JsonHelper.getIntForKey(http.hjson, "ret", -100);
            
            if (http.hjson == null) {
                http.error = "server error";
                status = -1;
            }
			// These ret ranges count as an invalid token (1004) when the account has a token.
			// Example: ret 100103 with a token becomes 1004.
			if (ret >= 100100 && ret <= 100114
					|| ret >= 100500 && ret <= 100505) {
				if (account.getAccess_token() != null)
					ret = 1004;
			}
		} else
			ret = status;
		// 900002 and 900003 mean the server asks for a verification code.
		if (ret == 900002 || ret == 900003) {
			retry = true;
		}
		
		if (ret == 1004) {
			// For the default user, the token is cleared only if it is still the one this item was
			// sent with. A new login starts only if none is pending and no newer token has
			// arrived; otherwise the item is just resent. Other accounts are logged out.
			if (account == Global.getSharedInstance().getDefaultuser()) {
                // clear access token
                // for default user
                if (item.token_changed == utils.parseInt((String) tokenJson.get(TOKEN_CHANGED)))
                    account.loginAs(account.getUid(), null, null, null);

                // refresh clean access token
               	if (0 == utils.parseInt((String)tokenJson.get( REFRESH_TOKEN_ID))){
               		String token_changed = (String) tokenJson.get(TOKEN_CHANGED);
               		if (item.token_changed == utils.parseInt(token_changed))
                        _new_access_token(item.account);
               		else
                        __http_request_tick();
               	}
            } else {
                account.send_message("inavliad access token", 0, 0, null);
                logout(account);
            }
		} else if (ret == 100115) {
			// ret 100115 uses the refresh token instead, with the same staleness check.
			if (0 == utils.parseInt((String)tokenJson.get( REFRESH_TOKEN_ID))){
				String token_changed = (String) tokenJson.get(TOKEN_CHANGED);
               if (item.token_changed == utils.parseInt(token_changed))
                   _refresh_access_token(item.account);
               else
                   __http_request_tick();
               }
		} else {
			 // bDone is true when this reply answers a request that was waiting on a verification
			 // code.
			 boolean bDone = item.bEnterVerifyCode;
		     if (retry){
		         item.bEnterVerifyCode = true;
		         request_qeueu_validate_code(item.task_id, JsonHelper.getStrForKey(http.hjson, "rcode", ""),
                                                   JsonHelper.getStrForKey(http.hjson, "action", ""),
                                                   JsonHelper.getStrForKey(http.hjson, "url", ""));
		        	 
		        // action -100 keeps ret nonzero below, so the item stays queued until a code is
		        // set.
		        action = -100;
		     }else item.bEnterVerifyCode = false;

		     if (bDone){
		    	 // After a verification round, any reply at or above -100 that does not ask for a
		    	 // new code counts as success, and the validate object receives the final ret.
		    	 if (ret >= -100 && !retry)
		    		 ret = 0;
		    	 Global.getSharedInstance().validate.send_message("validate compelete", ret, 0, null);
			 }
			 else
				 ret = action;
			 
		     // Only ret 0 completes the item; its notification is applied only when the account is
		     // the current one.
		     if (ret == 0) {
		    	 Object obj = JsonHelper.getJsonForKey(http.hjson, "notification");
		         if (obj!= null && account == Global.getSharedInstance().getAccount())
		        	 Global.getSharedInstance().notification.setNotification(obj);
		         __callback_task(http, queue, item, status);
		     }
		}
		
	}
	
	/**
	 * Queues a GET, choosing the account the same way post_form does.
	 */
	public int send(String url, HttpQueueListener listener, HttpParameter param, int priority) {
		Account account = Global.getSharedInstance().getAccount();
		if (account.getAccess_token() == null)
			account = Global.getSharedInstance().getDefaultuser();
        
		return send_with_account(url, listener, param, priority, account);
	}
	/**
	 * Same URL handling as post_form_with_account, but with no form.
	 */
	public int send_with_account(String url, HttpQueueListener listener,
			HttpParameter param, int priority, Account account) {
		RequestItem item = new RequestItem();
		
		item.priority = priority;
		item.type = 0;
		if (url.startsWith("slient_")) {
			item.bSlient = true;
			url = url.substring("slient_".length());
		}
		int pos = url.indexOf("&accessToken=");
		if (pos != -1) {
			item.url = url.substring(0, pos)
					+ url.substring(pos + "&accessToken=".length());
			item.checkVerify = true;
		} else {
			item.url = url;
			item.checkVerify = false;
		}
		item.listener = listener;
		item.param = new HttpParameter(param);
		item.obj = item.param.obj;
		item.param.obj = item;
		item.queue = this;
		item.account = account;
		__insertItemIntoList(item);

		return item.task_id;
	}

	/**
	 * Any HttpQueue state change retries dispatch, so items held back by the connection limit get
	 * another chance.
	 */
	@Override
	public void state_change(HttpQueue http, int status) {
		__http_request_tick();		
	}

}

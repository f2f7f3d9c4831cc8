/*
 * Runs one long-poll request against a host taken from a login record and turns the short JSON
 * reply into a MessageThread. setRequestParameters copies host, cookies, seq and category from the
 * record and keeps the record itself. httpRequest builds a GET path from the host, a randomized
 * time value, the logged-in user's uid and seq. parse then writes the reply's seq back into that
 * same record, so a later setRequestParameters call with it polls with the updated sequence. The
 * resulting thread carries the record on refresh or inform replies and a null loginInfo on error.
 */
package com.alvoria.mili.chat.chatting.engine;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.commen.UserManager;
import com.alvoria.mili.chat.item.User;
import com.alvoria.mili.chat.network.HttpConnection;
import com.alvoria.mili.chat.network.HttpException;
import com.alvoria.mili.chat.network.HttpMethod;
import com.alvoria.mili.commons.logutils.KXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class EnginePolling extends KXDataEngine<MessageThread> {
	private MessageThread.PollingLoginInfo mPollingLoginInfo;

	public EnginePolling(){
		httpPath = "";
		httpMethod = HttpMethod.GET;
	}
	
	String host;
	/**
	 * Cookies accumulate across calls: putAll adds or overwrites keys but never removes any.
	 */
	final HashMap<String,String> cookies = new HashMap<String, String>();
	int seq;
	String category;
	/**
	 * A null record leaves every earlier field as it was. The values live in fields, not in the
	 * request map, so the method returns null. parse reads mPollingLoginInfo, so a non-null record
	 * must be passed before any reply is parsed.
	 */
	public Map<String, Object> setRequestParameters(MessageThread.PollingLoginInfo polling) {
		if(polling != null)
		{
			mPollingLoginInfo = polling;
			host = polling.host;
			if(polling.cookies != null)
				cookies.putAll(polling.cookies);
			seq = polling.seq;
			category = polling.category;
		}
		return null;
	}
	
    @Override
    public String httpRequest()
            throws HttpException
    {
    	// Adds a random offset below 1,000,000 to the clock. For example, a clock of 5,000 plus an
    	// offset of 12,345 gives 17,345, so two polls in the same millisecond usually get
    	// differing paths.
    	long ctime = System.currentTimeMillis()+new Random().nextInt(1000000);
    	User loginedUser = UserManager.getLoginedUser();
    	User.UserLoginInfo info = loginedUser.getLoginInfo();
    	// Without login info, no request is sent and null is returned.
    	if(info == null)
    		return null;
    	// The path is the host, then /k/, then ctime, uid and seq separated by slashes.
    	String url = String.format("http://%s/k/%d/%d/%s", host, ctime, info.getUid(), seq);
    	Header[] headers=null;
    	// Each cookie goes out as its own Cookie header of the form key=value. With no cookies,
    	// headers stays null.
    	if (cookies != null && cookies.size() > 0) {
    		headers = new Header[cookies.size()];
    		int i=0;
    		for (Map.Entry<String, String> entry : cookies.entrySet()) {
    			headers[i++] = new BasicHeader("Cookie",entry.getKey() + "="+entry.getValue());
    		}
    	}
		HttpConnection httpConn = new HttpConnection(context);
		String content = null;
		try {
			 content = httpConn.httpRequest(url, HttpMethod.GET, null, headers, null, null);
			KXLog.d("TEST", "content:"+content);
		} catch (Exception e) {
			KXLog.e("TEST", "content:"+content, e);
		} 
    	return content;
    }
    
    @Override
    protected KXResponse<MessageThread> parse(JSONObject json) {
    	//{"t":"refresh","seq":20}
    	//{"t":"refresh","seq":41}
    	//{"t":"error","seq":41}
    	if(null == json)
    	{
    		// A missing body gets a code-0 response and no thread.
    		return getResponse(0);
    	}
    	KXResponse<MessageThread> resp = getResponse(1);
    	String type = json.optString("t");
    	// The record's seq is updated even on error replies. If the reply has no seq, the old
    	// value is kept.
    	mPollingLoginInfo.seq = json.optInt("seq", mPollingLoginInfo.seq);
    	// Types other than error, refresh and inform fall through, leaving a code-1 response with
    	// no thread.
    	if(type == null)
    	{
    		
    	}else if("error".equals(type))
    	{
    		// An error reply yields one thread with null loginInfo and no messages, which is how
    		// it differs from refresh.
    		MessageThread thread = new MessageThread();
    		thread.loginInfo = null;
    		resp.setResultList(asList(thread));
    		
    	}else if("refresh".equals(type))
    	{
    		// A refresh yields one thread with no messages that carries the record, whose seq was
    		// just updated.
    		MessageThread thread = new MessageThread();
    		thread.loginInfo = mPollingLoginInfo;
    		resp.setResultList(asList(thread));
    		
    	}else if("inform".equals(type))
    	{
    		// Messages from every entry whose category c is mo.mili.message are merged into one
    		// thread, and other categories are skipped. An absent or empty infos array sets no
    		// thread at all.
    		JSONArray infos = json.optJSONArray("infos");//数组
    		if(infos != null && infos.length() > 0){
    			MessageThread thread = new MessageThread();
    			for(int i=0;i<infos.length();i++)
    			{
    				JSONObject objInfo = infos.optJSONObject(i);
    				if(objInfo != null)
    				{
    					String importantCategory = objInfo.optString("c", "");
    					if(importantCategory != null && importantCategory.equals("mo.mili.message"))//我们只关心 "mo.mili.message"
    					{
    						JSONObject objOData = objInfo.optJSONObject("o");
    						// Each entry's o object is parsed separately, and only its message
    						// list is kept. The merged list is created lazily, so it stays null
    						// when no entry has messages.
    						MessageThread msgThread = MessageThread.parse(objOData);
    						if(msgThread.msgList != null && msgThread.msgList.size() > 0)
    						{
    							if(thread.msgList == null)
    								thread.msgList = new ArrayList<ChatMessage>();
    							thread.msgList.addAll(msgThread.msgList);
    						}
    					}
    				}
    			}
    			thread.loginInfo = mPollingLoginInfo;
    			resp.setResultList(asList(thread));
    		}
    	}
    	return resp;
    }
    

}

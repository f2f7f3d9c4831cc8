/*
 * Loads message-list rows from local storage rather than over HTTP. setRequestParameters must fill
 * the inherited requestParameter map first, then execSync passes that map to the message-list
 * storage and wraps the rows it returns in a code-1 response.
 */
package com.alvoria.mili.chat.chatting.engine;

import com.alvoria.mili.chat.commen.IKXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.item.MessageListItem;

import java.util.ArrayList;
import java.util.Map;

public class EngineGetPrimateMsgList extends IKXDataEngine<MessageListItem>{

	@Override
	public KXResponse<MessageListItem> execSync() {
		ArrayList<MessageListItem> list = DBStorage.getMessageListStorage().getData(requestParameter);
		KXResponse<MessageListItem> resp = getResponse(1);
		resp.setResultList(list);
		return resp;
	}

	public Map<String, Object> setRequestParameters(int faceid,long ctime, int num)
	{
		// The map is reused, so clearing it first drops keys left from an earlier call.
		requestParameter.clear();
		requestParameter.put("faceid", String.valueOf(faceid));
		requestParameter.put("ctime", String.valueOf(ctime));
		requestParameter.put("num", String.valueOf(num));
		return requestParameter;
	}
}

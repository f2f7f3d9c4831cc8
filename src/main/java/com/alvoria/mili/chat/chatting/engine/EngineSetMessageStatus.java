/*
 * Sets a status on chat messages by posting to message/set_read.json and returns the unread info
 * parsed from the reply's notification object. setRequestParameters groups the given messages by
 * the uid of each message's user and encodes the groups as a hand-built JSON array string.
 */
package com.alvoria.mili.chat.chatting.engine;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.network.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EngineSetMessageStatus extends KXDataEngine<MessageCenter.UnreadInfo>
{
    public EngineSetMessageStatus()
    {
        httpPath = "message/set_read.json";
        httpMethod = HttpMethod.POST;
    }
    
    @Override
    protected KXResponse<MessageCenter.UnreadInfo> parse(JSONObject json)
    {
        KXResponse<MessageCenter.UnreadInfo> response = getResponse(1);
        MessageCenter.UnreadInfo us = MessageCenter.UnreadInfo.parse(json.optJSONObject("notification"));
        response.setResultList(asList(us));
        return response;
    }
    
    public Map<String, Object> setRequestParameters(int way,List<ChatMessage> list)
    {
        // A null or empty list returns null and leaves requestParameter unchanged.
        if(list == null || list.isEmpty())
        {
        	return null;
        }
    	Map<String, Object> params = new HashMap<String, Object>();
		// The status sent is way minus 2. For example, way 3 sends 1.
		params.put("status", way - 2);
		// Messages without a user are skipped. An id repeated under one uid is kept once, in
		// first-seen order.
		HashMap<Long, ArrayList<Long>> infos = new HashMap<Long, ArrayList<Long>>();
		for(int i = 0;i<list.size();i++)
		{
			ChatMessage msg = list.get(i);
			if(msg == null || msg.user == null)
			{
				continue;
			}
			ArrayList<Long> msgIds = infos.get(msg.user.getUid());
			if(msgIds == null)
			{
				msgIds = new ArrayList<Long>();
				infos.put(msg.user.getUid(), msgIds);
			}
			if(!msgIds.contains(msg.id)){
				msgIds.add(msg.id);
			}
		}
		Set<Map.Entry<Long, ArrayList<Long>>> infoSet = infos.entrySet();
		StringBuilder infoBuilder = new StringBuilder();
		infoBuilder.append("[");
		boolean firstField = true;
		for(Map.Entry<Long, ArrayList<Long>> entry : infoSet)
		{
			if(entry.getKey() == null || entry.getValue() == null)
			{
				continue;
			}
			if(!firstField)
			{
				infoBuilder.append(",");
			}
			// Each uid becomes a key whose value is a comma-joined id string. For example, uid 7
			// with ids 11 and 12 and uid 9 with id 5 give [{"7":"11,12"},{"9":"5"}]. Group order
			// follows HashMap iteration and is not fixed.
			infoBuilder.append("{\"").append(entry.getKey()).append("\":\"");
			ArrayList<Long> idList = entry.getValue();
			for(int j = 0;j < idList.size();j++)
			{
				if(j > 0)
				{
					infoBuilder.append(",");
				}
				infoBuilder.append(idList.get(j));
			}
			infoBuilder.append("\"}");
			firstField = false;
		}
		infoBuilder.append("]");
		params.put("user_message_ids", infoBuilder.toString());
		requestParameter = params;
		return requestParameter;
    }
}

/*
 * Fetches the delivery status of messages that are already stored locally. setRequestParameters
 * sends a user id and a comma-joined string of message ids. parse walks data.list, where each
 * entry pairs a status with per-user id strings. For each pair it loads the matching messages from
 * DBStorage's message storage and sets that status on them. The result list holds those loaded
 * ChatMessage objects, not objects built from the response itself.
 */
package com.alvoria.mili.chat.chatting.engine;

import android.text.TextUtils;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.network.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取消息状态的Engine的封装类<br/>
 * 使用{@link EngineGetMessageStatus#setRequestParameters(long, List)}设置获取消息列表所需要的参数<br/>
 */
public class EngineGetMessageStatus extends KXDataEngine<ChatMessage> {
    public EngineGetMessageStatus() {
        httpPath = "message/message_status.json";
        httpMethod = HttpMethod.GET;
    }

    @Override
    protected KXResponse<ChatMessage> parse(JSONObject json) {
        KXResponse<ChatMessage> response = getResponse(1);

        List<ChatMessage> msgList = new ArrayList<ChatMessage>();
        JSONObject jo = json.optJSONObject("data");

        if (jo != null) {
            JSONArray datalist = jo.optJSONArray("list");
            if (datalist != null) {
                for (int i = 0; i < datalist.length(); ++i) {
                    JSONObject listItem = datalist.optJSONObject(i);
                    if (listItem != null) {
                        // A missing status becomes 0, which equals STATUS_FAILED.
                        int status = listItem.optInt("status", 0);
                        JSONArray uids = listItem.optJSONArray("user_message_ids");
                        if (uids != null) {
                            for (int j = 0; j < uids.length(); ++j) {
                                JSONObject uid = uids.optJSONObject(j);

                                final long userId = uid.optLong("user_id");
                                String ids = uid.optString("message_ids");
                                if (!TextUtils.isEmpty(ids)) {
                                    // The id string is passed exactly as received, for example
                                    // "7,9". Ids with no stored message add nothing to the result.
                                    List<ChatMessage> messageList = DBStorage.getMessageStorage().getMessageByUidAndIds(userId, ids);
                                    if (messageList != null && messageList.size() > 0) {
                                        for (ChatMessage msg : messageList) {
                                            msg.status = status;
                                        }
                                        msgList.addAll(messageList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only the list is set here; no total is set.
        response.setResultList(msgList);

        return response;
    }

    /**
     * 用于设置获取消息状态所需要的参数<br/>
     * <ul>
     * <li>user_id 用户id <b><font color="red">*</font></b> 获取某用户的聊天消息通知</li></br>
     * <li>message_ids 消息（包括图片消息在内）id,多个id用逗号隔开</li>
     * </ul>
     * </b>必须/b>项不能为空<br/>
     *
     * @param userid    用户id
     * @param messagids 获取的消息id列表
     * @return 请求的网络参数
     */
    public Map<String, Object> setRequestParameters(long userid, List<ChatMessage> messagids) {
        Map<String, Object> param = null;
        // A null or empty list returns null and leaves any earlier requestParameter in place.
        if (messagids != null && !messagids.isEmpty()) {

            param = new HashMap<String, Object>();
            param.put("user_id", userid);

            StringBuilder ids = new StringBuilder();
            // Ids are joined with commas and no trailing separator, so messages 7 and 9 give
            // "7,9".
            for (int i = 0; i < messagids.size(); ++i) {
                ChatMessage message = messagids.get(i);
                if (i > 0) {
                    ids.append(",");
                }
                ids.append(message.id);
            }

            param.put("message_ids", ids.toString());
            requestParameter = param;
        }

        return param;
    }
}

package com.alvoria.mili.chat.chatting.engine;

import android.text.TextUtils;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.network.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取聊天列表Engine类<br/>
 * 使用{@link EngineGetChatList#setRequestParameters(String, String)}设置获取聊天列表所需的参数。<br/>
 * <p>
 * 使用方法：<br/>
 * <code>
 * EngineGetChatList engineGetChatList = new EngineGetChatList();<br/>
 * engineGetChatList.setRequestParameters(start, num);<br/>
 * </code>
 * </p>
 */
public class EngineGetChatList extends KXDataEngine<MessageThread> {

    public EngineGetChatList() {
        httpPath = "message/unread_list.json";
        httpMethod = HttpMethod.GET;
    }

    @Override
    protected KXResponse<MessageThread> parse(JSONObject json) {
        KXResponse<MessageThread> response = getResponse(1);
        JSONObject dataObj = json.optJSONObject("data");

        // Each response carries exactly one thread built from the whole data object.
        MessageThread thread = MessageThread.parse(dataObj);

        // A missing total counts as 0.
        response.setTotal(dataObj.optInt("total", 0));
        response.setResultList(asList(thread));
        return response;
    }

    /**
     * 设置获取聊天列表所需的参数<br/>
     * <ul>
     * <li>start 消息时间戳（秒） <b><font color="red">*</font></b> 第一次请求时填0， 后续请求根据返回结果里面的统计信息，取index比start值大的记录的比较大的时间戳值来设置。（但是在有新消息来时，此统计信息可能不准，请客户端根据这点进行调整）</li></br>
     * <li>num  新的用户消息个数  1.如果num为空则不限个数 2.如果num为1，则返回比较大的时间戳对应的用户的所有未读消息 3.如果num>1,则返回num个用户的其中以比较大的时间戳对应的用户排在最前面，并只返回其最后的一条消息的所有未读消息，其它用户也只返回最后的一条消息</li>
     * </ul>
     * </b>必须/b>项不能为空<br/>
     *
     * @param start
     * @param num
     * @return 请求的网络参数
     */
    public Map<String, Object> setRequestParameters(String start, String num) {
        Map<String, Object> param = new HashMap<String, Object>();
        // Null or empty values are left out of the request. Per the doc, start is 0 on the first
        // call, and an omitted num means no limit.
        if (!TextUtils.isEmpty(start)) {
            param.put("start", start);
        }

        if (!TextUtils.isEmpty(num)) {
            param.put("num", num);
        }

        requestParameter = param;
        return param;
    }
}

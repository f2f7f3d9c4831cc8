/*
 * Requests the polling settings with a plain GET and turns the response's data object into a
 * single MessageThread.PollingLoginInfo.
 */
package com.alvoria.mili.chat.chatting.engine;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.network.HttpMethod;

import org.json.JSONObject;

/**
 * 从服务器获取推送信息时的Engine类，无需设置参数<br/>
 */
public class EngineGetPollingInfo extends KXDataEngine<MessageThread.PollingLoginInfo> {

    public EngineGetPollingInfo() {
        httpPath = "message/polling_info.json";
        httpMethod = HttpMethod.GET;
    }

    protected KXResponse<MessageThread.PollingLoginInfo> parse(JSONObject json) {

        KXResponse<MessageThread.PollingLoginInfo> response = getResponse(1);

        JSONObject dataObj = json.optJSONObject("data");
        MessageThread.PollingLoginInfo loginInfo = null;

        // With no data object, the response is returned with no result list and no total set.
        // Otherwise the total defaults to 1.
        if (dataObj != null) {
            loginInfo = MessageThread.PollingLoginInfo.parse(dataObj);
            response.setTotal(dataObj.optInt("total", 1));
            response.setResultList(asList(loginInfo));
        }

        return response;
    }
}

package com.alvoria.mili.chat.chatting.engine;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.network.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取地址信息Engine类<br/>
 * 使用{@link EngineGetAddress#setRequestParameters(long, long)}设置获取地址信息所需参数<br/>
 * <p>
 * 使用方法：<br/>
 * <code>
 * long latitude = 0;<br/>
 * long longitude = 0;<br/>
 * EngineGetAddress engineGetAddress = new EngineGetAddress();<br/>
 * engineGetAddress.setRequestParameters(latitude, longitude);<br/>
 * </code>
 * </p>
 */
public class EngineGetAddress extends KXDataEngine<String> {

    public EngineGetAddress() {
        httpPath = "message/address.json";
        httpMethod = HttpMethod.GET;
    }

    @Override
    protected KXResponse<String> parse(JSONObject json) {
        KXResponse<String> response = getResponse(1);

        JSONObject dataObj = json.optJSONObject("data");
        String address = "";

        if (dataObj != null) {
            address = dataObj.optString("address");
        }

        // optString never returns null, so when "total" is missing the fallback is 1.
        response.setTotal(dataObj != null ? dataObj.optInt("total", address == null ? 0 : 1) : (address == null ? 0 : 1));
        response.setResultList(asList(address));

        return response;
    }

    /**
     * 设置获取地址信息所需参数<br/>
     * <ul>
     * <li>latitude   long类型  <b><font color="red">*</font></b> 经度 * 1E6  (或wgs84坐标系)</li></br>
     * <li>longitude long类型 <b><font color="red">*</font></b> 纬度 * 1E6  (或wgs84坐标系)</li>
     * </ul>
     * </b>必须/b>项不能为空<br/>
     *
     * @param latitude  经度
     * @param longitude 纬度
     * @return 请求的网络参数
     */
    public Map<String, Object> setRequestParameters(long latitude, long longitude) {
        Map<String, Object> param = new HashMap<String, Object>();
        // Latitude is sent as "x" and longitude as "y". Per the doc they are degrees times 1E6, so
        // 39.9 becomes 39900000.
        param.put("x", latitude);
        param.put("y", longitude);
        requestParameter = param;
        return param;
    }

}

/*
 * Posts one chat message to message/new.json and returns the sent message parsed from the reply's
 * data object. Each setRequestParameters overload builds a fresh map and replaces the inherited
 * requestParameter with it, so the last overload called decides what is sent. Every map holds
 * user_id as a string plus a numeric type. The payload varies by overload: none, text, location
 * JSON, a file attachment with an optional play time, or a shared object described in JSON.
 */
package com.alvoria.mili.chat.chatting.engine;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.network.HttpMethod;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineSendMessage extends KXDataEngine<ChatMessage.Message>
{
    public EngineSendMessage()
    {
        httpPath = "message/new.json";
        httpMethod = HttpMethod.POST;
    }
    
    @Override
    protected KXResponse<ChatMessage.Message> parse(JSONObject json)
    {
        // The response is always code 1 and holds one entry. total falls back to 0 when the reply
        // omits it.
        KXResponse<ChatMessage.Message> response = getResponse(1);
        response.setTotal(json.optInt("total", 0));
        JSONObject data = json.optJSONObject("data");
        ChatMessage.Message msg = ChatMessage.Message.parse(data);
     
        response.setResultList(asList(msg));
        return response;
    }
    
    /**
     * Type 6 carries nothing beyond the recipient's user_id.
     */
    public Map<String, Object> setRequestParameters(long uid)
    {
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", String.valueOf(uid));
		params.put("type", 6);
		requestParameter = params;
		return requestParameter;
    }
    
    /**
     * Type 1 sends text. String.valueOf turns a null content into the text null rather than
     * dropping the key.
     */
    public Map<String, Object> setRequestParameters(long uid, String content)
    {
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", String.valueOf(uid));
		params.put("type", 1);
		params.put("message", String.valueOf(content));
		requestParameter = params;
		return requestParameter;
    }
    
    /**
     * Type 3 sends a JSON string with keys x, y and address, where a null desc becomes an empty
     * address. If put rejects a value, such as a NaN coordinate, the exception is swallowed and
     * the later keys are not added.
     */
    public Map<String, Object> setRequestParameters(long uid, double x, double y, String desc){
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", String.valueOf(uid));
		params.put("type", 3);
		JSONObject extra = new JSONObject();
		try
		{
			extra.put("x", x);
			extra.put("y", y);
			extra.put("address", desc == null ? "" : desc);
		}
		catch (Exception e){
		}
		params.put("location", extra.toString());
		requestParameter = params;
		return requestParameter;
    }
    
    /**
     * The caller picks the type. The File object itself goes into the map, not its content or
     * path.
     */
    public Map<String, Object> setRequestParameters(long uid, int type, File attachment)
    {
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", String.valueOf(uid));
		params.put("type", type);
		params.put("attachment", attachment);
		requestParameter = params;
		return requestParameter;
    }
    
    /**
     * Same as the attachment overload, plus a properties JSON string with play_time. For example,
     * playTime 3000 gives {"play_time":3000}.
     */
    public Map<String, Object> setRequestParameters(long uid, int type, File attachment, long playTime)
    {
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", String.valueOf(uid));
		params.put("type", type);
		params.put("attachment", attachment);
		JSONObject extraProperties = new JSONObject();
		try
		{
			extraProperties.put("play_time", playTime);
		}
		catch (Exception e){
			e.toString();
		}
		params.put("properties", extraProperties.toString());
		requestParameter = params;
		return requestParameter;
    }
    
    /**
     * Type 7 shares another object. The title, the description and the first picture's url are
     * read from jsonContent, and each is URL-encoded into a nested extra object.
     */
    public Map<String, Object> setRequestParameters(long uid, long share_user_id, long share_id, Object jsonContent)
    {
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", String.valueOf(uid));
		params.put("type", 7);
		JSONObject extraProperties = new JSONObject();
		JSONObject extra = new JSONObject();
		try {
			extra.put("title", utils.URLEncode(JsonHelper.getStrForKey(jsonContent, "origin_name", "")));
			Object jsonRichText = JsonHelper.getJsonForKey(jsonContent, "description");
			// The description goes through RichTextUtils before being turned into text.
			jsonRichText = RichTextUtils.parseRichJson(jsonRichText, 1);
			extra.put("desc", utils.URLEncode(jsonRichText.toString()));
			Object jsonPic = JsonHelper.getJsonForKey(jsonContent, "pic_list");
			Object jsonPicTemp = JsonHelper.getJsonForIndex(jsonPic, 0);
			String strPic = JsonHelper.getStrForKey(jsonPicTemp, "url", "");
			extra.put("url", utils.URLEncode(strPic));
			extraProperties.put("user_id", share_user_id);
			extraProperties.put("object_id", share_id);
			// properties is captured before extra is added. So properties holds only user_id and
			// object_id, while attachment holds those two plus extra.
			params.put("properties", extraProperties.toString());
			extraProperties.put("extra", extra);
			params.put("attachment", extraProperties.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParameter = params;
		return requestParameter;
    }
}

/*
 * Builds OAuth-style HMAC-SHA1 signed requests for the chat API. Each signing entry point splits
 * the URL at its first '?' and puts the query pairs into a map, together with fixed oauth_* fields
 * and any device or version fields stored by setGlobalApiParamsWithCurrentVersion. It signs the
 * sorted, encoded map with getOpenApiSignatureHttpMethod and then adds oauth_signature to it. The
 * GET variants return the full URL with every parameter in key order; the POST variant copies the
 * parameters into the caller's map and returns the bare URL. The static device fields are shared
 * by every call and are included only once they have been set.
 */
package com.alvoria.mili.chat.network;

import android.text.TextUtils;

import com.alvoria.mili.chat.util.BASE64Encoder;
import com.alvoria.mili.util.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import model.Account;
import model.Global;

public class OpenApi {

	/**
	 * Device and version values sent with every request. Each stays null, and is then left out of
	 * the parameters, until setGlobalApiParamsWithCurrentVersion sets it.
	 */
	private static String device_plat;
	private static String device_csystem;
	private static String device_id;
	private static String current_ver;
	private static String api_ver;
	
	/**
	 * Prepends the logged-in account's login URL to the relative path and signs it as a GET with
	 * that account's app key, app secret, access token and token secret.
	 */
	public static String Signature(String strUrl)
	{
		Account account = Global.getSharedInstance().getAccount();
		strUrl = account.getLoginUrl() + strUrl;
		
		return getOpenApiSignature(strUrl, account.getXAuth_APP_KEY(), account.getXAuth_APP_SECRET(),
				account.getAccess_token(), account.getTokenSecret());
	}
	
	/**
	 * Expects tokenSecret to already be the complete HMAC key, such as the
	 * 'encodedAppSecret&tokenSecret' string built by getOpenApiSignatureHttpMethod, and returns
	 * the Base64 of the raw HMAC-SHA1 bytes.
	 */
	private static String generateSignature(String baseString, String tokenSecret) {
		byte[] ParameterString = null;
        try {
            final Mac Hmacsha1 = Mac.getInstance("HmacSHA1");

            String keyString = tokenSecret;
            
            final SecretKeySpec oAuthKey = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
            Hmacsha1.init(oAuthKey);
            ParameterString = Hmacsha1.doFinal(baseString.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
        }
        
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encode(ParameterString);
    }
	
	/**
	 * Signs a POST. Unlike the GET versions, the query pairs, oauth_* fields and oauth_signature
	 * are written into the caller's params map, replacing entries with the same key. The URL is
	 * returned without its query, so the caller must send the map as the body.
	 */
	public static String getOpenApiPostSignature(String url, String appkey, String appsecret, String oauthToken,
			String oauthTokenSecret, final Map<String, Object> params)
	{
		String retUrl = "";
		String query = null;
		int nIndex = url.indexOf("?");
		if (-1 == nIndex)
		{
			retUrl = url;
			query = "";
		}
		else
		{
			retUrl = url.substring(0, nIndex);
			query = url.substring(nIndex + 1);
		}
		
		HashMap<String, String> responseParameters = initOpenApiParams(query, appkey);
		if(oauthToken != null)
			responseParameters.put("oauth_token", oauthToken);
		
		String signaturre = getOpenApiSignatureHttpMethod("POST", retUrl, appsecret, responseParameters, oauthTokenSecret);
		responseParameters.put("oauth_signature", signaturre);
		
		TreeSet<String> keys = new TreeSet<String>(responseParameters.keySet());
		for (String key : keys) {
			params.put(key, responseParameters.get(key));
		}
		
		return retUrl;
	}
	
	public static String getOpenApiSignature(String url, String appkey, String appsecret, String oauthToken,
			String oauthTokenSecret)
	{
		String retUrl = "";
		String query = null;
		int nIndex = url.indexOf("?");
		if (-1 == nIndex)
		{
			retUrl = url;
			query = "";
		}
		else
		{
			retUrl = url.substring(0, nIndex);
			query = url.substring(nIndex + 1);
		}
		
		HashMap<String, String> responseParameters = initOpenApiParams(query, appkey);
		if(oauthToken != null)
			responseParameters.put("oauth_token", oauthToken);
		
		String signaturre = getOpenApiSignatureHttpMethod("GET", retUrl, appsecret, responseParameters, oauthTokenSecret);
		responseParameters.put("oauth_signature", signaturre);
		
		StringBuffer ts = new StringBuffer();
		ts.append(retUrl);
		TreeSet<String> keys = new TreeSet<String>(responseParameters.keySet());
		for (String key : keys) {
			ts.append("&");
			ts.append(utils.URLEncode(key));
			ts.append("=");
			ts.append(utils.URLEncode(responseParameters.get(key)));
		}
		// The loop starts every pair with '&', and this turns the first one, right after the base
		// URL, into '?'. The oauth_* entries are always present, so that position always exists.
		ts.setCharAt(retUrl.length(), '?');
		return ts.toString();
	}
	
	/**
	 * Works like the GET overload above, but the extra parameters are added after the defaults, so
	 * an inParams key equal to a default one (for example oauth_nonce) replaces it. Values are
	 * turned into text with String.valueOf, so a null value becomes 'null'.
	 */
	public static String getOpenApiSignature(String url, String appkey, String appsecret, String oauthToken,
			String oauthTokenSecret, Map<String, Object> inParams)
	{
		String retUrl = "";
		String query = null;
		int nIndex = url.indexOf("?");
		if (-1 == nIndex)
		{
			retUrl = url;
			query = "";
		}
		else
		{
			retUrl = url.substring(0, nIndex);
			query = url.substring(nIndex + 1);
		}
		
		HashMap<String, String> responseParameters = initOpenApiParams(query, appkey);
		if(oauthToken != null)
			responseParameters.put("oauth_token", oauthToken);
		
		if (inParams != null)
		{
			for(Map.Entry<String, Object> entry: inParams.entrySet()){  
				  responseParameters.put(entry.getKey(), String.valueOf(entry.getValue()));  
			}  
		}
		
		String signaturre = getOpenApiSignatureHttpMethod("GET", retUrl, appsecret, responseParameters, oauthTokenSecret);
		responseParameters.put("oauth_signature", signaturre);
		
		StringBuffer ts = new StringBuffer();
		ts.append(retUrl);
		TreeSet<String> keys = new TreeSet<String>(responseParameters.keySet());
		for (String key : keys) {
			ts.append("&");
			ts.append(utils.URLEncode(key));
			ts.append("=");
			ts.append(utils.URLEncode(responseParameters.get(key)));
		}
		ts.setCharAt(retUrl.length(), '?');
		return ts.toString();
	}
	
	/**
	 * The base string is METHOD&encoded(url)&encoded(sorted params). The key is the encoded app
	 * secret, then '&', then the token secret exactly as given; when the token secret is null the
	 * key is just 'secret&'.
	 */
	public static String getOpenApiSignatureHttpMethod(String httpMethod, String url, String appsecret, 
			HashMap<String, String> parameters, String oauthTokenSecret) {
		
		StringBuffer ts = new StringBuffer();
		ts.append(httpMethod);
		ts.append("&");
		ts.append(utils.URLEncode(url));
		ts.append("&");
		ts.append(utils.URLEncode(stringFromDictionary(parameters)));

		String baseString = ts.toString();
		
		String keyString = utils.URLEncode(appsecret) + "&";
        if (oauthTokenSecret != null)
            keyString += oauthTokenSecret;
		
		return generateSignature(baseString, keyString);
	}
	
	/**
	 * Returns the same base string that getOpenApiSignatureHttpMethod signs, without signing it,
	 * so the two methods must be kept in step.
	 */
	public static String getSignatureBaseStringWithHttpMethod(String httpMethod, String url, 
			HashMap<String, String> parameters)
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(httpMethod);
		stringBuffer.append("&");
		stringBuffer.append(utils.URLEncode(url));
		stringBuffer.append("&");
		stringBuffer.append(utils.URLEncode(stringFromDictionary(parameters)));

		String baseString = stringBuffer.toString();

		return baseString;
	}
	
	/**
	 * Builds the unsigned parameter map. Query values are URL-encoded when stored here and encoded
	 * again by stringFromDictionary and the URL builders, while keys are stored as written. Pairs
	 * without '=' are dropped, and a repeated key keeps its last value.
	 */
	private static HashMap<String, String> initOpenApiParams(String query, String appkey)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		
		long timeStamp = System.currentTimeMillis() / 1000;
		
		String[] nvPairs = null;
		if(!TextUtils.isEmpty(query))
		{
			nvPairs = query.split("&"); //拆分成参数key，value字符串
		}
		if(nvPairs != null)
		{
			for (String nvPair : nvPairs) {
				String[] nv = nvPair.split("=", 2); //拆分为单个参数
				if (nv.length > 1) {
					params.put(nv[0], utils.URLEncode(nv[1]));
				}
			}
		}
		
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(timeStamp));
		// The nonce is the timestamp in seconds followed by a random UUID, so two calls in the
		// same second still differ.
		params.put("oauth_nonce", String.valueOf(timeStamp) + UUID.randomUUID().toString());
		params.put("oauth_version", "x2.0");
		
		if(device_plat != null)
		{
			params.put("cplat", device_plat);
		}
		if(device_csystem != null)
		{
			params.put("csystem", device_csystem);
		}
		if(device_id != null)
		{
			params.put("device_id", device_id);
		}
		if(current_ver != null)
		{
			params.put("current_ver", current_ver);
		}
		if(api_ver != null)
		{
			params.put("api_ver", api_ver);
		}
		
		params.put("oauth_consumer_key", appkey);
		
		return params;
	}
	public final static void setGlobalApiParamsWithCurrentVersion(String currentVersion, 
            String apiVersion, String plat, String csystem, String deviceId)
	{
		current_ver = currentVersion;
		api_ver = apiVersion;
		device_plat = plat;
		device_csystem = csystem;
		device_id = deviceId;
	}

	/**
	 * Joins the map into key=value pairs in ascending key order, URL-encoding each part and
	 * separating pairs with '&'; an empty map gives an empty string. Sorting makes the result
	 * independent of HashMap order.
	 */
	private static String stringFromDictionary(HashMap<String, String> dictionary)
	{
		StringBuffer ts = new StringBuffer();
		TreeSet<String> keys = new TreeSet<String>(dictionary.keySet());
		for (String key : keys) {
			if (ts.length() != 0)
				ts.append("&");
			ts.append(utils.URLEncode(key));
			ts.append("=");
			ts.append(utils.URLEncode(dictionary.get(key)));
		}
		return ts.toString();
	}
}

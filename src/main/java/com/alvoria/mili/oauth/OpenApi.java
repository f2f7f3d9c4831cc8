package com.alvoria.mili.oauth;

import com.alvoria.mili.util.utils;
import com.alvoria.mili.chat.util.BASE64Encoder;

import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import model.Account;
import model.Global;

/**
 * Builds HMAC-SHA1 signed request URLs and bodies. Every request also carries the client fields
 * set through setGlobalApiParamsWithCurrentVersion; fields still null are left out.
 */
public class OpenApi {
	
	
	/**
	 * 初始化客户端信息，设置后csystem平台信息，device_id，api_ver和current_ver等参数会附加到每个请求中
	 * @param current_ver 当前版本
	 * @param api_ver api版本
	 * @param device_plat 不为空时平台参数采用“android”
	 * @param device_csystem device 类型
	 * @param device_id 设备号
	 */
	public static final void setGlobalApiParamsWithCurrentVersion(String current_ver, String api_ver, String device_plat, String device_csystem, String device_id){
		// These are static and shared by all requests. Signing before this call simply omits these
		// fields.
		OpenApi.current_ver = current_ver;
		OpenApi.api_ver = api_ver;
		OpenApi.device_plat = device_plat;
		OpenApi.device_csystem = device_csystem;
		OpenApi.device_id = device_id;
	}

	private static String current_ver;
	public static String getCurrent_ver() {
		return current_ver;
	}

	public static String getApi_ver() {
		return api_ver;
	}

	public static String getDevice_plat() {
		return device_plat;
	}

	public static String getDevice_csystem() {
		return device_csystem;
	}

	public static String getDevice_id() {
		return device_id;
	}

	private static String api_ver;
	private static String device_plat;
	private static String device_csystem;
	private static String device_id;
	
	
	/**
	 * 使用当前账号的token对地址进行签名
	 * @param strUrl 需要请求的地址
	 * @return 返回经过签名的地址
	 */
	 public static String Signature(String strUrl){
		 Account account = Global.getSharedInstance().getAccount();
		 String strRet = getOpenApiSignature(account.getLoginUrl()+strUrl ,account.getXAuth_APP_KEY(), account.getXAuth_APP_SECRET(), 
				 account.getAccess_token(), account.getTokenSecret());
	     return strRet;
	 }
	
	 
	 /**
	  * 生成GET请求的签名地址
	  * @param strUrl 需要请求的地址
	  * @param oauth_consumer_key 申请应用时分配的AppKey
	  * @param consumer_secret 申请应用时分配的AppSecret
	  * @param oauth_token OAuth授权后获得的用户令牌token
	  * @param oauth_token_secret OAuth授权后获得的密钥token_secret
	  * @return 返回经过签名的地址
	  */
	 public static String getOpenApiSignature(String strUrl,String oauth_consumer_key,String consumer_secret,String oauth_token,String oauth_token_secret){
		 // The query is split off. Its parameters join the signed set and are emitted again in the
		 // returned URL.
		 String query = "";
		 String strbaseurl =  strUrl;
		 int querypos = strUrl.indexOf("?");
		 if(querypos==-1){
			 query = "";
			 strbaseurl = strUrl;
		 }else{
			 strbaseurl = strUrl.substring(0,querypos);
			 query = strUrl.substring(querypos+1);
		 }
		 HashMap<String, String> dicData=initOpenApiParams(query,oauth_consumer_key);
		    if(oauth_token!=null){
		    	dicData.put("oauth_token", oauth_token);
		    }
		 String signature=getOpenApiSignatureHttpMethod("GET",strbaseurl,consumer_secret,dicData,oauth_token_secret);
		 // The signature is added after signing, so it is never part of its own base string.
		 dicData.put("oauth_signature", signature);
		 StringBuffer signatureBaseString=new StringBuffer();
		 signatureBaseString.append(strbaseurl);
		 Set<String> keys =new TreeSet<String>(dicData.keySet());
		 for(String aKey : keys){
			 
			 signatureBaseString.append("&");
			    
			    String value = dicData.get(aKey);
			   
			    // the key and value have to be URL encoded individually 
			    value = utils.  URLEncode(value);
			    aKey = utils.URLEncode(aKey);
			    signatureBaseString.append(aKey);

			    signatureBaseString.append("=");
			    signatureBaseString.append(value);
		 }
		 // Every key is preceded by "&", so the first one, right after the base URL, becomes "?".
		 // For example, "h/p?a=1" gives "h/p&a=1&oauth_..." and then "h/p?a=1&oauth_...". The
		 // OAuth fields are always present, so that position always exists.
		 signatureBaseString.setCharAt(strbaseurl.length(),'?');
		 return signatureBaseString.toString();
	 }
	 
	 /**
	  * 生成POST请求的签名，签名参数写入vpdata中
	  * @param strUrl 需要请求的地址
	  * @param oauth_consumer_key 申请应用时分配的AppKey
	  * @param oauth_consumer_secret 申请应用时分配的AppSecret
	  * @param oauth_token OAuth授权后获得的用户令牌token
	  * @param oauth_token_secret OAuth授权后获得的密钥token_secret
	  * @param vpdata 需要post的参数字典
	  * @return 返回不含查询参数的地址
	  */
	 public static String getOpenApiPostSignature(String strUrl,String oauth_consumer_key,String oauth_consumer_secret,String oauth_token,String oauth_token_secret,Dictionary<String,Object> vpdata){
		 
		 String query = "";
		 String strbaseurl =  strUrl;
		 int querypos = strUrl.indexOf("?");
		 if(querypos==-1){
			 query = "";
			 strbaseurl = strUrl;
		 }else{
			 strbaseurl = strUrl.substring(0,querypos);
			 query = strUrl.substring(querypos+1);
		 }
		 HashMap<String, String> dicData=initOpenApiParams(query,oauth_consumer_key);
		    if(oauth_token!=null){
		    	dicData.put("oauth_token", oauth_token);
		    }
		    // POST uses the same parameters but returns the bare URL. Every signed field, the
		    // signature included, is written into vpdata.
		    String strsignature = getOpenApiSignatureHttpMethod("POST",strbaseurl,oauth_consumer_secret,dicData,oauth_token_secret);
		    dicData.put("oauth_signature", strsignature);
		    Set<String> keys =new TreeSet<String>(dicData.keySet());
		    for (String aKey : keys) {
		    	vpdata.put(aKey, dicData.get(aKey));
			}
		    return strbaseurl;
	 }
	 
	 /**
	  * 对请求中的所有参数进行标准化和签名，得到用于生成数字签名的base字符串,通过sha1对base字符串进行签名
	  * @param httpMethod 请求的方法
	  * @param baseURL 需要请求的地址
	  * @param consumerSecret 申请应用时分配的AppSecret
	  * @param aParams 加入各种参数后的字典
	  * @param oauthTokenSecret OAuth授权后获得的密钥token_secret
	  * @return 返回sha1加密后的签名
	  */
	 public static String getOpenApiSignatureHttpMethod(String httpMethod,String baseURL,String consumerSecret,HashMap<String, String> aParams,String oauthTokenSecret){
		 
		 String signatureBaseString = getSignatureBaseStringWithHttpMethod(httpMethod,baseURL, aParams);
		 // Now we'll generate a request signature using HMAC-SHA1
		 String key=utils.URLEncode(consumerSecret);
		 // The key is the encoded consumer secret, then "&", then the token secret as is. Without
		 // a token secret the key ends with "&".
		 key += "&";
		 if (oauthTokenSecret != null) {
			 	key += oauthTokenSecret;
		 }
		 String signature = generateSignature(signatureBaseString, key);
		 return signature;
	 }
	 
	 /**
	  * 对请求中的所有参数进行标准化，得到用于生成数字签名的base字符串
	  * @param httpMethod 请求的方法
	  * @param baseURL baseURL 需要请求的地址
	  * @param aParams aParams 加入各种参数后的字典
	  * @return 返回标准化后的base字符串
	  */
	 public static String getSignatureBaseStringWithHttpMethod(String httpMethod,String baseURL, HashMap<String, String> aParams){
		// Create a string based on the base signature parts
		 StringBuffer signatureBaseString = new StringBuffer();
		 signatureBaseString.append(httpMethod);
		 signatureBaseString.append("&");
		 signatureBaseString.append(utils.URLEncode(baseURL));
		 signatureBaseString.append("&");
		 // Pairs are encoded one by one in stringFromDictionary and then once more as a whole, so
		 // the "=" and "&" between pairs are encoded too.
		 signatureBaseString.append(utils.URLEncode(stringFromDictionary(aParams)));
		return signatureBaseString.toString();
	 }
	 
	private static HashMap<String, String> initOpenApiParams(String query, String oauth_consumer_key) {
		String oauth_signature_method = "HMAC-SHA1";//签名算法
		String oauth_version = "x2.0";//versioin 版本号
		long oauth_timestamp=System.currentTimeMillis()/1000;
		// This is a long sum of the timestamp and any int, so it cannot overflow but may be
		// smaller than the timestamp.
		long oauth_nonce = oauth_timestamp+ new Random().nextInt();
		 
		HashMap<String, String> dicData = new HashMap<String, String>();
		 // A pair without "=", such as "a", is dropped, and "a=b=c" keeps "b=c" as its value.
		 // Keys and values are URL-decoded, so the output encodes each of them only once.
		 String[] params = query.split("&");
		 if(params!=null){
			 for(String line : params){
				String[] temp = line.split("=", 2);
				if(temp.length>1)
					dicData.put(URLDecoder.decode(temp[0]), URLDecoder.decode(temp[1]));
				    
			 }
		 }
		 // These are put after the query pairs, so they replace any query parameter with the same
		 // name.
		 dicData.put("oauth_signature_method", oauth_signature_method);
		 dicData.put("oauth_timestamp", String.valueOf( oauth_timestamp));
		 dicData.put("oauth_nonce", String.valueOf(oauth_nonce));
		 dicData.put("oauth_version", oauth_version);
		 
		 if(device_plat!=null){
			 dicData.put("cplat", "android");
		 }
		 if(device_csystem!=null){
		    dicData.put("csystem", device_csystem);
		 }
		 if(device_id!=null){
		    dicData.put("device_id", device_id);
		 }
		 if(current_ver!=null){
		    dicData.put("current_ver", current_ver);
		 }
		 if(api_ver!=null){
			 dicData.put("api_ver", api_ver);
		 }
		 
		 dicData.put("oauth_consumer_key", oauth_consumer_key);		
		return dicData;
	}
	 
	 
	private static String stringFromDictionary(HashMap<String, String> dic) {
		    StringBuffer concatenatedParams = new StringBuffer();
		    // A TreeSet yields keys in String natural order, the same order used for the output
		    // URL.
		    Set<String> keys =new TreeSet<String>(dic.keySet());

		    for (String aKey : keys) {
		        if (concatenatedParams.length() != 0) {
		        	concatenatedParams.append("&");
		        }
		        
		        String value = dic.get(aKey);
		       
		        // the key and value have to be URL encoded individually 
		        value =  utils.URLEncode(value);
		        aKey = utils.URLEncode(aKey);
		        concatenatedParams.append(aKey);
		        concatenatedParams.append("=");
		        concatenatedParams.append(value);
		        
		    }
			return concatenatedParams.toString();
	}
	 
	/**
	 * base64/hmac_sha1哈希实现
	 * @param message 需要加密的信息
	 * @param key 密钥
	 * @return 返回sha1加密后的签名
	 */
	 private static String generateSignature(String message, String key) {
		 byte[] signatureBytes=null;
		 Mac hmac;
		try {
			hmac = Mac.getInstance("HmacSHA1");
			// Key and message bytes come from the platform default charset.
			hmac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
			signatureBytes = hmac.doFinal(message.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
		}

		 return new BASE64Encoder().encode(signatureBytes);
		
	}		

}

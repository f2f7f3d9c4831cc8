/*
 * Produces signed parameter sets for an xAuth-style login. getParams collects the credentials, and
 * generateURLParams adds the oauth_* and client fields, builds the normalized base string from the
 * request URL and sorted parameters, and stores an HMAC-SHA1 signature under oauth_signature.
 * encode gives percent-encoding with '*', space and '~' handled per RFC 3986, and md5 supplies the
 * nonce. CONSUMER_KEY and CONSUMER_SECRET are mutable static fields read by getParams.
 */
package com.alvoria.mili.chat.network;

import android.text.TextUtils;

import com.alvoria.mili.chat.util.BASE64Encoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class XAuth {
	
	public static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	private static String constructRequestURL(String url) {
        int index = url.indexOf("?");
        if (-1 != index) {
            url = url.substring(0, index);
        }
        int slashIndex = url.indexOf("/", 8);
        String baseURL = url.substring(0, slashIndex).toLowerCase(Locale.getDefault());
        int colonIndex = baseURL.indexOf(":", 8);
        if (-1 != colonIndex) {
            // url contains port number
            if (baseURL.startsWith("http://") && baseURL.endsWith(":80")) {
                // http with port number 80
                baseURL = baseURL.substring(0, colonIndex);
            } else if (baseURL.startsWith("https://") && baseURL.endsWith(":443")) {
                // https with port number 443
                baseURL = baseURL.substring(0, colonIndex);
            }
        }
        url = baseURL + url.substring(slashIndex);
        
        return url;
    }
    
    /**
     * Returns '' for null. Example: 'a b*~' comes back from URLEncoder as 'a+b*%7E' and is
     * rewritten to 'a%20b%2A~'.
     */
    public static String encode(String value) {
        String encoded = null;
        if(value == null)
        {
        	return "";
        }
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
            return null;
        }
        StringBuffer buf = new StringBuffer(encoded.length());
        char focus;
        for (int i = 0; i < encoded.length(); i++) {
            focus = encoded.charAt(i);
            if (focus == '*') {
                buf.append("%2A");
            } else if (focus == '+') {
                buf.append("%20");
            } else if (focus == '%'
                    && (i + 1) < encoded.length()
                    && encoded.charAt(i + 1) == '7'
                    && encoded.charAt(i + 2) == 'E') {
                buf.append('~');
                i += 2;
            } else {
                buf.append(focus);
            }
        }
        return buf.toString();
    }
	
    /**
     * Unlike generateURLParams, this uses HashMap order and the platform URLEncoder unchanged, so
     * spaces become '+' and the pairs are not sorted.
     */
    public static String encodeUrl(HashMap<String, Object> parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(200);
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(key)).append("=")
					.append(URLEncoder.encode(String.valueOf(parameters.get(key))));
		}
		return sb.toString();
	}
    
    /**
     * The key is encode(consumerSecret)&encode(tokenSecret), with an empty token part when
     * tokenSecret is null, as it is when called from getParams.
     */
    private static String generateSignature(String baseString, String consumerSecret, String tokenSecret) {
		byte[] ParameterString = null;
        try {
            Mac Hmacsha1 = Mac.getInstance("HmacSHA1");

            String keyString = new StringBuffer().append(encode(consumerSecret)).append("&").
            	append((tokenSecret != null ? encode(tokenSecret) : "")).toString();
            
            SecretKeySpec oAuthKey = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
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
     * Adds the oauth_* and client fields to params and signs them; a non-null params map is
     * changed in place and returned. Any old oauth_signature is removed first, so it never enters
     * its own base string. File values are left out of the base string but stay in the map.
     */
    public static Map<String, Object> generateURLParams(String url, String method, Map<String, Object> params, 
			String consumerKey, String consumerSecret, String oauthToken,
			String oauthTokenSecret)
	{
    	if (params == null)
    		params = new HashMap<String, Object>();
    	
		long timeStamp = System.currentTimeMillis() / 1000;
		// The timestamp and the random int are added together as longs before being turned into
		// text and hashed; they are not concatenated.
		String nonce = md5(String.valueOf(timeStamp + new Random().nextInt()));
		if (!TextUtils.isEmpty(oauthToken))
		{
			params.put("oauth_token", oauthToken);
		}
		params.put("oauth_consumer_key", consumerKey);
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(timeStamp));
		params.put("oauth_nonce", nonce);
		params.put("oauth_version", "x2.0");
		
		params.remove("oauth_signature");
		
		params.put("c_plat", "android");
		params.put("c_ver", "1.3.7");
		params.put("current_ver", "1.3.7");
		
		StringBuffer sb = new StringBuffer();
		TreeSet<String> notSignatureKeys = new TreeSet<String>(params.keySet());
		for (String key : notSignatureKeys) {
			Object o = params.get(key);
			if (o instanceof File) {
				continue;
			}
			if (sb.length() != 0)
				sb.append("&");
			sb.append(encode(key));
			 sb.append("=");
			 sb.append(encode(params.get(key).toString()));
		}
		StringBuffer baseString = new StringBuffer(method).append("&").append(encode(constructRequestURL(url)));
		if (sb.length() > 0) {
			baseString.append("&").append(encode(sb.toString()));
		}
		
		String signatureKey = generateSignature(baseString.toString(), consumerSecret, oauthTokenSecret);
		
		params.put("oauth_signature", signatureKey);
        
		return params;
	}
    
	/**
	 * Builds the credential fields for a client_auth login, leaving out rcode and code when they
	 * are empty and joining scopes with spaces. It then signs them as a POST with the static
	 * consumer key and secret and no token.
	 */
	public static Map<String, Object> getParams(String strUrl, String username, String password, String[] scopes, String rcode, String code)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("x_auth_mode", "client_auth");
		params.put("x_auth_username", username);
		params.put("x_auth_password", password);
		if (!TextUtils.isEmpty(rcode))
			params.put("rcode", rcode);
		if (!TextUtils.isEmpty(code))
			params.put("code", code);
		if (scopes != null && scopes.length > 0)
			params.put("scope", TextUtils.join(" ", scopes));
		
		params = XAuth.generateURLParams(strUrl, "POST", params, CONSUMER_KEY, CONSUMER_SECRET, null, null);
		return params;
	}
	
	/**
	 * Returns the MD5 digest as lowercase hex. BigInteger drops leading zero digits, and a single
	 * '0' is prepended only when the length is odd. Null input, or a missing MD5 algorithm,
	 * returns the input unchanged.
	 */
	public static String md5(String string) {
		String ret = string;
		if (string != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(string.getBytes());
				ret = new BigInteger(1, messageDigest.digest()).toString(16);
				if (ret.length() % 2 != 0) {
					ret = "0" + ret;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
}

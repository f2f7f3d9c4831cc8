package com.alvoria.mili.commons.constants;

/**
 * Preference key names. The string values are what gets stored, so renaming a value loses whatever
 * was already saved under the old key.
 */
public abstract class MiliConstants_Preference {
    public static final String KEY_INT64_USER_UID = "uid";
    public static final String KEY_STR_USER_ACCOUNT = "account";
    public static final String KEY_STR_USER_ACCESSTOKEN = "access_token";
    public static final String KEY_STR_USER_REFRESHTOKEN = "refersh_token";
    public static final String KEY_STR_USER_TOKENSECRET = "t_secret";
    
    
    public static final String KEY_STR_USER_LOGINURL = "longurl";
    public static final String KEY_STR_USER_APPKEY = "key";
    public static final String KEY_STR_USER_SECRET = "secret";
    public static final String KEY_STR_USER_VENDOR = "vendor";

    public static final String KEY_BOOLEAN_INIT_GUIDE = "init_guide";
    public static final String KEY_BOOLEAN_USER_ITEM_LIST_GUIDE = "user_item_list_guide";
    public static final String KEY_INT_VENDER_GUIDE = "vender_guide";
}

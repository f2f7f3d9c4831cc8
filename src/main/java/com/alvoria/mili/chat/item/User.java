/*
 * Models a user profile plus, optionally, the credentials of a signed-in session. UserLoginInfo is
 * a plain holder for uid, account and an OAuth token pair, attached to a User through
 * setLoginInfo. isNotLogined treats the user as logged out unless that holder exists with a
 * non-empty token. parse builds a User from a JSON object's uid, name, orient and cityname; logo,
 * gender and login info come only through setters.
 */
package com.alvoria.mili.chat.item;

import android.text.TextUtils;

import com.alvoria.mili.chat.constant.Constant;

import org.json.JSONObject;

/**
 * 用户实体类
 * 
 * TOKEN存在于UserLoginInfo
 */
public class User {
    /**
     * Both constructors leave reserved null; it is filled only through setReserved.
     */
    public static class UserLoginInfo{
        private long uid;
        
        private String account;
        
        private String oauthToken;
        
        private String oauthTokenSecret;
        
        private String reserved;

        public UserLoginInfo(long uid, String account, String oauthToken, String oauthTokenSecret) {
            this.uid = uid;
            this.account = account;
            this.oauthToken = oauthToken;
            this.oauthTokenSecret = oauthTokenSecret;
        }

        /**
         * Leaves uid at 0 and every string null until the setters run.
         */
        public UserLoginInfo() {
        }

        /**
         * @return the account
         */
        public String getAccount() {
            return account;
        }

        /**
         * @return the oauthToken
         */
        public String getOauthToken() {
            return oauthToken;
        }

        /**
         * @return the oauthTokenSecret
         */
        public String getOauthTokenSecret() {
            return oauthTokenSecret;
        }

        /**
         * @return the reserved
         */
        public String getReserved() {
            return reserved;
        }

        /**
         * @return the uid
         */
        public long getUid() {
            return uid;
        }

        /**
         * @param account the account to set
         */
        public void setAccount(String account) {
            this.account = account;
        }

        /**
         * @param oauthToken the oauthToken to set
         */
        public void setOauthToken(String oauthToken) {
            this.oauthToken = oauthToken;
        }

        /**
         * @param oauthTokenSecret the oauthTokenSecret to set
         */
        public void setOauthTokenSecret(String oauthTokenSecret) {
            this.oauthTokenSecret = oauthTokenSecret;
        }

        /**
         * @param reserved the reserved to set
         */
        public void setReserved(String reserved) {
            this.reserved = reserved;
        }

        /**
         * @param uid the uid to set
         */
        public void setUid(long uid) {
            this.uid = uid;
        }
        
    }

    long uid;

    String name;

    String logo;

    int outUid;

    String outAccount;

    String outWebsite;

    UserLoginInfo loginInfo;
    
    Constant.Gender gender;
    
    /**
     * Held as text although parse fills it from an int, so a JSON object without orient yields
     * "0".
     */
    String orient;
    public String baseCity;
    
    int asleep;
    int inviteNum;

    public Constant.Gender getGender() {
        return gender;
    }

    /**
     * @return the loginInfo
     */
    public UserLoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * @return the logo
     */
    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getOrient() {
        return orient;
    }

    public long getUid() {
        return uid;
    }

    /**
     * True when orient is null, empty or "0"; for example, parse on JSON lacking orient stores
     * "0", so this returns true.
     */
    public boolean isFirstOrient() {
        return TextUtils.isEmpty(orient) || "0".equalsIgnoreCase(orient);
    }
    
    /**
     * Compares only uid with the actor's uid; a null actor gives false.
     */
    public boolean isMySelf(KxActor actor){
        return actor != null ? getUid() == actor.uid : false;
    }

    /**
     * Only the OAuth token is checked: missing login info, or a null or empty token, means not
     * logged in; account and secret are not consulted.
     */
    public boolean isNotLogined() {
        return loginInfo == null ? true : TextUtils
                .isEmpty(loginInfo.getOauthToken());
    }

    public static User parse(JSONObject jsonObject) {
        // Read as an int with -1 when the key is absent, then widened to long by setUid.
        int id = jsonObject.optInt("uid", -1);
        // optString gives an empty string for a missing key, so name and baseCity are never null
        // after parse.
        String nickName = jsonObject.optString("name");
        // The value held in headImgUrl is the orient number turned into text, for example orient 3
        // becomes "3" and a missing orient becomes "0".
        String headImgUrl = jsonObject.optInt("orient", 0) + "";
        User resultUser = new User();
        resultUser.setUid(id);
        resultUser.setName(nickName);
        resultUser.setOrient(headImgUrl);
        // Assigned directly because baseCity has no setter.
        resultUser.baseCity = jsonObject.optString("cityname");
        return resultUser;
    }

    public void setGender(Constant.Gender gender) {
        this.gender = gender;
    }

    /**
     * @param loginInfo
     *            the loginInfo to set
     */
    public void setLoginInfo(UserLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    /**
     * @param logo
     *            the logo to set
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrient(String orient) {
        this.orient = orient;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}

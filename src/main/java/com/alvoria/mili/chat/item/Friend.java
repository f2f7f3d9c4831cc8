/*
 * Extends the KxActor profile with friend-list data: a string kxuid, an invite id and type, a
 * second face id, source, distance and a FriendStatus relation. parse fills both the inherited
 * fields and these from a server JSON object. Parceling only carries the inherited KxActor fields,
 * so after createFromParcel the kxuid, status, invite, source and distance fields keep their
 * defaults. equals and hashCode extend KxActor's with kxuid.
 */
package com.alvoria.mili.chat.item;

import android.os.Parcel;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

import org.json.JSONObject;

public class Friend extends KxActor {
    private String kxuid;

    int inviteId;
    int inviteType;
    int myfaceId;
    String source;
    String distance;

    FriendStatus status;

    /**
     * Each constant carries the int used for storage, and valueOf(int) maps such an int back to a
     * constant through Constant.get.
     */
    public enum FriendStatus implements IWithDbIntValueEnum<FriendStatus> {
        /** <pre>
         * 未知 (usually used when we get a json without status field)
         * 自己申请的
         * 好友s
         * 对方申请的
         * 可被邀请
         * 陌生人
         * 自己发出邀请的</pre>
         */
        unknown(-1), myrequest(0), myfriends(1), requestme(2), caninvite(3), stranger(4), myinvites(5);

        int valueInDatabase;

        private FriendStatus(int seq) {
            this.valueInDatabase = seq;
        }

        public static FriendStatus valueOf(int value) {
            return Constant.get(value, FriendStatus.values());
        }

        @Override
        public int getValueInDB() {
            return valueInDatabase;
        }
    }

    public Friend() {
        super();
    }

    public Friend(Parcel in) {
        super(in);
    }

    /**
     * NORMAL maps to FAKE_NAME_A, and every other face type, including null, maps to NORMAL.
     */
    public static Constant.FaceType getOppositeFacetype(Constant.FaceType facetype) {
        return facetype == Constant.FaceType.NORMAL ? Constant.FaceType.FAKE_NAME_A : Constant.FaceType.NORMAL;
    }

    /**
     * Returns null for a null json. Like KxActor.parse, it reads the keys uid, sex and type. A
     * missing status gives -1, the storage value of unknown. Missing kxuid, source and distance
     * become empty strings, and missing invite fields become 0. myfaceId is not read from JSON.
     */
    public static Friend parse(JSONObject json) {
        Friend friend = null;
        if (json != null) {
            friend = new Friend();
            friend.uid = json.optInt("uid", -1);
            friend.kxuid = json.optString("kxuid");
            friend.setFaceId(json.optInt("faceid", -1));
            friend.name = json.optString("name", null);
            friend.mobile = json.optString("mobile", null);
            friend.setLogo(json.optString("logo", null));
            friend.setGender(json.optInt("sex", 0));
            friend.setCover(json.optString("cover", null));
            friend.faceType = Constant.FaceType.valueOf(json.optInt("type", 0));
            friend.status = FriendStatus.valueOf(json.optInt("status", -1));
            friend.inviteId = json.optInt("inviteid");
            friend.inviteType = json.optInt("invitetype");
            friend.source = json.optString("source");
            friend.distance = json.optString("distance");
        }
        return friend;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // super.equals already requires the exact same class, so the cast below cannot fail.
        if (!super.equals(o)) return false;
        Friend other = (Friend) o;
        if (kxuid == null) {
            if (other.kxuid != null)
                return false;
        } else if (!kxuid.equals(other.kxuid))
            return false;
        return true;
    }

    public String getDistance() {
        return distance;
    }

    @Override
    public Constant.FaceType getFaceType() {
        return faceType;
    }

    public int getInviteId() {
        return inviteId;
    }

    public int getInviteType() {
        return inviteType;
    }

    public String getKxuid() {
        return kxuid;
    }

    public int getMyfaceId() {
        return myfaceId;
    }

    public Constant.FaceType getOppositeFacetype() {
        return getOppositeFacetype(faceType);
    }

    public String getSource() {
        return source;
    }

    public FriendStatus getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        // Adds kxuid to KxActor's hash, matching the extra check in equals.
        return super.hashCode() * 31 + (kxuid == null ? 0 : kxuid.hashCode());
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    @Override
    public void setFaceType(Constant.FaceType facetype) {
        this.faceType = facetype;
    }

    public void setInviteId(int inviteId) {
        this.inviteId = inviteId;
    }

    public void setInviteType(int inviteType) {
        this.inviteType = inviteType;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Friend setMyfaceId(int myfaceId) {
        this.myfaceId = myfaceId;
        return this;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(FriendStatus status) {
        this.status = status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel source) {
            return new Friend(source);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}

/*
 * Holds one row of a conversation list: the last message text and time, an unread count, a status
 * int, whether the message came from a friend, and the other party as an Actor. It is parceled
 * field by field, with the user nested through writeParcelable. equals and hashCode cover all six
 * fields.
 */
package com.alvoria.mili.chat.item;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageListItem implements Parcelable {
    /**
     * Stays -1 until a time is assigned.
     */
    public long mtime = -1;
    public boolean isFromFriend = false;
    public Actor user;
    public int status = 0;
    public int unreadCount;
    public String messageContent;

    public MessageListItem() {
    }

    /**
     * Reads in the order writeToParcel writes. readParcelable picks the CREATOR from the class
     * name stored with the user, so the user may come back as an Actor, KxActor or Friend, loaded
     * through Friend's class loader.
     */
    public MessageListItem(Parcel in) {
        this.isFromFriend = in.readInt() == 1;
        this.mtime = in.readLong();
        this.unreadCount = in.readInt();
        this.messageContent = in.readString();
        this.user = in.readParcelable(Friend.class.getClassLoader());
        this.status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        MessageListItem other = (MessageListItem) o;
        if (isFromFriend != other.isFromFriend)
            return false;
        if (messageContent == null) {
            if (other.messageContent != null)
                return false;
        } else if (!messageContent.equals(other.messageContent))
            return false;
        if (mtime != other.mtime)
            return false;
        if (status != other.status)
            return false;
        if (unreadCount != other.unreadCount)
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (isFromFriend ? 1231 : 1237);
        result = prime * result + ((messageContent == null) ? 0 : messageContent.hashCode());
        result = prime * result + (int) (mtime ^ (mtime >>> 32));
        result = prime * result + status;
        result = prime * result + unreadCount;
        // Uses the user's runtime hashCode, so a Friend user also hashes its faceId and kxuid.
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor reads this back as true only when the int is 1.
        dest.writeInt(isFromFriend ? 1 : 0);
        dest.writeLong(mtime);
        dest.writeInt(unreadCount);
        dest.writeString(messageContent);
        // writeParcelable stores the user's class name before its fields, and a null user is
        // written as null and read back as null.
        dest.writeParcelable(user, flags);
        dest.writeInt(status);
    }

    public static final Creator<MessageListItem> CREATOR = new Creator<MessageListItem>() {
        @Override
        public MessageListItem createFromParcel(Parcel source) {
            return new MessageListItem(source);
        }

        @Override
        public MessageListItem[] newArray(int size) {
            return new MessageListItem[size];
        }
    };
}

/*
 * Holds one friend entry that can be passed between Android components as a Parcelable, with its
 * friend type and gender carried as database int values. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them. It maps the two ints back to enum constants and
 * rebuilds the head image from its stored uri string, choosing the uri type from the friend type.
 * Equality and hash code depend only on id and type.
 */
package com.alvoria.mili.chat.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

public class RowFriend implements Parcelable{
    
    /**
     * Each constant carries a fixed int that is what gets stored and parcelled; valueOf(int) turns
     * such an int back into a constant by handing it and all constants to Constant.get.
     */
    public static enum FriendType implements IWithDbIntValueEnum<FriendType> {
        CONTACT(0), FRD_FRIEND(1);
        int valueInDatabase;

        private FriendType(int valueInDataBase) {
            this.valueInDatabase = valueInDataBase;
        }

        @Override
        public int getValueInDB() {
            return valueInDatabase;
        }

        public static FriendType valueOf(int typeInDB) {
            return Constant.get(typeInDB, values());
        }
    }
    
    public int                  faceid;

    public String               name;

    public String               pinYin;

    public FriendType           type;

    public ImageDownloader.KxImageUri headImage;
    
    public Constant.Gender      gender;
    
    public String id;

    public RowFriend() {
        super();
    }

    /**
     * Field order here must match writeToParcel: faceid, name, pinYin, type, gender, id, image
     * uri; reordering one side only shifts every later read.
     */
    public RowFriend(Parcel source) {
        this.faceid = source.readInt();
        this.name = source.readString();
        this.pinYin = source.readString();
        this.type = FriendType.valueOf(source.readInt());
        this.gender = Constant.Gender.valueOf(source.readInt());
        this.id=source.readString();
        // Type is decoded above because this choice depends on it: CONTACT gives MOBILE_CONTACT,
        // every other type gives URL.
        ImageDownloader.UriType urlType = type == FriendType.CONTACT ? ImageDownloader.UriType.MOBILE_CONTACT : ImageDownloader.UriType.URL;
        String imgUrl = source.readString();
        // A null or empty string means no head image, matching the null written when headImage is
        // absent.
        this.headImage = TextUtils.isEmpty(imgUrl) ? null : new ImageDownloader.KxImageUri(imgUrl,urlType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RowFriend> CREATOR = new Parcelable.Creator<RowFriend>() {
        @Override
        public RowFriend createFromParcel(Parcel source) {
            return new RowFriend(source);
        }

        @Override
        public RowFriend[] newArray(int size) {
            return new RowFriend[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.faceid);
        dest.writeString(this.name);
        dest.writeString(this.pinYin);
        // Type and gender must be set before writing, because their getValueInDB ints are written.
        dest.writeInt(this.type.getValueInDB());
        dest.writeInt(this.gender.getValueInDB());
        dest.writeString(this.id);
        // Only the uri string is written; its uri type is re-derived from the type when read back.
        dest.writeString(headImage == null ? null :headImage.uri);
    }

    @Override
    public boolean equals(Object o) {
      // Two entries match when their ids are equal (two null ids count as equal) and their types
      // are the same; name, image and gender are ignored.
      if (this == o) return true;
      if (o == null) return false;
      if (getClass() != o.getClass()) return false;
      RowFriend other = (RowFriend) o;
      if (id == null) {
          if (other.id != null) return false;
      } else {
          if (!id.equals(other.id)) return false;
          
      }
      return type == other.type;
    }

    @Override
    public int hashCode() {
      // Uses the same two fields as equals, so equal entries hash alike; with null id and null
      // type the result is 31 * (31 * 1 + 0) + 0 = 961.
      final int prime = 31;
      int result = 1;
      result = prime * result + (id == null ? 0 : id.hashCode());
      return prime * result + (type  == null ? 0 : type.hashCode());
    }
    
}

/*
 * Holds a chat participant's identity (numeric uid, name, pinYin, logo image reference and
 * gender), built either from a server JSON object through parse or from an Android Parcel.
 * writeToParcel and the Parcel constructor must use the same field order: uid, name, logo type,
 * logo uri, gender. Subclasses append their own fields after these, so changing this order or
 * adding a field shifts every subclass layout. equals and hashCode cover the same five fields.
 */
package com.alvoria.mili.chat.item;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.chat.constant.Constant;

import org.json.JSONObject;

public class Actor implements Parcelable, IPerson {
    long uid;
    String name;
    /**
     * Only setPinYin sets this. It is neither parsed from JSON nor carried through the parcel, so
     * it is null after createFromParcel.
     */
    String pinYin;
    ImageDownloader.KxImageUri logo;
    protected Constant.Gender gender;

    public Actor() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A null or empty logo uri leaves logo null,
     * and the type int read just before it is dropped.
     */
    public Actor(Parcel in) {
        this.uid = in.readLong();
        this.name = in.readString();


        final ImageDownloader.UriType logoUriType = ImageDownloader.UriType.getUriTypeBy(in.readInt());
        final String logoUri = in.readString();
        this.logo = TextUtils.isEmpty(logoUri) ? null : new ImageDownloader.KxImageUri(logoUri, logoUriType);

        // Gender travels as its database int, which setGender(int) turns back through
        // Constant.Gender.valueOf.
        setGender(in.readInt());
    }

    /**
     * Returns null for a null json. Missing keys fall back to uid -1, name null, no logo and
     * gender value 0. An empty logo string also gives a null logo through setLogo(String). The id
     * is read with optInt, so it is bounded to int range before widening to long.
     */
    public static Actor parse(JSONObject json) {
        Actor actor = null;
        if (json != null) {
            actor = new Actor();
            actor.uid = json.optInt("user_id", -1);
            actor.name = json.optString("name", null);
            actor.setLogo(json.optString("logo", null));
            actor.setGender(json.optInt("gender", 0));
        }
        return actor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // The exact class must match, so an Actor never equals a KxActor or Friend with the same
        // fields. Subclasses rely on this to cast right after calling super.equals.
        if (getClass() != o.getClass()) return false;
        Actor other = (Actor) o;
        if (this.gender != other.gender)
            return false;
        if (logo == null) {
            if (other.logo != null)
                return false;
        } else if (!logo.equals(other.logo))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (pinYin == null) {
            if (other.pinYin != null)
                return false;
        } else if (!pinYin.equals(other.pinYin))
            return false;
        if (uid != other.uid)
            return false;
        return true;
    }

    public Constant.Gender getGender() {
        return gender;
    }

    /**
     * Returns the she text only for FEMALE. Any other gender, including null, yields the he text.
     */
    public CharSequence getHimHerText(Context ctx) {
        return gender == Constant.Gender.FEMALE ? ctx.getText(R.string.she) : ctx.getText(R.string.he);
    }

    /* (non-Javadoc)
     * @see com.alvoria.mili.chat.item.IPerson#getLogo()
     */
    @Override
    public ImageDownloader.KxImageUri getLogo() {
        return logo;
    }

    /* (non-Javadoc)
     * @see com.alvoria.mili.chat.item.IPerson#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public String getPinYin() {
        return pinYin;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same five fields that equals compares, so equal actors hash alike. The uid
        // line folds the high and low 32 bits together, as Long.hashCode does.
        result = prime * result + ((gender == null) ? 0 : gender.hashCode());
        result = prime * result + ((logo == null) ? 0 : logo.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((pinYin == null) ? 0 : pinYin.hashCode());
        result = prime * result + (int) (uid ^ (uid >>> 32));
        return result;
    }

    public void setGender(Constant.Gender gender) {
        this.gender = gender;
    }

    public void setGender(int gender) {
        this.gender = Constant.Gender.valueOf(gender);
    }

    /* (non-Javadoc)
     * @see com.alvoria.mili.chat.item.IPerson#setLogo(com.alvoria.mili.chat.commen.ImageDownloader.KxImageUri)
     */
    @Override
    public void setLogo(ImageDownloader.KxImageUri logo) {
        this.logo = logo;
    }

    /**
     * A null or empty uri clears the logo. Otherwise the uri is wrapped as a URL-typed KxImageUri.
     */
    public void setLogo(String uri) {
        if (TextUtils.isEmpty(uri))
            this.logo = null;
        else
            setLogo(new ImageDownloader.KxImageUri(uri, ImageDownloader.UriType.URL));
    }

    /* (non-Javadoc)
     * @see com.alvoria.mili.chat.item.IPerson#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    // / Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(name);

        // A missing logo still writes a type int and a null string, so the reader's field order
        // stays aligned. The Parcel constructor turns the null uri back into a null logo.
        if (logo == null) {
            dest.writeInt(ImageDownloader.UriType.URL.getIntValue()); // url type
            dest.writeString(null);
        } else {
            dest.writeInt(logo.type.getIntValue());
            dest.writeString(logo.uri);
        }

        dest.writeInt(gender.getValueInDB());
    }

    /**
     * Rebuilds a plain Actor. KxActor and Friend declare their own CREATOR so that their extra
     * fields are read.
     */
    public static final Creator<Actor> CREATOR = new Creator<Actor>() {
        @Override
        public Actor createFromParcel(Parcel source) {
            return new Actor(source);
        }

        @Override
        public Actor[] newArray(int size) {
            return new Actor[size];
        }
    };
}

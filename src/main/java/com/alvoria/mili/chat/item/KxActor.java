/*
 * Adds profile data to Actor (mobile number, cover image, face id and face type), plus a fixed
 * table of system cover URLs with an index lookup into it. parse reads a JSON shape that differs
 * from Actor.parse, using the keys uid and sex instead of user_id and gender. Parcel data is
 * Actor's fields followed by cover type, cover uri, mobile, faceId and faceType, and the Parcel
 * constructor reads them back in that order after super(in). equals and hashCode add only faceId
 * to Actor's fields.
 */
package com.alvoria.mili.chat.item;

import android.os.Parcel;
import android.text.TextUtils;

import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.chat.constant.Constant;

import org.json.JSONObject;

public class KxActor extends Actor {
    private final static String[] bgUrls = new String[]{
            "http://covers.example/i/syscover/1.jpg",
            "http://covers.example/i/syscover/2.jpg",
            "http://covers.example/i/syscover/3.jpg",
            "http://covers.example/i/syscover/4.jpg",
            "http://covers.example/i/syscover/5.jpg",
            "http://covers.example/i/syscover/6.jpg",
            "http://covers.example/i/syscover/7.jpg",
            "http://covers.example/i/syscover/8.jpg",
            "http://covers.example/i/syscover/9.jpg",
            "http://covers.example/i/syscover/10.jpg",
    };
    /**
     * Returns the 0-based position of an exact match in the cover table. It returns -1 when there
     * is no match or url is null. For example, the URL ending in 3.jpg gives 2.
     */
    public static int getCoverImageIndex(String url) {
        int result = -1;
        for (int i = 0; i < bgUrls.length; ++i) {
            if (bgUrls[i].equals(url)) {
                result = i;
                break;
            }
        }
        return result;
    }

    protected String mobile;
    protected ImageDownloader.KxImageUri cover;
    private int faceId;
    protected Constant.FaceType faceType;

    public KxActor() {
        super();
    }

    /**
     * super(in) must run first because Actor's fields come first in the parcel. A null or empty
     * cover uri leaves cover null.
     */
    public KxActor(Parcel in) {
        super(in);

        final ImageDownloader.UriType coverUriType = ImageDownloader.UriType.getUriTypeBy(in.readInt());
        final String coverUri = in.readString();
        this.cover = TextUtils.isEmpty(coverUri) ? null : new ImageDownloader.KxImageUri(coverUri, coverUriType);
        setMobile(in.readString());
        setFaceId(in.readInt());
        setFaceType(in.readInt());
    }

    /**
     * Returns null for a null json. Missing keys default to uid -1, faceId -1, sex 0 and type 0.
     * An empty cover or logo string is stored as null.
     */
    public static KxActor parse(JSONObject json) {
        KxActor actor = null;
        if (json != null) {
            actor = new KxActor();
            actor.uid = json.optInt("uid", -1);
            actor.setFaceId(json.optInt("faceid", -1));
            actor.name = json.optString("name", null);
            actor.mobile = json.optString("mobile", null);
            actor.setLogo(json.optString("logo", null));
            actor.setGender(json.optInt("sex", 0));
            actor.setCover(json.optString("cover", null));
            actor.faceType = Constant.FaceType.valueOf(json.optInt("type", 0));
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
        if (!super.equals(o)) return false;
        if (!(o instanceof KxActor)) return false;
        KxActor other = (KxActor) o;
        // Only faceId is compared on top of Actor's fields, so mobile, cover and faceType do not
        // affect equality.
        if (faceId != other.faceId)
            return false;
        return true;
    }

    /**
     * @return 封面
     */
    public ImageDownloader.KxImageUri getCover() {
        return cover;
    }

    /**
     * @return the faceId
     */
    public int getFaceId() {
        return faceId;
    }

    public Constant.FaceType getFaceType() {
        return faceType;
    }

    /**
     * @return the mobile
     */
    public String getMobile() {
        return mobile;
    }

    @Override
    public int hashCode() {
        // Adds faceId to Actor's hash, matching equals.
        return super.hashCode() * 31 + faceId;
    }

    /**
     * @param cover the cover to set
     */
    public void setCover(ImageDownloader.KxImageUri cover) {
        this.cover = cover;
    }

    /**
     * A null or empty uri clears the cover. Otherwise it becomes a URL-typed KxImageUri.
     */
    public void setCover(String uri) {
        if (TextUtils.isEmpty(uri))
            this.cover = null;
        else
            setCover(new ImageDownloader.KxImageUri(uri, ImageDownloader.UriType.URL));
    }

    /**
     * @param faceId the faceId to set
     */
    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    /**
     * Turns a stored int back into a FaceType through Constant.FaceType.valueOf. The Parcel
     * constructor relies on this.
     */
    public void setFaceType(int value) {
        this.faceType = Constant.FaceType.valueOf(value);
    }

    public void setFaceType(Constant.FaceType faceType) {
        this.faceType = faceType;
    }

    /**
     * @param mobile the mobile to set
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // A missing cover still writes a type int and a null uri, so mobile, faceId and faceType
        // stay at the positions the reader expects.
        if (cover == null) {
            dest.writeInt(ImageDownloader.UriType.URL.getIntValue()); // url type
            dest.writeString(null);
        } else {
            dest.writeInt(cover.type.getIntValue());
            dest.writeString(cover.uri);
        }

        dest.writeString(mobile);
        dest.writeInt(faceId);
        // A null faceType travels as -1, which the Parcel constructor passes to setFaceType(int).
        dest.writeInt(faceType == null ? -1 : faceType.valueInDatabase);
    }

    /**
     * Creates a KxActor, so the extra fields above are read back. Friend declares its own CREATOR.
     */
    public static final Creator<KxActor> CREATOR = new Creator<KxActor>() {
        @Override
        public KxActor createFromParcel(Parcel source) {
            return new KxActor(source);
        }

        @Override
        public KxActor[] newArray(int size) {
            return new KxActor[size];
        }
    };
}

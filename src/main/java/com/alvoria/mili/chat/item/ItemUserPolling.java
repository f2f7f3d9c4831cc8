/*
 * Holds one polled user notification (id, category, user id, type, message text and an optional
 * logo) and moves it between server JSON and an Android Parcel. writeToParcel and the Parcel
 * constructor share one field order: notifyid, cate, uid, type, msg, logo type, logo uri.
 */
package com.alvoria.mili.chat.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvoria.mili.chat.commen.ImageDownloader;

import org.json.JSONObject;

public class ItemUserPolling implements Parcelable {
    public static final int TYPE_REQUEST = 0;

    public static final Parcelable.Creator<ItemUserPolling> CREATOR = new Parcelable.Creator<ItemUserPolling>() {
        @Override
        public ItemUserPolling createFromParcel(Parcel source) {
            return new ItemUserPolling(source);
        }

        @Override
        public ItemUserPolling[] newArray(int size) {
            return new ItemUserPolling[size];
        }
    };
    public long notifyid;
    public int cate = 0;
    public int uid;
    public int type;
    public ImageDownloader.KxImageUri logo;
    public String msg;

    /**
     * Reads in exactly the order writeToParcel writes. A null or empty logo uri gives a null logo,
     * and the type int read before it is dropped.
     */
    public ItemUserPolling(Parcel in) {
        this.notifyid = in.readLong();
        this.cate = in.readInt();
        this.uid = in.readInt();
        this.type = in.readInt();
        this.msg = in.readString();

        final ImageDownloader.UriType logoUriType = ImageDownloader.UriType.getUriTypeBy(in.readInt());
        final String logoUri = in.readString();
        this.logo = TextUtils.isEmpty(logoUri) ? null : new ImageDownloader.KxImageUri(logoUri, logoUriType);
    }

    public ItemUserPolling() {
    }

    /**
     * Requires a non-null json, unlike the actor parsers. Missing numeric keys become -1, which
     * also overrides the field default of 0 for cate. A missing msg stays null, and an empty logo
     * clears the logo.
     */
    public static ItemUserPolling parse(JSONObject json) {
        ItemUserPolling item = new ItemUserPolling();
        item.notifyid = json.optLong("notifyid", -1);
        item.cate = json.optInt("cate", -1);
        item.uid = json.optInt("uid", -1);
        item.type = json.optInt("type", -1);
        item.msg = json.optString("msg", null);
        item.setLogo(json.optString("logo", null));
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the logo
     */
    public ImageDownloader.KxImageUri getLogo() {
        return logo;
    }

    /**
     * @param logo the logo to set
     */
    public void setLogo(ImageDownloader.KxImageUri logo) {
        this.logo = logo;
    }

    public void setLogo(String logo) {
        // A null or empty string clears the logo. Otherwise it is wrapped as a URL-typed
        // KxImageUri.
        if (TextUtils.isEmpty(logo))
            this.logo = null;
        else
            setLogo(new ImageDownloader.KxImageUri(logo, ImageDownloader.UriType.URL));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(notifyid);
        dest.writeInt(cate);
        dest.writeInt(uid);
        dest.writeInt(type);
        dest.writeString(msg);

        // A missing logo still writes a type int and a null uri, keeping the layout the Parcel
        // constructor expects.
        if (logo == null) {
            dest.writeInt(ImageDownloader.UriType.URL.getIntValue()); // url type
            dest.writeString(null);
        } else {
            dest.writeInt(logo.type.getIntValue());
            dest.writeString(logo.uri);
        }
    }
}

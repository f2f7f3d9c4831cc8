/*
 * Describes one place (POI id, name, address, coordinates and a distance) that can be built from
 * JSON or passed between components as a Parcelable. parse and the Parcel constructor fill the
 * same five fields, and writeToParcel writes them in the order the constructor reads them.
 * mDistance is neither parsed nor parcelled, so it stays 0 unless set directly. The text form of a
 * place is its address alone.
 */
package com.alvoria.mili.chat.item;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Where implements Parcelable{
    //地点用

    public String  mPOIId;       // POIId  

    public String  mName;       // 地点名称  
    public String  mAddress;    // 地址  
    public double  mLat;        // 纬度  
    public double  mLon;        // 经度  
    /**
     * Not carried by parse or the parcel, so a copy received through either has 0 here.
     */
    public long    mDistance;   // 与当前位置距离
    
    public Where(){}
    
    /**
     * Reads poi id, name, address, lat, lon in the same order writeToParcel writes them.
     */
    public Where(Parcel source)
    {
        mPOIId = source.readString();
        mName = source.readString();     
        mAddress = source.readString();
        mLat = source.readDouble();
        mLon = source.readDouble();
    }
    
    /**
     * Returns null for null input; missing string keys become empty strings and missing
     * coordinates become NaN from optDouble.
     */
    public static Where parse(JSONObject jsonObj) {
        Where aWhere = null;
        if(jsonObj != null){
            aWhere = new Where();
            aWhere.mPOIId = jsonObj.optString("poiid");
            aWhere.mName = jsonObj.optString("name");
            aWhere.mAddress = jsonObj.optString("address");
            aWhere.mLon = jsonObj.optDouble("lon");
            aWhere.mLat = jsonObj.optDouble("lat");
        }
        return aWhere;
    }
    
    /**
     * @return the lat
     */
    public double getLat() {
        return mLat;
    }

    /**
     * @return the lon
     */
    public double getLon() {
        return mLon;
    }

    /**
     * @param lat the lat to set
     */
    public void setLat(double lat) {
        this.mLat = lat;
    }

    /**
     * @param lon the lon to set
     */
    public void setLon(double lon) {
        this.mLon = lon;
    }
    
    @Override
    public String toString() {
        // Null when mAddress was never set.
        return mAddress;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Five fields are written; mDistance is left out.
        dest.writeString(mPOIId);
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
    }
    
    public static final Parcelable.Creator<Where> CREATOR = new Parcelable.Creator<Where>(){
        
        @Override
        public Where createFromParcel(Parcel source) {
            return new Where(source);
        }
        
        @Override
        public Where[] newArray(int size) {
            return new Where[size];
        }
    };
}

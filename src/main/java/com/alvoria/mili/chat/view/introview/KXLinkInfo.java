/*
 * Holds one segment of rich text: a type code, display text, a type-dependent tag (link string,
 * Where, URL or time value), and its [start, end) offsets in the joined text. It also holds the
 * screen rectangles the segment occupies, for hit testing, plus a selected flag. Parcelling
 * carries content, type, position and, for time and location segments, the tag. Offsets,
 * rectangles and selection are not parcelled.
 */
package com.alvoria.mili.chat.view.introview;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvoria.mili.chat.item.Where;
import com.alvoria.mili.chat.util.KXTextUtil;

import java.util.ArrayList;

public class KXLinkInfo implements Parcelable{
	
	public static final int TYPE_INT_UNKNOWN = 0;	// 未知
	public static final int TYPE_INT_USER = 1;				// 文本转用户
    public static final int TYPE_INT_LOCATION = 2;			// 位置信息
    public static final int TYPE_INT_URLLINK = 3;			// URL链接
    public static final int TYPE_INT_AUDIO = 4;				// 音频
    public static final int TYPE_INT_VIDEO = 5;				// 视频
    public static final int TYPE_INT_FACE = 6;				// 表情
    public static final int TYPE_INT_IMAGE = 7;				// 图片
    public static final int TYPE_INT_TEXT = 8;				// 文本
    public static final int TYPE_INT_EMOJI = 9;				// emoji表情
    public static final int TYPE_INT_TIME = 10;				// 时间
	
    /**
     * Offsets into the wrapper's showContent; resetShowContent assigns them and
     * resetSpannableString reads them.
     */
    public int start;
	public int end;
	
	public KXLinkInfo() {
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; the tag is read only for the types
	 * whose tag was written.
	 */
	public KXLinkInfo(Parcel source)
	{
		content = source.readString();
		mType = source.readInt();
		mPosition = source.readInt();

		if (isTimeText())
			mTag = source.readValue(Long.class.getClassLoader());
		else if (isLocation() || isCity())
			mTag = source.readValue(Where.class.getClassLoader());
	}
	
	public KXLinkInfo(int type)
	{
		setType(type);
	}
	
	/**
	 * Unlike resetShowContent, this formats against the device clock instead of server time, and
	 * it does nothing without a tag.
	 */
	public void ensureContent()
	{
		if(isTimeText() && getTag()!=null)
		{
			try {
				setContent(KXTextUtil.getNewsFormatTime((Long)getTag()*1000L, System.currentTimeMillis()));
			} catch (Throwable e) {
				throw e;
			}
		}
	}
	
	public void addRectF(KXLinkInfoRect rectF)
	{
		rectFList.add(rectF);
	}
	
	public ArrayList<KXLinkInfoRect> getRectFList() {
		return rectFList;
	}

	/**
	 * True if the point falls in any of the segment's rectangles; false when none were added.
	 */
	public boolean contains(float x, float y)
	{
		int size = rectFList.size();
		for(int i = 0; i < size; ++i)
		{
			if(rectFList.get(i).contains(x, y))
				return true;
		}
		return false;
	}

	/**
	 * Only user and URL segments respond to taps.
	 */
	public boolean isClickable() {
		return TYPE_INT_USER == mType || TYPE_INT_URLLINK == mType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeInt(mType);
		dest.writeInt(mPosition);
		if (isTimeText())
			dest.writeValue(mTag);
		else if (isLocation() || isCity())
			dest.writeValue(mTag);
	}

	public static final Creator<KXLinkInfo> CREATOR = new Creator<KXLinkInfo>() {
		@Override
		public KXLinkInfo createFromParcel(Parcel source) {
			return new KXLinkInfo(source);
		}

		@Override
		public KXLinkInfo[] newArray(int size) {
			return new KXLinkInfo[size];
		}
	};

	private String content;
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}
	
	public boolean isLocation() {
		return TYPE_INT_LOCATION == mType;
	}
	
	/**
	 * Always false, so only location segments take the Where branch when parcelling.
	 */
	public boolean isCity() {
		return false;
	}
	
	public boolean isFace() {
		return TYPE_INT_FACE == mType;
	}
	
	public boolean isNormalText() {
		return TYPE_INT_TEXT == mType;
	}

	public boolean isTimeText() {
		return TYPE_INT_TIME == mType;
	}
	 
	public void setSelected(boolean bSelected) {
		this.bSelected = bSelected;
	}
	
	public boolean isSelected()
	{
		return bSelected;
	}
	
	private ArrayList<KXLinkInfoRect> rectFList = new ArrayList<KXLinkInfoRect>();
	private int mType = TYPE_INT_UNKNOWN;
	private Object mTag;
	/**
	 * Only carried through the parcel; -1 means unset.
	 */
	private int mPosition = -1;
	
	private boolean bSelected = false;
}

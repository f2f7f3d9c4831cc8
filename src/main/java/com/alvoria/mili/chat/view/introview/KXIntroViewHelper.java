/*
 * Turns a JSON array of typed segments into display text and a SpannableString for a TextView.
 * createRichTextWrapper keeps the raw JSON and the parsed KXLinkInfo list. getSpannableString then
 * decides from the wrapper's cached state what to rebuild. resetShowContent concatenates segment
 * texts and records each segment's start/end offsets. resetSpannableString walks the same list
 * using those offsets to lay ImageSpans for faces, emoji and the location icon, so it must run
 * after resetShowContent. The setText helpers run that pipeline and push the result into a view.
 */
package com.alvoria.mili.chat.view.introview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.chatting.EmojiUtil;
import com.alvoria.mili.chat.chatting.SmileArray;
import com.alvoria.mili.chat.chatting.SmileValue;
import com.alvoria.mili.chat.chatting.SpannableStringUtil;
import com.alvoria.mili.chat.commen.IKXDataEngine;
import com.alvoria.mili.chat.item.Where;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.chat.util.KXTextUtil;
import com.alvoria.mili.chat.view.EmojiDrawableUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KXIntroViewHelper {

	/**
	 * Cache of one rich text: the JSON source, the parsed segments, the joined plain text and its
	 * styled form, each rebuilt lazily by getSpannableString.
	 */
	public static class RichTextWrapper {
		public final ArrayList<KXLinkInfo> linkList = new ArrayList<KXLinkInfo>();
		public String richContent;
		public String showContent;
		public SpannableString spString;
		/**
		 * Set by resetShowContent when any segment is a time, so later getSpannableString calls
		 * reformat the time text instead of reusing the cache.
		 */
		public boolean isContainTimeText = false;
		
		int textSize;
	}
	
	/**
	 * Never returns null; a null or empty array gives a wrapper with no content. richContent is
	 * kept even if parsing fails, so getSpannableString can reparse it later.
	 */
	public static RichTextWrapper createRichTextWrapper(JSONArray jsonArr)
	{
		RichTextWrapper richWrapper = new RichTextWrapper();

		richWrapper.linkList.clear();
		if(null != jsonArr && 0 != jsonArr.length())
		{
			richWrapper.richContent = jsonArr.toString();
			ArrayList<KXLinkInfo> linkInfos = parseLinkInfos(jsonArr);
			if(linkInfos != null)
				richWrapper.linkList.addAll(linkInfos);
		}
		else
		{
			richWrapper.richContent = null;
			richWrapper.showContent = null;
			richWrapper.spString = null;
		}
		
		return richWrapper;
	}
	
	/**
	 * Picks the cheapest rebuild. An empty segment list with JSON present reparses and rebuilds
	 * everything. Missing showContent rebuilds text and spans. A missing spString rebuilds spans
	 * only. Time text always rebuilds both. Otherwise the cache is returned as is. Returns null on
	 * a null wrapper or bad JSON.
	 */
	public static RichTextWrapper getSpannableString(Context context, RichTextWrapper richWrapper, float textSize)
	{
		if(richWrapper == null)
		{
			return null;
		}
		
		try {
			String richContent = richWrapper.richContent;
			if(richWrapper.linkList.isEmpty())
			{
				if(TextUtils.isEmpty(richContent))
				{
					richWrapper.showContent = null;
					richWrapper.spString = null;
					return richWrapper;
				}
				else
				{
					JSONArray jsonArr = new JSONArray(richContent);
					ArrayList<KXLinkInfo> linkInfos = parseLinkInfos(jsonArr);
					if(linkInfos != null)
						richWrapper.linkList.addAll(linkInfos);
					resetShowContent(richWrapper);
					resetSpannableString(context, richWrapper, textSize);
				}
			}
			else if(TextUtils.isEmpty(richWrapper.showContent))
			{
				resetShowContent(richWrapper);
				resetSpannableString(context, richWrapper, textSize);
			}
			else if(richWrapper.spString == null)
			{
				resetSpannableString(context, richWrapper, textSize);
			}
			else if(richWrapper.isContainTimeText)
			{
				resetShowContent(richWrapper);
				resetSpannableString(context, richWrapper, textSize);
			}
		} catch (JSONException e) {
			KXLog.e("getSpannableString", "", e);
			return null;
		}
		
		return richWrapper;
	}

	/**
	 * Reads one segment: "t" was passed in as type, "c" holds the payload. For types 1 and 2 the
	 * payload is an object; for 3, 6, 8 and 9 it is a string; for 10 it is a number. Types 7, 4, 5
	 * and unknown codes return null, so the caller drops them.
	 */
	private static KXLinkInfo parseContent(int type, JSONObject object) {
		KXLinkInfo linkInfo = null;
		JSONObject content = object.optJSONObject("c");
		switch (type) {
		case 1: // 文本转用户
			linkInfo = new KXLinkInfo(type);
			linkInfo.setContent(content.optString("title"));
			linkInfo.setTag(content.optString("link"));
			break;
		case 2: // 位置信息
			Where where = Where.parse(content);
			if (where != null) {
				linkInfo = new KXLinkInfo(type);
				linkInfo.setContent(where.mName);
				linkInfo.setTag(where);
			}
			break;
		case 3: // URL链接
		{
			// Unlike faces and text, an empty URL still yields a segment.
			String url =object.optString("c");
			linkInfo = new KXLinkInfo(type);
			linkInfo.setContent(url);
			linkInfo.setTag(url);
			break;
		}
		case 6: // 表情
		{
			String faceString =object.optString("c");
			if(!TextUtils.isEmpty(faceString))
			{
				linkInfo = new KXLinkInfo(type);
				// Wrapped in brackets, so resetSpannableString takes the smiley branch, which
				// checks for "[".
				linkInfo.setContent("["+faceString+"]");
			}
			break;
		}
		case 7: // 图片
			break;
		case 8: // 普通Text文本
		{
			String text =object.optString("c");
			if(!TextUtils.isEmpty(text))
			{
				linkInfo = new KXLinkInfo(type);
				linkInfo.setContent(text);
			}
		}
			break;
		case 9: // 普通Emoji文本
		{	
			String text =object.optString("c");
			if(!TextUtils.isEmpty(text))
			{
				linkInfo = new KXLinkInfo(type);
				linkInfo.setContent(text);
			}
		}
			break;
		case 10: // 时间
		{
			// Stored only as the tag; resetShowContent multiplies it by 1000 and formats it later,
			// so the content stays null here.
			long time = object.optLong("c");
			linkInfo = new KXLinkInfo(type);
			linkInfo.setTag(time);
		}
			break;
		default:
			break;
		}
		
		return linkInfo;
	}
	
	/**
	 * Wraps the whole string as one plain-text segment; an empty or null string gives an empty
	 * list.
	 */
	public static ArrayList<KXLinkInfo> parseLinkInfos(String content)
	{
		ArrayList<KXLinkInfo> linkInfos = new ArrayList<KXLinkInfo>();
		if(!TextUtils.isEmpty(content))
		{
			KXLinkInfo text = new KXLinkInfo(KXLinkInfo.TYPE_INT_TEXT);
			text.setContent(content);
			linkInfos.add(text);
		}
		
		return linkInfos;
	}
	
	/**
	 * Returns an empty list for a null or empty array. Any exception, for example from an element
	 * that is not an object (optJSONObject gives null), discards every segment parsed so far and
	 * returns null.
	 */
	public static ArrayList<KXLinkInfo> parseLinkInfos(JSONArray jsonArr)
	{
		ArrayList<KXLinkInfo> linkInfos = null;
		try {
			linkInfos = new ArrayList<KXLinkInfo>();
			int count = null == jsonArr ? 0 : jsonArr.length();
			if(count>0)
			{
				for(int i = 0; i < count; ++i)
				{
					JSONObject object = jsonArr.optJSONObject(i);
					KXLinkInfo linkInfo = parseContent(object.optInt("t"), object);
					if(linkInfo!=null)
						linkInfos.add(linkInfo);
				}
			}
			
		} catch (Exception e) {
			linkInfos = null;
			e.printStackTrace();
		}
		
		
		return linkInfos;
	}
	
	/**
	 * Joins segment texts and sets each segment's [start, end) in the result. Example: "Hi" then
	 * location "Park" gives "Hi  Park"; Hi is 0..2, the two spaces advance the offset to 4, and
	 * Park is 4..8.
	 */
	private static void resetShowContent(RichTextWrapper richTextWrapper)
	{
		StringBuilder contentBuilder = new StringBuilder(200);
		
		int startOffset = 0;
		for(KXLinkInfo linkInfo: richTextWrapper.linkList)
		{
			String text = linkInfo.getContent();
			if(linkInfo.isTimeText())
			{
				richTextWrapper.isContainTimeText = true;
				// Tag time and server time are both scaled by 1000 before formatting.
				text = KXTextUtil.getNewsFormatTime((Long)linkInfo.getTag()*1000L, IKXDataEngine.getServerTime()*1000L);
			}else if(linkInfo.isLocation())
			{
				// These two spaces leave room for the location icon, which resetSpannableString
				// places at the first space.
				contentBuilder.append("  ");
				startOffset += 2;
				text = linkInfo.getContent();
			}
			contentBuilder.append(text);
				
			linkInfo.start = startOffset;
			linkInfo.end = linkInfo.start + text.length();
			startOffset = linkInfo.end;
		}
		
		richTextWrapper.showContent = contentBuilder.toString();
	}
	
	// 根据showContent生成spString，用ImageSpan显示表情、emoji和位置图标
	private static void resetSpannableString(Context context, RichTextWrapper richTextWrapper, float textSize)
	{
		// Icons are drawn as a square of text size plus this offset. For example, 40f text and an
		// offset of 6 give 46 px.
		int smileOffset = context.getResources().getDimensionPixelSize(R.dimen.smile_offset_in_tv);
		SpannableString spString = new SpannableString(richTextWrapper.showContent);
		int drawSize = (int) textSize + smileOffset; 
		
		Drawable smileDrawable = null;
		
		// Start of the current segment in showContent, taken from the previous segment's end; a
		// location's own start lies after its two spaces, so this index points at the first space.
		int spanStartIndex = 0;
		for(KXLinkInfo linkInfo: richTextWrapper.linkList)
		{
			if(linkInfo.isFace())
			{
				String faceStr = linkInfo.getContent();
				if(faceStr.indexOf("[")!=-1)
				{
					SmileValue sv = SmileArray.getSmileByValue(context, faceStr);
					if(null != sv)
					{
						smileDrawable = SmileArray.getSmileDrawable(context, sv.pos);
						if (null != smileDrawable)
						{
							smileDrawable.setBounds(0, 0, drawSize, drawSize);
							// The span length comes from the matched smiley value rather than the
							// segment's recorded end.
							spString.setSpan(new ImageSpan(smileDrawable, ImageSpan.ALIGN_BOTTOM), spanStartIndex, spanStartIndex + sv.smileValue.length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}else
				{
					// emoji
					smileDrawable = EmojiDrawableUtil.getEmojiDrawable(context, EmojiUtil.getEmojiPos(faceStr.charAt(0)));
					if (null != smileDrawable)
					{
						smileDrawable.setBounds(0, 0, drawSize, drawSize);
						spString.setSpan(new ImageSpan(smileDrawable, ImageSpan.ALIGN_BOTTOM), spanStartIndex, spanStartIndex + 1,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
					
			}else if(linkInfo.isLocation())
			{
				smileDrawable = context.getResources().getDrawable(R.drawable.icon_dynamic_location);
				if (null != smileDrawable)
				{
					// Keeps the icon's aspect ratio at the target height. For example, a 30x40
					// icon with drawSize 20 becomes 15x20 (integer division).
					smileDrawable.setBounds(0, 0, 
								smileDrawable.getIntrinsicWidth()*drawSize/smileDrawable.getIntrinsicHeight(), drawSize);					
					spString.setSpan(new ImageSpan(smileDrawable, ImageSpan.ALIGN_BOTTOM), spanStartIndex, spanStartIndex + 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
			}
			spanStartIndex = linkInfo.end;	
		}
		
		richTextWrapper.spString = spString;
	}
	
	public static void setText(TextView dstTextView, RichTextWrapper richTextWrapper)
	{
		// The return value is ignored; the view gets whatever spString the wrapper holds
		// afterwards, which is null on empty input.
		getSpannableString(dstTextView.getContext(), richTextWrapper, dstTextView.getTextSize());
		dstTextView.setText(richTextWrapper.spString);
	}
	
	/**
	 * Shows the view only if there is at least one segment and non-empty joined text; otherwise,
	 * including on a null wrapper, it hides the view.
	 */
	public static void setTextOrMakeGone(TextView dstTextView, RichTextWrapper richTextWrapper)
	{
		getSpannableString(dstTextView.getContext(), richTextWrapper, dstTextView.getTextSize());
		if(null != richTextWrapper)
		{
			if(!richTextWrapper.linkList.isEmpty() && !TextUtils.isEmpty(richTextWrapper.showContent))
			{
				dstTextView.setText(richTextWrapper.showContent);
				dstTextView.setText(richTextWrapper.spString);
				dstTextView.setVisibility(View.VISIBLE);
			}else
			{
				dstTextView.setVisibility(View.GONE);
			}
		}
		else
		{
			dstTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Plain-string variant: SpannableStringUtil handles the styling, and the view is hidden on
	 * null or empty content.
	 */
	public static void setTextOrMakeGone(TextView dstTextView, String content)
	{
		if(TextUtils.isEmpty(content))
		{
			dstTextView.setVisibility(View.GONE);
		}
		else
		{
			SpannableStringUtil.setText(dstTextView, content);
			dstTextView.setVisibility(View.VISIBLE);
		}
	}

}

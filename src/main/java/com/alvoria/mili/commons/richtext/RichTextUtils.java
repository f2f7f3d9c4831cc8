/*
 * Shows rich-text JSON in a TextView. The input is either a String, which is set as is, or an
 * indexed list of entries, each with a type under "t", content under "c" and, for @-mentions, user
 * data under "e". A JSONArray whose entries are all plain text is joined into one string. Anything
 * else goes through parseRichJson, which appends each entry to a RichTextBuilder by type and sizes
 * the images to the view font's line height. All JSON access goes through JsonHelper.
 */
package com.alvoria.mili.commons.richtext;

import android.text.TextPaint;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LogUtil;

public class RichTextUtils {
    /** 对应type */
    public static final String K_JSON_TYPE = "t";
    /** 显示出来的内容 */
    public static final String K_JSON_CONTENT = "c";
    /**
     * Values of the "t" field that choose how an entry is appended; any other value is skipped.
     */
    public static final int RICH_TEXT_TYPE_TXT = 8;
    public static final int RICH_TEXT_TYPE_LINK = 3;
    public static final int RICH_TEXT_TYPE_EMOTION = 6;
    public static final int RICH_TEXT_TYPE_EMOJI = 9;
    public static final int RICH_TEXT_TYPE_AT = 10;
    public static final String K_JSON_EXTRADATA = "e";
    public static final int RICH_TEXT_TYPE_ICON = 100;
    
    public static void bindTextViewWithRichJson(TextView view, Object json){
        // A null json clears the view's text; a null view makes the call do nothing.
        if(view == null || json == null){
            if(json == null && view != null){
                view.setText("");
            }
            return ;
        }
        if(json instanceof String){
            view.setText(String.valueOf(json));
        }else{
            TextPaint paint = view.getPaint();
            // The ascent is negative, so with an ascent of -30 and a descent of 8 the height is 38
            // px. This height is the square size of each image.
            int height = (int)(paint.descent() - paint.ascent());
            String chkValue = checkHasOtherTypeWithouText(json);
            if(chkValue != null){
                view.setText(chkValue);
            }else{
                RichTextBuilder builder = parseRichJson(json, height);
                // When isXiaoMiOne is true, only the builder's characters are set without spans,
                // so placeholder letters show instead of images.
                if(MiliApplication.isXiaoMiOne()){
                    view.setText(builder.toString());
                }else{
                    view.setText(builder);
                }
            }
        }
    }
    
    /**
     * 检查是否不是richTextjson格式
     */
    private static String checkHasOtherTypeWithouText(Object json){
        // Only a JSONArray is checked; any other type returns null and is sent to parseRichJson.
        // An entry with no "t" counts as text here, so [{"t":8,"c":"a"},{"c":"b"}] gives "ab". An
        // empty array gives "", and any entry of another type makes the method return null.
        if(json instanceof JSONArray){
            StringBuilder sb = new StringBuilder();
            for(int i = 0;i<JsonHelper.getCount(json);i++){
                Object jsonForIndex = JsonHelper.getJsonForIndex(json, i);
                int t = JsonHelper.getIntForKey(jsonForIndex, K_JSON_TYPE, RICH_TEXT_TYPE_TXT);
                if(t != RICH_TEXT_TYPE_TXT){
                    LogUtil.i(MiliApplication.instance, "this is a richtext");
                    return null;
                }
                String c = JsonHelper.getStrForKey(jsonForIndex, K_JSON_CONTENT, "");
                sb.append(c);
            }
            return sb.toString();
        }else{
            return null;
        }
    }
    
    /**
     * Returns null for null json. An entry with no "t" reads as -1 and is skipped, unlike in
     * checkHasOtherTypeWithouText, where such an entry counts as text.
     */
    public static RichTextBuilder parseRichJson(Object json, int textHeight){
        RichTextBuilder builder = null;
        if(json != null){
            builder = new RichTextBuilder();
            int count = JsonHelper.getCount(json);
            for(int i = 0;i<count;i++){
                Object content = JsonHelper.getJsonForIndex(json, i);
                int t = JsonHelper.getIntForKey(content, K_JSON_TYPE, -1 /*default value*/);
                switch(t){
                    case RICH_TEXT_TYPE_TXT://纯文本
                        builder.appendRawText(JsonHelper.getStrForKey(content, K_JSON_CONTENT, ""));
                        break;
                    case RICH_TEXT_TYPE_LINK://链接，按纯文本追加
                        String connt = JsonHelper.getStrForKey(content, K_JSON_CONTENT, "");
                        builder.appendLink(connt, connt);
                        break;
                    case RICH_TEXT_TYPE_EMOJI://emoji字符，只取第一个字符
                        connt = JsonHelper.getStrForKey(content, K_JSON_CONTENT, "");
                        if(connt.length() > 0){
                            builder.appendEmoji(connt.charAt(0), textHeight);
                        }
                        break;
                    case RICH_TEXT_TYPE_EMOTION://表情标签，按文字高度查找对应的图片
                        connt = JsonHelper.getStrForKey(content, K_JSON_CONTENT, "");
                        if(connt.length() > 0){
                            builder.appendEmotionText(MiliApplication.instance, connt, textHeight);
                        }
                        break;
                    case RICH_TEXT_TYPE_AT://对应用户，要带上用户数据信息，用于联系人页面的跳转
                        String name = JsonHelper.getStrForKey(content, K_JSON_CONTENT, "");
                        // The "e" object is kept on the span and read on click for user_id and
                        // gender.
                        Object robj = JsonHelper.getJsonForKey(content, K_JSON_EXTRADATA);
                        builder.appendAtUser(name, robj);
                        break;
                    case RICH_TEXT_TYPE_ICON:
                    	String filename = JsonHelper.getStrForKey(content, K_JSON_CONTENT, "");
                    	// An empty file name is skipped, because appendIcon needs a name
                    	// containing '.'.
                    	if(filename.length() > 0){
                    		builder.appendIcon(filename, textHeight);
                    	}
                    	break;
                    default:
                        break;
                }
            }
        }
        return builder;
    }
    
}

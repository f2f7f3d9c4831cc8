/*
 * Static helpers for spotting emoji characters in chat text. getEmojiPos maps chars in six
 * private-use ranges onto one contiguous index, and containsEmoji reports whether any char in the
 * trimmed string maps.
 */
package com.alvoria.mili.chat.chatting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiUtil {
    private static Pattern emojiPattern = null;
    
    private EmojiUtil() {
        
    }
    
    /**
     * 去除首尾空格后的字符串中是否含有表情
     * @param content
     * @return
     */
    public static boolean containsEmoji(String content)
    {
        // content must be non-null; leading and trailing whitespace is ignored.
        String contentStr = content.trim();
        char[] chars = contentStr.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            if(getEmojiPos(chars[i]) >= 0) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean matchesEmojiPattern(String content)
    {
        
        // Returns false while no pattern has been assigned.
        if(emojiPattern != null) {
            Matcher matcher = emojiPattern.matcher(content);
            if(matcher != null) {
                return matcher.matches();
            }
        }
        return false;
    }
    
    public static int getEmojiPos(char ch)
    {
        // Each range continues the index where the previous one stopped: 0xe001–0xe05a gives 0–89,
        // so 0xe101 gives 90 and 0xe105 gives 94; chars outside every range give -1.
        int pos = -1;
        if(ch >= 0xe001 && ch <= 0xe05a) {
            pos = ch - 0xe001; 
        } else if(ch >= 0xe101 && ch <= 0xe15a) {
            pos = ch + 90 - 0xe101;
        } else if(ch >= 0xe201 && ch <= 0xe253) {
            pos = ch + 180 - 0xe201;
        } else if(ch >= 0xe301 && ch <= 0xe34d) {
            pos = ch + 263 - 0xe301;
        } else if(ch >= 0xe401 && ch <= 0xe44c) {
            pos = ch + 340 - 0xe401;
        } else if(ch >= 0xe501 && ch <= 0xe537) {
            pos = ch + 416 - 0xe501;
        }
        return pos;
    }
    
}

/*
 * A SpannableStringBuilder whose append methods return this so calls can be chained. Plain text
 * and links go in as characters. Emoji, emotion tags and icons each add one placeholder character
 * covered by an ImageSpan whose drawable is sized to the given height. At-user names get an
 * AtUserSpan that opens a profile on click. The first construction caches the resources and
 * package name in static fields shared by every builder, and the emoji and icon lookups read them.
 */
package com.alvoria.mili.commons.richtext;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.JsonHelper;

public class RichTextBuilder extends SpannableStringBuilder {
    private static final String TAG = "RichTextBuilder";

    private static final String ICON_NAME_AT_TAG = "@2x";
    /**
     * Set once by initContext from the application instance; it stays null until a builder has
     * been constructed.
     */
    private static Resources resources = null;
    private static String packageString = null;

    public RichTextBuilder() {
        super();
        initContext();
    }

    public RichTextBuilder(CharSequence text) {
        super(text);
        initContext();
    }

    /**
     * Only the first call loads anything; later builders reuse the cached values.
     */
    private void initContext() {
        if (resources == null) {
            resources = MiliApplication.instance.getResources();
            packageString = MiliApplication.instance.getPackageName();
        }
    }

    /**
     * Only wraps the text in a new builder; no characters are changed or replaced.
     */
    public static RichTextBuilder filterEmotions(CharSequence text) {
        RichTextBuilder builder = new RichTextBuilder(text);
        return builder;
    }

    /**
     * This is the character that sits under each emoji image, and it is what remains visible if
     * the spans are dropped, for example by toString.
     */
    private static final int EMOJI_PLACEHOLD = 'e';
    /**
     * Characters outside the emoji ranges append nothing. A match with a bundled drawable appends
     * one placeholder covered by a size-by-size image.
     */
    public RichTextBuilder appendEmoji(char c, int size) {
        int emojiPos = EmojiUtils.getEmojiPos(c);
        if (emojiPos >= 0) {
            Drawable emojiRawDrawable = EmojiUtils.getEmojiRawDrawable(resources, packageString, emojiPos);
            if (emojiRawDrawable == null) {
                return this;
            }
            emojiRawDrawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(emojiRawDrawable, ImageSpan.ALIGN_BOTTOM);
            // The length is read before appending, so the span covers exactly the new character;
            // at length 5 it spans 5..6.
            int length = this.length();
            super.append(""+(char)EMOJI_PLACEHOLD);
            this.setSpan(imageSpan, length, length+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
    
    public RichTextBuilder appendAtUser(String name, Object profile){
        // The span covers exactly the appended name; appending "Ann" at length 3 spans 3..6. The
        // profile object is kept as the span's clickInfo.
        int start = this.length();
        int len = name.length();
        super.append(name);
        this.setSpan(new AtUserSpan(profile), start, len + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
    
    public RichTextBuilder appendEmotionText(Context context, String suffix, int size){
        if(suffix != null && !TextUtils.isEmpty(suffix)){
	        // The lookup key is the suffix in brackets, so "smile" is looked up as "[smile]". A
	        // placeholder "m" is appended only when a drawable is found.
	        SmileValue smileByValue = SmileArray.getSmileByValue(context, "["+suffix+"]");
	        Drawable smileDrawable = SmileyDrawableUtil.getSmileDrawable(context, 0, size, smileByValue.pos);
	        if(smileDrawable != null){
	            ImageSpan imageSpan = new ImageSpan(smileDrawable, ImageSpan.ALIGN_BOTTOM);
	            int length = this.length();
	            super.append("m");
	            this.setSpan(imageSpan, length, length+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
        }
        return this;
    }
    
    public RichTextBuilder appendIcon(String imgres, int size){
        String tag = imgres.substring(0, imgres.indexOf('.'));
        tag = tag.replace(ICON_NAME_AT_TAG, "");
        int icon = resources.getIdentifier(tag, "drawable", packageString);
        // getIdentifier returns 0 for an unknown name, so nothing is appended in that case.
        if(icon > 0){
            Drawable drawable = resources.getDrawable(icon);
            if(drawable != null){
                drawable.setBounds(0, 0, size, size);
                ImageSpan imageSpan = new ImageSpan(drawable);
                int length = this.length();
                super.append("m");
                this.setSpan(imageSpan, length, length+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return this;
    }
    /**
     * Appends the text as plain characters with no span attached.
     */
    public RichTextBuilder appendLink(String connt, Object link) {
        super.append(connt);
        return this;
    }
    
    public RichTextBuilder appendRawText(CharSequence s){
        super.append(s);
        return this;
    }

    /**
     * Inner span for @-mentions. Its colors are read from the app's color resources, and it keeps
     * the user data in clickInfo so a click can read it.
     */
    public class AtUserSpan extends KXClickableSpan {
        public AtUserSpan() {
            this(null);
        }

        public AtUserSpan(Object userObject) {
            super();
            Resources res = MiliApplication.instance.getResources();
            this.clickBgColor = res.getColor(R.color.gray33);
            this.clickTextColor = res.getColor(R.color.at_txt_color);
            this.clickInfo = userObject;
        }

        @Override
        public void onClick(View view) {
            KXLog.w(TAG, "%s click at user:%s", this.hashCode(), clickInfo);
            // A missing user_id reads as 0, so a profile opens only for a positive id, passing
            // along the gender (which defaults to 0).
            long userId = JsonHelper.getLongForKey(clickInfo, "user_id", 0L);
            int gender = JsonHelper.getIntForKey(clickInfo, "gender", 0);
            if(userId > 0){
                ProfileActivity.launch(view.getContext(), userId, gender);
            }
        }
        
    }

}

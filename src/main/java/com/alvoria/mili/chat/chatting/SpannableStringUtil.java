/*
 * Renders chat text in TextViews with images: "[...]" smiley codes and emoji characters become
 * ImageSpans, and spaces become narrow blank images. Each public setText first sets the raw text,
 * copies it into a SpannableString, adds spans through the private setText and sets the result
 * back. Other helpers look up a single smiley or emoji drawable, or clear the caches in SmileArray
 * and EmojiDrawableUtil.
 */
package com.alvoria.mili.chat.chatting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.view.EmojiDrawableUtil;

public final class SpannableStringUtil
{
  /**
   * Width and height of the blank image put over a space, as a fraction of the smiley size; size
   * 48 gives (int)(9.9999984) = 9 pixels.
   */
  private static float sizeRatio = 0.2083333F;
  private final Context ctx;
  
  public SpannableStringUtil(Context context)
  {
    this.ctx = context;
  }
  
  static Context getContext(SpannableStringUtil util)
  {
    return util.ctx;
  }
  
  public static void clearCache()
  {
    SmileArray.clear();
    EmojiDrawableUtil.clear();
  }
  
  public static Bitmap getBitmap(Context context, String value)
  {
    SmileValue smileValue = SmileArray.getSmileByValue(context, value);
    if (smileValue != null) {
      // Assumes the smiley drawable is a BitmapDrawable; any other type makes this cast throw.
      return ((BitmapDrawable)SmileArray.getSmileDrawable(context, smileValue.pos)).getBitmap();
    }
    return null;
  }
  
  public static Drawable getEmojiDrawable(Context context, String value)
  {
    if ((!TextUtils.isEmpty(value)) && (value.length() > 0)) {
      // Only the first character is looked up.
      return EmojiDrawableUtil.getEmojiDrawable(context, EmojiUtil.getEmojiPos(value.charAt(0)));
    }
    return null;
  }
  
  public static Drawable getSmileDrawable(Context context, String value)
  {
    SmileValue smileValue = SmileArray.getSmileByValue(context, value);
    if (smileValue != null) {
      return SmileArray.getSmileDrawable(context, smileValue.pos);
    }
    return null;
  }
  
  public static SpannableString getSpanString(TextView textView)
  {
    // Spans are added to this copy, not to the view's text, so callers set it back on the view.
    SpannableString spannable = new SpannableString(textView.getText());
    setText(textView, spannable);
    return spannable;
  }
  
  /**
   * Colors two segments opaque black. The text must end with the first segment, three more
   * characters, then the second segment. Example: length 20, firstLength 5 and secondLength 4 give
   * spans [8,13) and [16,20).
   */
  public static SpannableString getSpanStringWithColor(TextView textView, int firstLength, int secondLength)
  {
    SpannableString spannable = new SpannableString(textView.getText());
    spannable.setSpan(new ForegroundColorSpan(-16777216), textView.getText().length() - secondLength - firstLength - 3, textView.getText().length() - secondLength - 3, 33);
    spannable.setSpan(new ForegroundColorSpan(-16777216), textView.getText().length() - secondLength, textView.getText().length(), 33);
    setText(textView, spannable);
    return spannable;
  }
  
  public static void setText(TextView textView, int resId)
  {
    textView.setText(resId);
    textView.setText(getSpanString(textView));
  }
  
  private static void setText(TextView textView, SpannableString spannable)
  {
    String text = textView.getText().toString();
    if (text == null) {
      return;
    }
    // Image side is the sizeSmile dimension plus the current text size, so smileys scale with the
    // font.
    int size = textView.getContext().getResources().getDimensionPixelSize(R.dimen.sizeSmile) + (int)textView.getTextSize();
    int verticalAlignment;
    // EditText images align to the line bottom (0), others to the baseline (1).
    if ((textView instanceof EditText)) {
      verticalAlignment = 0;
    } else {
      verticalAlignment = 1;
    }
    // Replace every "[...]" smiley code with its image
    int index = -1;
    for (;;)
    {
      // Every '[' is tried, but a '[' in the last position is skipped because no code can follow
      // it.
      index = text.indexOf('[', index + 1);
      if (index == -1) {
        break;
      }
      if (index < text.length() - 1)
      {
        // The whole tail from '[' is passed to getSmileByValue. The span covers the length of the
        // returned value's smileValue string.
        String rest = spannable.subSequence(index, spannable.length()).toString();
        SmileValue smileValue = SmileArray.getSmileByValue(textView.getContext(), rest);
        if (smileValue != null)
        {
          Drawable smileDrawable = SmileArray.getSmileDrawable(textView.getContext(), smileValue.pos);
          if (smileDrawable != null)
          {
            smileDrawable.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(smileDrawable, verticalAlignment), index, smileValue.smileValue.length() + index, 33);
          }
        }
      }
    }
    // Indices match the spannable because both come from the same text; each emoji is looked up by
    // a single char.
    char[] chars = textView.getText().toString().toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int emojiPos = EmojiUtil.getEmojiPos(chars[i]);
      if (emojiPos == -1)
      {
        // Spaces become a narrow empty image
        if (chars[i] == ' ')
        {
          BitmapDrawable blankDrawable = new BitmapDrawable();
          blankDrawable.setBounds(0, 0, (int)(size * sizeRatio), (int)(size * sizeRatio));
          spannable.setSpan(new ImageSpan(blankDrawable, verticalAlignment), i, i + 1, 33);
        }
      }
      else
      {
        Drawable emojiDrawable = EmojiDrawableUtil.getEmojiDrawable(textView.getContext(), emojiPos);
        if (emojiDrawable != null)
        {
          emojiDrawable.setBounds(0, 0, size, size);
          spannable.setSpan(new ImageSpan(emojiDrawable, verticalAlignment), i, i + 1, 33);
        }
      }
    }
  }
  
  public static void setText(TextView textView, CharSequence text)
  {
    textView.setText(text);
    textView.setText(getSpanString(textView));
  }
  
  public static void setTextWithColor(TextView textView, String text, int firstLength, int secondLength)
  {
    textView.setText(text);
    textView.setText(getSpanStringWithColor(textView, firstLength, secondLength));
  }
}

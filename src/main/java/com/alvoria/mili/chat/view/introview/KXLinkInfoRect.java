/*
 * Screen rectangle of a link segment, with text offsets (-1 until set).
 */
package com.alvoria.mili.chat.view.introview;

import android.graphics.RectF;

public class KXLinkInfoRect extends RectF
{
	public int start = -1;
	public int end = -1;
}

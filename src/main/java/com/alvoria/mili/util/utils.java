/*
 * Static helpers for percent-encoding and splitting query strings, closing streams quietly, number
 * parsing that yields 0 on bad input, tiled bitmap drawables, date formatting and a process-wide
 * rising id counter. parseInt and parseLong send strings through getint and getlong; the other
 * helpers stand alone.
 */
package com.alvoria.mili.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.alvoria.mili.MiliApplication;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 工具类
 */
@SuppressLint("SimpleDateFormat")
public class utils {
	
	/**
	 * Starts at 0, but getUniqueID skips 0, so the first id handed out is 1.
	 */
	private static int __my_unique_id=0;
	
	/**
	 * Null gives "". Java's form encoding is rewritten so '*' becomes %2A, '+' becomes %20 and %7E
	 * becomes '~': "a b*~" encodes to "a+b*%7E" and then to "a%20b%2A~".
	 */
	public static String URLEncode(String url) {
		String url_=null, ret;
		
		if (url==null) {
			return "";
		}
		try {
			url_ = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		StringBuffer sb = new StringBuffer(url_.length());
		
		for (int i=0; i<url_.length(); i++) {
			char ch= url_.charAt(i);
			if (ch=='*')
				sb.append("%2A");
			else if (ch=='+')
				sb.append("%20");
			else if (ch=='%' && i+1 < url_.length() && url_.charAt(i+1) == '7' && url_.charAt(i+2) == 'E') {
				// The index skips the two hex digits of %7E.
				sb.append('~');
				i+=2;
			}
			else {
				sb.append(ch);
			}
		}
		ret = sb.toString();
		return ret;
	}
	
	/**
	 * Splits on '&' and then '=', keeping only pieces with exactly one '=' (split drops trailing
	 * empties, so "a=" is skipped), and URL-decodes both sides; a later duplicate key overwrites
	 * an earlier one. For example "x=1&y=a%20b&z" gives {x=1, y=a b}.
	 */
	public static HashMap<String, String> UtilityDecomposeUrl(String inUrl)
	{
		if (inUrl == null) { return null; }
		String []args = inUrl.split("&");
		if (args == null || args.length <= 0)
		{
			return null;
		}

		HashMap<String,String> map = new HashMap<String,String>();
		for (String arg : args)
		{
			String []eles = arg.split("=");
			if (eles == null ||eles.length != 2) { continue; }
			String data0 = URLDecoder.decode(eles[0]);
			String data1 = URLDecoder.decode(eles[1]);
			map.put(data0,data1);
		}
		return map;
	}
	
	/**
	 * 在finally中关闭各种流或连接的工具
	 *
	 * @param closeObject the close object
	 */
	public static void closeSilently(Closeable closeObject) {
		try {
			if (closeObject != null) {
				closeObject.close();
			}

		} catch (Throwable e) {
		}
	}
	
	/**
	 * After trimming, an optional leading '-' and digits up to '.' form the whole part, and each
	 * later digit is scaled by another 0.1: "-12.5" gives 12, then 12.5, then -12.5. Any other
	 * character makes the result 0.0, and null gives 0.0.
	 */
	public static final double getDouble(String s) {
		double dResult = 0.0D;
		boolean bHasMinus = false;
		if (s != null) {
		    String s2 = s.trim();
		    int iStart = 0;
		    if (s2.length() > 0 && s2.charAt(0) == '-') {
		        bHasMinus = true;
		        iStart = 1;
		    }
		    int iEnd = iStart;
		    while (iEnd < s2.length()) {
		        char c = s2.charAt(iEnd);
		        if (c < '0' || c > '9') {
		            if (c == '.') {
		                break;
		            }
		            return 0.0D;
		        }
		        dResult = dResult * 10D + (c - 48);
		        iEnd++;
		    }
		    double dScale = 1.0D;
		    // Steps past the '.'; with no '.', the index goes beyond the end and the fraction loop
		    // does not run.
		    iEnd++;
		    while (iEnd < s2.length()) {
		        dScale *= 0.1D;
		        char c = s2.charAt(iEnd);
		        if (c < '0' || c > '9') {
		            return 0.0D;
		        }
		        dResult += (c - 48) * dScale;
		        iEnd++;
		    }
		    if (bHasMinus) {
		        dResult = -dResult;
		    }
		}
		return dResult;
	}
	
	/**
	 * Decodes the resource with the application's resources and tiles it along X so it repeats
	 * horizontally.
	 */
	public static BitmapDrawable getRepeatXDrawable(int res_id){
		Bitmap bmp=BitmapFactory.decodeResource(MiliApplication.getInstance().getResources(), res_id);
		BitmapDrawable bmpdrawable=new BitmapDrawable(bmp);
		bmpdrawable.setTileModeX(Shader.TileMode.REPEAT);
		return bmpdrawable;
	}

	/**
	 * Same as getRepeatXDrawable but repeats vertically.
	 */
	public static BitmapDrawable getRepeatYDrawable(int res_id){
		Bitmap bmp=BitmapFactory.decodeResource(MiliApplication.getInstance().getResources(), res_id);
		BitmapDrawable bmpdrawable=new BitmapDrawable(bmp);
		bmpdrawable.setTileModeY(Shader.TileMode.REPEAT);
		return bmpdrawable;
	}

	/**
	 * time is in seconds and is turned into milliseconds, then formatted as month-day hour:minute
	 * in the default time zone.
	 */
	public static String getTimeForFormat(long time){
		Date date = new Date(time*1000);
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		String timeStr = format.format(date);
		return timeStr;
	}
	
	
	/**
	 * Trims and accepts an optional leading '-', and any other non-digit returns 0: " -42 " gives
	 * -42 and "4a" gives 0.
	 */
	public static final int getint(String s) {
		int n = 0;
		if (s != null) {
			s = s.trim();
			
			int iStart = 0;
			boolean bMinus = false;
			
			if (s.length() > 0 && s.charAt(0) == '-') {
				bMinus = true;
				iStart = 1;
			}
			
			for (int i=iStart; i<s.length(); ++i) {
				if (s.charAt(i) < '0' || s.charAt(i) > '9') {
					return 0;
				}
				n = n * 10 + ( s.charAt(i) - '0' );
			}
			
			if (bMinus) {
				n = -n;
			}
		}
		return n;
	}
	
	/**
	 * Same rules as getint, but the result is a long.
	 */
	public static final long getlong(String s) {
		long n = 0;
		if (s != null) {
			s = s.trim();
			
			int iStart = 0;
			boolean bMinus = false;
			
			if (s.length() > 0 && s.charAt(0) == '-') {
				bMinus = true;
				iStart = 1;
			}
			
			for (int i=iStart; i<s.length(); ++i) {
				if (s.charAt(i) < '0' || s.charAt(i) > '9') {
					return 0;
				}
				n = n * 10 + ( s.charAt(i) - '0' );
			}
			
			if (bMinus) {
				n = -n;
			}
		}
		return n;
	}
	
	/**
	 * A Long is narrowed with intValue, and types other than String, Integer and Long give 0.
	 */
	public static final int parseInt(Object o) {
		if (o == null) return 0;
		if (o instanceof String) {
			return getint((String)o);
		}
		else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long) {
			return ((Long) o).intValue();
		}
		return 0;
	}
	
	public static final long parseLong(Object o) {
		if (o == null) return 0;
		if (o instanceof String) {
			return getlong((String)o);
		}
		else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long) {
			return ((Long) o).longValue();
		}
		return 0;
	}
	
	/**
	 * Null stays null instead of becoming the text "null".
	 */
	public static final String toString(Object o)
	{
		return ( o == null ? null : ( o.toString() )	);
	}

	/**
	 * Returns the current counter and then increments it.
	 */
	public static int getUniqueID() {
		if (__my_unique_id == 0) { __my_unique_id += 1; }
		return __my_unique_id++;
	}
}

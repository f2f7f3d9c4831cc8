/*
 * Loads an image through the shared query queue and shows a blurred copy of it. setUrlWithType
 * cancels the previous request and keeps the new handle. It blurs either a bitmap returned at once
 * or one delivered later to queue_callback, and callbacks with any other handle are ignored. The
 * blur is a 3x3 weighted average that runs on the calling thread.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.alvoria.mili.util.ImageQueryQueueListener;
import com.alvoria.mili.util.QueryQueue;
import com.alvoria.mili.util.QueryQueueHelper;

public class BlurImageView extends ImageView implements ImageQueryQueueListener  {

	private String url;
	private int type;
	private int handle;
	
	public BlurImageView(Context context) {
		super(context);
		
	}

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Returns a new RGB_565 bitmap. Border pixels are copied unchanged, because the loops skip the
	 * first and last row and column. An image less than 3 pixels wide or high therefore comes back
	 * as a plain converted copy.
	 */
	public static Bitmap blurImageAmeliorate(Bitmap bmp) {  
        long start = System.currentTimeMillis();  
        // 高斯矩阵  
        int[] gauss = new int[] { 1, 2, 1, 2, 4, 2, 1, 2, 1 };  
          
        int width = bmp.getWidth();  
        int height = bmp.getHeight();  
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  
          
        int pixR = 0;  
        int pixG = 0;  
        int pixB = 0;  
          
        int pixColor = 0;  
          
        int newR = 0;  
        int newG = 0;  
        int newB = 0;  
          
        // The kernel weights add up to 16, so dividing by 16 gives a true weighted average. For
        // example, a flat area of red 100 sums to 1600 and comes back as 100.
        int delta = 16; // 值越小图片会越亮，越大则越暗  
          
        int idx = 0;  
        int[] pixels = new int[width * height];  
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);  
        // Output goes to a copy, so each neighbour is always read from the unblurred source and
        // already blurred pixels never feed later ones.
        int[] outPixels = pixels.clone();  
        for (int i = 1, length = height - 1; i < length; i++) {  
            for (int k = 1, len = width - 1; k < len; k++) {  
                idx = 0;  
                for (int m = -1; m <= 1; m++) {  
                    for (int n = -1; n <= 1; n++) {  
                        // This is the row-major index of the neighbour at row i+m, column k+n.
                        // Because i and k stay one pixel inside the border, it never goes out of
                        // range.
                        pixColor = pixels[(i + m) * width + k + n];  
                        pixR = Color.red(pixColor);  
                        pixG = Color.green(pixColor);  
                        pixB = Color.blue(pixColor);  
                          
                        newR = newR + pixR * gauss[idx];  
                        newG = newG + pixG * gauss[idx];  
                        newB = newB + pixB * gauss[idx];  
                        idx++;  
                    }  
                }  
                  
                newR /= delta;  
                newG /= delta;  
                newB /= delta;  
                newR = Math.min(255, Math.max(0, newR));  
                newG = Math.min(255, Math.max(0, newG));  
                newB = Math.min(255, Math.max(0, newB));  
                  
                outPixels[i * width + k] = Color.argb(255, newR, newG, newB);  
                  
                // The sums are declared outside the loops, so they must be reset here or each
                // pixel would add to the previous one.
                newR = 0;  
                newG = 0;  
                newB = 0;  
            }  
        }  
          
        bitmap.setPixels(outPixels, 0, width, 0, 0, width, height);  
          
        long end = System.currentTimeMillis();  
        Log.d("may", "used time="+(end - start));  
          
        return bitmap;  
    }  
	
	public int getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void queue_callback(QueryQueue query, Bitmap data, int hDownload, Object userData, int position) {
		// Only the response to the current request is used, and results for an earlier url are
		// dropped. Setting handle to 0 marks that no request is pending.
		if(hDownload == handle) {
			handle = 0;
			if(data !=null) {
				Bitmap bmp = blurImageAmeliorate(data);
				setImageBitmap(bmp);
			} 
		}
	}
	
	public void queue_download_progress(QueryQueue query, int hDownload, Object userData, int len, int total) {}

	public void queue_upload_progress(QueryQueue query, int hDownload, Object userData, int len, int total) {}

	public void setUrlWithType(String curUrl, int myType) {
		// Cancelling first means a view reused for another image never shows the old request's
		// late result.
		QueryQueueHelper.cancelRequest(handle);
		handle = 0;
		type = myType;
		
		if (curUrl != null) {
			int[] hDownload = new int[1];
			// hDownload is an out-parameter that receives the request handle. 50 is passed as the
			// size argument, and a non-null return is blurred and shown right away.
			Bitmap data = QueryQueueHelper.getImageWithURL(curUrl, 50, myType, this, null, hDownload);
			handle = hDownload[0];
			if (data != null) {
				Bitmap bitmap = blurImageAmeliorate(data);
				setImageBitmap(bitmap);
			}
		} else {
			setImageBitmap(null);
		}
	}
}

/*
 * Shows a bitmap fetched by URL through QueryQueueHelper, with a placeholder until it arrives.
 * setUrlWithType cancels any pending request, asks for the image and keeps the returned handle.
 * The first onLayout passes the real width for that handle through MakeSureWidth, and
 * queue_callback installs the bitmap only when its handle matches. Every image change goes through
 * setImageBitmap, which tells the OnImageChangeListenner first.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvoria.mili.util.ImageQueryQueueListener;
import com.alvoria.mili.util.QueryQueue;
import com.alvoria.mili.util.QueryQueueHelper;

/**
 * 
 * 显示图片的控件
 *
 */
public class URLImageView extends ImageView implements ImageQueryQueueListener
{
    /**
     * Handle of the pending request, 0 when there is none; callbacks carrying any other handle are
     * ignored, so an older URL cannot replace a newer one.
     */
    private int handle;
    private String url;
    private int type;
    private Bitmap placeholder;
    /**
     * True while the shown image is the placeholder, so a later setPlaceholder only swaps the
     * image in that state.
     */
    private boolean usePlaceholder = true;
    private OnImageChangeListenner mChangeListener;

    /**
     * Set on the first layout only; until then requests are made with width -1.
     */
    private boolean haveWidth = false;
    public URLImageView(Context context) {
        super(context);
    }

    public URLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public URLImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public Bitmap getPlaceholder() {
    	return placeholder;
    }
    
    public int getType() {
        return type;
    }
    
    public String getUrl() {
        return url;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!haveWidth) {
            haveWidth = true;
            int [] hr = new int[1];
            // Runs once: the now known width goes with the current handle, and the helper may
            // return the bitmap at once along with a new handle through hr.
            Bitmap bmp = QueryQueueHelper.MakeSureWidth(handle, getWidth(), hr);
            handle = hr[0];
            if (null == bmp) {
                bmp = placeholder;
                usePlaceholder = true;
            } else {
                usePlaceholder= false;
            }
            setImageBitmap(bmp);
        }
    }
    
    public void queue_callback(QueryQueue aQueue,
                                        Bitmap aBitmap,
                                        int aHandle,
                                        Object aUserData,
                                        int aCode) {
        if (aHandle == handle) {
            handle = 0;
            // A null bitmap still clears the handle, leaving the placeholder on screen.
            if (null != aBitmap) {
               setImageBitmap(aBitmap);
               usePlaceholder = false;
            }
        }
    }
    
    public void queue_download_progress(QueryQueue aQueue,
                                                int aHandle,
                                                Object aUserData,
                                                int aDownloaded,
                                                int aTotal) {
    }  

    public void queue_upload_progress(QueryQueue aQueue,
                                               int aHandle,
                                               Object aUserData,
                                               int aUploaded,
                                               int aTotal) {

    }
    
    public void setImageBitmap(Bitmap bitmap) {
    	if (mChangeListener != null) {
            // The listener hears every change, including placeholders, which may be null.
            mChangeListener.onBitmapImageChanged(this, bitmap);
        }

    	super.setImageBitmap(bitmap);
    }
    
	public void setOnImageChangeListenner (OnImageChangeListenner mListener) {
		this.mChangeListener = mListener;
	}
	
    public void setPlaceholder(Bitmap bmp) {
        placeholder = bmp;
        if (usePlaceholder) {
            setImageBitmap(bmp);
        }
    }
    
    public void setUrlWithType(String link, int iType) {
        // The old request is cancelled and its handle dropped before a new URL is stored.
        QueryQueueHelper.cancelRequest(handle);
        handle = 0;
        url = link;
        type = iType;
        usePlaceholder = true;
        
        if (null != link) {
            int width = getWidth();
            // MUST make sure we know the width of our view
            if (!haveWidth) {
                width = -1;
            }
            int [] hr = new int[1];
            // Either a bitmap available at once comes back, or null with a handle in hr whose
            // result arrives later in queue_callback.
            Bitmap bmp = QueryQueueHelper.getImageWithURL(link, width, iType, this, null, hr);
            handle = hr[0];
            if (null == bmp) {
                bmp = placeholder;
            } else {
                usePlaceholder = false;
            }
            setImageBitmap(bmp);
        } else {
            // A null link leaves no request pending and shows only the placeholder.
            setImageBitmap(placeholder);
        }
    }
    
    /**
     * 图片变化的回调
     */
    public interface OnImageChangeListenner {
    	
    	public void onBitmapImageChanged(URLImageView iv, Bitmap bm);
    }
}

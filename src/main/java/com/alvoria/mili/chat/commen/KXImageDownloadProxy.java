/*
 * Loads images into views for one activity. It first asks the ImageUtil cache for a bitmap. On a
 * miss it shows a default resource, records the view as waiting, and starts an asynchronous
 * download. Finished downloads come back as message 8001 on mHandler, and updateImage looks up the
 * waiting view for that uri and fills it from the cache. The proxy registers a random activityId
 * with ImageUtil at construction and unregisters it in onDestory. onPause cancels downloads tied
 * to mHandler. Avatar helpers pick a default drawable from the avatar table and add shape and size
 * hints before everything funnels into displayPicture.
 */
package com.alvoria.mili.chat.commen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.ImageDownloader.KxImageUri;
import com.alvoria.mili.chat.commen.ImageDownloader.UriType;
import com.alvoria.mili.chat.constant.Constant.Gender;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.KxActor;
import com.alvoria.mili.chat.util.ImageUtil;
import com.alvoria.mili.commons.logutils.KXLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 下载图片的代理类
 */
public class KXImageDownloadProxy implements ImageHelper {

    public static final String TAG = "KXImageDownloadProxy";
    /**
     * Random per-proxy key under which ImageUtil tracks the bitmaps this activity requested.
     */
    public String activityId;

    /**
     * Different sizes for users avatar
     */
    public enum ImageSize{
        LOGO_166("_w166", "profile页的logolist中"),
        LOGO_140("_w140", "profile页中的非好友，请求好友状态，已经是好友了同自己首页图标"),
        LOGO_100("_w100", "首页中的大号"),
        LOGO_70("_w70", "首页中的小号,加好友动态，目标好友头像"),
        LOGO_50("_w70", "消息推送，评论，脚印中"),
        IMG_83("_w83", "图书列表封面"), 
        IMG_70("_w70", "电视频道logo"),
        IMG_640("_w640", " cover");

        ImageSize(String size, String desc) {
            this.size = size;
            this.desc = desc;
        }

        public String size;
        public String desc;
    }
    
    private ImageDownloader mImgDownloader;

    Handler mHandler;
    Activity activity;
    public KXImageDownloadProxy(Activity activity) {
        this.activity = activity;

        mImgDownloader = ImageDownloader.getInstance();
        this.activityId = UUID.randomUUID().toString();
        // Handles messages on the creating thread's looper. Returning false lets Handler's own
        // handleMessage run as well.
        mHandler = new Handler(new Handler.Callback() {
            
            @Override
            public boolean handleMessage(Message msg) {
                if (null == msg) {
                    return false;
                }
                switch (msg.what) {
                // 图片下载完成
                case 8001:
                    // The obj of this message is the KxImageUri that finished downloading, matched
                    // back to its view by updateImage.
                    updateImage((KxImageUri) msg.obj);
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        
        // Pairs this activity with activityId in ImageUtil; every later getBitmap call passes the
        // same id.
        ImageUtil.getInstance().register(activity,activityId);
        
        mImgDownloader.setContext(activity.getApplicationContext());
        
        // Corner radius in pixels from R.dimen.round_corner_radius, given to rounded avatars as
        // uri.round.
        radiusRoundCorner = activity.getResources().getDimensionPixelSize(R.dimen.round_corner_radius);
    }

	/**
     * Look for given url in current visible Imageview items list
     */
    private View getImageView(KxImageUri entity) {
        // Searches from the newest entry and removes the first match. If several views wait on the
        // same uri, one call fills only the most recently queued view.
        if (!TextUtils.isEmpty(entity.uri)) {
            int len = mImageViewItems.size();
            for (int i = len - 1; i > -1; i--) {
                ImageViewItem item = mImageViewItems.get(i);
                if (item != null && entity.equals(item.mUrl)) {
                    View view = item.mImgView;
                    mImageViewItems.remove(i);
                    return view;
                }
            }
        }
        return null;
    }

	private void setBitmap(View imageView, int resourceId) {
        if (imageView instanceof ImageView) {
            // A zero resource id clears the image instead of loading a resource.
            if (0 == resourceId) {
                ((ImageView) imageView).setImageDrawable(null);
            } else {
                ((ImageView) imageView).setImageResource(resourceId);
            }
        } else if (imageView instanceof ImageSwitcher) {
            if (0 == resourceId) {
                ((ImageSwitcher) imageView).setImageDrawable(null);
            } else {
                ((ImageSwitcher) imageView).setImageResource(resourceId);
            }
        } 
    }

	private void setBitmap(View imageView, Bitmap bitmap) {
        if (imageView instanceof ImageView) {
            ((ImageView) imageView).setImageBitmap(bitmap);
        } else if (imageView instanceof ImageSwitcher) {
            ((ImageSwitcher) imageView).setImageDrawable(new BitmapDrawable(
                    bitmap));
        } 
    }

    /**
     * Views still waiting for a download, in the order they were queued; displayPicture adds to
     * it, and removeImageViewItem and getImageView take entries out.
     */
    private ArrayList<ImageViewItem> mImageViewItems = new ArrayList<ImageViewItem>();

    private int radiusRoundCorner = 0;

    /**
     * 下载圆形头像
     * 
     * @param imageView
     *            存放图片的View
     * @param iconUri
     *            当前下载的图片地址
     * @param logoSize
     *            图标人大小
     */
    public void displayCircleAvatar(View imageView, KxImageUri iconUri,
            ImageSize logoSize) {
        KxImageUri uri = null;
        if (null != iconUri) {
            uri = new KxImageUri(iconUri);
            // Circle avatars mark the uri with shape 2. The rounded avatar methods use shape 1
            // plus the corner radius instead.
            uri.shape = 2;
        }
        // Shape index 1 selects the circle defaults. Gender stays at index 0, so this overload
        // always falls back to the male drawable.
        int g = 1, s = 0;
        if (logoSize == ImageSize.LOGO_70) {
            s = 1;
        }
        displayPicture2(imageView, uri, logoSize, avatar[g][s][0]);
    }

    public void displayCircleAvatar(View imageView, KxActor model,
            ImageSize logoSize) {
        KxImageUri uri = null;
        if (null != model.getLogo()) {
            uri = new KxImageUri(model.getLogo());
            uri.shape = 2;
        }
        // Female maps to gender index 1 and anything else to 0. For example, a female actor at
        // LOGO_70 gets avatar[1][1][1], icon_circle_head_female_small.
        int gender = model.getGender() == Gender.FEMALE ? 1 : 0;
        int g = 1, s = 0;
        if (logoSize == ImageSize.LOGO_70) {
            s = 1;
        }
        displayPicture2(imageView, uri, logoSize, avatar[g][s][gender]);
    }
    

    /**
     * 使用文件路径下载本地图片
     * 
     * @param imageView
     * @param filePath
     */
    public void displayFilePicture(View imageView, String filePath,
            int defResColor) {
        displayPicture(imageView, new KxImageUri(mHandler, filePath,
                UriType.FILE), defResColor);
    }

    /**
     * 显示最大的头像。
     * 
     * @param imageView
     * @param model
     */
    public void displayLargestAvatar(View imageView, KxActor model) {

        KxImageUri iconUri = null;
        if (null != model.getLogo()) {
            iconUri = new KxImageUri(model.getLogo());
            iconUri.shape = 1;
            iconUri.round = radiusRoundCorner;
        }

        // Always requests the LOGO_166 size, with a loading drawable rather than a gender default.
        displayPicture2(imageView, iconUri, ImageSize.LOGO_166,
                R.drawable.footprint_seenit_loading);
    }

    public void displayMirrorCover(View imageView, KxActor model,
            ImageSize logoSize) {
    }

    public void displayMobileContactHeadPicture(View imageView, String number,
            int defResColor) {
        displayPicture(imageView, new KxImageUri(mHandler, number,
                UriType.MOBILE_CONTACT), defResColor);
    }

    /**
     * 显示手机上的照片
     * 
     * @param imageView
     * @param photoId
     */
    public void displayMobilePhoto(View imageView, String photoId,
            int defResColor) {
        displayPicture(imageView, new KxImageUri(mHandler, photoId,
                UriType.MOBILE_PHOTO), defResColor);
    }

    /**
     * 下载图片
     * 
     * @param imgView
     *            存放图片的View
     * @param entity
     *            当前下载的图片实体
     * @param defResColor
     *            资源文件中的图标
     */
    public void displayPicture(View imgView, KxImageUri entity,
            int defResColor) {

        if (null == imgView) {
            return;
        }
        // Drops any earlier wait for this view first. A reused view, such as a recycled list row,
        // would otherwise be overwritten later by the image it used to show.
        removeImageViewItem(imgView);
        // IF has no image uri set as default resource
        if (null == entity || TextUtils.isEmpty(entity.uri)) {
            setBitmap(imgView, defResColor);
            return;
        }

        // Held weakly so that a downloader keeping the uri does not keep this handler, and the
        // activity behind it, alive.
        entity.handler = new WeakReference<Handler>(mHandler);

        try {
            Bitmap bitmap = ImageUtil.getInstance().getBitmap(activityId,imgView,entity);
            if (null == bitmap) {

                // A view tagged "BG" gets the image as its background; any other view gets its
                // image content set.
                if (null != imgView.getTag()
                        && imgView.getTag().equals("BG")) {
                    imgView.setBackgroundResource(defResColor);
                } else {
                    setBitmap(imgView, defResColor);
                }

                // The view is queued before the download starts, so a result that arrives quickly
                // still finds its view.
                mImageViewItems.add(new ImageViewItem(entity, imgView));

                mImgDownloader.downloadImageAsync(entity);
            } else {
                if (null != imgView.getTag()
                        && imgView.getTag().equals("BG")&& null != bitmap) {
                			   imgView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                } else  if (null != bitmap) {
                    setBitmap(imgView, bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据图片的类型，加载图片
     */
    public void displayPicture(View imageView, KxImageUri entity,
            ImageSize iconSize, int defResColor) {
        // Only FILE uris go the file route. Every other type, including a null entity, is rebuilt
        // as a URL at the requested size.
        if (null != entity && entity.type != UriType.FILE) {
            displayUrlPicture(imageView, null == entity ? "" : entity.uri,
                    iconSize, defResColor);
        } else {
            displayFilePicture(imageView, null == entity ? "" : entity.uri,
                    defResColor);
        }
    }

    /**
     * 下载图片的另一种接口
     * 
     * @param imageView
     * @param url
     * @param iconSize
     * @param defResColor
     */
    public void displayPicture2(View imageView, KxImageUri url,
            ImageSize iconSize, int defResColor) {
        // Resizes only URL-type uris, and it rewrites url.uri on the object passed in.
        if (null != url && url.type == UriType.URL) {
            url.uri = getSizedUrl(url.uri, iconSize);
        }
        displayPicture(imageView, url, defResColor);
    }

    /**
     * 下载圆角头像
     * 
     * @param imageView
     *            存放图片的View
     * @param iconUri
     *            当前下载的图片地址
     * @param gender
     *            性别
     * @param logoSize
     *            图标人大小
     */
    public void displayRoundAvatar(View imageView, KxImageUri iconUri,
            Gender gender, ImageSize logoSize) {
        KxImageUri uri = null;
        if (null != iconUri) {
            uri = new KxImageUri(iconUri);
            uri.shape = 1;
            uri.round = radiusRoundCorner;
        }
        // g indexes gender and s indexes size. Only LOGO_70 picks the small drawable. For example,
        // FEMALE at LOGO_70 gives avatar[0][1][1], icon_step_head_female_small.
        int g = 0, s = 0;
        if (gender == Gender.FEMALE) {
            g = 1;
        }
        if (logoSize == ImageSize.LOGO_70) {
            s = 1;
        }
        displayPicture2(imageView, uri, logoSize, avatar[0][s][g]);
    }

    public void displayRoundAvatar(View imageView, Actor model,
            ImageSize logoSize) {
        // A null actor is drawn as a male default with no logo, which takes the default-resource
        // path in displayPicture.
        Gender gender = model == null ? Gender.MALE : model.getGender();
        displayRoundAvatar(imageView, model == null ? null : model.getLogo(),
                gender, logoSize);
    }

    /**
     * 使用url下载图片
     * 
     * @param imageView
     *            可传null
     * @param url
     */
    public void displayUrlPicture(View imageView, String url, int defResColor) {
        KxImageUri uri = new KxImageUri(mHandler, url, UriType.URL);
        displayPicture(imageView, uri, defResColor);
    }

    /** resource中的默认图片，按[形状][尺寸][性别]索引 */
    int[][][] avatar = {
            {
                    { R.drawable.icon_step_head_male_big, 
                    	R.drawable.icon_step_head_female_big, },
                    { R.drawable.icon_step_head_male_small,
                    	R.drawable.icon_step_head_female_small, } },
            {
                    { R.drawable.icon_circle_head_male_big, 
                    	R.drawable.icon_circle_head_female_big, },
                    { R.drawable.icon_circle_head_male_small, 
                    	R.drawable.icon_circle_head_female_small } } };

    /**
     * 使用url下载图片
     * 
     * @param imageView
     *            可以为null
     * @param url
     * @param iconSize
     * @param defResColor
     * @see {@link #getSizedUrl(String, ImageSize)}
     */
    public void displayUrlPicture(View imageView, String url,
            ImageSize iconSize, int defResColor) {

        url = getSizedUrl(url, iconSize);
        KxImageUri uri = new KxImageUri(mHandler, url, UriType.URL);
        try {
            displayPicture(imageView, uri, defResColor);
        } catch (Exception e) {
            // A failure is logged with the resized url and size suffix instead of reaching the
            // caller. iconSize must be non-null for this log line itself.
            KXLog.e("displayUrlPicture", "url=" + url + "\n ImageSize="
                    + iconSize.size);
            KXLog.e("displayUrlPicture", "", e);
        }
    }

    /**
     * 获取特定尺寸的图片地址，地址格式由"http://host.example/b.jpg"
     * 到"http://host.example/b_w50.jpg"
     * 
     * @param url
     * @param size
     * @return
     * @see {@link ImageSize}
     */
    public String getSizedUrl(String url, ImageSize size) {
        if (null == url || null == size) {
            return url;
        }
        // Only a dot after position 0 counts. With no dot, or a dot only at the start, the url
        // comes back unchanged.
        int index = url.lastIndexOf(".");
        if (index > 0) {
            String tmp = url.substring(0, index);
            if (!tmp.endsWith(size.size)) {
                StringBuilder sb = new StringBuilder(url.length() + 10).append(
                        tmp).append(size.size).append(
                        url.substring(index, url.length()));
                return sb.toString();
            }
        }
        return url;
    }

    /**
     * 结束下载
     */
    public void onDestory() {
        ImageUtil.getInstance().unregister(activityId);
    }

    public void onPause() {

        // Cancels by handler, so only downloads started by this proxy are stopped.
        mImgDownloader.cancel(mHandler);
    }

    /**
     * Delete ImageView Item From mImageViewItems list
     */
    protected View removeImageViewItem(View imgView) {
        if (imgView == null) {
            return null;
        }

        int len = mImageViewItems.size();
        // Search items from tail,because the most recent would be on the tail
        for (int i = len - 1; i > -1; i--) {
            ImageViewItem item = mImageViewItems.get(i);
            if (item == null) {
                mImageViewItems.remove(i);
            } else if (item.mImgView == imgView) {
                mImageViewItems.remove(i);
                return imgView;
            }
        }
        return imgView;
    }

    protected void updateImage(KxImageUri uri) {

        // A null view means nothing is waiting for this uri any more, so the downloaded bitmap is
        // not applied.
        View view = getImageView(uri);
        if (null != view) {
            // The bitmap is read from the ImageUtil cache rather than from the message, so a cache
            // miss here leaves the view's default image in place.
            Bitmap bitmap = ImageUtil.getInstance().getBitmap(activityId,view,uri);
            
            if (null != view.getTag()
                    && view.getTag().equals("BG")&& null != bitmap) {
            			view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
            } else if (null != bitmap ) {
                setBitmap(view, bitmap);
            }
        }
    }
}

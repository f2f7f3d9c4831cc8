/*
 * A singleton worker that loads images on one background thread and reports them to handlers.
 * downloadImageAsync queues a KxImageUri and wakes the thread. run takes the newest request first.
 * If a cache file already exists, it replies at once. Otherwise it reads or downloads the image
 * into the cache, makes a rounded, circular or mirrored copy if one is asked for, and records it
 * through ImageUtil. It then posts a GET_IMAGE message that carries the request. The queue, the
 * objLock monitor and the stop and running flags are shared between callers and the thread.
 * setContext is needed before URL downloads, because downloadImageSync returns false while
 * mContext is null.
 */
package com.alvoria.mili.chat.commen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alvoria.mili.chat.network.HttpConnection;
import com.alvoria.mili.chat.util.ImageUtil;
import com.alvoria.mili.commons.logutils.KXLog;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * 
 * 功能描述：图片异步下载
 */
public final class ImageDownloader implements Runnable
{

    private static final String LOGTAG = "ImageDownloader";

    /**
     * Where an image comes from. Each constant carries an int code, and getUriTypeBy maps the code
     * back to the constant.
     */
    public static enum UriType
    {
        URL(0), FILE(1), MOBILE_CONTACT(2), MOBILE_PHOTO(3);

        int intValue;

        private UriType(int value)
        {
            this.intValue = value;
        }

        /**
         * Linear search over the constants. An unknown code throws IllegalArgumentException
         * instead of returning null.
         */
        public static UriType getUriTypeBy(int v)
        {
            for (UriType t : values())
            {
                if (t.intValue == v)
                {
                    return t;
                }
            }

            throw new IllegalArgumentException("invalid int value.");
        }

        public int getIntValue()
        {
            return intValue;
        }

    }

    /**
     * One image request: the source, its kind, the output shape, the corner radius and the handler
     * to notify.
     */
    public static class KxImageUri
    {
        public String uri;

        public UriType type;

        public int shape = 0;// 0是矩阵，1是圆角矩阵，2是圆形，3是镜像

        /**
         * Corner radius passed to getRoundedCornerBitmap; only read when shape is 1.
         */
        public int round = 6;

        /**
         * Held weakly, so a queued request does not keep its handler alive. Requests whose handler
         * has been collected are dropped or skipped.
         */
        public WeakReference<Handler> handler;

        public KxImageUri(Handler handler, String url, UriType type)
        {
            this.handler = new WeakReference<Handler>(handler);
            this.uri = url;
            this.type = type;
        }

        /**
         * Wraps a null handler, so handler.get() returns null and downloadImageAsync ignores a
         * request built this way.
         */
        public KxImageUri(String uri, UriType type)
        {
            this(null, uri, type);
        }

        /**
         * Copies every field but shares the same WeakReference object as the source.
         */
        public KxImageUri(KxImageUri kxUri)
        {
            this.handler = kxUri.handler;
            this.uri = kxUri.uri;
            this.type = kxUri.type;
            this.shape = kxUri.shape;
            this.round = kxUri.round;
        }

        /**
         * Only shape, type and uri are compared; handler and round are ignored. So two requests
         * for the same rounded image with different radii count as equal, and one can replace the
         * other in the queue.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            KxImageUri other = (KxImageUri) obj;
            if (shape != other.shape)
                return false;
            if (type != other.type)
                return false;
            if (uri == null)
            {
                if (other.uri != null)
                    return false;
            }
            else if (!uri.equals(other.uri))
                return false;
            return true;
        }

        /**
         * Built from the same three fields as equals, so equal requests hash alike.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + shape;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public String toString()
        {
            return "KxImageUri [uri=" + uri + ", type=" + type + ", shape=" + shape + "]";
        }

    }

    public static final int GET_IMAGE = 8001;

    /**
     * Monitor the worker waits on while the queue is empty. Enqueue and stop notify it under this
     * same lock.
     */
    private Object objLock = new Object();

    /**
     * Set to request that the worker end. It starts true, so the first enqueue starts a thread.
     */
    private boolean bIsStop = true;

    /**
     * True while a worker thread exists. It stops start() from launching a second thread.
     */
    private boolean bIsRunning = false;

    /**
     * Pending requests. The end of the list is the newest and is served first.
     */
    private Vector<KxImageUri> urls = new Vector<KxImageUri>();

    private static volatile ImageDownloader instance;

    private HttpConnection httpProxy;

    /**
     * Refreshed by setContext once ImageUtil has a context.
     */
    private ImageUtil imageUtil = ImageUtil.getInstance();

    protected Context mContext = null;

    private ImageDownloader()
    {
    }

    public static synchronized ImageDownloader getInstance()
    {
        if (instance == null)
        {
            instance = new ImageDownloader();
        }
        return instance;
    }

    private void recoverImageUtil(Context context)
    {
        ImageUtil.getInstance().setContext(context);
    }

    /**
     * Shape 0 records the bitmap as it is; any other shape records the reshaped copy instead. In
     * both cases the handler is told afterwards, and no message goes out if the handler is gone.
     */
    private void returnBitmap(Bitmap bitmap, KxImageUri u, ImageUtil imgUtil)
    {
        Bitmap other = null;
        if(u.shape == 0){
            imgUtil.addToRecycle(u, bitmap);
            sendMsg(u,u.handler.get());
        } else {
            
            other = createOtherShape(bitmap, u);
            imgUtil.addToRecycle(u, other);
            sendMsg(u,u.handler.get());
        }
        
    }

    /**
     * Builds the rounded, circular or mirrored copy and writes it as PNG to the file ImageUtil
     * gives for this request. It then recycles the source bitmap, so the caller must not use it
     * again. Any other shape value leaves other null.
     */
    private Bitmap createOtherShape(Bitmap bitmap, KxImageUri u)
    {
        Bitmap other = null;
        String imagefilePath = imageUtil.getFileByUrl(u);
        if (u.shape == 1)
        {
            other = ImageUtil.getRoundedCornerBitmap(bitmap, u.round);
            ImageUtil.saveBitmapToFile(mContext, other, imagefilePath, Bitmap.CompressFormat.PNG, 100);
            KXLog.d("round", "create round " + u + " :" + imageUtil.getFileByUrl(u));

            bitmap.recycle();
        }
        else if (u.shape == 2)
        {
            other = ImageUtil.getCircleBitmap(bitmap);
            ImageUtil.saveBitmapToFile(mContext, other, imagefilePath, Bitmap.CompressFormat.PNG, 100);
            KXLog.d("round", "create circle " + u + " :" + imageUtil.getFileByUrl(u));
            bitmap.recycle();
        }
        else if (u.shape == 3)
        {
            other = ImageUtil.getMirrorBitmap(bitmap);
            ImageUtil.saveBitmapToFile(mContext, other, imagefilePath, Bitmap.CompressFormat.PNG, 100);
            KXLog.d("round", "create mirror " + u + " :" + imageUtil.getFileByUrl(u));
            bitmap.recycle();
        }
        return other;
    }

    /**
     * The message carries the request rather than the bitmap.
     */
    private void sendMsg(KxImageUri object, Handler handler)
    {
        if (handler != null)
        {
            Message message = Message.obtain();
            message.what = GET_IMAGE;
            message.obj = object;
            handler.sendMessage(message);
        }

    }

    /**
     * Launches a thread only when none is running. If the old thread is still alive, clearing
     * bIsStop lets it keep serving the queue.
     */
    private synchronized void start()
    {
        if (bIsStop)
        {
            bIsStop = false;
            if (!bIsRunning)
            {
                bIsRunning = true;
                Thread thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * The notify wakes a worker blocked in waitforUrl. The queue is then usually empty, so run's
     * loop ends and the thread exits.
     */
    private synchronized void stop()
    {
        bIsStop = true;
        try
        {
            synchronized (objLock)
            {
                objLock.notify();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Waits at most once, and only when the queue is empty. If it wakes with nothing queued, it
     * returns, and run's loop condition then ends the thread.
     */
    private void waitforUrl()
    {
        try
        {
            synchronized (objLock)
            {
                // The size check and the wait both happen while objLock is held, and enqueue must
                // take objLock to notify. So a notify sent after this check cannot arrive before
                // the wait begins.
                if (urls.size() == 0)
                {
                    objLock.wait();
                }
            }
        }
        catch (Exception ex)
        {
            KXLog.e(LOGTAG, "waitforUrl", ex);
        }
    }

    /**
     * Removes every queued request for this handler, and any whose handler is null or collected.
     * It walks backwards so that removing an entry does not shift indexes not yet visited.
     */
    public synchronized void cancel(Handler handler)
    {
        KxImageUri uri;
        for (int i = urls.size() - 1; i > -1; i--)
        {
            uri = urls.get(i);
            if (uri == null || uri.handler == null || uri.handler.get() == null || uri.handler.get() == handler)
            {
                urls.remove(i);
            }
        }
    }

    /**
     * Stops the worker, empties the queue and calls cancelDownLoad on the last connection. It also
     * drops the singleton, so the next getInstance builds a new instance with no context.
     */
    public void clear()
    {
        stop();
        urls.clear();
        if (httpProxy != null)
        {
            httpProxy.cancelDownLoad();
        }
        instance = null;
    }

    /**
     * Ignored when the uri is empty or its handler is gone. Otherwise the request is queued, older
     * equal requests for the same handler and entries with lost handlers are removed, and the
     * worker is woken. For example, queue [A(h1), B(h1)] plus A(h1) becomes [B(h1), A(h1)], so A
     * is served next.
     */
    public synchronized void downloadImageAsync(KxImageUri url)
    {
        if (!TextUtils.isEmpty(url.uri) && url.handler.get() != null)
        {
            if (isStopped())
            {
                start();
            }
            Handler handler = url.handler.get();
            urls.add(url);
            KxImageUri kxImage;

            // Starts at size - 2 to skip the request just added at the end.
            for (int i = urls.size() - 2; i > -1; i--)
            {
                kxImage = urls.get(i);
                if (kxImage == null || kxImage.handler.get() == null || (url.equals(kxImage) && handler == kxImage.handler.get()))
                {
                    urls.remove(i);
                }
            }

            try
            {
                synchronized (objLock)
                {
                    objLock.notify();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    // 阻塞方法
    public boolean downloadImageSync(KxImageUri url, String savePath)
    {
        // Returns false when there is no context or when httpDownload throws. Each call replaces
        // httpProxy, so clear cancels only the latest connection.
        boolean rst = false;

        // Gives ImageUtil back a context if it has lost one.
        if (ImageUtil.getInstance().getContext() == null && mContext != null)
        {
            recoverImageUtil(mContext);
        }

        if (mContext != null)
        {
            this.httpProxy = new HttpConnection(mContext);
            try
            {
                rst = httpProxy.httpDownload(url.uri, savePath, false, null, null);
            }
            catch (Exception ex)
            {
                KXLog.e(LOGTAG, "downloadImageSync error", ex);
            }
        }
        else
        {
            KXLog.e("ImageDownloader ", "mThreadContext = null");
        }

        return rst;
    }

    public Context getContext()
    {
        return mContext;
    }

    public void getImage()
    {

    }

    public synchronized Boolean isStopped()
    {
        return bIsStop;
    }

    /**
     * ThreadFunction(复写Runnable的Run方法)
     */
    public void run()
    {

        // Each pass pops the newest request and skips it if its handler is gone. It answers at
        // once when the cache file exists; otherwise it builds the file according to the request
        // type. MOBILE_CONTACT requests fall to the default case and get no reply. A caught
        // exception ends the loop.
        try
        {
            KxImageUri uri;
            waitforUrl();

            while (urls.size() > 0 && !bIsStop)
            {
                // The pop uses the instance lock, which cancel and downloadImageAsync also take,
                // so the size read and the remove stay consistent.
                synchronized (this)
                {
                    int size = urls.size();
                    uri = size > 0 ? urls.remove(size - 1) : null;
                }

                if (uri != null && uri.handler.get() != null)
                {
                    if (imageUtil.isCacheFileExists(uri))
                    {
                        sendMsg(uri, uri.handler.get());
                    }
                    else
                    {
                        // Checked again before the slow path, so a stop is honoured without
                        // starting a load.
                        if (bIsStop) break;

                        Bitmap bitmap;
                        ImageUtil imgUtil = ImageUtil.getInstance(); 
                        // Path where the unshaped image is saved or downloaded; shaped copies go
                        // to the file for the request itself.
                        String cacheFileName = imgUtil.getFileByUrl(uri, 0);
                        switch (uri.type)
                        {
                            case MOBILE_PHOTO:
                                bitmap = ImageUtil.loadBitmapFromFile(uri.uri);
                                if (bitmap != null)
                                {
                                    // A phone photo is copied into the cache as JPEG before any
                                    // reshaping.
                                    ImageUtil.saveBitmapToFile(mContext, bitmap, cacheFileName, Bitmap.CompressFormat.JPEG, 100);
                                    KXLog.d("round", "create rect: " + uri + " :" + cacheFileName);
                                    
                                    returnBitmap(bitmap, uri,imgUtil);
                                }
                                break;
                            case URL:
                                boolean downloadSuc = downloadImageSync(uri, cacheFileName);
                                if (downloadSuc)
                                {
                                    KXLog.d("round", "create rect: " + uri + " :" + cacheFileName);
                                    
                                    // Read back from the file just downloaded, since the download
                                    // writes to disk rather than returning a bitmap.
                                    bitmap = ImageUtil.loadBitmapFromFile(cacheFileName, true);
                                    if(bitmap!=null)
                                    {
                                        returnBitmap(bitmap, uri,imgUtil);
                                    }
                                
                                }
                                break;
                            case FILE:
                                bitmap = ImageUtil.loadBitmapFromFile(uri.uri, true);
                                if(bitmap!=null)
                                {
                                    returnBitmap(bitmap, uri,imgUtil);
                                }
                                
                                break;
                            default:
                                break;
                        }

                    }
                }
                waitforUrl();
            }

        }
        catch (Exception e)
        {
            KXLog.e("ImageEngine", "run", e);
        }

        // Resetting both flags lets the next downloadImageAsync see the downloader as stopped and
        // start a new thread.
        synchronized (this)
        {
            bIsStop = true;
            bIsRunning = false;
        }
    }

    /**
     * Keeps the first non-null context; later calls do not replace it. Each call still repairs
     * ImageUtil's context and refreshes imageUtil.
     */
    public void setContext(Context context)
    {
        if (mContext == null)
        {
            mContext = context;
        }

        if (ImageUtil.getInstance().getContext() == null && mContext != null)
        {
            recoverImageUtil(mContext);
        }        
        imageUtil = ImageUtil.getInstance();
    }

}

/*
 * Keeps decoded images by URL in a thread-safe map of soft references, so the garbage collector
 * may reclaim any image nothing else holds. Each instance registers itself for low-memory
 * callbacks when built, and on such a callback drops every entry and requests a collection.
 * Callers use get and load the image again when it returns null. release also recycles the bitmap,
 * so that image must not be drawn afterwards.
 */
package com.telvenor.ic.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.util.TelvenorUtil;
import com.telvenor.ic.base.util.LogUtil;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 软引用模式，使Drawable能够及时的被回收
 */
public class ImageCache implements TelvenorApplication.OnLowMemoryListener {

    private static final String TAG = LogUtil.makeLogTag(ImageCache.class);

    /**
     * Values are soft references, so an entry can outlive its image; get removes such entries when
     * it finds them.
     */
    private final ConcurrentHashMap<String, SoftReference<Drawable>> mSoftCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

    public ImageCache(Context cx) {
        // Registration happens here, so the cache takes part in low-memory handling from the
        // moment it exists.
        TelvenorUtil.getTelvenorApplication(cx).registerOnLowMemoryListener(this);
    }

    public static ImageCache from(Context cx) {
        return TelvenorUtil.getImageCache(cx);
    }

    /**
     * 得到对应图片url的Drawable.
     * 
     * @param url the image url
     * @return the Drawable or null
     */
    public Drawable get(String url) {
        SoftReference<Drawable> d = mSoftCache.get(url);
        Drawable ret = null;
        if (d != null) {
            ret = d.get();
            // The image was reclaimed, so the stale entry is removed and null is returned, just as
            // for an unknown URL.
            if (ret == null) {
                mSoftCache.remove(url);
            }

        }
        return ret;
    }

    /**
     * 根据url清除缓存
     * 
     * @param url 图片url
     */
    public void release(String url) {
        if (mSoftCache.containsKey(url)) {
            SoftReference<Drawable> softReference = mSoftCache.get(url);
            // 主动释放内存
            if (softReference != null && softReference.get() != null) {
                // Entries released this way must be BitmapDrawables, as the cast requires. If the
                // image was already reclaimed, nothing is removed here and get clears the entry
                // later.
                Bitmap bitmap = ((BitmapDrawable) softReference.get()).getBitmap();
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                mSoftCache.remove(url);
            }
        }
    }

    /**
     * 把指定的url和drawable放入图片缓存
     * 
     * @param url 图片url
     * @param drawable 图片
     */
    public void put(String url, Drawable drawable) {
        mSoftCache.put(url, new SoftReference<Drawable>(drawable));
    }

    /**
     * 清空所有图片缓存
     */
    public void flush() {
        mSoftCache.clear();
    }

    @Override
    public void onLowMemoryReceived() {

        // Clearing only drops the soft references without recycling any bitmap; the gc call then
        // asks the runtime to reclaim the images.
        flush();
        System.gc();
    }
}

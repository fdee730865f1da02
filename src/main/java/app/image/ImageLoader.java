package app.image;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide loader that merges requests per key: one download per key, and every waiting view
 * and callback is served when it ends. All state is guarded by the instance lock.
 */
public final class ImageLoader {

    private static ImageLoader instance;
    private static String TAG = "ImageDownloader";
    private final Map waitingViews = new HashMap();
    private final Map waitingCallbacks = new HashMap();
    /**
     * Holds the latest key requested for each view, with weak keys so views that are gone don't
     * stay reachable. A view whose entry no longer matches a finished key was reused for another
     * image and is left alone.
     */
    private final Map viewKeys = new WeakHashMap();
    private final ImageQueue downloader;
    private BitmapCache.CacheStore memoryCache;
    /**
     * One-pixel marker cached for failed keys. Load compares it by identity, so it is never handed
     * to views or callbacks.
     */
    private final Bitmap placeholder;
    private int maxCacheArea;

    private ImageLoader() {
        placeholder = Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.RGB_565);
        memoryCache = new BitmapCache.MemoryCache();
        downloader = new ImageQueue();
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null)
            instance = new ImageLoader();
        return instance;
    }

    /**
     * Called by the download callback once a bitmap (or null on failure) is available.
     * Callback exceptions are printed so that one bad callback doesn't stop the others. Both
     * waiting lists are dropped for the key at the end, so the next cache miss starts a new
     * download.
     */
    private synchronized void onBitmapLoaded(Bitmap bitmap, String s, boolean flag) {
        if (bitmap == null) {
            // remember the failure so later requests for this key are answered at once
            memoryCache.put(s, placeholder);
            List views = (List) waitingViews.get(s);
            if (views != null) {
                ImageView imageview;
                for (Iterator iterator = views.iterator(); iterator.hasNext(); ) {
                    imageview = (ImageView) iterator.next();
                    if (imageview != null && s.equals(viewKeys.get(imageview))) {
                        // Views are hidden (GONE) on failure only when flag is set; otherwise they
                        // keep what they show.
                        if (flag)
                            imageview.setVisibility(View.GONE);
                        viewKeys.remove(imageview);
                    }
                }
            }
            List callbacks = (List) waitingCallbacks.get(s);
            if (callbacks != null) {
                LoadCallback loadcallback;
                for (Iterator iterator = callbacks.iterator(); iterator.hasNext(); ) {
                    loadcallback = (LoadCallback) iterator.next();
                    try {
                        loadcallback.onLoaded(null);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            waitingViews.remove(s);
            waitingCallbacks.remove(s);
        } else {
            // Computed on the first success, from display metrics. At 3x density 160dp is 480px,
            // so the limit is 480*480 = 230400 pixels. Larger bitmaps are still delivered but not
            // cached.
            if (maxCacheArea == 0)
                maxCacheArea = DisplayUtils.dpToPx(160F) * DisplayUtils.dpToPx(160F);
            if (bitmap.getWidth() * bitmap.getHeight() <= maxCacheArea)
                memoryCache.put(s, bitmap);
            List views = (List) waitingViews.get(s);
            if (views != null) {
                ImageView imageview;
                Iterator iterator = views.iterator();
                while (iterator.hasNext())
                    if ((imageview = (ImageView) iterator.next()) != null && s.equals(viewKeys.get(imageview))) {
                        viewKeys.remove(imageview);
                        imageview.setVisibility(View.VISIBLE);
                        imageview.setImageBitmap(bitmap);
                    }
            }
            List callbacks = (List) waitingCallbacks.get(s);
            if (callbacks != null) {
                Iterator iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    LoadCallback loadcallback = (LoadCallback) iterator.next();
                    try {
                        loadcallback.onLoaded(bitmap);
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                    }
                }

            }
            waitingViews.remove(s);
            waitingCallbacks.remove(s);
        }
    }

    private synchronized void load(ImageView imageview, String s, LoadCallback loadcallback) {
        if (!ThreadUtils.isMainThread())
            throw new IllegalStateException("Call imagedownloader on the UI thread only.");
        // Recorded before any early return, so an older pending download for another key cannot
        // later overwrite this view.
        if (imageview != null)
            viewKeys.put(imageview, s);
        // An empty key answers the callback with null at once, and the view keeps its mapping to
        // the empty key.
        if (TextUtils.isEmpty(s)) {
            if (loadcallback != null)
                loadcallback.onLoaded(null);
        } else {
            Bitmap bitmap = memoryCache.get(s);
            if (bitmap != null) {
                // Identity check against the failure marker: a cached failure hides the view and
                // reports null without retrying.
                if (bitmap != placeholder) {
                    if (imageview != null) {
                        imageview.setVisibility(View.VISIBLE);
                        imageview.setImageBitmap(bitmap);
                    }
                    if (loadcallback != null)
                        loadcallback.onLoaded(bitmap);
                } else {
                    if (imageview != null)
                        imageview.setVisibility(View.GONE);
                    if (loadcallback != null)
                        loadcallback.onLoaded(null);
                }
                if (imageview != null)
                    viewKeys.remove(imageview);
            } else {
                if (loadcallback != null) {
                    List list1 = (List) waitingCallbacks.get(s);
                    if (list1 == null) {
                        list1 = new ArrayList();
                        waitingCallbacks.put(s, list1);
                    }
                    list1.add(loadcallback);
                }
                // The views list also marks a download in flight. It is created even with no view,
                // so requests that only have a callback still start exactly one download.
                List list = (List) waitingViews.get(s);
                if (list != null) {
                    if (imageview != null)
                        list.add(imageview);
                } else {
                    // first request for this key: start the download
                    List list2 = new ArrayList();
                    if (imageview != null)
                        list2.add(imageview);
                    waitingViews.put(s, list2);
                    downloader.enqueue(s, new DownloadCallback(this, s));
                }
            }
        }
    }

    public final synchronized void display(ImageView imageview, String s) {
        load(imageview, s, null);
    }

    public final synchronized void displayWithCallback(ImageView imageview, String s, LoadCallback loadcallback) {
        load(imageview, s, loadcallback);
    }

    /**
     * The download callback ImageLoader hands to its queue for one key. It passes the result back to
     * the loader and asks it to hide the waiting views on failure.
     */
    private static final class DownloadCallback implements LoadCallback {

        private final ImageLoader loader;
        private final String key;

        DownloadCallback(ImageLoader imageloader, String s) {
            loader = imageloader;
            key = s;
        }

        public final void onLoaded(Bitmap bitmap) {
            loader.onBitmapLoaded(bitmap, key, true);
        }
    }
}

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
    private synchronized void onBitmapLoaded(Bitmap bitmap, String key, boolean hideOnFailure) {
        if (bitmap == null) {
            // remember the failure so later requests for this key are answered at once
            memoryCache.put(key, placeholder);
            List views = (List) waitingViews.get(key);
            if (views != null) {
                ImageView imageview;
                for (Iterator iterator = views.iterator(); iterator.hasNext(); ) {
                    imageview = (ImageView) iterator.next();
                    if (imageview != null && key.equals(viewKeys.get(imageview))) {
                        // Views are hidden (GONE) on failure only when hideOnFailure is set; otherwise they
                        // keep what they show.
                        if (hideOnFailure)
                            imageview.setVisibility(View.GONE);
                        viewKeys.remove(imageview);
                    }
                }
            }
            List callbacks = (List) waitingCallbacks.get(key);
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
            waitingViews.remove(key);
            waitingCallbacks.remove(key);
        } else {
            // Computed on the first success, from display metrics. At 3x density 160dp is 480px,
            // so the limit is 480*480 = 230400 pixels. Larger bitmaps are still delivered but not
            // cached.
            if (maxCacheArea == 0)
                maxCacheArea = DisplayUtils.dpToPx(160F) * DisplayUtils.dpToPx(160F);
            if (bitmap.getWidth() * bitmap.getHeight() <= maxCacheArea)
                memoryCache.put(key, bitmap);
            List views = (List) waitingViews.get(key);
            if (views != null) {
                ImageView imageview;
                Iterator iterator = views.iterator();
                while (iterator.hasNext())
                    if ((imageview = (ImageView) iterator.next()) != null && key.equals(viewKeys.get(imageview))) {
                        viewKeys.remove(imageview);
                        imageview.setVisibility(View.VISIBLE);
                        imageview.setImageBitmap(bitmap);
                    }
            }
            List callbacks = (List) waitingCallbacks.get(key);
            if (callbacks != null) {
                Iterator iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    LoadCallback loadcallback = (LoadCallback) iterator.next();
                    try {
                        loadcallback.onLoaded(bitmap);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

            }
            waitingViews.remove(key);
            waitingCallbacks.remove(key);
        }
    }

    private synchronized void load(ImageView imageview, String key, LoadCallback loadcallback) {
        if (!ThreadUtils.isMainThread())
            throw new IllegalStateException("Call imagedownloader on the UI thread only.");
        // Recorded before any early return, so an older pending download for another key cannot
        // later overwrite this view.
        if (imageview != null)
            viewKeys.put(imageview, key);
        // An empty key answers the callback with null at once, and the view keeps its mapping to
        // the empty key.
        if (TextUtils.isEmpty(key)) {
            if (loadcallback != null)
                loadcallback.onLoaded(null);
        } else {
            Bitmap bitmap = memoryCache.get(key);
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
                    List callbacks = (List) waitingCallbacks.get(key);
                    if (callbacks == null) {
                        callbacks = new ArrayList();
                        waitingCallbacks.put(key, callbacks);
                    }
                    callbacks.add(loadcallback);
                }
                // The views views also marks a download in flight. It is created even with no view,
                // so requests that only have a callback still start exactly one download.
                List views = (List) waitingViews.get(key);
                if (views != null) {
                    if (imageview != null)
                        views.add(imageview);
                } else {
                    // first request for this key: start the download
                    List newViews = new ArrayList();
                    if (imageview != null)
                        newViews.add(imageview);
                    waitingViews.put(key, newViews);
                    downloader.enqueue(key, new DownloadCallback(this, key));
                }
            }
        }
    }

    public final synchronized void display(ImageView imageview, String key) {
        load(imageview, key, null);
    }

    public final synchronized void displayWithCallback(ImageView imageview, String key, LoadCallback loadcallback) {
        load(imageview, key, loadcallback);
    }

    /**
     * The download callback ImageLoader hands to its queue for one key. It passes the result back to
     * the loader and asks it to hide the waiting views on failure.
     */
    private static final class DownloadCallback implements LoadCallback {

        private final ImageLoader loader;
        private final String key;

        DownloadCallback(ImageLoader loader, String key) {
            this.loader = loader;
            this.key = key;
        }

        public final void onLoaded(Bitmap bitmap) {
            loader.onBitmapLoaded(bitmap, key, true);
        }
    }
}

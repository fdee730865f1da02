package app.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap stores by key.
 */
public final class BitmapCache {

    public interface CacheStore {

        Bitmap get(String s);

        void put(String s, Bitmap bitmap);
    }

    // Keeps the most recently used bitmaps in up to an eighth of the heap, counted in bytes.
    public static final class MemoryCache implements CacheStore {

        private final LruCache cache = new LruCache((int) (Runtime.getRuntime().maxMemory() / 8)) {

            protected final int sizeOf(Object key, Object value) {
                return ((Bitmap) value).getByteCount();
            }
        };

        public final Bitmap get(String s) {
            return (Bitmap) cache.get(s);
        }

        public final void put(String s, Bitmap bitmap) {
            cache.put(s, bitmap);
        }
    }
}

package app.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap stores by key.
 */
public final class BitmapCache {

    public interface CacheStore {

        Bitmap get(String key);

        void put(String key, Bitmap bitmap);
    }

    // Keeps the most recently used bitmaps in up to an eighth of the heap, counted in bytes.
    public static final class MemoryCache implements CacheStore {

        private final LruCache cache = new LruCache((int) (Runtime.getRuntime().maxMemory() / 8)) {

            protected final int sizeOf(Object key, Object value) {
                return ((Bitmap) value).getByteCount();
            }
        };

        public final Bitmap get(String key) {
            return (Bitmap) cache.get(key);
        }

        public final void put(String key, Bitmap bitmap) {
            cache.put(key, bitmap);
        }
    }
}

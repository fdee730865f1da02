package app.image;

import android.graphics.Bitmap;

/**
 * The download callback ImageLoader hands to its queue for one key. It passes the result back to
 * the loader and asks it to hide the waiting views on failure.
 */
final class ImageLoader$1 implements LoadCallback {

    private final ImageLoader loader;
    private final String key;

    ImageLoader$1(ImageLoader imageloader, String s) {
        loader = imageloader;
        key = s;
    }

    public final void onLoaded(Bitmap bitmap) {
        ImageLoader.access$2700(loader, bitmap, key, true);
    }
}

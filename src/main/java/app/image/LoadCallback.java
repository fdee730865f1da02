package app.image;

import android.graphics.Bitmap;

/**
 * Receives a loaded image on the main thread, or null when the key is empty or the load failed.
 */
public interface LoadCallback {

    void onLoaded(Bitmap bitmap);
}

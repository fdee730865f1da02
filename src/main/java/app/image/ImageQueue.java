package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Downloads and decodes each image on a BackgroundTask, then calls back on the main thread with
 * the bitmap, or with null when the download or the decoding fails.
 */
public final class ImageQueue {

    public final void enqueue(String url, LoadCallback loadcallback) {
        new BackgroundTask() {

            protected final Object doInBackground() {
                try {
                    HttpClient.HttpResponse response = HttpClient.getInstance().get(url);
                    if (response.getCode() == 200)
                        return BitmapFactory.decodeByteArray(response.getBody(), 0, response.getBody().length);
                } catch (IOException ioexception) {
                }
                return null;
            }

            protected final void onPostExecute(Object obj) {
                loadcallback.onLoaded((Bitmap) obj);
            }
        }.execute();
    }
}

package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Downloads and decodes each image on a BackgroundTask, then calls back on the main thread with
 * the bitmap, or with null when the download or the decoding fails.
 */
public final class ImageQueue {

    public final void enqueue(String s, LoadCallback loadcallback) {
        new BackgroundTask() {

            protected final Object doInBackground() {
                try {
                    HttpClient.HttpResponse httpresponse = HttpClient.getInstance().get(s);
                    if (httpresponse.getCode() == 200)
                        return BitmapFactory.decodeByteArray(httpresponse.getBody(), 0, httpresponse.getBody().length);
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

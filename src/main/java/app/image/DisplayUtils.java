package app.image;

import android.content.res.Resources;

public final class DisplayUtils {

    // Uses the system display metrics, so no Context is needed.
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }
}

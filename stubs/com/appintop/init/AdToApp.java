// Stand-in for the AdToApp SDK, which no registry serves: it shows no ad and loads nothing.
package com.appintop.init;

import android.app.Activity;

public class AdToApp {

    public static void disableAdNetwork(int group, String name) {
    }

    public static void initializeSDK(Activity activity, String key, int group) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static boolean isAvailableAd(String type) {
        return false;
    }

    public static void showInterstitialAd() {
    }
}

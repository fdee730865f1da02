// Stand-in for the AppBrain SDK, which no registry serves: it shows no ad and loads nothing.
package com.appbrain;

import android.content.Context;

public class d_2 {

    public static void a(Context context) {
    }

    /** The remote settings: none are loaded. */
    public static i b() {
        return new i();
    }

    public static d_2 a() {
        return new d_2();
    }

    /** Would show an interstitial; shows none. */
    public void b(Context context, b_2 builder) {
    }
}

// Stand-in for the Google Mobile Ads SDK, which no registry serves: it shows no ad and loads nothing.
package com.google.android.gms.ads;

public class AdView {

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}

// Stand-in for the AdToApp SDK, which no registry serves: it shows no ad and loads nothing.
package com.appintop.adbanner;

public class BannerAdContainer {

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}

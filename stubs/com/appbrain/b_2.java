// Stand-in for the AppBrain SDK, which no registry serves: it shows no ad and loads nothing.
package com.appbrain;

public class b_2 {

    /** No ad is shown, so the listener is never called. */
    public void a(h_2 listener) {
    }
}

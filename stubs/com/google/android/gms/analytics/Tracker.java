// Stand-in for the Google Analytics SDK, which no registry serves: it sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
    }
}

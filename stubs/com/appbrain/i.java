// Stand-in for the AppBrain SDK, which no registry serves: it shows no ad and loads nothing.
package com.appbrain;

public class i {

    /** Returns def: no remote setting is loaded. */
    public String a(String key, String def) {
        return def;
    }
}

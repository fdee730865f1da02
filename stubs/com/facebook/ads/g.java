// Stand-in for the Facebook Audience Network SDK, which no registry serves: it shows no ad.
package com.facebook.ads;

public class g {

    public void b() {
    }
}

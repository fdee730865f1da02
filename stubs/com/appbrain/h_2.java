// Stand-in for the AppBrain SDK, which no registry serves: it shows no ad and loads nothing.
package com.appbrain;

public interface h_2 {

    void a();

    void b();

    void c();
}

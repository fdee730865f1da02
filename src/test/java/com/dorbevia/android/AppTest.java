package com.dorbevia.android;

import com.dorbevia.android.store.BookStore;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps the app's classes loaded from test to test, with a new Application and new
 * private storage each time: the static state is put back to that of a fresh start here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshStart() throws Exception {
        AppUtils.context = RuntimeEnvironment.getApplication();
        AppUtils.notificationManager = null;
        Pref.prefs = null;
        Pref.settingsApplied = 0;
        Main.alive = false;
        Main.resumed = false;
        Back.serviceRunning = false;
        Web.iconCache.clear();
        for (Class<?> store : new Class<?>[] { DownloadList.class, BookStore.class, CredentialStore.class }) {
            for (java.lang.reflect.Field field : store.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                        && java.util.List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}

package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorbevia.android.store.BookStore;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** The main looper's posted work for the next 300 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Real time for the code's threads and the same time on the main looper (SystemClock only moves with it). */
    public static void settle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Settles until done holds, up to 30 s: the machine may be slow. Tells whether it holds. */
    public static boolean until(Callable<Boolean> done) throws Exception {
        for (long end = System.nanoTime() + 30_000_000_000L; !done.call() && System.nanoTime() < end; ) {
            settle(50);
        }
        return done.call();
    }

    /** The screen the code asked to start last, started with its intent. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Settings as the settings screen stores them, a flag or a text each, then loaded. */
    public static void settings(Object... pairs) {
        SharedPreferences.Editor editor = AppUtils.editor();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            else editor.putString((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        editor.commit();
        Pref.load();
    }

    /** Stops the listed downloads and waits for their threads. */
    public static void stopDownloads() throws InterruptedException {
        for (DownloadItem item : DownloadList.getAll()) {
            item.state = 0;
            if (item.worker != null) item.worker.join(5000);
        }
    }
}

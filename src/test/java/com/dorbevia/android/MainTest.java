/*
 * Checks that the Robolectric application is AApp and that Main stays open after a second of
 * main-looper time when no items exist. It also checks that Main shows a two-page ViewPager and an
 * empty, visible list.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainTest extends AppTest {

    @Test
    public void appStartsAndMainShowsItsList() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AApp);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The refresh loop finishes Main when alive is not set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(main.isFinishing());
        ViewPager pager = main.findViewById(R.id.pager);
        // Both pages exist even when nothing is listed.
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView list = pager.findViewById(R.id.list);
        assertTrue(list.isShown());
        // Zero rows, because this test creates no item.
        assertEquals(0, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }
}

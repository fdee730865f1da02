/*
 * Drives the Pref settings screen and Main's drawer to show that both read and write the same
 * preference keys. change taps a preference's row and, for text settings, types into its dialog
 * and confirms. drawerView expands a drawer group and lays it out so its child views exist. Each
 * test closes Main, edits on the other side, then checks the result once Main is resumed or
 * rebuilt.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PrefTest extends AppTest {

    /** Taps the setting's row; text, if any, is typed into its dialog and confirmed. */
    private static void change(Pref screen, String key, String text) {
        // The row is found by comparing the adapter's items with this Preference by identity; if
        // no item matches, nothing is clicked.
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
        }
        // Null is passed for toggles, which the row tap alone changes.
        if (text != null) {
            ((EditTextPreference)preference).getEditText().setText(text);
            ((AlertDialog)((EditTextPreference)preference).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /** The drawer group laid out, and the view with id in it. */
    private static View drawerView(Main main, int group, int id) {
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        drawer.expandGroup(group);
        idle();
        // An unlaid ExpandableListView has no child views, so it is measured and laid out at 720
        // by 4000 to create the rows of the expanded group; the first row holding the id wins,
        // else null.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 720, 4000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View view = drawer.getChildAt(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    @Test
    public void aSettingChangedOnTheScreenReachesMainAfterARestart() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        shadowOf(main.get()).clickMenuItem(R.id.menu_pref);
        main.pause().stop();
        ActivityController<Pref> screen = next(Pref.class);
        change(screen.get(), "THEME_BLACK", null);
        change(screen.get(), "SHOW_FAB", null);
        // 15 is past the 1..9 connections: the largest is used.
        change(screen.get(), "THRD_COUNT", "15");
        screen.pause().stop().destroy();
        // Back in Main, the new theme restarts it.
        main.restart().resume();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();

        // A new process starts with nothing loaded.
        Pref.settingsApplied = 0;
        // theme and showFab are reset to their defaults with settingsApplied at 0, so the values
        // asserted below must come from what was stored.
        Pref.theme = 0;
        Pref.showFab = true;
        main = Robolectric.buildActivity(Main.class).setup();
        idle();
        // Tapping THEME_BLACK once gives theme 1.
        assertEquals(1, Pref.theme);
        assertEquals(View.GONE, main.get().findViewById(R.id.fab).getVisibility());
        assertEquals(9, Pref.getThreadCount());
        main.pause().stop().destroy();
    }

    @Test
    public void theDrawerAndTheScreenShareTheirKeys() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        // The drawer toggle clicked here is the one whose Pref.wifiFlag is checked after the
        // screen reloads.
        drawerView(main.get(), 4, R.id.check_select2).performClick();
        SeekBar threads = (SeekBar)drawerView(main.get(), 3, R.id.seekbar_threads);
        threads.setProgress(5);
        // setProgress does not call the stop-tracking callback, so it is called by hand; progress
        // 5 is stored as 6, the text THRD_COUNT then shows.
        shadowOf(threads).getOnSeekBarChangeListener().onStopTrackingTouch(threads);
        // The crash report builder stores the idle stop as a number.
        AppUtils.editor().putInt("SERV_STOP_2", 11).commit();
        main.get().findViewById(R.id.footer_pref).performClick();
        main.pause().stop();
        for (int i = 0; i < 2; i++) {
            // Two running items are made while Main is stopped, so LOAD_COUNT 1 later leaves one
            // of them in state 1.
            new DownloadItem("http://127.0.0.1:9/" + i, i + ".zip").state = 1;
        }

        ActivityController<Pref> screen = next(Pref.class);
        assertEquals("6", ((EditTextPreference)screen.get().findPreference("THRD_COUNT")).getText());
        assertEquals("11", ((EditTextPreference)screen.get().findPreference("SERV_STOP_2")).getText());
        change(screen.get(), "LOAD_COUNT", "1");
        // The screen's reload keeps the drawer's Wi-Fi switch; the new load count pauses a download.
        assertTrue(Pref.wifiFlag);
        assertEquals(1, DownloadList.countByState(1));
        screen.pause().stop().destroy();
        main.restart().resume();
        // A load count of 1 is shown as progress 0 on the loads seek bar.
        assertEquals(0, ((SeekBar)drawerView(main.get(), 3, R.id.seekbar_loads)).getProgress());
        // One list: Main restarts, and a finished download is then shown on the first list.
        drawerView(main.get(), 2, R.id.check_select20).performClick();
        idle();
        main.pause().stop().destroy();
        // check_select20 in group 2 makes Main start another Main; that queued intent is built
        // into a new controller, which then finds Pref.useListOne set.
        main = Robolectric.buildActivity(Main.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertTrue(Pref.useListOne);
        main.pause().stop().destroy();
    }
}

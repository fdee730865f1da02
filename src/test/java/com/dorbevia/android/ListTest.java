/*
 * Exercises Main's download list under Robolectric, reading rows from the RecyclerView inside each
 * ViewPager page. Items come from EditorTest.listed with sizes set. In the first test, states 0, 1
 * and 3 show on page 0 and states 4 and 2 on page 1. start checks each page against
 * DownloadList.getItems(page, 7) before any test step. The drawer, toolbar menu, context bar and
 * dialogs are driven by clicks. Results are checked in DownloadList, on disk, or in the shadow
 * application's queues of started activities and services.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;
import com.dorbevia.android.store.DownloadPart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The list's jobs in Main: show, tap, select, menu, keep, drawer settings, rating. */
public class ListTest extends AppTest {

    /**
     * Set by start and by tests that rebuild Main; stopMain tears down whichever controller it
     * holds last, so a test that replaces it destroys the old one itself first.
     */
    ActivityController<Main> controller;

    @After
    public void stopMain() {
        controller.pause().stop().destroy();
    }

    /**
     * Each page's rows must match DownloadList.getItems(page, 7) in order before the test goes on,
     * so a mismatch between the adapter and the store fails here rather than in a later step.
     */
    Main start() throws Exception {
        controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.onBackPressed();
        for (int page = 0; page < 2; page++) {
            List<String> names = new ArrayList<String>();
            for (DownloadItem item : DownloadList.getItems(page, 7)) {
                names.add(item.fileName);
            }
            assertRows(main, page, names.toString());
        }
        return main;
    }

    /**
     * Sizes of 100 match the 100 bytes written to the file, so total and current size agree.
     */
    static DownloadItem item(String name, int state) throws Exception {
        DownloadItem item = EditorTest.listed(name, state);
        item.totalSize = item.fileSize = 100;
        return item;
    }

    /**
     * The pager's child index is used as the page number, which holds while both pages are
     * attached.
     */
    static RecyclerView list(Main main, int page) {
        return ((ViewPager) main.findViewById(R.id.pager)).getChildAt(page).findViewById(R.id.list);
    }

    /**
     * The index is into the RecyclerView's attached children, so it counts rows on screen, not
     * positions in the store.
     */
    static View row(Main main, int page, int index) {
        return list(main, page).getChildAt(index);
    }

    /** The names that the rows of a page show. */
    static String rows(Main main, int page) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list(main, page).getChildCount(); i++) {
            names.add(((TextView) row(main, page, i).findViewById(R.id.textView1)).getText().toString());
        }
        return names.toString();
    }

    /** Waits for the rows of a page to show these names. */
    static void assertRows(Main main, int page, String expected) throws Exception {
        // Polls with until first, then asserts so that a failure reports the last text seen.
        until(() -> expected.equals(rows(main, page)));
        assertEquals(expected, rows(main, page));
    }

    static MenuItem menu(Main main, int id) {
        // The ids the tests pass, 1 to 5, are looked up in the submenu of menu_list, not in the
        // toolbar menu itself.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_list).getSubMenu().findItem(id);
    }

    /**
     * For actions confirmed through a dialog: clicks the button on the latest dialog, then waits
     * for the action to finish.
     */
    static void okay(int button) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle(200);
    }

    @Test
    public void showsPagesTypesStatesSortAndSearch() throws Exception {
        // Three items go on page 0 (states 0, 1, 3) and two on page 1 (states 4, 2).
        item("bb.zip", 0);
        item("a.mp3", 1);
        item("c.mp4", 3);
        item("d.zip", 4);
        item("e.jpg", 2);
        Main main = start();
        assertRows(main, 0, "[bb.zip, a.mp3, c.mp4]");
        assertRows(main, 1, "[d.zip, e.jpg]");
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        drawer.expandGroup(0);
        settle(100);
        assertEquals("1", ((TextView) drawer.getChildAt(3).findViewById(R.id.child_count)).getText());
        // Drawer child 3 counts one item and, when clicked, leaves only bb.zip on page 0.
        drawer.performItemClick(drawer.getChildAt(3), 3, 0);
        settle(100);
        assertRows(main, 0, "[bb.zip]");
        drawer.performItemClick(drawer.getChildAt(1), 1, 0);
        drawer.expandGroup(2);
        settle(100);
        assertEquals("2", ((TextView) drawer.findViewById(R.id.child_count2)).getText());
        // The group-2 child with count 2 keeps a.mp3 and c.mp4 on page 0.
        drawer.findViewById(R.id.child_click2).performClick();
        settle(100);
        assertRows(main, 0, "[a.mp3, c.mp4]");
        drawer.findViewById(R.id.child_click6).performClick();
        drawer.expandGroup(1);
        settle(100);
        drawer.findViewById(R.id.sort_name_up).performClick();
        settle(100);
        // After sort_name_up the page reads c, bb, a.
        assertRows(main, 0, "[c.mp4, bb.zip, a.mp3]");
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("MP", false);
        settle(300);
        // The query MP matches the lower-case .mp4 and .mp3 names, so the search ignores case and
        // keeps the sort order.
        assertRows(main, 0, "[c.mp4, a.mp3]");
    }

    @Test
    public void singleListFromTheSettingsShowsEverythingOnOnePage() throws Exception {
        item("a.zip", 0);
        item("b.zip", 2);
        Main main = start();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        controller.pause();
        AppUtils.editor().putBoolean("LIST_FLAG", true).commit();
        Pref.singleList = true;
        controller.resume().pause().stop().destroy();
        controller = Robolectric.buildActivity(Main.class, shadowOf(main).getNextStartedActivity()).setup();
        settle(400);
        assertRows(controller.get(), 0, "[a.zip, b.zip]");
    }

    /**
     * A row tap depends on state. A running item (1) stops to 0, and a stopped one (0) sends a
     * service start with pos 1, its list position. A finished text file opens ACTION_VIEW with
     * type text/plain.
     */
    @Test
    public void rowTapStopsStartsOrOpens() throws Exception {
        DownloadItem running = item("run.zip", 1);
        item("stop.zip", 0);
        item("done.txt", 2);
        Main main = start();
        row(main, 0, 0).findViewById(R.id.downSelector).performClick();
        assertEquals(0, running.state);
        row(main, 0, 1).findViewById(R.id.downSelector).performClick();
        // The default -3 tells a missing extra apart from any real position.
        assertEquals(1, EditorTest.app().getNextStartedService().getIntExtra("pos", -3));
        row(main, 1, 0).findViewById(R.id.downSelector).performClick();
        Intent view = EditorTest.app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void selectionShowsTheContextBarAndItsActionsWork() throws Exception {
        item("x.zip", 0);
        item("y.zip", 0);
        DownloadItem z = item("z.zip", 4);
        Main main = start();
        View bar = main.findViewById(R.id.act_contex);
        row(main, 0, 0).findViewById(R.id.downSelector).performLongClick();
        assertEquals("1/2", Main.actionMode.getTitle());
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.findViewById(R.id.contex_down).performClick();
        // contex_down moves x.zip below y.zip in the store's order.
        assertEquals("[y.zip, x.zip, z.zip]", DownloadList.names().toString());
        main.findViewById(R.id.contex_remove).performClick();
        // Removal confirmed with dialog_load deletes the file as well, and the context bar closes.
        okay(R.id.dialog_load);
        assertEquals("[y.zip, z.zip]", DownloadList.names().toString());
        assertFalse(new File(Pref.downloadDir, "x.zip").exists());
        assertEquals(View.GONE, bar.getVisibility());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        row(main, 1, 0).findViewById(R.id.downSelector).performLongClick();
        // contex_anew confirmed with dialog_okay deletes z.zip's file and sets its state to 3.
        main.findViewById(R.id.contex_anew).performClick();
        okay(R.id.dialog_okay);
        settle(1000);
        assertEquals(3, z.state);
        assertFalse(new File(z.path).exists());
        row(main, 0, 0).findViewById(R.id.downSelector).performLongClick();
        main.findViewById(R.id.contex_edit).performClick();
        // Edit passes the editor the selected row's position, 0 for y.zip.
        assertEquals(0, EditorTest.app().getNextStartedActivity().getIntExtra("pos", -1));
    }

    @Test
    public void menuStartsStopsAndClears() throws Exception {
        DownloadItem zip = item("a.zip", 1);
        DownloadItem mp3 = item("b.mp3", 1);
        item("c.zip", 4);
        item("d.mp3", 4);
        item("e.zip", 2);
        item("f.zip", 0);
        Main main = start();
        Main.selectedType = 1;
        main.onOptionsItemSelected(menu(main, 1));
        Intent all = EditorTest.app().getNextStartedService();
        assertEquals(-1, all.getIntExtra("pos", 0));
        assertEquals(1, all.getIntExtra("stat", 0));
        main.onOptionsItemSelected(menu(main, 2));
        assertEquals(0, zip.state);
        assertEquals(1, mp3.state);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        settle(100);
        main.onOptionsItemSelected(menu(main, 4));
        assertEquals("[a.zip, b.mp3, d.mp3, e.zip, f.zip]", DownloadList.names().toString());
        Main.selectedType = 7;
        main.onOptionsItemSelected(menu(main, 5));
        main.onOptionsItemSelected(menu(main, 3));
        okay(R.id.dialog_okay);
        assertEquals("[a.zip, b.mp3, f.zip]", DownloadList.names().toString());
    }

    @Test
    public void listAndEditsAreKeptAcrossARestart() throws Exception {
        DownloadItem item = item("k.bin", 1);
        item.totalSize = 5000;
        item.errorMessage = "note";
        DownloadPart part = new DownloadPart();
        part.position = 700;
        part.limit = 2499;
        item.queue.addPart(part);
        item("other.bin", 2);
        DownloadList.save();
        // get(1) is other.bin, the item renamed to kept.bin below.
        DownloadList.get(1).edit();
        ActivityController<AEditor> editor = Robolectric.buildActivity(AEditor.class, EditorTest.app().getNextStartedActivity()).setup();
        ((EditText) editor.get().findViewById(R.id.edit_name)).setText("kept.bin");
        editor.get().findViewById(R.id.edit_canc).performClick();
        settle(1000);
        editor.pause().stop().destroy();
        freshStart();
        // Clearing first means the service checked at the end is one queued after the restart.
        EditorTest.app().clearStartedServices();
        Main main = start();
        assertRows(main, 0, "[k.bin]");
        assertRows(main, 1, "[kept.bin]");
        DownloadItem loaded = DownloadList.get(0);
        // The item saved in state 1 comes back in state 3, and the part's position of 700 is its
        // done count.
        assertEquals(3, loaded.state);
        assertEquals(5000, loaded.totalSize);
        assertEquals("note", loaded.errorMessage);
        assertEquals(700, loaded.queue.getDone());
        assertTrue(new File(DownloadList.get(1).path).isFile());
        assertEquals(Back.class.getName(), EditorTest.app().getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drawerSettingsApplyAndAreShownAfterARestart() throws Exception {
        item("a", 1);
        DownloadItem second = item("b", 1);
        Main main = start();
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        drawer.expandGroup(3);
        settle(100);
        SeekBar loads = drawer.findViewById(R.id.seekbar_loads);
        long now = SystemClock.uptimeMillis();
        loads.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        loads.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(1, Pref.getLoadCount());
        assertEquals(3, second.state);
        drawer.findViewById(R.id.check_select7).performClick();
        drawer.expandGroup(4);
        settle(100);
        drawer.findViewById(R.id.check_switch6).performClick();
        controller.pause().stop().destroy();
        freshStart();
        drawer = start().findViewById(R.id.drawer_list);
        drawer.expandGroup(4);
        settle(100);
        assertTrue(((SwitchCompat) drawer.findViewById(R.id.check_switch6)).isChecked());
        drawer.expandGroup(3);
        settle(100);
        assertEquals("1", ((TextView) drawer.findViewById(R.id.count_loads)).getText());
        assertFalse(((SwitchCompat) drawer.findViewById(R.id.check_switch7)).isChecked());
    }

    @Test
    public void ratingShowsOnceAndAGoodOneOpensTheStoreLink() throws Exception {
        AppUtils.init(RuntimeEnvironment.getApplication());
        Pref.setRateCount(8);
        start();
        settle(3500);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rate_bar)).setRating(5);
        settle(100);
        assertEquals(AppUtils.getString(R.string.act45), EditorTest.app().getNextStartedActivity().getDataString());
        assertFalse(rating.isShowing());
        assertEquals(9, Pref.getRateCount());
    }
}

/*
 * Drives the AEditor screen under Robolectric, checking the results in DownloadList and in the
 * files under Pref.downloadDir. The editor is opened from intents taken off the shadow
 * application's started-activity queue or built by hand, then its fields are typed into and its
 * buttons clicked. The helpers file and listed create a 100-byte file in the download directory
 * and a DownloadItem that points to it, so rename, move and duplicate checks work on real files.
 * The editor field holds the last opened controller, so a test can tear that activity down before
 * it opens the next one.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The editor's jobs: add, quick and batch add, edit, duplicates. */
public class EditorTest extends AppTest {

    /**
     * Every address in these tests is built on this prefix, for example HOST + "file0.zip", so
     * each item's URL ends in its file name.
     */
    static final String HOST = "http://127.0.0.1:1/";
    /**
     * Set by open and read back through this.editor when a test destroys the activity it opened
     * last.
     */
    ActivityController<AEditor> editor;

    /**
     * Shadow of the test application; its queues of started activities and services are how these
     * tests see what the code under test launched.
     */
    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * setup runs create, start and resume, so the returned AEditor is already on screen with its
     * views bound.
     */
    AEditor open(Intent intent) {
        editor = Robolectric.buildActivity(AEditor.class, intent).setup();
        return editor.get();
    }

    static void type(AEditor editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * AppUtils.init comes first because Pref.downloadDir is read right after; mkdirs lets a name
     * with a subfolder work, and the 100 zero bytes make the file non-empty.
     */
    static File file(String name) throws Exception {
        AppUtils.init(RuntimeEnvironment.getApplication());
        File file = new File(Pref.downloadDir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        return file;
    }

    /**
     * Nothing here adds the item to DownloadList, yet tests read it back by position at once, so
     * constructing it is enough to list it.
     */
    static DownloadItem listed(String name, int state) throws Exception {
        File file = file(name);
        DownloadItem item = new DownloadItem(HOST + name, name);
        item.path = file.getPath();
        item.state = state;
        return item;
    }

    /**
     * Runs the add flow twice from Main's floating button. Pass 0 saves with edit_canc and expects
     * state 0, and pass 1 uses edit_load and expects state 3. The early click on the unclickable
     * add button must add nothing, which is why the count still equals n.
     */
    @Test
    public void addsFromTheFabWithAddAndLoad() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        for (int n = 0; n < 2; n++) {
            main.get().findViewById(R.id.fab).performClick();
            // Robolectric only records the fab's start request, so the queued intent is opened
            // here by hand.
            AEditor editor = open(app().getNextStartedActivity());
            View add = editor.findViewById(R.id.edit_canc), load = editor.findViewById(R.id.edit_load);
            assertFalse(add.isClickable() || load.isClickable());
            add.performClick();
            assertEquals(n, DownloadList.count());
            type(editor, R.id.edit_addr, HOST + "file" + n + ".zip");
            // The wait lets the typed address be probed before the service and worker checks
            // below.
            settle(200);
            // the link probe asked for the service and its worker stops when the editor closes
            assertEquals(Back.class.getName(), app().getNextStartedService().getComponent().getClassName());
            assertTrue(add.isClickable() && AEditor.pendingItem.worker != null);
            (n == 0 ? add : load).performClick();
            assertEquals("file" + n + ".zip", DownloadList.get(n).fileName);
            // Pass 0 used add and pass 1 used load, hence state 0 and then 3 for the item at
            // position n.
            assertEquals(n == 0 ? 0 : 3, DownloadList.get(n).state);
            this.editor.pause().stop().destroy();
        }
        // Both items land on page 0 in the order they were added.
        ListTest.assertRows(main.get(), 0, "[file0.zip, file1.zip]");
        main.pause().stop().destroy();
    }

    @Test
    public void quickAddAndTheListActions() throws Exception {
        AppUtils.init(RuntimeEnvironment.getApplication());
        // QUICK_ADD is committed and applied before any editor opens, so a shared link arriving as
        // ACTION_SEND is added without the editor staying open.
        AppUtils.editor().putBoolean("QUICK_ADD", true).commit();
        Pref.applySettings();
        assertTrue(open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, HOST + "q.mp3")).isFinishing());
        // Entries are split by <line>, and the text after <info> names the entry before it. The
        // nolink entry adds no item, so q.mp3 plus b.txt and c.txt make the three items counted
        // below. The path extra sets the folder, giving /tmp/batch/first-name.txt.
        open(new Intent().putExtra("com.dv.get.ACTION_LIST_ADD", HOST + "b.txt<info>first-name.txt<line>nolink<line>" + HOST + "c.txt")
                .putExtra("com.dv.get.ACTION_LIST_PATH", "/tmp/batch").putExtra("com.dv.get.ACTION_LIST_OPEN", true));
        open(new Intent("com.dv.get.ACTION_START_ALL"));
        settle(2500);
        assertEquals(3, DownloadList.count());
        assertEquals("q.mp3", DownloadList.get(0).fileName);
        assertEquals("/tmp/batch/first-name.txt", DownloadList.get(1).path);
        assertEquals(3, DownloadList.get(2).state);
        assertEquals(Main.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        boolean startAll = false;
        // Drains every queued service start; one of them carries pos -2, the value this test takes
        // as the start-all request.
        for (Intent next; (next = app().getNextStartedService()) != null; ) {
            startAll |= next.getIntExtra("pos", 0) == -2;
        }
        assertTrue(startAll);
        // alive is set by hand so that ACTION_STOP_ALL can be seen to clear it.
        Main.alive = true;
        open(new Intent("com.dv.get.ACTION_STOP_ALL"));
        assertFalse(Main.alive);
    }

    /**
     * An item in state 1 refuses edit and returns false, while items in states 2 and 0 return true
     * and queue an editor intent.
     */
    @Test
    public void editRenamesMovesAndRefusesBusyItems() throws Exception {
        listed("one.zip", 2);
        DownloadItem two = listed("two.zip", 0);
        assertFalse(listed("busy.zip", 1).edit());
        assertTrue(DownloadList.get(0).edit());
        AEditor editor = open(app().getNextStartedActivity());
        type(editor, R.id.edit_addr, HOST + "new.zip");
        type(editor, R.id.edit_name, "renamed.zip");
        // Saving with edit_canc changes the URL in place and renames the file on disk from one.zip
        // to renamed.zip.
        editor.findViewById(R.id.edit_canc).performClick();
        settle(1000);
        assertEquals(HOST + "new.zip", DownloadList.get(0).url);
        assertTrue(new File(Pref.downloadDir, "renamed.zip").isFile());
        assertFalse(new File(Pref.downloadDir, "one.zip").exists());
        this.editor.pause().stop().destroy();

        assertTrue(two.edit());
        editor = open(app().getNextStartedActivity());
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other/two.zip");
        // The target folder does not exist yet and is set straight on the static saveDir; load
        // then moves the file there, updates the item's path and leaves it in state 3.
        AEditor.saveDir = other.getPath();
        editor.findViewById(R.id.edit_load).performClick();
        settle(1000);
        assertTrue(other.isFile());
        assertEquals(other.getPath(), two.path);
        assertEquals(3, two.state);
    }

    /**
     * An address whose name matches a listed item shows the dupl_load panel. A name that matches
     * only a file on disk, like d.mp4 with no item, shows dupl_file instead.
     */
    @Test
    public void duplicatePanelsRenameOrRemoveTheOldOne() throws Exception {
        DownloadItem old = listed("a.mp4", 2);
        file("d.mp4");
        AEditor editor = open(new Intent().putExtra("pos", -1));
        type(editor, R.id.edit_addr, HOST + "new/a.mp4");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.dupl_load).getVisibility());
        editor.findViewById(R.id.load_rename_old).performClick();
        settle(1000);
        // Renaming the old item gives it a name starting with a_ and moves its file to match,
        // which ends the clash and hides the panel.
        assertTrue(old.fileName.startsWith("a_") && new File(old.path).isFile());
        assertEquals(View.GONE, editor.findViewById(R.id.dupl_load).getVisibility());
        type(editor, R.id.edit_addr, HOST + "new/d.mp4");
        type(editor, R.id.edit_name, "d.mp4");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.dupl_file).getVisibility());
        editor.findViewById(R.id.file_remove_old).performClick();
        settle(1000);
        assertFalse(new File(Pref.downloadDir, "d.mp4").exists());
        // The clash is rebuilt with the old item's new name; removing the old one takes it out of
        // the list at once, with no wait.
        type(editor, R.id.edit_addr, HOST + "new/a.mp4");
        type(editor, R.id.edit_name, old.fileName);
        editor.findViewById(R.id.load_remove_old).performClick();
        assertNull(DownloadList.findByName(old.fileName));
    }
}

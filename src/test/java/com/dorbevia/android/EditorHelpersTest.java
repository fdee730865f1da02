/*
 * Tests the editor's helper screens under Robolectric by clicking through real activities and
 * reading back what they store. Each test opens AEditor, with link probing turned off, or Main,
 * moves to each screen that a click starts through the inherited next(), changes seek bars, fields
 * and lists, and checks CredentialStore, DownloadList, BookStore, Pref and AEditor's static
 * fields, often after freshStart() to prove the values were saved. pick() clicks an item of the
 * latest alert dialog by its label, and tapRow() clicks the folder-list rows whose "Path" matches.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorbevia.android.store.BookStore;
import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The editor's helper screens: site settings, per-download settings, folder picker and tips. */
public class EditorHelpersTest extends AppTest {

    private static ActivityController<AEditor> editor(Intent intent) {
        // no link probe: the hosts are made up
        AppUtils.editor().putBoolean("AUTO_INFO", false).commit();
        // setup() takes the activity through create, start and resume, and idle() follows it
        // before the controller is handed back.
        ActivityController<AEditor> controller = Robolectric.buildActivity(AEditor.class, intent).setup();
        idle();
        return controller;
    }

    private static ActivityController<AEditor> editor(String url) {
        // A view intent carrying the link as its data, like a link opened from another app.
        return editor(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static String text(Activity screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private static void pick(String item) {
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is found by its exact label, so the text must match the dialog's list.
        list.clickOnItem(Arrays.asList(list.getItems()).indexOf(item));
        idle();
    }

    private static void tapRow(APath screen, String name) {
        ListView rows = screen.findViewById(R.id.path_dirs);
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row of the folder list is a map, and its "Path" entry holds the folder name
            // shown.
            if (name.equals(((java.util.Map<?, ?>)rows.getAdapter().getItem(i)).get("Path"))) {
                shadowOf(rows).performItemClick(i);
            }
        }
    }

    @Test
    public void siteSettingsAreAddedEditedKeptRemovedAndUsedByItsDownloads() throws Exception {
        ActivityController<AEditor> editor = editor("http://one.test/a/file.zip");
        // The folder is made beforehand so the picker lists it.
        String folder = Pref.downloadDir + "/one";
        new File(folder).mkdirs();
        editor.get().findViewById(R.id.edit_site).performClick();
        ActivityController<ASite> site = next(ASite.class);
        ASite screen = site.get();
        EditText host = screen.findViewById(R.id.site_host_name);
        // The host field starts with the host of the editor's link.
        assertEquals("one.test", host.getText().toString());
        host.setText(" ");
        screen.findViewById(R.id.site_host_add).performClick();
        // A blank host saves nothing.
        assertEquals(0, CredentialStore.list(0).size());
        host.setText("one.test");
        ((SeekBar)screen.findViewById(R.id.site_load_seek)).setProgress(0);
        ((SeekBar)screen.findViewById(R.id.site_thrd_seek)).setProgress(2);
        ((SeekBar)screen.findViewById(R.id.site_sped_seek)).setProgress(48);
        // Speed progress 48 shows as 64 KB/s, the speed read back later.
        assertEquals(": 64 KB/s", text(screen, R.id.site_sped_text));
        screen.findViewById(R.id.site_user_list).performClick();
        // "iPhone" is later read back as AppUtils.userAgents[3].
        pick("iPhone");
        screen.findViewById(R.id.site_path_list).performClick();
        site.pause();
        ActivityController<APath> picker = next(APath.class);
        tapRow(picker.get(), "one");
        picker.get().findViewById(R.id.path_canc).performClick();
        idle();
        picker.pause().stop().destroy();
        site.resume();
        // The folder tapped in the picker comes back into the site's path field.
        assertEquals(folder, text(screen, R.id.site_path_edit));
        screen.findViewById(R.id.site_host_add).performClick();
        // Adding the site moves the editor's save path into the site's folder.
        assertEquals(folder + "/file.zip", AEditor.saveDir);
        host.setText("two.test");
        // A second host, two.test, is what remains after one.test is removed at the end.
        screen.findViewById(R.id.site_host_add).performClick();
        screen.findViewById(R.id.site_host_list).performClick();
        pick("one.test");
        // Thread progress 2 shows as 3, and progress 8 below gives 9 threads, so the count shown
        // is the progress plus one.
        assertEquals(": 3", text(screen, R.id.site_thrd_text));
        ((SeekBar)screen.findViewById(R.id.site_thrd_seek)).setProgress(8);
        screen.findViewById(R.id.site_host_add).performClick();
        site.pause().stop().destroy();

        // After a fresh start the values can only come from storage.
        freshStart();
        Credential one = CredentialStore.find("one.test");
        assertEquals(1, one.loadCount);
        // Any link on one.test picks up the site's folder, agent, 9 threads and 64 KB/s.
        DownloadItem item = new DownloadItem().set("http://one.test/b.zip", "b.zip");
        assertEquals(folder, CredentialStore.folderFor(item));
        assertEquals(AppUtils.userAgents[3], CredentialStore.getUserAgent(item));
        assertEquals(9, CredentialStore.getThreadCount(item));
        assertEquals(64, CredentialStore.getSpeed(item));

        // an unchanged entry: the button removes it
        editor.get().findViewById(R.id.edit_site).performClick();
        site = next(ASite.class);
        // Pressing add with nothing changed removes the entry.
        site.get().findViewById(R.id.site_host_add).performClick();
        site.pause().stop().destroy();
        freshStart();
        assertNull(CredentialStore.find("one.test"));
        assertEquals(1, CredentialStore.list(0).size());
        editor.pause().stop().destroy();
    }

    @Test
    public void fineSettingsReachTheEditorAndTheSavedItem() throws Exception {
        ActivityController<AEditor> editor = editor("http://two.test/f/file.zip");
        editor.get().findViewById(R.id.edit_fine).performClick();
        editor.pause();
        ActivityController<AFine> fine = next(AFine.class);
        AFine screen = fine.get();
        screen.findViewById(R.id.fine_user_list).performClick();
        // "Desktop Chrome" is later read back as AppUtils.userAgents[2].
        pick("Desktop Chrome");
        ((SeekBar)screen.findViewById(R.id.fine_thrd_seek)).setProgress(6);
        ((SeekBar)screen.findViewById(R.id.fine_sped_seek)).setProgress(48);
        assertEquals(": 64 KB/s", text(screen, R.id.fine_sped_text));
        screen.findViewById(R.id.fine_canc).performClick();
        idle();
        assertTrue(screen.isFinishing());
        fine.pause().stop().destroy();
        editor.resume();
        // The editor's edit_canc click saves the item that findByName finds after the restart.
        editor.get().findViewById(R.id.edit_canc).performClick();
        idle();
        idle();
        editor.pause().stop().destroy();

        freshStart();
        DownloadItem item = DownloadList.findByName("file.zip");
        assertEquals(AppUtils.userAgents[2], CredentialStore.getUserAgent(item));
        // Progress 6 gives 7 threads, again the progress plus one.
        assertEquals(7, CredentialStore.getThreadCount(item));
        assertEquals(64, CredentialStore.getSpeed(item));

        // an item without a local folder (a card item) can't be tuned
        item.path = "";
        // Opening by the item's list index edits that saved item.
        editor = editor(new Intent(RuntimeEnvironment.getApplication(), AEditor.class).putExtra("pos", DownloadList.indexOf(item)));
        editor.get().findViewById(R.id.edit_fine).performClick();
        fine = next(AFine.class);
        assertEquals(": 7", text(fine.get(), R.id.fine_thrd_text));
        // The screen still shows the saved 7 threads but its button cannot be clicked.
        assertFalse(fine.get().findViewById(R.id.fine_canc).isClickable());
        fine.pause().stop().destroy();
        editor.pause().stop().destroy();
    }

    @Test
    public void downloadFolderCardAndAppFolderFromTheDrawer() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle();
        File file = new File(AppUtils.context.getFilesDir(), "file");
        file.createNewFile();
        // Pointing the download folder at a regular file leaves the picker's path_canc button
        // unclickable.
        Pref.downloadDir = file.getPath();
        ExpandableListView drawer = main.get().findViewById(R.id.drawer_list);
        // Child 0 of group 3 holds the folder button.
        drawer.getExpandableListAdapter().getChildView(3, 0, true, null, drawer).findViewById(R.id.click_folder).performClick();
        ActivityController<APath> picker = next(APath.class);
        APath screen = picker.get();
        assertFalse(screen.findViewById(R.id.path_canc).isClickable());

        // the card button's request (Robolectric's device has no card, so the button offers the app folder)
        AppUtils.requestTreePermission(screen);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request is compared against code 21.
        assertEquals(21, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/0A0B-1C1D%3A");
        // Flags 3 are read and write URI grants together (1 | 2), which the persisted permission
        // below needs.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(3));
        assertEquals(tree.toString(), Pref.getCardPath());
        assertEquals(tree, screen.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(screen.isFinishing());
        idle();
        // The note is started after a delay, so the test sleeps before looking for it.
        Thread.sleep(500);
        ActivityController<ANote> note = next(ANote.class);
        assertEquals(AppUtils.getString(R.string.s5122), text(note.get(), R.id.note_text));
        note.pause().stop().destroy();
        picker.pause().stop().destroy();

        drawer.getExpandableListAdapter().getChildView(3, 0, true, null, drawer).findViewById(R.id.click_folder).performClick();
        picker = next(APath.class);
        screen = picker.get();
        // The path_temp button offers the app folder with the s3602 text.
        assertEquals(AppUtils.getString(R.string.s3602), text(screen, R.id.path_temp));
        screen.findViewById(R.id.path_temp).performClick();
        assertEquals(AppUtils.appDir, text(screen, R.id.path_path));
        // After use the path_temp button hides itself.
        assertFalse(screen.findViewById(R.id.path_temp).isShown());
        screen.findViewById(R.id.path_canc).performClick();
        idle();
        // Saving the app folder writes DOWN_DIRS and Pref.downloadDir and clears the card path.
        assertEquals(AppUtils.appDir, AppUtils.prefs().getString("DOWN_DIRS", ""));
        assertEquals(AppUtils.appDir, Pref.downloadDir);
        assertEquals("", Pref.getCardPath());
        picker.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void saveFolderWithCategoryNewFolderRememberAndRecentList() {
        ActivityController<AEditor> editor = editor("http://one.test/a/film.mp4");
        String folder = Pref.downloadDir;
        editor.get().findViewById(R.id.edit_path).performClick();
        editor.pause();
        ActivityController<APath> picker = next(APath.class);
        APath screen = picker.get();
        screen.findViewById(R.id.path_cats).performClick();
        // The category button shows the chosen folder plus /Video for an .mp4 link.
        assertEquals(folder + " + /Video", text(screen, R.id.path_path));
        screen.findViewById(R.id.path_adds).performClick();
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_text1);
        name.setText(" ");
        // A blank name leaves the dialog's OK button unclickable.
        assertFalse(dialog.findViewById(R.id.dialog_okay).isClickable());
        name.setText("Films");
        dialog.findViewById(R.id.dialog_okay).performClick();
        assertTrue(new File(folder + "/Films").isDirectory());
        screen.findViewById(R.id.path_reme).performClick();
        screen.findViewById(R.id.path_canc).performClick();
        idle();
        // The save path joins the new folder, the category and the file name.
        assertEquals(folder + "/Films/Video/film.mp4", AEditor.saveDir);
        assertEquals("true", AEditor.referrer);
        // BookStore list 2 keeps the remembered folder first.
        assertEquals(folder + "/Films", BookStore.getList(2).get(0).url);
        picker.pause().stop().destroy();
        editor.resume().pause().stop().destroy();

        // the next new download starts in the remembered folder
        editor = editor("http://two.test/b/song.mp3");
        // The next editor starts in the remembered folder, with /Music chosen for the .mp3 link.
        assertEquals(folder + "/Films/Music/song.mp3", AEditor.saveDir);
        editor.get().findViewById(R.id.edit_path).performClick();
        picker = next(APath.class);
        screen = picker.get();
        screen.findViewById(R.id.path_list).performClick();
        pick(folder);
        // Picking the plain folder from the recent list keeps the /Music category.
        assertEquals(folder + " + /Music", text(screen, R.id.path_path));
        screen.findViewById(R.id.path_list).performClick();
        pick(AppUtils.getString(R.string.act24));
        ((AlertDialog)ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_okay).performClick();
        // The act24 entry, once confirmed, empties the recent list.
        assertEquals(0, BookStore.getList(2).size());
        picker.pause().stop().destroy();
        editor.pause().stop().destroy();
    }

    @Test
    public void eachTipShowsUntilItsButtonTurnsItOffForGood() throws Exception {
        AppUtils.init(RuntimeEnvironment.getApplication());
        // texts[type − 1] holds the note text for each of types 1 to 7.
        int[] texts = { R.string.s2253, R.string.s2256, R.string.s2691, R.string.s2783, R.string.s4130, R.string.s3601, R.string.s5122 };
        for (int type = 1; type <= 7; type++) {
            // false means this call started the note.
            assertFalse(ANote.tryStartNote(new ANote.NoteRequest(type)));
            // The note is started after a delay, so each turn sleeps before looking for it.
            Thread.sleep(400);
            ActivityController<ANote> note = next(ANote.class);
            assertEquals(AppUtils.getString(texts[type - 1]), text(note.get(), R.id.note_text));
            // The button turns this tip off for good.
            note.get().findViewById(R.id.note_canc).performClick();
            idle();
            assertTrue(note.get().isFinishing());
            note.pause().stop().destroy();
        }
        // After a fresh start and init, only the saved state remembers which tips were turned off.
        freshStart();
        AppUtils.init(RuntimeEnvironment.getApplication());
        for (int type = 1; type <= 7; type++) {
            // true now for every type, and no activity is started.
            assertTrue(ANote.tryStartNote(new ANote.NoteRequest(type)));
        }
        Thread.sleep(400);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

/*
 * Runs the Back service through Robolectric's ServiceController while each test's TestServer sends
 * big slowly, so downloads stay running for the whole test. Tests store settings, add items, start
 * the service with an intent, then check item states, the notification, the saved queue file, the
 * overlay, alarms and started or stopped components. Robolectric only records startService,
 * stopService and started activities, so tests take the recorded intents and deliver them by hand.
 * Time passes through settle and until from AppTest, which also drain the main looper. stop tears
 * down the service, the download threads and the server in that order.
 */
package com.dorbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorbevia.android.rec.StopReceiver;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The service as the app starts it, with downloads from a slow server on this machine. */
public class BackTest extends AppTest {

    /** 64 MB sent 4 KB each tenth of a second: no download ends during a test. */
    private static final byte[] big = new byte[64 << 20];
    private TestServer server;
    private ServiceController<Back> service;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Each test gets a new server, closed in stop; every request is answered by
        // TestServer.file over big.
        server = new TestServer((request, out) -> TestServer.file(request, out, big, true, true, 100));
    }

    @After
    public void stop() throws Exception {
        if (service != null && Back.serviceRunning) {
            service.destroy();
        }
        // Every listed item is set to 0 and its worker joined, so no download thread is left
        // reading from the server closed next.
        stopDownloads();
        server.close();
    }

    /**
     * Tests rely on the new item being added to the end of DownloadList: later lines read it back
     * with DownloadList.get and getAll.
     */
    private DownloadItem add(String name) {
        return new DownloadItem(server.url("/" + name), name);
    }

    private Back start(Intent intent) {
        // Start id 1 goes to this first command; the test keeps the controller so stop, or the
        // test itself, can destroy the service.
        service = Robolectric.buildService(Back.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * pos names an item by its list position. In the tests, -1 with stat 7 and -2 leave every item
     * running, and 1 stops the second item.
     */
    private Intent command(int pos) {
        return new Intent(app, Back.class).putExtra("pos", pos);
    }

    private String subText() {
        // String.valueOf turns a missing text into "null" instead of throwing, so until can keep
        // polling.
        return String.valueOf(note().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    private String title() {
        return String.valueOf(note().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private void assertStates(int state) {
        for (DownloadItem item : DownloadList.getAll()) {
            // The file name in the message shows which item has the wrong state.
            assertEquals(item.fileName, state, item.state);
        }
    }

    private Notification note() {
        // The notification is looked up by AppUtils.notificationId and is null until the service
        // posts it.
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AppUtils.notificationId);
    }

    @Test
    public void commandsStartToggleAndResume() throws Exception {
        DownloadItem first = add("a.bin"), second = add("b.bin");
        // started from the list without the service: queued, and the service started
        first.start();
        // Without the service, start only queues the item (3) and asks for the service; the queued
        // item runs once the service picks it up.
        assertEquals(3, first.state);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Back.class.getName(), started.getComponent().getClassName());
        Back back = start(started);
        settle(500);
        assertEquals(1, first.state);
        // The second item was never queued, so it stays stopped (0) while the first runs.
        assertEquals(0, second.state);
        back.onStartCommand(command(-1).putExtra("stat", 7), 0, 2);
        assertStates(1);
        back.onStartCommand(command(1), 0, 3);
        // Position 1 is the second item, which stops again after the command above started it.
        assertEquals(0, second.state);
        // a position past the list is ignored
        back.onStartCommand(command(2), 0, 4);
        assertEquals(1, first.state);
        assertEquals(0, second.state);
        back.onStartCommand(command(-2), 0, 5);
        assertStates(1);
        // Both items must actually receive bytes from the server, not only change state.
        assertTrue(until(() -> first.downloadedBytes > 0 && second.downloadedBytes > 0));
    }

    @Test
    public void notificationShowsItemsAndItsActionsWork() throws Exception {
        settings("SERV_FLAG", true, "NOTE_COMM", true, "NOTE_FLAG", false, "NOTE_PERCENT", true);
        add("a.bin");
        add("b.bin");
        Back back = start(command(-2));
        // the first update already shows the first item
        assertTrue(until(() -> note() != null && !title().equals(AppUtils.getString(R.string.servruns))));
        // The sub text is the item's position and its file name.
        assertEquals("1. a.bin", subText());
        assertTrue(until(() -> title().matches("\\d+%.*")));
        Notification note = note();
        // Action 1 stops every item but leaves the service running. Sending queues the work on the
        // main looper, so idle runs it before the check.
        note.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStates(0);
        assertTrue(Back.serviceRunning);
        note.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Action 0 only records a service start, so the test delivers that intent itself; after
        // it, every item runs.
        back.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        assertStates(1);
        note.actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Action 2 closes the app side and asks for the service to stop.
        assertFalse(Main.alive);
        assertEquals(Back.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rotationWrapsAfterTheFifthItem() throws Exception {
        settings("SERV_FLAG", true, "NOTE_FLAG", false);
        // items counting down to a retry stay running beyond the load count
        for (int i = 1; i <= 6; i++) {
            DownloadItem item = add(i + ".bin");
            item.state = 1;
            item.phase = 18;
            item.countdown = 8;
        }
        start(new Intent(app, Back.class));
        // lineStep and lineIndex are private statics of Back, reached by reflection to steer which
        // item the notification shows.
        Field step = Back.class.getDeclaredField("lineStep"), index = Back.class.getDeclaredField("lineIndex");
        step.setAccessible(true);
        index.setAccessible(true);
        // the monitor moves on every second: the counters are set again until the fifth item shows
        for (int i = 0; i < 20 && !subText().equals("5. 5.bin"); i++) {
            index.set(null, 4);
            step.set(null, 5);
            settle(1500);
        }
        assertEquals("5. 5.bin", subText());
        // One more step from the fifth item must wrap to the first, skipping the sixth.
        step.set(null, 5);
        assertTrue(until(() -> !subText().equals("5. 5.bin")));
        assertEquals("1. 1.bin", subText());
        // The title is expected to contain 8, the countdown given to each item.
        assertTrue(title().contains("8"));
    }

    @Test
    public void queueSavedWhileRunningAndOnStop() throws Exception {
        add("a.bin");
        add("b.bin");
        start(command(-2));
        // after the save that adding the items made
        settle(1000);
        assertTrue(until(() -> DownloadList.get(0).downloadedBytes > 0));
        long done = DownloadList.get(0).downloadedBytes;
        // Back.tick is moved to 8; the wait below then expects a saved file with both items and at
        // least the bytes counted above.
        Back.tick = 8;
        assertTrue(until(() -> saved().length() == 2 && saved().optJSONObject(0).optLong("downloadedBytes") >= done));
        // Written while running, the second item keeps state 1.
        assertEquals(1, saved().getJSONObject(1).getInt("state"));
        service.destroy();
        // The file is read right after destroy, so the save on stop must already be done by then:
        // both items are saved stopped and with their parts.
        org.json.JSONArray saved = saved();
        for (int i = 0; i < 2; i++) {
            assertEquals(0, saved.getJSONObject(i).getInt("state"));
            assertTrue(saved.getJSONObject(i).getJSONArray("parts").length() > 0);
        }
    }

    private org.json.JSONArray saved() {
        // A missing or unreadable file gives an empty array, so until polls again instead of
        // failing.
        try {
            return new org.json.JSONArray(new String(Files.readAllBytes(new File(app.getFilesDir(), "downloads.json").toPath()), "UTF-8"));
        } catch (Exception e) {
            return new org.json.JSONArray();
        }
    }

    @Test
    public void idleServiceStopsItself() throws Exception {
        settings("SERV_STOP_2", "1");
        add("a.bin");
        add("b.bin");
        Back back = start(command(-2));
        settle(1200);
        Back.idleSeconds = 59;
        assertTrue(until(() -> Back.idleSeconds == 0));
        // StopReceiver gets the app's context and an empty intent; the two rounds below then
        // differ only in Main.resumed.
        new StopReceiver().onReceive(app, new Intent());
        // Main in front keeps it
        Main.resumed = true;
        Back.idleSeconds = 59;
        assertTrue(until(() -> Back.idleSeconds == 0));
        // With Main in front, the counter came back to 0 and the service did not stop itself.
        assertFalse(shadowOf(back).isStoppedBySelf());
        Main.resumed = false;
        Back.idleSeconds = 59;
        // Without Main in front, the same count ends in stopSelf.
        assertTrue(until(() -> shadowOf(back).isStoppedBySelf()));
    }

    @Test
    public void copiedLinkOpensEditorOnce() throws Exception {
        settings("CLIP_WATCH", true);
        add("a.bin");
        add("b.bin");
        start(command(-2));
        settle(1200);
        ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText("no link here");
        settle(1200);
        // The link is followed by a second line; the editor must receive only the URL.
        clipboard.setText("http://127.0.0.1/c.zip\nfrom a page");
        assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("http://127.0.0.1/c.zip", editor.getStringExtra(Intent.EXTRA_TEXT));
        // The clipboard still holds the same text, and no second editor may start in the next two
        // seconds.
        settle(2200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void overlayShowsRunningItems() throws Exception {
        settings("TOPW_FLAG", true, "OVER_PERCENT", true, "OVER_WIDTH", "300", "OVER_COLR_TEXT", "#FFFF00");
        add("a.bin");
        add("b.bin");
        start(command(-2));
        settle(1500);
        // The overlay is the first view added to the window manager.
        View overlay = ((ShadowWindowManagerImpl)Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        TextView first = overlay.findViewById(R.id.topText1);
        assertTrue(until(() -> first.getText().toString().matches(" \\d+%.* a.bin")));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // "#FFFF00" is read as an opaque color, so alpha is FF.
        assertEquals(0xFFFFFF00, first.getCurrentTextColor());
        assertEquals(300, first.getMaxWidth());
        assertTrue(((TextView)overlay.findViewById(R.id.topText2)).getText().toString().endsWith("b.bin"));
        // With only two items, the third line stays empty.
        assertEquals("", ((TextView)overlay.findViewById(R.id.topText3)).getText().toString());
    }

    @Test
    public void scheduleAlarmStartsDownloads() throws Exception {
        // an unreadable time keeps 02:00
        settings("SCHD_FLAG", true, "SCHD_TIME", "soon");
        add("a.bin");
        add("b.bin");
        // armed while the service ran, the alarm stays armed after it stops
        start(new Intent(app, Back.class));
        service.destroy();
        AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        // triggerAtTime is in milliseconds; Calendar reads its hour in the default time zone.
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        // it fires (and so leaves the list) with the service down: the service starts and runs both downloads
        PendingIntent fired = shadowOf(alarms).peekNextScheduledAlarm().operation;
        // Cancelling removes the alarm from the shadow's list, as a fired one-shot alarm would be.
        alarms.cancel(fired);
        fired.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm's intent only recorded a service start, which the test delivers itself.
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        settle(500);
        assertStates(1);
        // and it is armed for the next day's time
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        // stopSchedule leaves no alarm scheduled.
        AppUtils.stopSchedule();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void wifiOnlyDownloadsWaitForWifi() throws Exception {
        settings("WIFI_FLAG", true);
        ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, not Wi-Fi, is the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        add("a.bin");
        add("b.bin");
        start(command(-2));
        assertTrue(until(() -> DownloadList.get(0).waitingNet && DownloadList.get(1).waitingNet));
        settle(1000);
        // After another second, neither item has received a byte.
        assertTrue(DownloadList.get(0).downloadedBytes + DownloadList.get(1).downloadedBytes == 0);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(until(() -> DownloadList.get(0).downloadedBytes > 0 && DownloadList.get(1).downloadedBytes > 0));
    }

    @Test
    public void exitStopsAllAndTheAppStartsAgain() throws Exception {
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        add("a.bin");
        add("b.bin");
        // The menu item with id 1 starts the service, whose intent the next line delivers.
        screen.get().onOptionsItemSelected(new RoboMenuItem(1));
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        settle(1000);
        assertStates(1);
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_okay).performClick();
        assertTrue(screen.get().isFinishing());
        // Exit only requests the service stop; the test destroys the service itself and then
        // checks that every item was stopped.
        assertEquals(Back.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        screen.pause().stop().destroy();
        assertStates(0);
        // next start, nothing running and the schedule on: dialog 8 turns it off
        Main.alive = false;
        screen = Robolectric.buildActivity(Main.class).setup();
        settle(1000);
        assertFalse(screen.get().isFinishing());
        // The schedule flag is set directly so that the exit dialog below has a schedule to turn
        // off.
        Pref.scheduleFlag = true;
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okay).performClick();
        assertFalse(Pref.scheduleFlag);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}

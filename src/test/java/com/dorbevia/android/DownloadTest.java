package com.dorbevia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Downloads run by the Back service from a server on 127.0.0.1. */
public class DownloadTest extends AppTest {

    /**
     * 512 × 1024 = 524288 bytes, served in slices by every handler and compared whole with each
     * finished file, so the part boundaries in the tests are fractions of this length.
     */
    static final byte[] data = new byte[512 * 1024];
    static {
        // A fixed seed gives the same bytes on every run, so a mismatch points at the download and
        // not at the data.
        new Random(4).nextBytes(data);
    }

    TestServer server;
    ServiceController<Back> back;
    /**
     * The server handler reads this on its own thread at each request, so volatile makes a change
     * from the test thread visible to the next request.
     */
    volatile int pause;

    @Before
    public void folder() {
        // Runs before every test; failsWithTheCodesMessage later replaces the folder with one that
        // cannot be created.
        settings("DOWN_DIRS", new File(AppUtils.context.getFilesDir(), "dl").getPath());
    }

    /** Settings as the settings screen stores them, then the service starts. */
    void start(Object... pairs) throws Exception {
        settings(pairs);
        // Kept in a field so stop() can destroy the service even when the test fails.
        back = Robolectric.buildService(Back.class).create();
    }

    DownloadItem run(String path) {
        // The file name is the path without its leading slash, so "/one.bin" is saved as one.bin.
        DownloadItem item = new DownloadItem(server.url(path), path.substring(1));
        item.start();
        return item;
    }

    static DownloadItem await(DownloadItem item) throws Exception {
        // Waiting for the worker thread as well as the state lets the file and the request log
        // settle before any assertion reads them.
        until(() -> item.state != 1 && item.state != 3 && !item.worker.isAlive());
        return item;
    }

    static void assertDone(DownloadItem item) throws Exception {
        // errorMessage is the assertion's message, so a wrong state prints what the item reported.
        assertEquals(item.errorMessage, 2, item.state);
        assertEquals(AppUtils.getString(R.string.down6), item.errorMessage);
        assertArrayEquals(data, Files.readAllBytes(new File(item.path).toPath()));
    }

    /** The Range starts that the server saw for a path, the probe's first. */
    List<Long> ranges(String path) {
        List<Long> starts = new ArrayList<>();
        for (String request : server.requests) {
            // The trailing space in the prefix keeps "/one.bin" from matching a longer path that
            // begins the same way; starts keep the order of server.requests.
            if (request.startsWith("GET " + path + " ")) starts.add(TestServer.rangeStart(request));
        }
        return starts;
    }

    @After
    public void stop() throws Exception {
        // Downloads stop first, while the service and server they use are still up.
        stopDownloads();
        if (back != null) back.destroy();
        if (server != null) server.close();
    }

    @Test
    public void downloadsInOneAndInSeveralParts() throws Exception {
        // Both flags are true here; the plain.bin case passes false for both, and its comment
        // describes that server as one that ignores Range and sends no length.
        server = new TestServer((request, out) -> TestServer.file(request, out, data, true, true, pause));
        // A 20 ms pause per request slows the transfer so the polling below can catch it halfway.
        pause = 20;
        start("THRD_COUNT", 1);
        DownloadItem one = run("/one.bin");
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] shown = { false };
        until(() -> {
            // The |= keeps shown true once any poll has seen a partial byte count together with
            // positive speed, elapsed and remaining values.
            shown[0] |= one.downloadedBytes > 0 && one.downloadedBytes < data.length && one.speed > 0 && one.elapsed > 0 && one.remaining > 0;
            return one.state != 1;
        });
        assertDone(await(one));
        assertTrue(shown[0]);
        // With one thread the server sees two requests starting at 0: the probe and the single
        // part.
        assertEquals(List.of(0L, 0L), ranges("/one.bin"));

        // the site's 3 threads under algorithm 0: 512 KB in parts of at least 256 KB makes two parts
        pause = 0;
        // A saved site for the server's host overrides the thread count from the settings.
        Credential site = new Credential();
        site.host = "127.0.0.1";
        site.threadCount = 3;
        CredentialStore.save(site);
        assertDone(await(run("/two.bin")));
        // Worked example: 524288 / 2 = 262144, so after the probe's 0 the parts start at 0 and
        // 262144.
        assertEquals(List.of(0L, 0L, 262144L), ranges("/two.bin"));

        // algorithm 1 with the setting's 3 threads splits the file in three
        site.threadCount = 0;
        // Worked example: 524288 / 3 rounds up to 174763, so the parts start at 0, 174763 and 2 ×
        // 174763 = 349526.
        settings("THRD_COUNT", 3, "ALGORITHM", 1, "MIN_SIZE", 64);
        assertDone(await(run("/three.bin")));
        assertEquals(List.of(0L, 0L, 174763L, 349526L), ranges("/three.bin"));
        // each part closes its connection when it is done
        assertTrue(until(() -> server.open.get() == 0));
    }

    @Test
    public void stopKeepsThePartsAndStartResumesThem() throws Exception {
        // Only /parts requests get both flags set and a 100 ms pause; every other path gets
        // neither flag and 20 ms.
        server = new TestServer((request, out) -> TestServer.file(request, out, data, request.contains("/parts"), request.contains("/parts"),
                request.contains("/parts") ? 100 : 20));
        start("MIN_SIZE", 64);
        DownloadItem item = new DownloadItem(server.url("/parts.bin"), "parts.bin");
        // The item's own connection count asks for three parts.
        item.connections = 3;
        item.start();
        // Stopping after an eighth of the file (65536 bytes) leaves every part partly done.
        until(() -> item.queue.getDone() >= data.length / 8);
        item.toggle();
        assertEquals(0, await(item).state);
        long done = item.queue.getDone();
        // After the stop the queue still counts its three parts as active.
        assertEquals(3, item.queue.activeCount());
        // The request count before the restart marks where the resumed requests begin in the log.
        int sent = ranges("/parts.bin").size();
        item.toggle();
        assertDone(await(item));
        // each part goes on from where it stopped: 0, 174762 and 349524 are the parts' starts
        List<Long> resumed = ranges("/parts.bin").subList(sent, sent + 3);
        // Each resumed start is the part's start plus the bytes it already had, so the sum minus
        // 174762 and 349524 gives the total done; e.g. 30000 + 204762 + 379524 − 524286 = 90000.
        assertEquals(done, resumed.stream().mapToLong(Long::longValue).sum() - 174762 - 349524);
        assertTrue(resumed.get(0) > 0);

        // a server that ignores Range and sends no length: stopped is not done, and the start
        // downloads the file again from its first byte, with a warning
        DownloadItem plain = run("/plain.bin");
        // The same stop point as above, but this server offers no Range or length to resume with.
        until(() -> plain.queue.getDone() >= data.length / 8);
        plain.toggle();
        assertEquals(0, await(plain).state);
        plain.toggle();
        assertDone(await(plain));
        // warnedOnce reads 1 after the restart, and the down20 toast names the file.
        assertEquals(1, plain.warnedOnce);
        assertTrue(ShadowToast.showedToast(AppUtils.getString(R.string.down20) + " plain.bin"));
    }

    @Test
    public void followsRedirectsWithCookiesRefererAndUserAgent() throws Exception {
        // Both redirects return an HTML page; /r1 gives an absolute Location built from the Host
        // header, /r2 a relative one.
        server = new TestServer((request, out) -> {
            String host = TestServer.header(request, "Host"), page = "Content-Type: text/html\r\n\r\n<html></html>";
            // /gate answers 403 and sets pass=1 until a request sends that exact cookie.
            if (request.startsWith("GET /r1 ")) out.write(("HTTP/1.1 302 Found\r\nLocation: http://" + host + "/r2\r\n" + page).getBytes());
            else if (request.startsWith("GET /r2 ")) out.write(("HTTP/1.1 302 Found\r\nLocation: /file.bin\r\n" + page).getBytes());
            else if (request.startsWith("GET /gate") && !"pass=1".equals(TestServer.header(request, "Cookie"))) out.write("HTTP/1.1 403 Forbidden\r\nSet-Cookie: pass=1\r\n\r\n".getBytes());
            else TestServer.file(request, out, data, true, true, 0);
        });
        // With HTML_CHECK on, the probe's HTML redirect page leads to the Referer retry counted
        // below.
        start("HTML_CHECK", true, "TIMEOUT", 1, "ERROR_COUNT", 6, "THRD_COUNT", 1);
        DownloadItem item = new DownloadItem(server.url("/r1"), "file.bin");
        item.cookies = "a=1";
        // The later Referer header is compared with this value.
        item.backupUrl = "http://127.0.0.1/page.html";
        // Each logged request must carry this value as its User-Agent.
        item.origin = "ItemAgent";
        item.start();
        assertDone(await(item));
        // the probe retries the page's redirect with the Referer on, then each run follows both
        // redirects: probe r1 r1 r2 file, part r1 r2 file
        assertEquals(7, server.requests.size());
        for (String request : server.requests) {
            assertEquals(server.url("").substring(7), TestServer.header(request, "Host"));
            assertEquals("a=1", TestServer.header(request, "Cookie"));
            assertEquals("ItemAgent", TestServer.header(request, "User-Agent"));
        }
        assertEquals(null, TestServer.header(server.requests.get(0), "Referer"));
        // Index 6 is the last of the seven requests.
        assertEquals(item.backupUrl, TestServer.header(server.requests.get(6), "Referer"));

        // the user agent of the site, else of the setting
        Credential site = new Credential();
        site.host = "127.0.0.1";
        site.userAgent = "SiteAgent";
        CredentialStore.save(site);
        settings("USER_AGENT", "SettingAgent");
        assertDone(await(run("/site.bin")));
        // Removing the site before the second run makes the setting's agent the one that applies.
        CredentialStore.remove(site);
        assertDone(await(run("/setting.bin")));
        // With one thread each run makes a probe and a part, so site.bin is requests 7–8 and
        // setting.bin 9–10; indexes 8 and 10 are the parts.
        assertEquals("SiteAgent", TestServer.header(server.requests.get(8), "User-Agent"));
        assertEquals("SettingAgent", TestServer.header(server.requests.get(10), "User-Agent"));

        // the size is known (from the editor's probe): the run's first request gets a 403 with a
        // cookie, and the retry sends the cookie and gets the file from its first byte
        DownloadItem gate = new DownloadItem(server.url("/gate.bin"), "gate.bin");
        // A known size, as the comment above says, before the run starts.
        gate.totalSize = data.length;
        gate.start();
        assertDone(await(gate));
    }

    @Test
    public void sendsTheSitesLogin() throws Exception {
        // The value is split at its colon into user name and password below.
        String login = "someone.with.a.long.name@example.com:and-a-password-to-match";
        server = new TestServer((request, out) -> {
            // Only an Authorization header equal to Basic plus the Base64 of the whole login gets
            // the file; anything else gets a 401 challenge.
            if (("Basic " + java.util.Base64.getEncoder().encodeToString(login.getBytes())).equals(TestServer.header(request, "Authorization"))) {
                TestServer.file(request, out, data, true, true, 0);
            } else {
                out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"t\"\r\n\r\n".getBytes());
            }
        });
        start("THRD_COUNT", 1);
        CredentialStore.save("127.0.0.1", login.split(":")[0], login.split(":")[1]);
        assertDone(await(run("/private.bin")));
        // Saving the same host again with a wrong password makes the next run end with the s2262
        // message.
        CredentialStore.save("127.0.0.1", "someone", "wrong");
        assertFailed(run("/refused.bin"), AppUtils.getString(R.string.s2262));
    }

    static void assertFailed(DownloadItem item, String message) throws Exception {
        // State 4 and the exact message together mark the failure case.
        assertEquals(4, await(item).state);
        assertEquals(message, item.errorMessage);
    }

    @Test
    public void failsWithTheCodesMessage() throws Exception {
        // /gone gets 404, /range a 416 naming 524288 bytes, and any other path a 206 whose
        // Content-Range claims 1125899906842624 bytes in total.
        server = new TestServer((request, out) -> out.write((request.startsWith("GET /gone") ? "HTTP/1.1 404 Not Found\r\n\r\n"
                : request.startsWith("GET /range") ? "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */524288\r\n\r\n"
                : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 0-255/1125899906842624\r\n\r\n").getBytes()));
        start("PREALLOC", true);
        // A 404's message adds the s226404 text in parentheses, while the 416 below shows its bare
        // code.
        assertFailed(run("/gone.bin"), AppUtils.getString(R.string.down4) + " (" + AppUtils.getString(R.string.s226404) + ")");
        assertFailed(run("/range.bin"), AppUtils.getString(R.string.down4) + " (HTTP 416)");
        // The .invalid top-level domain never resolves, so this item fails on the host lookup.
        DownloadItem nohost = new DownloadItem("http://nohost.invalid/a.bin", "a.bin");
        nohost.start();
        assertFailed(nohost, AppUtils.getString(R.string.down2));
        // 1 PiB to preallocate
        assertFailed(run("/huge.bin"), AppUtils.getString(R.string.s3171));
        File file = new File(AppUtils.context.getFilesDir(), "file");
        file.createNewFile();
        // The folder is set under a regular file, so creating it fails with the system's "Not a
        // directory" text.
        settings("DOWN_DIRS", file + "/dl");
        assertFailed(run("/folder.bin"), AppUtils.getString(R.string.down1) + " (Not a directory)");
    }

    @Test
    public void retriesAFailedDownloadAfterACountdown() throws Exception {
        // An atomic counter, because the server may handle requests on more than one thread.
        java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
        server = new TestServer((request, out) -> {
            int n = count.incrementAndGet();
            // Request 2 is the first part after the probe; it promises the whole file and sends
            // half of it.
            if (n == 2) {
                // half the file, then the connection drops and the server fails
                out.write("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 0-524287/524288\r\n\r\n".getBytes());
                out.write(data, 0, data.length / 2);
            } else if (n == 3) {
                out.write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
            } else {
                TestServer.file(request, out, data, true, true, 0);
            }
        });
        start("THRD_COUNT", 1);
        DownloadItem item = run("/flaky.bin");
        int[] countdown = { 0 };
        until(() -> {
            // Records the largest countdown seen while the item is in phase 18.
            countdown[0] = Math.max(countdown[0], item.phase == 18 ? item.countdown : 0);
            return item.state == 2;
        });
        assertDone(await(item));
        assertEquals(8, countdown[0]);
        // The probe and first part start at 0, then both retries resume at 524288 / 2 = 262144,
        // where the dropped connection stopped.
        assertEquals(List.of(0L, 0L, 262144L, 262144L), ranges("/flaky.bin"));
    }

    @Test
    public void speedLimitOfTheSettingSiteOrItemSlowsTheTransfer() throws Exception {
        // Each item downloads only the first 32768 bytes.
        server = new TestServer((request, out) -> TestServer.file(request, out, java.util.Arrays.copyOf(data, 32768), true, true, 0));
        start("THRD_COUNT", 1, "SPEED", 16);
        Credential site = new Credential();
        site.host = "127.0.0.1";
        site.speed = 16;
        // 32 KB at 16 KB/s takes 2 s
        long[] times = new long[3];
        for (int i = 0; i < 3; i++) {
            // From the second item on, the setting allows 961 but the site's 16 still applies.
            if (i == 1) {
                settings("SPEED", 961);
                CredentialStore.save(site);
            }
            long started = System.nanoTime();
            DownloadItem item = new DownloadItem(server.url("/" + i + ".bin"), i + ".bin");
            // Only the third item sets retries, to 961, and that item must finish faster than the
            // site limit allows.
            item.retries = (i == 2 ? 961 : 0);
            item.start();
            until(() -> item.state != 1);
            // Time until the state leaves 1, in milliseconds.
            times[i] = (System.nanoTime() - started) / 1000000;
            assertEquals(2, await(item).state);
        }
        // 1500 ms leaves room below the expected 2 s for the first two items; the times print if
        // the check fails.
        assertTrue(times[0] + " " + times[1] + " " + times[2], times[0] > 1500 && times[1] > 1500 && times[2] < 1500);
    }

    @Test
    public void editorProbesATypedLink() throws Exception {
        // Response bodies are written in UTF-8 so the quoted name's accented letters reach the
        // editor intact.
        server = new TestServer((request, out) -> out.write((request.startsWith("GET /page") ? "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html>"
                : request.startsWith("GET /quoted") ? "HTTP/1.1 200 OK\r\nContent-Disposition: attachment; filename=\"r\u00e9sum\u00e9-2024.pdf\"\r\nContent-Length: 1000\r\n\r\n" + "abcd".repeat(250)
                : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 0-255/524288\r\nContent-Disposition: attachment; filename*=UTF-8''report.zip\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
        settings("AUTO_INFO", true, "HTML_CHECK", true);
        // pos -1 opens the editor for a new item.
        ActivityController<AEditor> editor = Robolectric.buildActivity(AEditor.class, new Intent().putExtra("pos", -1)).setup();
        ((EditText) editor.get().findViewById(R.id.edit_addr)).setText(server.url("/get?id=1"));
        // the probe runs in the service
        back = Robolectric.buildService(Back.class).create();
        TextView size = editor.get().findViewById(R.id.edit_size);
        // The size view becomes visible once the probe has answered.
        until(size::isShown);
        // 524288 bytes show as 512 KB.
        assertTrue(size.getText().toString().startsWith(" (512 KB/"));
        // The name comes from the filename* parameter after the UTF-8 prefix.
        assertEquals("report.zip", ((TextView) editor.get().findViewById(R.id.edit_name)).getText().toString());
        editor.pause().stop().destroy();

        // A quoted name is shown and saved without its quotes; one in UTF-8 keeps the headers after it.
        editor = Robolectric.buildActivity(AEditor.class, new Intent().putExtra("pos", -1)).setup();
        ((EditText) editor.get().findViewById(R.id.edit_addr)).setText(server.url("/quoted/get"));
        TextView name = editor.get().findViewById(R.id.edit_name);
        assertTrue(until(() -> name.getText().toString().equals("r\u00e9sum\u00e9-2024.pdf")));
        editor.get().findViewById(R.id.edit_load).performClick();
        // The load button saved the item at index 0 and started it; await lets the 1000-byte body
        // finish.
        DownloadItem saved = await(DownloadList.get(0));
        assertEquals("r\u00e9sum\u00e9-2024.pdf", saved.fileName);
        try (FileInputStream file = new FileInputStream(saved.path)) {
            // 250 × "abcd" is the 1000 bytes that Content-Length announced.
            assertEquals("abcd".repeat(250), new String(file.readAllBytes()));
        }
        editor.pause().stop().destroy();

        editor = Robolectric.buildActivity(AEditor.class, new Intent().putExtra("pos", -1)).setup();
        ((EditText) editor.get().findViewById(R.id.edit_addr)).setText(server.url("/page"));
        Button load = editor.get().findViewById(R.id.edit_load);
        // An HTML page makes the load button change its text to s2463 and shows the s2433 toast.
        until(() -> load.getText().equals(AppUtils.getString(R.string.s2463)));
        assertEquals(AppUtils.getString(R.string.s2463), load.getText());
        assertTrue(ShadowToast.showedToast(AppUtils.getString(R.string.s2433)));
        editor.pause().stop().destroy();
    }

    @Test
    public void finishedDownloadOpensItsFileAndTheQueuedOneStarts() throws Exception {
        // A 10 ms pause per request keeps the first item running while the second is added.
        server = new TestServer((request, out) -> TestServer.file(request, out, data, true, true, 10));
        // LOAD_COUNT 1 lets one item run, so the second waits in state 3.
        start("THRD_COUNT", 1, "LOAD_COUNT", 1, "OPEN_AFTER", true);
        DownloadItem first = run("/first.bin"), second = run("/second.bin");
        assertEquals(1, first.state);
        assertEquals(3, second.state);
        assertDone(await(first));
        assertDone(await(second));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // With OPEN_AFTER on, the finished second item is opened with a view intent for its path.
        assertEquals(second.path, opened.getData().getPath());
        // the done note opens the file through OpenReceiver
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Notification note = shadowOf(AppUtils.notificationManager).getNotification(first.notifId);
        note.contentIntent.send();
        // Idling the main looper delivers the pending intent before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first.path, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath());
        // With "start next when done" off the queued one stays queued.
        settings("DOWN_NEXT3", false, "OPEN_AFTER", false);
        DownloadItem third = run("/third.bin"), fourth = run("/fourth.bin");
        assertDone(await(third));
        // 2.5 s gives a wrongful start time to happen before the state is read.
        Thread.sleep(2500);
        assertEquals(3, fourth.state);
    }
}

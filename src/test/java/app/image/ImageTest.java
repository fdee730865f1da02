package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dorbevia.android.AppTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImageTest extends AppTest {

    /** A server on 127.0.0.1 that answers each request with status and reply, counting them. */
    private static HttpServer serve(final int status, final byte[] reply, final AtomicInteger hits) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back, so tests can run side by
        // side without clashing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A path ending in /echo returns the request body, so a post can be checked for
            // arriving unchanged; any other path returns the fixed reply.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/echo") ? exchange.getRequestBody().readAllBytes() : reply;
            // A 200 server answers /none with 204 and no body, which the post test uses for an
            // empty answer.
            int code = status == 200 && exchange.getRequestURI().getPath().endsWith("/none") ? 204 : status;
            // A length of -1 sends headers with no body, so error statuses and 204 never write
            // reply, which may be null.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void anImageIsDownloadedOnceForItsViewsThenComesFromTheCache() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        AtomicInteger hits = new AtomicInteger(), failedHits = new AtomicInteger();
        HttpServer images = serve(200, png.toByteArray(), hits), failing = serve(404, null, failedHits);
        final List<Bitmap> answers = new ArrayList<Bitmap>();
        final List<Boolean> onMainThread = new ArrayList<Boolean>();
        LoadCallback callback = bitmap -> {
            answers.add(bitmap);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        };
        ImageView[] views = new ImageView[4];
        for (int i = 0; i < views.length; i++) views[i] = new ImageView(RuntimeEnvironment.getApplication());
        try {
            // views[0] and views[1] ask for the same URL before either is loaded, so the single
            // hit checked below shows both waited on one download.
            ImageLoader.getInstance().display(views[0], url(images, "/a.png"));
            ImageLoader.getInstance().displayWithCallback(views[1], url(images, "/a.png"), callback);
            ImageLoader.getInstance().displayWithCallback(views[2], url(failing, "/b.png"), callback);
            until(() -> answers.size() == 2);
            assertEquals(Arrays.asList(true, true), onMainThread);
            Bitmap shown = ((BitmapDrawable)views[0].getDrawable()).getBitmap();
            assertEquals(8, shown.getWidth());
            assertSame(shown, ((BitmapDrawable)views[1].getDrawable()).getBitmap());
            // The failed load reaches its callback as null, and the good one as the exact bitmap
            // shown in the views.
            assertTrue(answers.contains(shown) && answers.contains(null));
            assertEquals(View.GONE, views[2].getVisibility());
            assertEquals(1, hits.get());

            // views[3] is checked with no wait: a cached URL is set on the view before
            // displayWithCallback returns.
            ImageLoader.getInstance().displayWithCallback(views[3], url(images, "/a.png"), callback);
            assertSame(shown, ((BitmapDrawable)views[3].getDrawable()).getBitmap());
            ImageLoader.getInstance().displayWithCallback(views[3], "", callback);
            // Both callbacks of this round came at once, first the cached bitmap, then null for
            // the empty URL, which makes no request.
            assertEquals(Arrays.asList(shown, null), answers.subList(2, 4));
            assertEquals(1, hits.get());
        } finally {
            images.stop(0);
            failing.stop(0);
        }
    }

    @Test
    public void aTaskRunsOnThePoolPostsOnTheMainThreadAndRunsOnce() throws Exception {
        final List<String> posted = new ArrayList<String>();
        BackgroundTask task = new BackgroundTask() {

            @Override
            protected Object doInBackground() {
                return Thread.currentThread().getName();
            }

            @Override
            protected void onPostExecute(Object result) {
                posted.add(result + " then " + Thread.currentThread().getName());
            }
        };
        task.execute();
        try {
            // A second execute while the first is running must throw, and so must one after it
            // finished at 701, so a task runs once.
            task.execute();
            fail("ran while running");
        } catch (IllegalStateException running) {}
        until(() -> posted.size() == 1);
        // Work ran on a pool thread named _AsyncTask #n, and onPostExecute ran on the main
        // looper's thread.
        assertTrue(posted.get(0), posted.get(0).matches("_AsyncTask #\\d+ then " + Looper.getMainLooper().getThread().getName()));
        try {
            task.execute();
            fail("ran twice");
        } catch (IllegalStateException finished) {}

        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        BackgroundTask.execute(() -> ran.add(Thread.currentThread().getName()));
        until(() -> ran.size() == 1);
        assertTrue(ran.get(0).startsWith("_AsyncTask #"));
    }

    @Test
    public void aPostMovesToTheNextHostAfterAFailedAttempt() throws Exception {
        AtomicInteger failedHits = new AtomicInteger(), hits = new AtomicInteger();
        HttpServer failing = serve(503, null, failedHits), working = serve(200, null, hits);
        List<String> hosts = Arrays.asList(url(failing, ""), url(working, ""));
        try {
            // Each client starts at a random host.
            for (int i = 0; i < 8; i++) {
                // Each client starts at a random host. Eight echoes coming back intact and eight
                // hits on the working server mean every post ended there exactly once, whichever
                // host it tried first.
                assertEquals("report " + i, new String(new MirrorHttpClient(new MirrorHttpClient.HostPool(hosts)).post("/echo", ("report " + i).getBytes())));
            }
            assertEquals(8, hits.get());
            assertNull(new MirrorHttpClient(new MirrorHttpClient.HostPool(hosts)).post("/none", new byte[1]));

            // Hits from the rounds above vary with the random start, so only the increase caused
            // by the next post is compared.
            int attempts = failedHits.get();
            try {
                new MirrorHttpClient(new MirrorHttpClient.HostPool(Collections.singletonList(url(failing, "")))).post("/echo", new byte[1]);
                fail("a failing host answered");
            } catch (Exception lastError) {
                assertTrue(lastError instanceof IOException);
            }
            // With only the failing host, three requests reach it before the last error comes out
            // as an IOException.
            assertEquals(attempts + 3, failedHits.get());
        } finally {
            failing.stop(0);
            working.stop(0);
        }
    }
}

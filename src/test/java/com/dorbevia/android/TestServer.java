package com.dorbevia.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on 127.0.0.1 for the download tests: it keeps the header of each request and
 * lets the test's handler answer it.
 */
public class TestServer implements AutoCloseable {

    public interface Handler {
        void answer(String request, OutputStream out) throws Exception;
    }

    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Connections not yet closed: after its answer, one stays open until its client closes it (a minute at most). */
    public final AtomicInteger open = new AtomicInteger();
    private final ServerSocket server;
    private final Handler handler;

    public TestServer(Handler handler) throws Exception {
        this.handler = handler;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    open.incrementAndGet();
                    new Thread(() -> serve(socket)).start();
                } catch (Exception e) {}
            }
        }).start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") == -1) {
                int b = in.read();
                if (b == -1) return;
                head.append((char) b);
            }
            requests.add(head.toString());
            handler.answer(head.toString(), s.getOutputStream());
            s.shutdownOutput();
            s.setSoTimeout(60000);
            while (in.read() != -1) {}
        } catch (Exception e) {
        } finally {
            open.decrementAndGet();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /** The value of a request header, as the client wrote it up to its CRLF; null when absent. */
    public static String header(String request, String name) {
        for (String line : request.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ": ", 0, name.length() + 2)) return line.substring(name.length() + 2);
        }
        return null;
    }

    /** The first number of the request's Range header, -1 when it has none. */
    public static long rangeStart(String request) {
        String range = header(request, "Range");
        return range == null ? -1 : Long.parseLong(range.substring(6, range.indexOf('-')));
    }

    /**
     * Sends data as a server that honours Range (206 with Content-Range) or ignores it (200),
     * pausing between 4 KB blocks; withLength false sends no Content-Length.
     */
    public static void file(String request, OutputStream out, byte[] data, boolean ranges, boolean withLength, int pause) throws Exception {
        String range = ranges ? header(request, "Range") : null;
        int from = 0, to = data.length - 1;
        if (range != null) {
            from = (int) rangeStart(request);
            String end = range.substring(range.indexOf('-') + 1);
            to = end.isEmpty() ? to : Math.min(to, Integer.parseInt(end));
        }
        if (from > to) {
            out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + data.length + "\r\n\r\n").getBytes());
            return;
        }
        out.write(((range != null ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + data.length
                : "HTTP/1.1 200 OK") + "\r\n" + (withLength ? "Content-Length: " + (to - from + 1) + "\r\n" : "")
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
        for (int at = from; at <= to; at += 4096) {
            out.write(data, at, Math.min(4096, to + 1 - at));
            out.flush();
            if (pause != 0) Thread.sleep(pause);
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}

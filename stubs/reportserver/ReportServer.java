// Stand-in for the crash report server that CrashReportConfig.reportUrl names, which can't be had.
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives crash reports over HTTP POST on 127.0.0.1 and keeps their bodies in memory and, when a
 * folder is given, each accepted one as a file in it. Answers 200, or 500 while refuse is set.
 * Run: java reportserver.ReportServer port [folder], then point reportUrl at the URL it prints.
 */
public final class ReportServer {

    public static final String PATH = "/errors/report.ashx";

    /** Every body received, refused ones too, read as UTF-8, oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** While set, each report is answered with 500 and not saved in the folder. */
    public volatile boolean refuse;

    private final HttpServer server;
    private final File folder;

    /** Starts listening; port 0 takes any free port. folder may be null. */
    public ReportServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(receive(exchange), -1);
                exchange.close();
            }
        });
        server.start();
    }

    private int receive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()))
            return 405;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            body.write(buffer, 0, n);
        received.add(body.toString("UTF-8"));
        if (refuse)
            return 500;
        if (folder != null) {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(File.createTempFile("report_", ".txt", folder));
            try {
                body.writeTo(out);
            } finally {
                out.close();
            }
        }
        return 200;
    }

    /** The URL to set as CrashReportConfig.reportUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReportServer reportServer = new ReportServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Receiving reports at " + reportServer.url());
    }
}

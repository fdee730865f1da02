/*
 * Tests crash reporting: CrashHandler writes each report as a file in CrashReportConfig.reportDir,
 * and reports reads them back in file-name order using the configured charset. One test checks
 * that uncaught crashes are stored, passed on to the handler installed before and cut down to the
 * newest reportLimit files; one checks that a caught error stored with an info text counts ad
 * failures; one checks that CrashReportSender keeps the reports a ReportServer refuses and deletes
 * those it accepts.
 */
package com.obnotix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevia.android.AppTest;
import com.dorbevia.android.Pref;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import reportserver.ReportServer;

public class CrashReportTest extends AppTest {

    /** The stored reports, oldest first. */
    private static List<String> reports() throws Exception {
        // listFiles gives null when the folder does not exist, so the folder must be there before
        // this is called.
        File[] files = CrashReportConfig.reportDir.listFiles();
        Arrays.sort(files);
        List<String> reports = new ArrayList<String>();
        for (File file : files) {
            reports.add(new String(Files.readAllBytes(file.toPath()), CrashReportConfig.charset));
        }
        return reports;
    }

    @Test
    public void aCrashIsStoredThenHandedOnAndOnlyTheNewestReportsStay() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // This handler is in place when CrashHandler is built, so crashes are passed on to it and
        // land in handedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // With a limit of 2, three crashes leave only the two newest reports.
        CrashReportConfig.reportLimit = 2;
        try {
            for (int i = 0; i < 3; i++) {
                // The quotes and the é check the escaping and the charset of the stored text.
                final String message = "crash \"" + i + "\" é";
                Thread crashing = new Thread(() -> { throw new IllegalStateException(message); });
                crashing.start();
                crashing.join();
            }
        } finally {
            // The handler from before the test is put back even when a crash thread fails.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertEquals(3, handedOn.size());
        List<String> reports = reports();
        assertEquals(2, reports.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(reports.get(i).contains("force_close:1,"));
            // Reports 0 and 1 hold crashes 1 and 2, the oldest one dropped; the stored form is
            // message:"crash \"1\" é" with the quotes escaped.
            assertTrue(reports.get(i).contains("message:\"crash \\\"" + (i + 1) + "\\\" é\""));
        }
    }

    @Test
    public void aHandledAdErrorIsStoredAndCounted() throws Exception {
        Exception adError = new RuntimeException("no fill");
        // The only stack frame is in AdToApp's showInterstitialAd.
        adError.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.appintop.init.AdToApp", "showInterstitialAd", "AdToApp.java", 1) });
        for (int i = 0; i < 3; i++) {
            // Each call stores one report, with force_close 0 and info "x".
            CrashHandler.report(adError, false, "x");
        }
        List<String> reports = reports();
        assertEquals(3, reports.size());
        assertTrue(reports.get(0).contains("info:\"x\",force_close:0,"));
        assertTrue(reports.get(0).contains("name:\"top.java.lang.RuntimeException\""));
        // Main turns AdToApp off past 2 failures.
        assertEquals(3, Pref.getFailAdCount());
    }

    @Test
    public void pendingReportsAreSentAndTheRefusedOnesStay() throws Exception {
        // Two pending reports of forced closes.
        CrashHandler.report(new RuntimeException("first"), true, null);
        CrashHandler.report(new RuntimeException("second"), true, null);
        ReportServer server = new ReportServer(0, null);
        String configured = CrashReportConfig.reportUrl;
        CrashReportConfig.reportUrl = server.url();
        try {
            server.refuse = true;
            CrashReportSender.sendPending();
            // The server receives both but refuses them; the pause gives the sender time to handle
            // the answers before the files are counted.
            until(() -> server.received.size() >= 2);
            Thread.sleep(500);
            assertEquals(2, reports().size());

            server.refuse = false;
            CrashReportSender.sendPending();
            // Once accepted, each report file is deleted; the server has seen four posts, the two
            // refused and the two accepted, the latter in either order.
            until(() -> reports().size() == 0);
            assertEquals(0, reports().size());
            assertEquals(4, server.received.size());
            assertTrue(server.received.get(2).contains("message:\"first\"") || server.received.get(3).contains("message:\"first\""));
            assertTrue(server.received.get(2).contains("message:\"second\"") || server.received.get(3).contains("message:\"second\""));
        } finally {
            // The report URL and the server are restored and stopped even when an assert fails.
            CrashReportConfig.reportUrl = configured;
            server.stop();
        }
    }
}

package com.obnotix.report;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the reports that CrashHandler stored in earlier runs.
 */
public final class CrashReportSender {

    /**
     * Returns at once; the reports are posted to reportUrl on a new thread. A report is deleted
     * when the server answers 200 and kept for the next start otherwise. A network error stops
     * the round and keeps the rest.
     */
    public static void sendPending() {
        // Listed here, at start, so that no report of this run is taken while it is written.
        final File[] files = CrashReportConfig.reportDir.listFiles();
        if (files == null)
            return;
        new Thread() {

            @Override
            public void run() {
                try {
                    for (File file : files)
                        if (send(read(file)))
                            file.delete();
                } catch (Throwable throwable) {
                }
            }
        }.start();
    }

    private static byte[] read(File file) throws IOException {
        byte[] report = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(report);
        } finally {
            in.close();
        }
        return report;
    }

    // The stored bytes are already in CrashReportConfig.charset.
    private static boolean send(byte[] report) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(CrashReportConfig.reportUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=" + CrashReportConfig.charset);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(report);
            } finally {
                out.close();
            }
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}

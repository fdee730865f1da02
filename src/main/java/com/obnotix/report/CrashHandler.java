package com.obnotix.report;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Stores a report for each uncaught exception, then hands the exception on to the handler that was
 * the default before, so the app stops as it would without this one.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    // Read before AApp installs this handler, so it is the platform's one.
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        report(throwable, true, null);
        if (previous != null)
            previous.uncaughtException(thread, throwable);
    }

    /**
     * Builds the report and stores it in reportDir for CrashReportSender. forceClose and info
     * become the report's force_close and info. The oldest reports are deleted so that at most
     * reportLimit stay. Errors are ignored, because this runs while the app handles another error.
     */
    public static void report(Throwable throwable, boolean forceClose, String info) {
        try {
            byte[] report = CrashReportBuilder.buildReport(throwable, forceClose, info).getBytes(CrashReportConfig.charset);
            File dir = CrashReportConfig.reportDir;
            dir.mkdirs();
            // Each name is a time in milliseconds, one later than a taken name, so sorting puts
            // the oldest first.
            File[] files = dir.listFiles();
            Arrays.sort(files);
            for (int i = 0; i <= files.length - CrashReportConfig.reportLimit; i++)
                files[i].delete();
            File file;
            for (long time = System.currentTimeMillis(); !(file = new File(dir, time + ".txt")).createNewFile(); time++) {
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(report);
            } finally {
                out.close();
            }
        } catch (Throwable e) {
        }
    }
}

/*
 * Holds static settings read by the crash reporter. The fields start at defaults, and init fills
 * the version and package fields from the package manager, then sets the report directory and
 * limit.
 */
package com.obnotix.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public final class CrashReportConfig {

    public static File reportDir;
    public static long reportLimit;
    public static String versionName = "unknown";
    public static String packageName = "unknown";
    public static String charset = "UTF-8";
    public static String reportUrl = "http://crashes.example/errors/report.ashx";

    public static void init(Context context) {
        try {
            PackageManager packagemanager1 = context.getPackageManager();
            String s = context.getPackageName();
            boolean flag = false;
            if (s.compareTo("com.dorbevia.android") == 0) flag = true;
            PackageInfo packageinfo = packagemanager1.getPackageInfo(s, 0);
            // The prefix is "u_" only when the package name matches the literal above, else
            // "none_". With versionCode 57, the matching package gives "u_57_x"; a package "a.b"
            // gives "none_57_x_a.b".
            versionName = (new StringBuilder(String.valueOf(flag ? "u_" : "none_"))).append(packageinfo.versionCode).append("_x").append(flag ? "" : (new StringBuilder("_")).append(packageinfo.packageName).toString()).toString();
            packageName = packageinfo.packageName;
        } catch (android.content.pm.PackageManager.NameNotFoundException namenotfoundexception) {
            // On lookup failure the version and package fields keep their previous values, but the
            // directory and limit below are still set.
            namenotfoundexception.printStackTrace();
        }
        // Reports go in a subdirectory of the app's private files directory.
        reportDir = new File(context.getFilesDir(), "crash_reports");
        reportLimit = 54;

    }

}

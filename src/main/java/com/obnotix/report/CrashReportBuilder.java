/*
 * Builds a crash report as a JSON-like string from an exception and its cause chain, reacting to
 * some known failure messages along the way. A first pass over every throwable in the chain
 * collects short tag prefixes from stack-frame class names and messages, and for certain messages
 * writes preference flags, shows a message or opens a view intent. A second pass serialises each
 * throwable with the tags prefixed to its class name. The report wraps these with package,
 * version, device and time fields from CrashReportConfig, which read "unknown" unless its init has
 * run.
 */
package com.obnotix.report;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Pref;
import com.dorbevia.android.R;

public final class CrashReportBuilder {

    /**
     * forceClose becomes force_close. info is optional extra info.
     */
    public static String buildReport(Throwable throwable, boolean forceClose, String info) {
        Throwable current;
        String tags;

        // collect tags for the origin of the exception chain
        tags = "";
        current = throwable;
        int launches;
        String message;
        do {
            StackTraceElement stackTrace[] = current.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                String className = stackTrace[i].getClassName();
                // In this else-if chain a frame counts only for the first fragment it matches.
                // Tags are prepended once each, so they read newest first: a frame matching the
                // first fragment and later one matching the third gives "bok.dv.".
                if (className.contains("com.dv.")) {
                    if (!tags.contains("dv."))
                        tags = (new StringBuilder("dv.")).append(tags).toString();
                    // Any frame from the first fragment's package marks the report as not a force
                    // close, overriding the argument.
                    forceClose = false;
                } else if (className.contains("com.appbrain")) {
                    if (!tags.contains("apb."))
                        tags = (new StringBuilder("apb.")).append(tags).toString();
                } else if (className.contains("com.facebook")) {
                    if (!tags.contains("bok."))
                        tags = (new StringBuilder("bok.")).append(tags).toString();
                } else if (className.contains("com.google.android.gms")) {
                    if (!tags.contains("ads."))
                        tags = (new StringBuilder("ads.")).append(tags).toString();
                } else if ((className.contains("com.appintop") || className.contains("com.startapp") || className.contains("com.smaato") || className.contains("com.my.target") || className.contains("com.yandex") || className.contains("com.tapsense") || className.contains("com.amazon") || className.contains("com.inmobi") || className.contains("com.flurry") || className.contains("com.revmob")) && !tags.contains("top.")) {
                    tags = (new StringBuilder("top.")).append(tags).toString();
                    Pref.setFailAdCount(1 + Pref.getFailAdCount());
                }
            }
            message = current.getMessage();
            // getMessage may return null; an empty string lets the contains checks run without a
            // null test.
            if (message == null)
                message = "";
            if (message.contains("com.dv.") && !tags.contains("dv."))
                tags = (new StringBuilder("dv.")).append(tags).toString();
            if (message.contains("com.appbrain") && !tags.contains("apb."))
                tags = (new StringBuilder("apb.")).append(tags).toString();
            if (message.contains("com.facebook") && !tags.contains("bok."))
                tags = (new StringBuilder("bok.")).append(tags).toString();
            if (message.contains("com.google.android.gms") && !tags.contains("ads."))
                tags = (new StringBuilder("ads.")).append(tags).toString();
            if ((message.contains("com.appintop") || message.contains("com.startapp") || message.contains("com.smaato") || message.contains("com.my.target") || message.contains("com.yandex") || message.contains("com.tapsense") || message.contains("com.amazon") || message.contains("com.inmobi") || message.contains("com.flurry") || message.contains("com.revmob")) && !tags.contains("top.")) {
                tags = (new StringBuilder("top.")).append(tags).toString();
                Pref.setFailAdCount(1 + Pref.getFailAdCount());
            }
            // Unlike the package tags, this and the next two tags are not guarded, so each
            // matching throwable in the chain adds another prefix.
            if (message.contains("not allowed to perform SYSTEM_ALERT_WINDOW")) {
                // commit writes synchronously, so the flag is stored before this method returns.
                AppUtils.editor().putBoolean("TOPW_FLAG", false).commit();
                tags = (new StringBuilder("sec.")).append(tags).toString();
            }
            if (message.contains("Bad notification posted")) {
                AppUtils.editor().putBoolean("ICON_NONE", true).putBoolean("NOTE_FLAG", false)
                        .putBoolean("SERV_FLAG", false).putInt("SERV_STOP_2", 11).commit();
                tags = (new StringBuilder("icon.")).append(tags).toString();
            }
            if (message.contains("android.support.v7.internal.view.menu.MenuBuilder")) {
                tags = (new StringBuilder("menu.")).append(tags).toString();
                AppUtils.showMessage(R.string.s5000);
                // SUPPORT_4 counts attempts to open the view intent; starting from 0, attempts
                // stop once it reaches 4.
                launches = AppUtils.prefs().getInt("SUPPORT_4", 0);
                if (launches < 4) {
                    try {
                        SharedPreferences.Editor editor = AppUtils.editor();
                        launches++;
                        // The counter is stored before startActivity, so an attempt that fails
                        // still uses up one of the four.
                        editor.putInt("SUPPORT_4", launches).commit();
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an
                        // activity from a non-activity context.
                        AppUtils.context.startActivity((new Intent("android.intent.action.VIEW", Uri.parse((new StringBuilder(String.valueOf(AppUtils.getString(R.string.act45)))).append(".old").toString()))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    } catch (Throwable throwable2) {
                    }
                }
            }
            current = current.getCause();
        } while (current != null);

        StringBuilder exceptions = new StringBuilder(300);

        Throwable exception = throwable;
        do {

            StackTraceElement stackTrace[] = exception.getStackTrace();
            exceptions.append("{name:\"");
            // Every throwable in the chain gets the same prefix, e.g.
            // "dv.java.lang.IllegalStateException".
            exceptions.append((new StringBuilder(String.valueOf(tags))).append(exception.getClass().getName()).toString());
            exceptions.append("\",message:\"");
            // A null or empty message leaves the value as an empty string.
            appendEscaped(exception.getMessage(), exceptions);
            exceptions.append("\",stacktrace:[");
            for (int j = 0; j < stackTrace.length; j++) {
                StackTraceElement frame = stackTrace[j];
                exceptions.append("{method_name:\"");
                exceptions.append(frame.getMethodName());
                exceptions.append("\",file_name:\"");
                // File and class names are appended unescaped; a null file name appears as the
                // text null.
                exceptions.append(frame.getFileName());
                exceptions.append("\",class_name:\"");
                exceptions.append(frame.getClassName());
                exceptions.append("\",line_number:\"");
                exceptions.append(frame.getLineNumber());
                exceptions.append("\"}");
                // Commas go only between frames, never after the last.
                if (j != stackTrace.length - 1)
                    exceptions.append(',');
            }

            exceptions.append("]}");
            exception = exception.getCause();
            // Causes follow the outermost throwable in order, separated by commas.
            if (exception != null)
                exceptions.append(',');
        } while (exception != null);


        StringBuilder report = new StringBuilder(300);
        report.append("{package_name:\"");
        report.append(CrashReportConfig.packageName);
        report.append("\",package_version:\"");
        report.append(CrashReportConfig.versionName);
        report.append("\",model:\"");
        report.append(Build.MODEL);
        report.append("\",version:\"");
        report.append(android.os.Build.VERSION.RELEASE);
        // Keys are unquoted and protocol_version is a bare number, so the output is JSON-like
        // rather than strict JSON.
        report.append("\",protocol_version:1,");
        // The info field appears only when info is non-null.
        if (info != null) {
            report.append("info:\"");
            appendEscaped(info, report);
            report.append("\",");
        }
        // force_close is written as 1 or 0, and date as milliseconds since the epoch.
        report.append("force_close:").append(forceClose ? "1" : "0");
        report.append(",date:").append(System.currentTimeMillis());
        report.append(",exceptions:");

        report.append("[").append(exceptions).append("]").append("}");

        return report.toString();

    }

    // Escapes quotes, backslashes and control characters for the report.
    private static void appendEscaped(String text, StringBuilder out) {
        // Null or empty text appends nothing.
        if (text != null && text.length() != 0) {
            int i = text.length();
            for (int j = 0; j < i; j++) {
                char c = text.charAt(j);
                switch (c) {

                    default:
                        out.append(c);
                        break;

                    // Double quote (34) and backslash (92) get a backslash before them; backspace,
                    // tab, newline and carriage return become two-character escapes, and every
                    // other character is copied as is.
                    case 34:
                    case 92:
                        out.append('\\');
                        out.append(c);
                        break;

                    case 8:
                        out.append("\\b");
                        break;

                    case 9:
                        out.append("\\t");
                        break;

                    case 10:
                        out.append("\\n");
                        break;

                    case 13:
                        out.append("\\r");
                        break;
                }
            }

        }
    }
}

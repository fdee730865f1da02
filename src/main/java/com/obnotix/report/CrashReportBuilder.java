package com.obnotix.report;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Pref;
import com.dorbevia.android.R;

/**
 * Builds a crash report in a JSON-like form with unquoted keys.
 */
public final class CrashReportBuilder {

    /**
     * flag becomes force_close. s is optional extra info.
     */
    public static String buildReport(Throwable throwable, boolean flag, String s) {
        Throwable throwable1;
        String s1;

        // collect tags for the origin of the exception chain
        s1 = "";
        throwable1 = throwable;
        int i;
        String s3;
        do {
            StackTraceElement astacktraceelement[] = throwable1.getStackTrace();
            for (i = 0; i < astacktraceelement.length; i++) {
                String s2 = astacktraceelement[i].getClassName();
                if (s2.contains("com.dv.")) {
                    if (!s1.contains("dv."))
                        s1 = (new StringBuilder("dv.")).append(s1).toString();
                    // A frame from this package forces force_close to 0 in the report.
                    flag = false;
                } else if (s2.contains("com.appbrain")) {
                    if (!s1.contains("apb."))
                        s1 = (new StringBuilder("apb.")).append(s1).toString();
                } else if (s2.contains("com.facebook")) {
                    if (!s1.contains("bok."))
                        s1 = (new StringBuilder("bok.")).append(s1).toString();
                } else if (s2.contains("com.google.android.gms")) {
                    if (!s1.contains("ads."))
                        s1 = (new StringBuilder("ads.")).append(s1).toString();
                } else if ((s2.contains("com.appintop") || s2.contains("com.startapp") || s2.contains("com.smaato") || s2.contains("com.my.target") || s2.contains("com.yandex") || s2.contains("com.tapsense") || s2.contains("com.amazon") || s2.contains("com.inmobi") || s2.contains("com.flurry") || s2.contains("com.revmob")) && !s1.contains("top.")) {
                    s1 = (new StringBuilder("top.")).append(s1).toString();
                    // The "top." guard means this count rises at most once per report, whether the
                    // match comes from a frame or a message.
                    Pref.setFailAdCount(1 + Pref.getFailAdCount());
                }
            }
            s3 = throwable1.getMessage();
            if (s3 == null)
                s3 = "";
            if (s3.contains("com.dv.") && !s1.contains("dv."))
                s1 = (new StringBuilder("dv.")).append(s1).toString();
            if (s3.contains("com.appbrain") && !s1.contains("apb."))
                s1 = (new StringBuilder("apb.")).append(s1).toString();
            if (s3.contains("com.facebook") && !s1.contains("bok."))
                s1 = (new StringBuilder("bok.")).append(s1).toString();
            if (s3.contains("com.google.android.gms") && !s1.contains("ads."))
                s1 = (new StringBuilder("ads.")).append(s1).toString();
            if ((s3.contains("com.appintop") || s3.contains("com.startapp") || s3.contains("com.smaato") || s3.contains("com.my.target") || s3.contains("com.yandex") || s3.contains("com.tapsense") || s3.contains("com.amazon") || s3.contains("com.inmobi") || s3.contains("com.flurry") || s3.contains("com.revmob")) && !s1.contains("top.")) {
                s1 = (new StringBuilder("top.")).append(s1).toString();
                Pref.setFailAdCount(1 + Pref.getFailAdCount());
            }
            // These message checks have no guard, so their tag repeats once per matching throwable
            // in the chain. Building a report also changes stored preferences as a side effect.
            if (s3.contains("not allowed to perform SYSTEM_ALERT_WINDOW")) {
                AppUtils.editor().putBoolean("TOPW_FLAG", false).commit();
                s1 = (new StringBuilder("sec.")).append(s1).toString();
            }
            if (s3.contains("Bad notification posted")) {
                AppUtils.editor().putBoolean("ICON_NONE", true).putBoolean("NOTE_FLAG", false)
                        .putBoolean("SERV_FLAG", false).putInt("SERV_STOP_2", 11).commit();
                s1 = (new StringBuilder("icon.")).append(s1).toString();
            }
            if (s3.contains("android.support.v7.internal.view.menu.MenuBuilder")) {
                s1 = (new StringBuilder("menu.")).append(s1).toString();
                AppUtils.showMessage(R.string.s5000);
                // Limits the view intent to 4 launches across all reports. The counter is saved
                // before the launch, so a failed start still counts. Launch errors are ignored so
                // the report is still built.
                i = AppUtils.prefs().getInt("SUPPORT_4", 0);
                if (i < 4) {
                    try {
                        SharedPreferences.Editor editor2 = AppUtils.editor();
                        i++;
                        editor2.putInt("SUPPORT_4", i).commit();
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an
                        // activity from a non-activity context.
                        AppUtils.context.startActivity((new Intent("android.intent.action.VIEW", Uri.parse((new StringBuilder(String.valueOf(AppUtils.getString(R.string.act45)))).append(".old").toString()))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    } catch (Throwable throwable2) {
                    }
                }
            }
            throwable1 = throwable1.getCause();
        } while (throwable1 != null);

        // Second pass writes one object per throwable, outermost first, comma-separated. Each name
        // carries the full tag prefix.
        StringBuilder stringbuilder1 = new StringBuilder(300);

        Throwable throwable5 = throwable;
        do {

            StackTraceElement astacktraceelement1[] = throwable5.getStackTrace();
            stringbuilder1.append("{name:\"");
            stringbuilder1.append((new StringBuilder(String.valueOf(s1))).append(throwable5.getClass().getName()).toString());
            stringbuilder1.append("\",message:\"");
            appendEscaped(throwable5.getMessage(), stringbuilder1);
            stringbuilder1.append("\",stacktrace:[");
            for (int j = 0; j < astacktraceelement1.length; j++) {
                StackTraceElement stacktraceelement = astacktraceelement1[j];
                stringbuilder1.append("{method_name:\"");
                // Method, file and class names are appended unescaped. A missing file name appears
                // as "null".
                stringbuilder1.append(stacktraceelement.getMethodName());
                stringbuilder1.append("\",file_name:\"");
                stringbuilder1.append(stacktraceelement.getFileName());
                stringbuilder1.append("\",class_name:\"");
                stringbuilder1.append(stacktraceelement.getClassName());
                stringbuilder1.append("\",line_number:\"");
                // Quoted as a string. Negative when the line is unknown or the frame is native.
                stringbuilder1.append(stacktraceelement.getLineNumber());
                stringbuilder1.append("\"}");
                if (j != astacktraceelement1.length - 1)
                    stringbuilder1.append(',');
            }

            stringbuilder1.append("]}");
            throwable5 = throwable5.getCause();
            if (throwable5 != null)
                stringbuilder1.append(',');
        } while (throwable5 != null);


        StringBuilder stringbuilder = new StringBuilder(300);
        stringbuilder.append("{package_name:\"");
        stringbuilder.append(CrashReportConfig.packageName);
        stringbuilder.append("\",package_version:\"");
        stringbuilder.append(CrashReportConfig.versionName);
        stringbuilder.append("\",model:\"");
        stringbuilder.append(Build.MODEL);
        stringbuilder.append("\",version:\"");
        stringbuilder.append(android.os.Build.VERSION.RELEASE);
        stringbuilder.append("\",protocol_version:1,");
        // The info field appears only when s is non-null.
        if (s != null) {
            stringbuilder.append("info:\"");
            appendEscaped(s, stringbuilder);
            stringbuilder.append("\",");
        }
        stringbuilder.append("force_close:").append(flag ? "1" : "0");
        // Epoch milliseconds.
        stringbuilder.append(",date:").append(System.currentTimeMillis());
        stringbuilder.append(",exceptions:");

        stringbuilder.append("[").append(stringbuilder1).append("]").append("}");

        return stringbuilder.toString();

    }

    // Escapes quotes, backslashes and control characters for the report.
    private static void appendEscaped(String s, StringBuilder stringbuilder) {
        // A null or empty message appends nothing, giving message:"". 34 is '"' and 92 is '\'.
        // Other control characters, such as form feed (12), pass through raw.
        if (s != null && s.length() != 0) {
            int i = s.length();
            for (int j = 0; j < i; j++) {
                char c = s.charAt(j);
                switch (c) {

                    default:
                        stringbuilder.append(c);
                        break;

                    case 34:
                    case 92:
                        stringbuilder.append('\\');
                        stringbuilder.append(c);
                        break;

                    case 8:
                        stringbuilder.append("\\b");
                        break;

                    case 9:
                        stringbuilder.append("\\t");
                        break;

                    case 10:
                        stringbuilder.append("\\n");
                        break;

                    case 13:
                        stringbuilder.append("\\r");
                        break;
                }
            }

        }
    }
}

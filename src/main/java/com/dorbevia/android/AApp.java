/*
 * At process start, initialises the crash-report configuration, installs a crash handler as the
 * default uncaught-exception handler, and sends pending reports before normal Application
 * start-up.
 */
package com.dorbevia.android;

import android.app.Application;
import android.util.Log;

import com.obnotix.report.CrashHandler;
import com.obnotix.report.CrashReportConfig;
import com.obnotix.report.CrashReportSender;

public class AApp extends Application {

    @Override
    public void onCreate() {
        Log.i("ErrorAgent", "Registering custom exceptions handler");

        CrashReportConfig.init(this);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        CrashReportSender.sendPending();

        super.onCreate();
    }

}

/*
 * Keeps the download engine running as a started service, with an ongoing notification and an
 * optional floating overlay that summarise active downloads, and watches the clipboard for
 * download links. onCreate loads preferences if the app process is not set up, builds the
 * notification, inflates the overlay hidden, registers a broadcast receiver, starts the queue and
 * store helpers, and then launches MonitorTask. MonitorTask wakes once a second on a pool thread
 * to save the queue, count idle time and check the clipboard. Each wake publishes progress so
 * onProgressUpdate redraws the overlay and notification on the main thread. State is shared
 * through static fields. onDestroy cancels the task, tears down the downloads, notification,
 * overlay and receiver, and advances the rating counters.
 */
package com.dorbevia.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevia.android.store.BookPersister;
import com.dorbevia.android.store.SiteWriter;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadQueue;
import com.dorbevia.android.store.DownloadList;
import com.dorbevia.android.rec.ExitReceiver;
import com.dorbevia.android.rec.StartReceiver;
import com.dorbevia.android.rec.StopReceiver;

import java.util.Date;

public class Back extends Service {
    /**
     * Seconds counter running 0..8; reaching 9 triggers a queue save and resets it.
     */
    public static volatile int tick;
    /**
     * Counts queue saves; every third save writes the full list instead of only the active items.
     */
    public static volatile int cycle;
    /**
     * True once the overlay rows and layout have been styled, or once the overlay was hidden while
     * disabled; clearing it forces a restyle on the next tick.
     */
    public static boolean overlayStyled;
    /**
     * Set to null after any clipboard failure, which turns clipboard watching off until the next
     * onCreate.
     */
    public static ClipboardManager clipboard;
    public static Intent lastIntent;
    /**
     * Set true at the end of onCreate and false at the start of onDestroy; onProgressUpdate posts
     * the notification only while it is true, so a late tick cannot repost it after teardown.
     */
    public static volatile boolean serviceRunning;
    /**
     * Consecutive seconds with the main screen not resumed and no item in state 1, compared
     * against Pref.servStop minutes.
     */
    public static volatile int idleSeconds;
    private static PendingIntent mainPendingIntent;
    private static String appTitle;
    private static String runningText;
    /**
     * Null when the notification is disabled or failed to build; onProgressUpdate then skips all
     * notification work.
     */
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Tick count, 1..5, spent on the current notification line; values above 5 advance lineIndex.
     */
    private static volatile int lineStep;
    /**
     * One-based position in the active list of the item shown in the notification; 0 means none
     * chosen yet.
     */
    private static volatile int lineIndex;

    /**
     * Null when inflation failed, which disables every overlay branch.
     */
    private static ViewGroup overlayView;
    /**
     * Tracks whether overlayView is in the window manager, so it is added once and removed only if
     * it was added.
     */
    private static boolean overlayAttached;
    private static WindowManager.LayoutParams overlayParams;
    private static WindowManager windowManager;

    /**
     * Three overlay rows, each a text line over a progress bar; index i of the four arrays below
     * belongs to the same row.
     */
    private static TextView[] topTexts = new TextView[3];
    private static ImageView[] topBars = new ImageView[3];
    private static Bitmap[] barBitmaps = new Bitmap[3];
    private static Canvas[] barCanvases = new Canvas[3];
    /**
     * barPaint fills the whole bar as background and progressPaint draws the completed part over
     * it.
     */
    private static Paint barPaint = new Paint();
    private static Paint progressPaint = new Paint();

    private MonitorTask monitorTask;
    /**
     * Registered in onCreate and unregistered in onDestroy; null if registration failed.
     */
    private static Deep eventReceiver;

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A start without an initialised app context sets the context, marks Main.alive true so
        // the monitor loop can run, and loads preferences.
        if (AppUtils.context == null) {
            AppUtils.context = getApplicationContext();
            Main.alive = true;
            Pref.load();
        }
        if (Pref.prefs == null) {
            Pref.load();
        }

        appTitle = AppUtils.getString(R.string.app_main);
        runningText = AppUtils.getString(R.string.servruns);
        clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        try {
            // A visible foreground notification is built only when servFlag is set and ICON_NONE
            // is false; it opens Main as a launcher entry.
            if (Pref.servFlag && !AppUtils.prefs().getBoolean("ICON_NONE", false)) {
                Intent intent = new Intent(AppUtils.context, Main.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainPendingIntent = PendingIntent.getActivity(AppUtils.context, 4, intent, 0);
                // The builder is kept so onProgressUpdate can change its text and progress each
                // second; the white icon is used from KitKat on.
                notificationBuilder = new NotificationCompat.Builder(AppUtils.context).setContentIntent(mainPendingIntent).setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? R.drawable.icon_white : R.drawable.icon).setPriority(NotificationCompat.PRIORITY_HIGH).setOnlyAlertOnce(true).setShowWhen(false).setOngoing(true).setWhen(0);
                // Before Android N the app name is the title and the running text the body; from N
                // the running text becomes the title with no subtext, the same layout
                // onProgressUpdate uses.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notificationBuilder.setContentTitle(appTitle).setContentText(runningText);
                } else {
                    notificationBuilder.setSubText(null).setContentTitle(runningText);
                }
                // Start, stop and exit buttons use request codes 11, 12 and 13, so their broadcast
                // PendingIntents stay distinct.
                if (Pref.noteComm) {
                    notificationBuilder.addAction(R.drawable.draw_start, AppUtils.getString(R.string.act22), PendingIntent.getBroadcast(AppUtils.context, 11, new Intent(AppUtils.context, StartReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
                    notificationBuilder.addAction(R.drawable.draw_stop, AppUtils.getString(R.string.act23), PendingIntent.getBroadcast(AppUtils.context, 12, new Intent(AppUtils.context, StopReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
                    notificationBuilder.addAction(R.drawable.menu_exit, AppUtils.getString(R.string.s2467), PendingIntent.getBroadcast(AppUtils.context, 13, new Intent(AppUtils.context, ExitReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
                }
                startForeground(AppUtils.notificationId, notificationBuilder.build());
            } else {
                notificationBuilder = null;
                // Without the visible notification, only API levels below 18 still put the service
                // in the foreground, using an empty Notification.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startForeground(AppUtils.notificationId, new Notification());
                }
            }
        } catch (Throwable e) {
            // Any failure while building leaves no builder, so later ticks skip the notification.
            notificationBuilder = null;
        }

        // Both flags start false so the first tick attaches the overlay and applies its styling.
        overlayAttached = false;
        overlayStyled = false;
        
        try {
            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            // Wrap-content translucent system overlay with no flags; position and gravity are
            // filled in later from preferences.
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.TRANSLUCENT);   
            overlayView = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.back_topwin, null);

            topTexts[0] = (TextView)overlayView.findViewById(R.id.topText1);
            topTexts[1] = (TextView)overlayView.findViewById(R.id.topText2);
            topTexts[2] = (TextView)overlayView.findViewById(R.id.topText3);
            topBars[0] = (ImageView)overlayView.findViewById(R.id.topBar1);
            topBars[1] = (ImageView)overlayView.findViewById(R.id.topBar2);
            topBars[2] = (ImageView)overlayView.findViewById(R.id.topBar3);
            // The overlay stays GONE until onProgressUpdate finds something to show.
            overlayView.setVisibility(View.GONE);
        } catch (Throwable e) {
            overlayView = null;
        }

        // forceRestore is read as false by other code until the thread below sets it back 800 ms
        // later; only a true value is saved and restored.
        boolean setForceRestore = Pref.forceRestore;
        if (Pref.forceRestore) {
            Pref.forceRestore = false;
        }

        try {
            // The receiver gets two app-defined actions plus battery, power and Wi-Fi state
            // broadcasts.
            eventReceiver = new Deep();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dv.get.ACTION_SERVICE_SCHD");
            intentFilter.addAction("com.dv.get.ACTION_WIDGET_UPDATE");
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(eventReceiver, intentFilter);
        } catch (Throwable e) {
            eventReceiver = null;
        }

        if (setForceRestore) {
            try {
                new Thread() {
                    @Override
                    public final void run() {
                        AppUtils.sleep(800L);
                        Pref.forceRestore = true;
                    }   
                }.start();
            } catch (Throwable e) {}
        }

        // The download machinery starts before serviceRunning is set and before the monitor task
        // begins.
        AppUtils.onServiceStart();
        DownloadQueue.start();
        SiteWriter.init();
        BookPersister.init();
        serviceRunning = true;

        // The task runs on the thread pool so its endless loop does not occupy the serial default
        // executor; the two nulls are ignored by doInBackground.
        try {
            (monitorTask = new MonitorTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null, null});
        } catch (Throwable e) {
            // Without a running monitor the service cannot update or auto-stop, so it stops
            // itself.
            monitorTask = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (monitorTask != null) {
            // cancel(true) interrupts the one-second sleep, which ends the monitor loop.
            monitorTask.cancel(true);
        }
        serviceRunning = false;

        // Downloads are stopped, the list released and the queue stopped before the shared cleanup
        // and stop hooks run.
        DownloadList.stopAll(7);
        DownloadList.release();
        DownloadQueue.stop();
        AppUtils.cleanup(true);
        AppUtils.onServiceStop();

        // The notification is cancelled only if this service built one.
        if (notificationBuilder != null) {
            try {
                AppUtils.notificationManager.cancel(AppUtils.notificationId);
            } catch (Throwable e) {}
        }
        notificationBuilder = null;

        // removeView runs only for an attached view, since removing a view that was never added
        // fails.
        if (overlayView != null && overlayAttached) {
            try {
                windowManager.removeView(overlayView);
            } catch (Throwable e) {}
        }
        overlayView = null;

        if (eventReceiver != null) {
            try {
                unregisterReceiver(eventReceiver);
            } catch (Throwable e) {}
        }
        eventReceiver = null;

        // counts stored in 1..6 move on only within five days of the last update, otherwise they jump to 7
        int rate = 7;
        // Example: stored 3 and updated two days ago (172800000 ms, under the 432000000 ms limit)
        // keeps 3 and stores 4; updated six days ago sets 7 and stores 8. A failed package lookup
        // keeps the stored count. Stored 0 or 7 and above are taken as they are, and any value of
        // 8 or more is left unchanged.
        int rCode = Pref.getRateCount();
        if (rCode > 0 && rCode < 7) {
            try {
                if (System.currentTimeMillis() - AppUtils.context.getPackageManager().getPackageInfo(AppUtils.context.getPackageName(), 0).lastUpdateTime <= 432000000L) {
                    rate = rCode;        
                }
            } catch (Throwable e) {
                rate = rCode;
            }
        } else {
            rate = rCode;
        }
        if (rate < 8) {
            rate++;
            Pref.setRateCount(rate);
        }

        int rCodeAds = Pref.getRateAds();
        // This counter also moves up by one per service run and stops at 8.
        if (rCodeAds < 8) {
            Pref.setRateAds(rCodeAds + 1);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The pos extra selects the command; the default -3 and any out-of-range position do
            // nothing.
            int intentPos = intent.getIntExtra("pos", -3);
            if (intentPos == -2) {
                // -2 resumes all downloads and -1 applies the stat extra, default 7, to the list.
                DownloadList.resumeAll();
            } else if (intentPos == -1) {
                DownloadList.applyState(intent.getIntExtra("stat", 7));     
            } else if (intentPos >= 0 && intentPos < DownloadList.count()) {
                // A valid list position toggles that item.
                DownloadList.get(intentPos).toggle();
            }
        }
        // The restart mode returned is the base class default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Background loop that does the periodic work and asks for a UI refresh each second; its
     * fields are scratch state for onProgressUpdate on the main thread.
     */
    public final class MonitorTask extends AsyncTask {
        StringBuilder text = new StringBuilder();
        String title;
        int itemCount;
        int activeCount;
        int queuedCount;
        int loopIndex;
        DownloadItem currentItem;

        @Override
        protected final Object doInBackground(Object[] params) {
            // These counters are static and outlive a destroyed service, so each new monitor run
            // starts from zero; lineStep 5 makes the first rotating tick show the first item.
            Back.cycle = 0;
            Back.tick = 0;
            Back.lineStep = 5;
            Back.lineIndex = 0;
            Back.idleSeconds = 0;
            // Seeding lastClip with the current clipboard keeps text already there at start from
            // being taken as a new link.
            String lastClip = "";

            if (Back.clipboard != null) {
                try {
                    if (Back.clipboard.hasText()) {
                        CharSequence content = Back.clipboard.getText();
                        if (content != null) {
                            lastClip = content.toString();
                        }
                    }
                } catch (Throwable e) {
                    Back.clipboard = null;
                }
            }

            // The loop ends when Main.alive goes false, the task is cancelled, or the sleep is
            // interrupted.
            while (Main.alive && !isCancelled()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }

                // Requests onProgressUpdate on the main thread once per second.
                publishProgress();

                // Example: at 9 and 18 seconds only active items are saved; at 27 seconds cycle
                // reaches 3 and the full list is saved.
                if (++Back.tick == 9) {
                    Back.tick = 0;
                    if (++Back.cycle == 3) {
                        Back.cycle = 0;
                        DownloadQueue.save(DownloadList.getAll());
                    } else {
                        DownloadQueue.save(DownloadList.getActive());
                    }
                }

                // Auto-stop applies when servStop is non-zero and status mode is off. With
                // servStop 2, 120 consecutive idle seconds end the loop and stop the service.
                if (Pref.servStop != 0 && !Pref.statusMode) {
                    if (Main.resumed || DownloadList.countByState(1) != 0) {
                        Back.idleSeconds = 0;
                    } else if (++Back.idleSeconds >= Pref.servStop * 60) {
                        Main.alive = false;
                    }
                }

                if (Pref.watchClipboard && Back.clipboard != null) {
                    try {
                        if (Back.clipboard.hasText()) {
                            CharSequence content = Back.clipboard.getText();
                            // Text shorter than 7 characters, or equal to lastClip ignoring case,
                            // is skipped.
                            if (content != null && content.length() >= 7) {
                                String s = content.toString();
                                if (s.compareToIgnoreCase(lastClip) != 0) {
                                    // lastClip gets a trailing space; when a link is found the
                                    // clipboard is rewritten to this value, so later reads equal
                                    // lastClip and the same link is not reported again.
                                    lastClip = s + " "; // clipboard changed
                                    String link = s.replace("\r", "");
                                    int newline = link.indexOf("\n");
                                    if (newline > 0) {
                                        link = link.substring(0, newline).trim();
                                    }

                                    // The text must pass isUrl and its cleaned form must have a
                                    // non-zero link type.
                                    if (AppUtils.isUrl(link) && AppUtils.getLinkType(AppUtils.cleanUrl(link)) != 0) {
                                        Back.clipboard.setText(lastClip);
                                        
                                        // The editor opens with the link only when neither Main
                                        // nor AEditor is in front.
                                        if (!Main.resumed && !AEditor.resumed) {
                                            Intent intent = new Intent(AppUtils.context, AEditor.class);
                                            intent.putExtra(Intent.EXTRA_TEXT, link);
                                            AppUtils.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any clipboard exception turns watching off for the rest of this run.
                        Back.clipboard = null;
                    }
                }
            }

            // Only the idle or exit path stops the service here; a cancelled task returns without
            // stopping it.
            if (!Main.alive) {
                Back.this.stopSelf();
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            boolean isVisible = false;

            // The overlay is handled only when enabled in preferences and successfully inflated;
            // it is attached once.
            if (Pref.topWindow && Back.overlayView != null) {
                if (!Back.overlayAttached) {
                    Back.overlayAttached = true;
                    Back.windowManager.addView(Back.overlayView, Back.overlayParams);
                }

                if (!Back.overlayStyled) {
                    Back.overlayStyled = true;

                    // Each row gets the configured width and text style, and a bitmap one pixel
                    // tall that the FIT_XY image view stretches to overlayHeight.
                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                        topTexts[loopIndex].setWidth(Pref.overlayWidth);
                        topTexts[loopIndex].setTextSize(Pref.overlayTextSize);
                        topTexts[loopIndex].setTextColor(Pref.overlayTextColor);
                        barBitmaps[loopIndex] = Bitmap.createBitmap(Pref.overlayWidth, 1, Bitmap.Config.ARGB_8888); 
                        barCanvases[loopIndex] = new Canvas(barBitmaps[loopIndex]);
                        topBars[loopIndex].setMaxWidth(Pref.overlayWidth);
                        topBars[loopIndex].setMinimumWidth(Pref.overlayWidth);
                        topBars[loopIndex].setScaleType(ImageView.ScaleType.FIT_XY);
                        barPaint.setColor(Pref.overlayBarColor);
                        progressPaint.setColor(Pref.overlayProgressColor);
                    }

                    // Gravity combines the horizontal and vertical preferences; alpha is a
                    // percentage, so 80 gives 0.8.
                    overlayParams.gravity = (Pref.overlayHorizontal == 0) ? Gravity.LEFT : Gravity.RIGHT;
                    overlayParams.gravity |= (Pref.overlayVertical == 0) ? Gravity.TOP : Gravity.BOTTOM;
                    overlayParams.alpha = Pref.overlayAlpha / (float)100;
                    overlayParams.x = Pref.overlayX;
                    overlayParams.y = Pref.overlayY;
                    windowManager.updateViewLayout(overlayView, overlayParams);
                }

                // Up to three active items fill the rows in list order, and loopIndex ends as the
                // number of rows filled.
                loopIndex = 0;

                for (DownloadItem item : DownloadList.getActive()) {
                    if (barBitmaps[loopIndex] == null || barCanvases[loopIndex] == null) {
                        // The branch that hides the overlay can mark it styled without creating
                        // bitmaps. A missing bitmap therefore clears the flag so the next tick
                        // restyles and allocates them.
                        overlayStyled = false;
                        loopIndex = 0;
                        break;
                    }

                    text.setLength(0);
                    // Each row's bar is first painted fully in the background colour, which also
                    // clears the previous tick's progress.
                    barCanvases[loopIndex].drawRect(0, 0, Pref.overlayWidth - 1, 1, barPaint);

                    // Statistics and the progress fill are shown only for items in phase -1; other
                    // phases show only the file name.
                    if (item.phase == -1) {
                        if (Pref.overlayPercent && item.totalSize != 0) {
                            try { 
                                text.append(" ");
                                text.append(AppUtils.getPercent(item));
                                text.append("%");
                            } catch (Throwable e) {}
                        }
                        if (Pref.overlayDone) {
                            text.append(" ");
                            text.append(AppUtils.formatSize(item.queue.getDone()));
                        }
                        if (Pref.overlayTotal && item.totalSize != 0) {
                            // Done and total are joined as "done/total" when both are enabled;
                            // otherwise total gets its own leading space.
                            text.append(Pref.overlayDone ? "/" : " ");
                            text.append(AppUtils.formatSize(item.totalSize));
                        }
                        if (Pref.overlaySpeed) {
                            text.append(" ");
                            text.append(AppUtils.formatSpeed(item.speed));
                        }
                        if (Pref.overlayElapsed) {
                            text.append(" ");
                            text.append(AppUtils.formatTime(item.elapsed));
                        }
                        if (Pref.overlayRemaining && item.totalSize != 0) {
                            text.append(Pref.overlayElapsed ? "/" : " ");
                            text.append(AppUtils.formatTime(item.remaining));
                        }

                        if (item.totalSize != 0) {
                            // Progress width is (overlayWidth - 1) * downloaded / total; with
                            // width 201 and 50 of 200 bytes the fill is 50 pixels.
                            try { barCanvases[loopIndex].drawRect(0, 0, ((Pref.overlayWidth - 1) * item.downloadedBytes) / item.totalSize, 1, progressPaint); } catch (Throwable e) {}
                        }
                    }

                    topBars[loopIndex].setMinimumHeight(Pref.overlayHeight);
                    topBars[loopIndex].setMaxHeight(Pref.overlayHeight);
                    topBars[loopIndex].setImageBitmap(barBitmaps[loopIndex]);
                    topTexts[loopIndex].setHeight(Pref.overlayHeight);
                    text.append(" ");
                    text.append(item.fileName);
                    topTexts[loopIndex].setText(text); 

                    loopIndex++;

                    if (loopIndex == 3) {
                        break;
                    }
                }

                // The overlay shows only if at least one row was filled and Main is not resumed or
                // Main.drawerClosed is false.
                if (loopIndex != 0 && (!Main.resumed || !Main.drawerClosed) ) {
                    isVisible = true;
                }

                if (isVisible) {
                    // Unused rows are collapsed to zero height and cleared so rows from an earlier
                    // tick do not remain.
                    while (loopIndex != 3) {
                        topTexts[loopIndex].setText(null);
                        topTexts[loopIndex].setHeight(0); 
                        topBars[loopIndex].setMaxHeight(0);
                        topBars[loopIndex].setMinimumHeight(0);
                        topBars[loopIndex].setImageBitmap(null);
                        loopIndex++;
                    }
                }
                
                overlayView.setVisibility(isVisible ? View.VISIBLE : View.GONE);    

            } else if (!Back.overlayStyled && Back.overlayView != null) {
                // With the overlay disabled it is hidden once and flagged styled so this runs only
                // one time.
                Back.overlayStyled = true;
                Back.overlayView.setVisibility(View.GONE);
            }

            if (Pref.servFlag && Back.notificationBuilder != null) {
                currentItem = null;
                text.setLength(0);
                title = Back.appTitle.substring(0);
                // itemCount starts as the number of items in state 1 and drives the choice of
                // layout below.
                itemCount = DownloadList.countByState(1);

                // Status mode shows the time, statusInfo and statusExtra, and resets the rotation
                // to start over later.
                if (Pref.statusMode) {
                    lineStep = 5;
                    lineIndex = 0;
                    text.append(AppUtils.dateFormat.format(new Date()));
                    text.append("  |  ");
                    text.append(Pref.statusInfo);
                    text.append("  |  ");
                    text.append(Pref.statusExtra);
                } else if (Pref.noteFlag || itemCount == 0) {
                    lineStep = 5;
                    lineIndex = 0;
                    itemCount = 0;
                    activeCount = DownloadList.getItems(0, 7).size();
                    queuedCount = DownloadList.getItems(1, 7).size(); 

                    if (activeCount == 0 && queuedCount == 0) {
                        text.append(Back.runningText);
                    }

                    if (activeCount != 0) {
                        text.append(AppUtils.getString(R.string.s3021));
                        text.append(": ");
                        text.append(activeCount);
                    }

                    if (queuedCount != 0) {
                        if (activeCount != 0) {
                            text.append("  |  ");
                        }
                        text.append(AppUtils.getString(R.string.s3022));
                        text.append(": ");
                        text.append(queuedCount);
                    }

                } else {
                    // Each active item stays in the notification for 5 ticks (about 5 s), then
                    // lineIndex moves to the next one and wraps to 1 after itemCount (at most 5, as
                    // the search below). With 2 items the display shows item 1 for five ticks, then
                    // item 2 for five.
                    lineStep += 1;
                    if (lineStep > 5) {
                        lineStep = 1;
                        lineIndex++;
                    }
                    if (lineIndex > Math.min(itemCount, 5)) {
                        lineIndex = 1;
                    }
                    loopIndex = 0;

                    // Walks the active list counting positions up to 5; the item at lineIndex
                    // supplies the title, numbered like "2. name" when itemCount is not 1.
                    for (DownloadItem item : DownloadList.getActive()) {
                        loopIndex++;

                        if (loopIndex == lineIndex) {

                            currentItem = item;
                            title = item.fileName;
                            if (itemCount != 1) {
                                title = loopIndex + ". " + title;
                            }

                            if (item.phase == -1) {
                                if (item.waitingNet) {
                                    notificationBuilder.setProgress(0, 0, true);
                                    text.append(AppUtils.getString(R.string.s2511));
                                } else {

                                    if (item.totalSize == 0) {
                                        notificationBuilder.setProgress(0, 0, true);
                                    } else {
                                        // Progress is given in KiB to fit int; a 10485760-byte
                                        // file gives a maximum of 10240.
                                        notificationBuilder.setProgress((int)(currentItem.totalSize / 1024), (int)(currentItem.downloadedBytes / 1024), false);
                                    }

                                    if (Pref.notePercent && item.totalSize != 0) {
                                        try {
                                            text.append("  |  ");
                                            text.append(AppUtils.getPercent(item));
                                            text.append("%");
                                        } catch (Throwable e) {}
                                    }
                                    if (Pref.noteDone) {
                                        try {
                                            text.append("  |  ");
                                            text.append(AppUtils.formatSize(item.queue.getDone()));
                                        } catch(Throwable e){}
                                    }
                                    if (Pref.noteTotal && item.totalSize != 0) {
                                        try {
                                            text.append(Pref.noteDone ? "/" : "  |  ");
                                            text.append(AppUtils.formatSize(item.totalSize));
                                        } catch(Throwable e){}
                                    }
                                    if (Pref.noteSpeed) {
                                        try {
                                            text.append("  |  ");
                                            text.append(AppUtils.formatSpeed(item.speed));
                                        } catch(Throwable e){}
                                    }
                                    if (Pref.noteElapsed) {
                                        try {
                                            text.append("  |  ");
                                            text.append(AppUtils.formatTime(item.elapsed));
                                        } catch(Throwable e){}
                                    }
                                    if (Pref.noteRemaining && item.totalSize != 0) {
                                        try {
                                            text.append(Pref.noteElapsed ? "/" : "  |  ");
                                            text.append(AppUtils.formatTime(item.remaining));
                                        } catch(Throwable e){}
                                    }
                                    // Every field above starts with the five-character separator "
                                    // |  ", so the first one is removed: "  |  42%  |  1 MB/s"
                                    // becomes "42%  |  1 MB/s". With no fields the builder is
                                    // empty and delete does nothing.
                                    text.delete(0, 5);
                                }
                            } else if (item.phase == 10) {
                                notificationBuilder.setProgress(0, 0, true);
                                text.append(AppUtils.getString(item.waitingNet ? R.string.s2511 : R.string.s2496));
                            } else if (item.phase == 11) {
                                notificationBuilder.setProgress(0, 0, true);
                                text.append(AppUtils.getString(R.string.down8));
                            } else if (item.phase == 18) {
                                notificationBuilder.setProgress(0, 0, true);
                                text.append(AppUtils.getString(R.string.s3433));
                                text.append(" ");
                                text.append(item.countdown);
                                text.append(" ");
                                text.append(AppUtils.getString(R.string.setb4));
                            }
                            break;
                        } // loop all until reach target

                        if (loopIndex == 5) {
                            break; // look at no more than 5 items
                        } 
                    }
                }

                // Before N the title, text and itemCount go in the standard fields; from N the
                // text is the title and the item title is a subtext only when it differs from the
                // app name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notificationBuilder.setContentTitle(title).setContentText(text).setNumber(itemCount);
                } else {
                    notificationBuilder.setSubText(title.compareTo(Back.appTitle) == 0 ? null : title).setContentTitle(text);
                }

                // Layouts without a per-item line clear the progress bar by setting max 0 and not
                // indeterminate.
                if (itemCount == 0 || Pref.noteFlag || Pref.statusMode) {
                    notificationBuilder.setProgress(0, 0, false);
                }

                // The notification is posted only while the service is running, so a tick after
                // onDestroy does not bring it back.
                if (Back.serviceRunning) {
                    try {
                        AppUtils.initNotifier();
                        AppUtils.notificationManager.notify(AppUtils.notificationId, notificationBuilder.build());
                    } catch (Throwable e) {}
                }
            }
        }
    }
}

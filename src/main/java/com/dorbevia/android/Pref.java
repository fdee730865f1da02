package com.dorbevia.android;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.dorbevia.android.store.DownloadList;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings screen (res/xml/prefs.xml) and the settings every file reads. All of them live in
 * the one default preferences file that AppUtils.prefs() returns; the drawers of Main and Web, APath
 * and the crash report builder write the same keys. Keys shown on the screen take their defaults
 * from prefs.xml (setDefaultValues); numbers are stored as text, as the screen edits them.
 */
public class Pref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static SharedPreferences prefs;
    public static int settingsApplied = 0;

    // 0 = light, 1 = black
    public static int theme;
    public static int displayWidth;
    public static boolean fullLayout, showFab, singleList, useListOne;
    // ARGB colours
    public static int titleColor, infoColor, barColor, doneColor, cardColor, listBackground, textColor, accentColor;
    public static boolean menuSearch, menuAdd, menuList, menuWeb, menuPref, menuExit;

    // per-download notifications, and the service notification
    public static boolean noteFlag, noteMess, showPercent, showDone, showTotal, showSpeed, showElapsed, showEta;
    // both set: no per-download notifications (no key: nothing sets them)
    public static boolean showInBar, showInTray;
    public static boolean servFlag, noteComm, statusMode, notePercent, noteDone, noteTotal, noteSpeed, noteElapsed, noteRemaining;
    // idle minutes before the service stops, 0 = never
    public static int servStop;
    // the status line's texts, kept by Deep
    public static String statusInfo = "", statusExtra = "";

    // overlay window
    public static boolean topWindow, overlayPercent, overlayDone, overlayTotal, overlaySpeed, overlayElapsed, overlayRemaining;
    public static int overlayWidth, overlayHeight, overlayTextSize, overlayAlpha, overlayX, overlayY, overlayHorizontal, overlayVertical;
    public static int overlayTextColor, overlayBarColor, overlayProgressColor;

    public static boolean vibrFlag, vibrFull, vibrError, vibrAdd, sondFlag, sondFull, sondError, sondAdd;

    public static boolean wifiFlag, warnNoNet, wifiOff, mobileOff, closeOnDone, scheduleFlag;
    // "HH:MM" at which the schedule starts the downloads
    public static String scheduleTime = "";

    public static boolean downNext, downRestart, preallocate, smoothSpeed, openAfter, renameFiles, htmlCheck;
    // Back's start flag, and Main's watch of the storage state (no settings)
    public static boolean forceRestore, storageWatch = true;

    public static String downloadDir = AppUtils.defaultDir, rememberedPath = "";
    public static boolean catsFlag, rememberPath;

    public static boolean quickAdd, editAuto, autoInfo, watchClipboard;
    public static String customUserAgent = "";
    public static boolean browserTabs, browserDesktop, browserImages, browserJavaScript, browserFind, browserHistory;

    // one-time hints (ANote), saved by save()
    public static boolean showNote2253 = true, showNote2256 = true, showNote2691 = true, showNote2783 = true,
            showNote3601 = true, showNote4130 = true, showNote5122 = true;

    // MIME type -> extension; lookups go to the platform's table.
    public static final Map<String, String> mimeTypes = new HashMap<String, String>() {
        @Override
        public String get(Object type) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType((String)type);
        }
    };

    /** What setTheme and setContentView need. */
    public static void loadLayoutPrefs() {
        SharedPreferences file = AppUtils.prefs();
        theme = file.getBoolean("THEME_BLACK", false) ? 1 : 0;
        fullLayout = file.getBoolean("FULL_LAYOUT", false);
        // A finished item shows on the first list only in single-list mode. Read here, so that
        // Main's restart after the drawer's list switch brings useListOne along.
        useListOne = singleList = file.getBoolean("LIST_FLAG", false);
        displayWidth = AppUtils.context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void load() {
        try {
            PreferenceManager.setDefaultValues(AppUtils.context, R.xml.prefs, false);
        } catch (Throwable e) {}
        prefs = AppUtils.prefs();
        loadLayoutPrefs();
        boolean light = theme == 0;

        showFab = on("SHOW_FAB");
        titleColor = color("COLR_TITLE", light ? Color.BLACK : Color.WHITE);
        infoColor = color("COLR_INFO", Color.GRAY);
        barColor = color("COLR_BAR", light ? 0xFFDDDDDD : 0xFF333333);
        doneColor = color("COLR_DONE", 0xFF66AA11);
        cardColor = color("COLR_CARD", 0xFFFF9900);
        listBackground = color("COLR_LIST", light ? Color.WHITE : Color.BLACK);
        textColor = color("COLR_TEXT", light ? Color.BLACK : Color.WHITE);
        accentColor = color("COLR_ACCENT", 0xFF66AA11);
        menuSearch = on("MENU_SEARCH");
        menuAdd = on("MENU_ADD");
        menuList = on("MENU_LIST");
        menuWeb = on("MENU_WEB");
        menuPref = on("MENU_PREF");
        menuExit = on("MENU_EXIT");

        noteFlag = prefs.getBoolean("NOTE_FLAG", true);
        noteMess = prefs.getBoolean("NOTE_MESS", true);
        showPercent = on("SHOW_PERCENT");
        showDone = on("SHOW_DONE");
        showTotal = on("SHOW_TOTAL");
        showSpeed = on("SHOW_SPEED");
        showElapsed = on("SHOW_ELAPSED");
        showEta = on("SHOW_ETA");
        servFlag = on("SERV_FLAG");
        servStop = number("SERV_STOP_2", 0, 0, 100000);
        noteComm = on("NOTE_COMM");
        statusMode = on("STAT_MODE");
        notePercent = on("NOTE_PERCENT");
        noteDone = on("NOTE_DONE");
        noteTotal = on("NOTE_TOTAL");
        noteSpeed = on("NOTE_SPEED");
        noteElapsed = on("NOTE_ELAPSED");
        noteRemaining = on("NOTE_REMAIN");

        topWindow = prefs.getBoolean("TOPW_FLAG", false);
        overlayWidth = number("OVER_WIDTH", 240, 1, 10000);
        overlayHeight = number("OVER_HEIGHT", 40, 1, 10000);
        overlayTextSize = number("OVER_TEXT", 12, 1, 100);
        overlayAlpha = number("OVER_ALPHA", 80, 0, 100);
        overlayX = number("OVER_X", 0, 0, 10000);
        overlayY = number("OVER_Y", 0, 0, 10000);
        overlayHorizontal = on("OVER_RIGHT") ? 1 : 0;
        overlayVertical = on("OVER_BOTTOM") ? 1 : 0;
        overlayTextColor = color("OVER_COLR_TEXT", Color.WHITE);
        overlayBarColor = color("OVER_COLR_BAR", 0xFF333333);
        overlayProgressColor = color("OVER_COLR_DONE", 0xFF66AA11);
        overlayPercent = on("OVER_PERCENT");
        overlayDone = on("OVER_DONE");
        overlayTotal = on("OVER_TOTAL");
        overlaySpeed = on("OVER_SPEED");
        overlayElapsed = on("OVER_ELAPSED");
        overlayRemaining = on("OVER_REMAIN");

        vibrFlag = prefs.getBoolean("VIBR_FLAG", false);
        vibrFull = on("VIBR_FULL");
        vibrError = on("VIBR_ERROR");
        vibrAdd = on("VIBR_ADD");
        sondFlag = prefs.getBoolean("SOND_FLAG", false);
        sondFull = on("SOND_FULL");
        sondError = on("SOND_ERROR");
        sondAdd = on("SOND_ADD");

        wifiFlag = prefs.getBoolean("WIFI_FLAG", false);
        warnNoNet = on("WARN_NONET");
        wifiOff = on("WIFI_OFF");
        mobileOff = on("MOBI_OFF");
        closeOnDone = on("EXIT_DONE");
        scheduleFlag = prefs.getBoolean("SCHD_FLAG", false);
        scheduleTime = prefs.getString("SCHD_TIME", "02:00");

        downNext = prefs.getBoolean("DOWN_NEXT3", true);
        downRestart = prefs.getBoolean("DOWN_RESTART", true);
        preallocate = on("PREALLOC");
        smoothSpeed = on("SMOOTH");
        openAfter = on("OPEN_AFTER");
        renameFiles = on("RENAME");
        htmlCheck = on("HTML_CHECK");

        downloadDir = prefs.getString("DOWN_DIRS", "");
        if (downloadDir.length() == 0) {
            downloadDir = AppUtils.defaultDir;
        }
        catsFlag = prefs.getBoolean("CATS_FLAG", false);
        rememberPath = prefs.getBoolean("REME_FLAG", false);
        rememberedPath = prefs.getString("REME_PATH", "");

        quickAdd = on("QUICK_ADD");
        editAuto = on("EDIT_AUTO");
        autoInfo = on("AUTO_INFO");
        watchClipboard = on("CLIP_WATCH");
        customUserAgent = prefs.getString("USER_AGENT", "").trim();
        browserTabs = prefs.getBoolean("BROW_TABS", true);
        browserDesktop = prefs.getBoolean("BROW_DESK", false);
        browserImages = prefs.getBoolean("BROW_IMAG", true);
        browserJavaScript = prefs.getBoolean("BROW_JAVA", true);
        browserFind = prefs.getBoolean("BROW_FIND", true);
        browserHistory = prefs.getBoolean("BROW_HIST", true);

        showNote2253 = prefs.getBoolean("NOTE_2253", true);
        showNote2256 = prefs.getBoolean("NOTE_2256", true);
        showNote2691 = prefs.getBoolean("NOTE_2691", true);
        showNote2783 = prefs.getBoolean("NOTE_2783", true);
        showNote3601 = prefs.getBoolean("NOTE_3601", true);
        showNote4130 = prefs.getBoolean("NOTE_4130", true);
        showNote5122 = prefs.getBoolean("NOTE_5122", true);
    }

    /** Everything is read; AppUtils.hasSettings then answers true. */
    public static void applySettings() {
        load();
        settingsApplied = 1;
    }

    public static void save() {
        AppUtils.editor().putBoolean("NOTE_2253", showNote2253).putBoolean("NOTE_2256", showNote2256)
                .putBoolean("NOTE_2691", showNote2691).putBoolean("NOTE_2783", showNote2783)
                .putBoolean("NOTE_3601", showNote3601).putBoolean("NOTE_4130", showNote4130)
                .putBoolean("NOTE_5122", showNote5122).commit();
    }

    // Read from the file on each call, so the drawer's seek bars, the screen and the crash report
    // builder all see one value.
    public static int getLoadCount() {
        return number("LOAD_COUNT", 2, 1, 3);
    }

    public static void setLoadCount(int count) {
        put("LOAD_COUNT", count);
    }

    public static int getThreadCount() {
        return number("THRD_COUNT", 4, 1, 9);
    }

    public static void setThreadCount(int count) {
        put("THRD_COUNT", count);
    }

    /** 16..961 KB/s, 961 = no limit. */
    public static int getSpeed() {
        return number("SPEED", 961, 16, 961);
    }

    public static void setSpeed(int speed) {
        put("SPEED", speed);
    }

    /** Seconds. */
    public static int getTimeout() {
        return number("TIMEOUT", 20, 1, 600);
    }

    /** Attempts before a part fails, 0 = no limit. */
    public static int getErrorCount() {
        return number("ERROR_COUNT", 30, 0, 100000);
    }

    /** KB. */
    public static int getMinSize() {
        return number("MIN_SIZE", 256, 1, 1048576);
    }

    public static int getAlgorithm() {
        return number("ALGORITHM", 0, 0, 1);
    }

    public static void setAlgorithm(int algorithm) {
        put("ALGORITHM", algorithm);
    }

    /** SAF tree of the card folder, "" for none. */
    public static String getCardPath() {
        return AppUtils.prefs().getString("CARD_PATH", "");
    }

    public static void setCardPath(String treeUri) {
        AppUtils.editor().putString("CARD_PATH", treeUri).commit();
    }

    public static int getRateCount() {
        return number("RATE_COUNT", 0, 0, 9);
    }

    public static void setRateCount(int count) {
        put("RATE_COUNT", count);
    }

    public static int getRateAds() {
        return number("RATE_ADS", 0, 0, 9);
    }

    public static void setRateAds(int level) {
        put("RATE_ADS", level);
    }

    public static int getFailAdCount() {
        return number("FAIL_ADS", 0, 0, Integer.MAX_VALUE);
    }

    public static void setFailAdCount(int count) {
        put("FAIL_ADS", count);
    }

    public static int getFullAdCount() {
        return number("FULL_ADS", 0, 0, Integer.MAX_VALUE);
    }

    public static void setFullAdCount(int count) {
        put("FULL_ADS", count);
    }

    /** The stars of the rate dialog. */
    public static void setMainAppTime(float rating) {
        AppUtils.editor().putFloat("RATE_STARS", rating).commit();
    }

    /** Main starts no ad network once more than 2 ad failures are counted. */
    public static void disableAds() {
        if (getFailAdCount() < 3) {
            setFailAdCount(3);
        }
    }

    private static boolean on(String key) {
        return prefs.getBoolean(key, false);
    }

    /** Text or int (the crash report builder writes SERV_STOP_2 as an int); def when unreadable. */
    private static int number(String key, int def, int min, int max) {
        try {
            def = Integer.parseInt(String.valueOf(AppUtils.prefs().getAll().get(key)).trim());
        } catch (Throwable e) {}
        return Math.max(min, Math.min(max, def));
    }

    private static void put(String key, int value) {
        AppUtils.editor().putString(key, String.valueOf(value)).commit();
    }

    /** "#RRGGBB" or "#AARRGGBB"; empty or unreadable gives the theme's colour. */
    private static int color(String key, int def) {
        try {
            return Color.parseColor(prefs.getString(key, "").trim());
        } catch (Throwable e) {
            return def;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init(getApplicationContext());
        setTheme(AppUtils.getThemeId());
        super.onCreate(savedInstanceState);
        // The crash report builder stores the idle stop as an int; the screen edits it as text.
        Object idleStop = AppUtils.prefs().getAll().get("SERV_STOP_2");
        if (idleStop instanceof Integer) {
            AppUtils.editor().putString("SERV_STOP_2", idleStop.toString()).commit();
        }
        addPreferencesFromResource(R.xml.prefs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /** A value changed on the screen reaches the fields at once, with the drawer's side effects. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        load();
        if (key == null) {
            return;
        }
        if (key.startsWith("OVER")) {
            Back.overlayStyled = false;
        } else if (key.equals("LOAD_COUNT")) {
            DownloadList.applyLoadCount();
        } else if (key.equals("SCHD_TIME") && scheduleFlag) {
            AppUtils.startSchedule();
        }
    }
}

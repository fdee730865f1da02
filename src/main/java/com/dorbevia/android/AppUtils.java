package com.dorbevia.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.dorbevia.android.store.Credential;
import com.dorbevia.android.store.CredentialStore;
import com.dorbevia.android.store.DownloadItem;

import java.io.File;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers every screen, the service and the download threads share: the application
 * context, the settings file, formatting, URL and file-name rules, messages and notifications.
 */
public class AppUtils {

    public static Context context;

    public static String userAgent = null;
    // [0] is the fallback when no WebView agent can be read and [2] the desktop agent. The order
    // matches userAgentTitles; title 0 stands for the WebView agent and title 6 for the custom one.
    public static String[] userAgents = {
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
            "Mozilla/5.0 (Android 14; Mobile; rv:125.0) Gecko/125.0 Firefox/125.0",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (iPad; CPU OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:125.0) Gecko/20100101 Firefox/125.0",
            "" };
    public static String[] userAgentTitles = { "Default", "Android Firefox", "Desktop Chrome", "iPhone", "iPad", "Desktop Firefox", "Custom" };

    public static final String defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    public static String appDir = "";

    public static final int notificationId = 99999;
    public static NotificationManager notificationManager;
    public static PendingIntent contentIntent;

    public static final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    // Inserted before the extension to make a file name unique.
    public static final DateFormat stampFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US);

    // Query keys whose value names the file, e.g. "...?filename=a.zip&x=1".
    public static final String[] namePrefixes = { "filename=", "file=", "name=", "title=" };

    // Category folders and extensions, indexed by file category (0 = other).
    private static final String[] categoryNames = { "Other", "Archives", "Programs", "Video", "Music", "Images", "Documents" };
    private static final String[] categoryTypes = { "",
            " zip rar 7z tar gz tgz bz2 xz ",
            " apk xapk exe msi dmg deb rpm jar ",
            " mp4 mkv avi mov wmv flv webm 3gp m4v mpg mpeg ts ",
            " mp3 m4a aac ogg wav flac wma opus amr mid ",
            " jpg jpeg png gif bmp webp svg ico tif tiff heic ",
            " txt pdf doc docx xls xlsx ppt pptx odt ods rtf csv epub htm html xml json " };
    // Sites whose downloads are refused and where the media grabber stays off: their terms forbid
    // downloading their videos.
    private static final String[] blockedDomains = { "youtube.com", "youtu.be", "googlevideo.com" };

    static final String scheduleAction = "com.dv.get.ACTION_SERVICE_SCHD";

    public static void init(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        if (Pref.settingsApplied == 0) {
            Pref.applySettings();
        }
    }

    public static boolean hasSettings(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        return Pref.settingsApplied != 0;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor editor() {
        return prefs().edit();
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static int getThemeId() {
        return Pref.theme == 0 ? R.style.ThemeLight : R.style.ThemeBlack;
    }

    public static int dialogBackground() {
        return Pref.theme == 0 ? R.color.light_drawer : R.color.black_drawer;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }

    /** From any thread: the app context needs a new task to start an activity. */
    public static void startActivity(Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {}
    }

    public static void openLink(int resId) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(resId))));
    }

    /** Download messages; the drawer's message switch (Pref.noteMess) turns them off. */
    public static void showMessage(String text) {
        if (Pref.noteMess) {
            showToast(text);
        }
    }

    public static void showMessage(int resId) {
        showMessage(getString(resId));
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /** Callers run on worker threads too, so the toast is posted to the main thread. */
    public static void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void vibrate(boolean event) {
        if (Pref.vibrFlag && event) try {
            ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
        } catch (Throwable e) {}
    }

    public static void playSound(boolean event) {
        if (Pref.sondFlag && event) try {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        } catch (Throwable e) {}
    }

    /** A connected network; with Pref.wifiFlag only Wi-Fi counts, so downloads wait without it. */
    public static boolean isOnline() {
        try {
            NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected() && (!Pref.wifiFlag || info.getType() == ConnectivityManager.TYPE_WIFI);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setWifiEnabled(boolean enabled) {
        try {
            ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        } catch (Throwable e) {}
    }

    /** No app may switch mobile data itself: the system's mobile network settings are opened. */
    public static void setMobileData(boolean enabled) {
        startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
    }

    public static void initNotifier() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Main.class), 0);
        }
    }

    /** The service stops and Deep with it: the status line it kept would go stale. */
    public static void cleanup(boolean statusLine) {
        if (statusLine) {
            Pref.statusInfo = "";
            Pref.statusExtra = "";
        }
    }

    // A started service means the app runs again (an exit or idle stop cleared Main.alive). The
    // schedule alarm reaches Deep through the manifest, so it stays armed while the service is
    // down; only the drawer switch and the exit dialog turn it off.
    public static void onServiceStart() {
        Main.alive = true;
        if (Pref.scheduleFlag) {
            startSchedule();
        }
    }

    public static void onServiceStop() {
    }

    /** Arms the alarm for the next Pref.scheduleTime ("HH:MM", default 02:00). */
    public static void startSchedule() {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 2);
        at.set(Calendar.MINUTE, 0);
        try {
            String[] time = Pref.scheduleTime.split(":");
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
            at.set(Calendar.MINUTE, time.length > 1 ? Integer.parseInt(time[1].trim()) : 0);
        } catch (Throwable e) {}
        at.set(Calendar.SECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DATE, 1);
        }
        try {
            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), scheduleIntent());
        } catch (Throwable e) {}
    }

    public static void stopSchedule() {
        try {
            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(scheduleIntent());
        } catch (Throwable e) {}
    }

    private static PendingIntent scheduleIntent() {
        return PendingIntent.getBroadcast(context, 21, new Intent(context, Deep.class).setAction(scheduleAction),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Media store update: a gone path drops out of it, an existing file is added. */
    public static void scanFile(DownloadItem item, boolean exists) {
        try {
            MediaScannerConnection.scanFile(context, new String[] { item.path }, null, null);
        } catch (Throwable e) {}
    }

    public static boolean storageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean defaultDirAvailable() {
        File dir = new File(defaultDir);
        return storageReady() && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The app's own download folder on external storage; appDir is "" when there is none. */
    public static boolean hasAppDir() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        appDir = dir == null ? "" : dir.getPath();
        return appDir.length() != 0;
    }

    /** A removable card is written through a document tree the user grants (APath, code 21). */
    public static boolean needsTreePermission() {
        int volumes = 0;
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) volumes++;
        }
        return volumes > 1;
    }

    public static void requestTreePermission(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 21);
        } catch (Throwable e) {}
    }

    /** Free bytes on the volume that holds path (the file itself may not exist yet). */
    public static long freeSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    /** "1.2 MB", "12 MB", "512 B". */
    public static String formatSize(long bytes) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat(value < 10 ? "0.#" : "0").format(value) + " " + units[unit];
    }

    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond) + "/s";
    }

    /** The speed setting 16..961 (961 = no limit) is a limit in KB/s. */
    public static int getSpeedLimitBytes(int setting) {
        return setting >= 961 ? Integer.MAX_VALUE : Math.max(16, setting) * 1024;
    }

    public static String formatLimit(int setting) {
        return setting >= 961 ? "MAX" : formatSpeed(getSpeedLimitBytes(setting));
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(long ms) {
        long s = Math.max(0, ms / 1000);
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static int getPercent(DownloadItem item) {
        return (int)(item.downloadedBytes * 100 / item.totalSize);
    }

    /** http(s) links, and bare addresses such as "example.com/a"; plain words are not. */
    public static boolean isUrl(String text) {
        text = text.trim();
        return text.matches("(?i)https?://\\S+") || text.matches("(?i)[a-z0-9.-]+\\.[a-z]{2,}(:\\d+)?([/?#]\\S*)?");
    }

    /** 0 for anything that is not an http(s) link. */
    public static int getLinkType(String url) {
        return url.matches("(?i)https?://\\S+") ? 1 : 0;
    }

    public static boolean isAbsoluteUrl(String url) {
        return getLinkType(url) != 0;
    }

    /** The first link in a shared or copied text, else the text itself. */
    public static String cleanUrl(String text) {
        Matcher link = Pattern.compile("(?i)https?://\\S+").matcher(text);
        return link.find() ? link.group() : text.trim();
    }

    /** Percent-decoding that keeps "+" and a "%" that starts no escape. */
    public static String decodeText(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
        } catch (Throwable e) {
            return text;
        }
    }

    /** The host of a URL, lower-case; also a cache file name, so never empty and without "/". */
    public static String getDomain(String url) {
        String host = url.trim();
        int scheme = host.indexOf("://");
        if (scheme != -1) {
            host = host.substring(scheme + 3);
        }
        host = host.split("[/?#]", 2)[0];
        host = host.substring(host.lastIndexOf('@') + 1).replaceAll(":\\d*$", "").toLowerCase(Locale.US);
        return host.length() == 0 ? "_" : host;
    }

    /** The last path segment without query, decoded and made a legal file name; "" for none. */
    public static String getNameFromUrl(String url) {
        String name = url.split("[?#]", 2)[0];
        int scheme = name.indexOf("://");
        if (scheme != -1) {
            name = name.substring(scheme + 3);
            name = name.indexOf('/') == -1 ? "" : name;
        }
        return sanitizeName(decodeText(name.substring(name.lastIndexOf('/') + 1)));
    }

    public static String sanitizeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /** A name is taken from a URL or query when it has a known file type. */
    public static boolean isValidName(String name) {
        return findExtension(getNameFromUrl(name)) != 0;
    }

    public static String uniqueName(String name) {
        int dot = name.lastIndexOf('.');
        String stamp = stampFormat.format(new Date());
        return dot > 0 ? name.substring(0, dot) + stamp + name.substring(dot) : name + stamp;
    }

    /** File category 1..6 of the name's extension, 0 for other or none. */
    public static int findExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            String extension = " " + name.substring(dot + 1).toLowerCase(Locale.US) + " ";
            for (int category = 1; category < categoryTypes.length; category++) {
                if (categoryTypes[category].contains(extension)) return category;
            }
        }
        return 0;
    }

    /** dir, followed by sep and the category folder when useCat. */
    public static String joinCategory(boolean useCat, String dir, int category, String sep) {
        return useCat ? dir + sep + categoryNames[category] : dir;
    }

    /** Drops the file name from fullPath, and the category folder too when useCat. */
    public static String applyCategory(boolean useCat, String fullPath) {
        String dir = fullPath.substring(0, Math.max(0, fullPath.lastIndexOf('/')));
        return useCat ? dir.substring(0, Math.max(0, dir.lastIndexOf('/'))) : dir;
    }

    public static String getUserAgent() {
        if (Pref.customUserAgent.length() != 0) return Pref.customUserAgent;
        return userAgent != null ? userAgent : userAgents[0];
    }

    public static boolean isSkippedDomain(String domain) {
        for (String blocked : blockedDomains) {
            if (domain.equals(blocked) || domain.endsWith("." + blocked)) return true;
        }
        return false;
    }

    public static boolean isBlockedHost(String host) {
        return isSkippedDomain(getDomain(host));
    }

    /** A site the user saved a login for: its HTML replies and 4xx answers mean access. */
    public static boolean isProtectedHost(String host) {
        Credential site = CredentialStore.find(getDomain(host));
        return site != null && site.login.length() != 0;
    }

    /** An attachment header marks a file even when the reply says text/html. */
    public static boolean hasBlockedHeaders(ArrayList<String> headerTokens) {
        return headerTokens.contains("content-disposition:");
    }
}

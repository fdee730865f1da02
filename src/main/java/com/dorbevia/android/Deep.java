package com.dorbevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dorbevia.android.store.DownloadList;

/**
 * Registered by Back while it runs, and in the manifest for the schedule alarm
 * (AppUtils.startSchedule), which starts the downloads (and with them the service) and is armed
 * again for the next day. The battery state fills the status line of the
 * service notification (Pref.statusMode). A Wi-Fi change needs nothing here: with Pref.wifiFlag,
 * AppUtils.isOnline() counts only Wi-Fi, and the downloads wait or go on by it.
 */
public class Deep extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (action.equals(AppUtils.scheduleAction)) {
            if (Pref.scheduleFlag) {
                DownloadList.resumeAll();
                AppUtils.startSchedule();
            }
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            Pref.statusInfo = 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / Math.max(1, scale) + "%";
            Pref.statusExtra = AppUtils.getString(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? R.string.stat_plugged : R.string.stat_battery);
        }
    }
}

/*
 * Reads the current battery charge on each broadcast and tells VideoUploadService either to start
 * uploading or that the battery is low.
 */
package com.ixrinor.pro.videouploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixrinor.pro.utils.Utils;

public class BatteryLevelReceiver extends BroadcastReceiver{
    public BatteryLevelReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("onReceive", this);

        // Passing a null receiver registers nothing; the call only returns the last sticky battery
        // intent, or null if there is none.
        Intent mIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (mIntent != null) {
            int level = mIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = mIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Casting scale to float keeps the fraction, so a level of 57 on a scale of 100 gives
            // 57.0.
            float batteryPct = level * 100 / (float) scale;       //battery level in percents
            Intent thisintent = new Intent(context, VideoUploadService.class);
            // A charge of exactly 14 percent or less counts as low.
            if (batteryPct > 14) {
                thisintent.setAction("START_UPLOADING");
            } else {
                thisintent.setAction("BATTERY_LOW");
            }
            context.startService(thisintent);
        }
    }
}

/*
 * Reads the current battery charge whenever a battery-changed broadcast arrives and logs it, and
 * posts a low-battery-for-recording event on the application event bus once the charge falls to 5
 * percent or less.
 */
package com.ixrinor.pro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.utils.Utils;

public class BatteryLevelChangedReceiver extends BroadcastReceiver {

    private static final float MIN_BATTERY_RECORDING_LEVEL_PCT = 0.05f;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver subscribes nothing and only returns the sticky battery
            // status intent, which is null when the system has none.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus == null) {
                return;
            }
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // For example level 4 of scale 100 gives 0.04, which posts the event. If both extras
            // are missing, -1 / -1 gives 1.0, which does not.
            float batteryPct = level / (float) scale;

            if (batteryPct <= MIN_BATTERY_RECORDING_LEVEL_PCT) {
                MyApplication.postEventBus(new Events.LowBatteryLevelForRecording());
            }

            Utils.log("current battery level: " + batteryPct, this);
        }
    }
}

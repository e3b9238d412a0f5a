/*
 * Reports whether the device is charging from AC or USB by reading the sticky battery-status
 * broadcast.
 */
package com.ixrinor.pro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerUtil {

    public static boolean isConnected(Context context){
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent,
        // without subscribing.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = 0;
        if (intent != null) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        // A missing intent, an absent extra (-1) or any other plug type all give false.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }
}

/*
 * Turns Wi-Fi state broadcasts into commands for VideoUploadService. An enabled state sends a
 * start action and a disabled state sends a stop action. Nothing is sent while
 * VideoUploadService.isUploading is true.
 */
package com.ixrinor.pro.videouploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || VideoUploadService.isUploading)
            return;
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Log.e("WifiBroadCast", "Handled!");
            Intent uploaderIntent = new Intent(context, VideoUploadService.class);
            // Other states, such as enabling, disabling or unknown, leave the intent without an
            // action, but it is still passed to startService.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                case WifiManager.WIFI_STATE_DISABLED:
                    uploaderIntent.setAction("STOP_UPLOADING");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    uploaderIntent.setAction("START_UPLOADING");
                    break;
            }
            // Any exception from startService is swallowed, so the receiver returns normally.
            try {
                context.startService(uploaderIntent);
            } catch (Exception ignore) {
            }
        }
    }
}

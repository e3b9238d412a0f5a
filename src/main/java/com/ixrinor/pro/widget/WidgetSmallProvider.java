/*
 * Smaller home-screen widget with a single record button that toggles between start and stop.
 * onUpdate picks the button image and the click action from the static CORService.isStatusRecord
 * flag and wires a broadcast back to this class. onReceive turns that broadcast into a command for
 * runCommand, where START opens OrientationActivity and STOP sends a stop extra to a running
 * CORService.
 */
package com.ixrinor.pro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixrinor.pro.R;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.utils.Utils;

public class WidgetSmallProvider extends AppWidgetProvider {

    /**
     * These have the same text as WidgetProvider's record actions; the explicit component in each
     * click intent keeps the two providers apart.
     */
    public static String
            ACTION_REC_START = "CORWidgetActionStart",
            ACTION_REC_STOP = "CORWidgetActionStop";

    private void log(String s) {
    }

    /**
     * Only the two record commands exist here, with no report or open-app path.
     */
    private enum action {
        START,
        STOP
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        log("::onUpdate");

        RemoteViews remoteViews;
        Intent buttonIntent;

        for (int widgetId : appWidgetIds) {
            // A new RemoteViews replaces the widget's whole view state, so both the image and the
            // click intent are set on every pass.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small_layout);
            buttonIntent = new Intent(context, WidgetSmallProvider.class);

            // While recording, the button shows btn_record_normal and a click stops; when idle it
            // shows btn_record and a click starts.
            if (CORService.isStatusRecord) {
                remoteViews.setInt(R.id.buttonWidgetRecord, "setImageResource", R.drawable.btn_record_normal);
                buttonIntent.setAction(ACTION_REC_STOP);
            } else {
                remoteViews.setInt(R.id.buttonWidgetRecord, "setImageResource", R.drawable.btn_record);
                buttonIntent.setAction(ACTION_REC_START);
            }

            // Request code 0 with flags 0 returns any existing PendingIntent for an equal intent;
            // the action is part of that match, so the start and stop clicks stay distinct.
            remoteViews.setOnClickPendingIntent(R.id.buttonWidgetRecord, PendingIntent.getBroadcast(context, 0, buttonIntent, 0));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

            log("update widget: " + widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String receivedAction = intent.getAction();
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // With no manager the broadcast is dropped, including the super call at the end.
        if (mgr == null)
            return;
        final ComponentName cn = new ComponentName(context, WidgetSmallProvider.class);
        final int[] appWidgetIds = mgr.getAppWidgetIds(cn);

        if (ACTION_REC_START.equals(receivedAction)) {
            log("run command: start");
            runCommand(context, action.START);
        } else if (ACTION_REC_STOP.equals(receivedAction)) {
            log("run command: stop");
            runCommand(context, action.STOP);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(receivedAction)) {
            onUpdate(context, mgr, appWidgetIds);
        }
        // Forwarded so the base class still dispatches the other widget lifecycle broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("::onEnabled");

        // The platform calls onEnabled when the first instance is placed, and every id of this
        // provider is then rebuilt.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (mgr != null) {
            ComponentName cn = new ComponentName(context, WidgetSmallProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            onUpdate(context, mgr, ids);
        }
    }

    private void runCommand(Context context, action act) {
        log("orientation: " + context.getResources().getConfiguration().orientation);
        switch (act) {
            case START:
                // The receiver context is not an activity, so OrientationActivity must start as a
                // new task.
                Intent startIntent = new Intent(context, OrientationActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
                break;
            case STOP:
                // Only send stop while the service runs, since startService would create the
                // service if it is not running. A start failure is kept inside the receiver.
                if (!Utils.isServiceRunning(context, CORService.class))
                    break;
                Intent stopIntent = new Intent(context, CORService.class);
                stopIntent.putExtra("stop", true);
                try {
                    context.startService(stopIntent);
                } catch (IllegalStateException | SecurityException e) {
                    log("stop failed: " + e);
                }
                break;
            default:
                break;
        }
    }
}

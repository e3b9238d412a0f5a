/*
 * Home-screen widget that shows a record button, an app logo and a report button, and turns their
 * clicks into commands. onUpdate builds the layout for each widget id, taking the record button's
 * label, background and click action from the static CORService.isStatusRecord flag, and attaches
 * broadcasts that come back to this same class. onReceive maps each custom action string to a
 * value of the private action enum and hands it to runCommand, which starts an activity or sends
 * an extra to CORService. Both onEnabled and the platform update broadcast rebuild every widget of
 * this provider through onUpdate.
 */
package com.ixrinor.pro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.superToasts.supertoasts.SuperToast;
import com.ixrinor.pro.utils.Utils;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Action strings carried by the widget's own click broadcasts, which onReceive matches with
     * equals. The two record actions have the same text as in WidgetSmallProvider, but each
     * provider's click intents name their own class explicitly, so each broadcast reaches only the
     * provider that built it.
     */
    public static String
            ACTION_RUN_APP = "CORRunApp",
            ACTION_REC_START = "CORWidgetActionStart",
            ACTION_REC_STOP = "CORWidgetActionStop",
            ACTION_REPORT = "CORWidgetReport";

    private void log(String s) {
    }

    /**
     * Internal command set that onReceive passes to runCommand, with one value per accepted action
     * string.
     */
    private enum action {
        START,
        STOP,
        REPORT,
        OPEN_APP
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        log("::onUpdate");

        RemoteViews remoteViews;

        // The layout is rebuilt from scratch for each id, and an empty appWidgetIds array leaves
        // every widget as it was.
        for (int widgetId : appWidgetIds) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            Intent recButtonIntent = new Intent(context, WidgetProvider.class);
            Intent reportButtonIntent = new Intent(context, WidgetProvider.class);
            Intent appOpenIntent = new Intent(context, WidgetProvider.class);
            appOpenIntent.setAction(ACTION_RUN_APP);

            // The static flag is read at build time, so the button keeps this label, background
            // and action until the next onUpdate.
            if (CORService.isStatusRecord) {
                remoteViews.setTextViewText(R.id.buttonWidgetRecord, context.getString(R.string.widget_stop_record));
                remoteViews.setInt(R.id.buttonWidgetRecord, "setBackgroundResource", R.drawable.btn_widget_stop);
                recButtonIntent.setAction(ACTION_REC_STOP);
            } else {
                remoteViews.setTextViewText(R.id.buttonWidgetRecord, context.getString(R.string.widget_start_record));
                remoteViews.setInt(R.id.buttonWidgetRecord, "setBackgroundResource", R.drawable.btn_widget_start);
                recButtonIntent.setAction(ACTION_REC_START);
            }
            // The report button is hidden, yet it still gets its click intent below.
            remoteViews.setViewVisibility(R.id.buttonWidgetReport, View.GONE);

            reportButtonIntent.setAction(ACTION_REPORT);
            // All three PendingIntents use request code 0 but carry different actions, and
            // PendingIntent matching compares the action, so each view keeps its own broadcast
            // instead of sharing one.
            remoteViews.setOnClickPendingIntent(R.id.buttonWidgetRecord, PendingIntent.getBroadcast(context, 0, recButtonIntent, 0));
            remoteViews.setOnClickPendingIntent(R.id.imageViewWidgetAppLogo, PendingIntent.getBroadcast(context, 0, appOpenIntent, 0));
            remoteViews.setOnClickPendingIntent(R.id.buttonWidgetReport, PendingIntent.getBroadcast(context, 0, reportButtonIntent, 0));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

            log("update widget: " + widgetId);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String receivedAction = intent.getAction();
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // With no manager the broadcast is dropped entirely, and super.onReceive is skipped as
        // well.
        if (mgr == null)
            return;
        final ComponentName cn = new ComponentName(context, WidgetProvider.class);
        // The ids are fetched before dispatch but are used only by the update branch.
        final int[] appWidgetIds = mgr.getAppWidgetIds(cn);

        if (ACTION_REC_START.equals(receivedAction)) {
            log("run command: start");
            runCommand(context, action.START);
        } else if (ACTION_REC_STOP.equals(receivedAction)) {
            log("run command: stop");
            runCommand(context, action.STOP);
        } else if (ACTION_REPORT.equals(receivedAction)) {
            log("run command: report");
            runCommand(context, action.REPORT);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(receivedAction)) {
            onUpdate(context, mgr, appWidgetIds);
        } else if (ACTION_RUN_APP.equals(receivedAction)) {
            runCommand(context, action.OPEN_APP);
            log("run command: open app");
        }

        // Forwarded so the base class can still dispatch the other widget lifecycle broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("::onEnabled");

        // onEnabled receives no ids, so every widget of this provider is looked up and rebuilt.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (mgr != null) {
            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            onUpdate(context, mgr, ids);
        }
    }

    /**
     * Turns one command into an activity start or a service intent. The context here is the
     * receiver's, not an activity's, so each activity start needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void runCommand(Context context, action act) {
        log("orientation: " + context.getResources().getConfiguration().orientation);
        switch (act) {
            case START:
                // Recording is not started here directly; OrientationActivity is opened instead.
                Intent startIntent = new Intent(context, OrientationActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
                break;

            case STOP:
                // STOP and REPORT reach the service only while it runs, as a boolean extra on a
                // startService intent, and any exception from startService is caught and ignored.
                if (Utils.isServiceRunning(context, CORService.class)) {
                    Intent stopIntent = new Intent(context, CORService.class);
                    stopIntent.putExtra("stop", true);
                    try {
                        context.startService(stopIntent);
                    } catch (Exception e) {
                    }
                }
                break;

            case REPORT:
                if (Utils.isServiceRunning(context, CORService.class)) {
                    Intent reportIntent = new Intent(context, CORService.class);
                    reportIntent.putExtra("report", true);
                    try {
                        context.startService(reportIntent);
                    } catch (Exception e) {
                    }
                } else {
                    // With no running service, a report request ends in an error toast instead.
                    SuperToast.create(context, SuperToast.ToastType.REPORT_ERROR).show();
                }
                break;

            case OPEN_APP:
                Intent activityOpenIntent = new Intent(context, Main.class);
                activityOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityOpenIntent);
                break;

            default:
                break;
        }
    }
}

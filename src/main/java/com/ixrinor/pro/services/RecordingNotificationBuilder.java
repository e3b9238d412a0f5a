package com.ixrinor.pro.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.utils.Utils;

/**
 * Builds the ongoing notification shown while recording, with a custom layout carrying stop,
 * mark-important and report buttons.
 */
public class RecordingNotificationBuilder {
    private Context mContext;
    private String mPackageName;

    public RecordingNotificationBuilder(Context context, String packageName){
        mContext = context;
        mPackageName = packageName;
    }

    /**
     * When importantVideoMarked is true, the mark button is hidden and the active indicator is
     * shown in its place.
     */
    public Notification build(boolean importantVideoMarked){

        PendingIntent onPendingIntent = createContentPendingIntent();
        PendingIntent stopPendingIntent = createStopPendingIntent();
        PendingIntent markAsImportantPendingIntent = createMarkImportantPendingIntent();
        PendingIntent markAsImportantPendingIntentActive = createMarkimportantActivePendingIntent();
        PendingIntent reportPendingIntent = createReportPendingIntent();

        final RemoteViews notificationLayout = new RemoteViews(mPackageName, R.layout.notification_recording);
        notificationLayout.setOnClickPendingIntent(R.id.btn_stop_recording,stopPendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.btn_mark_important,markAsImportantPendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.img_mark_important_active,markAsImportantPendingIntentActive);
        notificationLayout.setOnClickPendingIntent(R.id.btn_report, reportPendingIntent);
        if (importantVideoMarked) {
            notificationLayout.setViewVisibility(R.id.btn_mark_important, View.GONE);
            notificationLayout.setViewVisibility(R.id.img_mark_important_active,View.VISIBLE);
        }
        // The report button is always hidden, although its click intent is still attached above.
        notificationLayout.setViewVisibility(R.id.btn_report,View.GONE);

        // On API 26 and later a notification channel is required, so its id is obtained before
        // building.
        if (Utils.api26()) {
            String CHANNEL_ID = Utils.createDefaultNotificationChannel(mContext);
            return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setContentTitle(mContext.getText(R.string.notification))
                    .setContentText(mContext.getText(R.string.recording))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContent(notificationLayout)
                    .setContentIntent(onPendingIntent).
                            setAutoCancel(false)
                    .setOngoing(true).build();
        }else{
            return new Notification.Builder(mContext)
                    .setContentTitle(mContext.getText(R.string.notification))
                    .setContentText(mContext.getText(R.string.recording))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContent(notificationLayout)
                    .setContentIntent(onPendingIntent).
                            setAutoCancel(false)
                            .setOngoing(true).build();
        }
    }

    private PendingIntent createContentPendingIntent(){
        Intent mStopIntent = new Intent(mContext, Main.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
        // instance.
        mStopIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mContext,0,mStopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createMarkimportantActivePendingIntent(){
        Intent activeMarkImportantIntent = new Intent();
        // Request code 2 keeps this PendingIntent separate from the other service intents.
        return PendingIntent.getService(mContext,2,
                activeMarkImportantIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createMarkImportantPendingIntent(){
        Intent markAsImportantIntent = new Intent(mContext, CORService.class);
        markAsImportantIntent.putExtra("markAsImportant",true);
        // All service intents target CORService and differ only by extras, which do not count for
        // PendingIntent identity. Distinct request codes (stop 0, mark 1, active 2, report 3) stop
        // FLAG_UPDATE_CURRENT from overwriting one intent's extras with another's.
        return PendingIntent.getService(mContext,1,
                markAsImportantIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createStopPendingIntent(){
        Intent mStopIntent = new Intent(mContext, CORService.class);
        mStopIntent.putExtra("stop",true);
        return PendingIntent.getService(mContext,0,mStopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createReportPendingIntent() {
        Intent reportIntent = new Intent(mContext, CORService.class);
        reportIntent.putExtra("report", true);
        return PendingIntent.getService(mContext, 3, reportIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

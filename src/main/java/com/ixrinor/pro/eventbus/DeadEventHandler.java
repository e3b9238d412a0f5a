/*
 * Subscribes on the Otto bus to DeadEvent, which wraps events that were posted with no other
 * subscriber, and acts on the wrapped event by its type. A cloud space shortage raises a warning
 * notification that opens account settings. Token errors log the user out, and a pushed POI raises
 * a notification that opens Main. A friend request raises a notification and is remembered in
 * mLastFriendshipEvent until removeLastFriendRequest clears it. An accepted friendship shows a
 * toast. Each notification uses its own fixed id, so a new one of the same kind replaces the one
 * already shown.
 */
package com.ixrinor.pro.eventbus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.api.Constants;
import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.ar.PushPoiData;
import com.ixrinor.pro.data.errors.ErrorCode;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.superToasts.supertoasts.SuperToast;
import com.ixrinor.pro.utils.Utils;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

public class DeadEventHandler {
    private Context mContext;
    /**
     * Fixed id for the cloud space warning, so a repeated warning replaces the shown one rather
     * than stacking.
     */
    private static final int NOTIFICATION_NOT_ENOUGH_SPACE = 50510;

    /**
     * Latest friendship event whose action was a request. It is null until one arrives and again
     * after removeLastFriendRequest.
     */
    private Events.FriendshipEvent mLastFriendshipEvent = null;

    public DeadEventHandler(Context context) {
        this.mContext = context;
    }

    @Subscribe
    public void onEvent(DeadEvent event) {
        // Wrapped events of any type not tested here are dropped without effect.
        if (event.event instanceof Events.NotEnoughSpaceInCloudEvent) {
            processNotEnoughSpaceInCloud(event);
        } else if (event.event instanceof Events.ApiErrorEvent) {
            processApiError(event);
        } else if (event.event instanceof PushPoiData) {
            processPushPoiData(event);
        } else if (event.event instanceof Events.FriendshipEvent) {
            Events.FriendshipEvent friendshipEvent = (Events.FriendshipEvent) event.event;
            // Calling equals on the constant side avoids a NullPointerException when the action is
            // null. Actions other than a request or "accept" are ignored.
            if (Constants.Params.REQUEST.equals(friendshipEvent.getAction())) {
                processFriendshipEvent(event);
                // Stored only after the notification is raised, so hasFriendShipEvent reports true
                // once a request has been shown.
                mLastFriendshipEvent = friendshipEvent;
            } else if ("accept".equals(friendshipEvent.getAction())){
                // The gender picks the female or default string, and the nickname is formatted
                // into it.
                SuperToast.create(mContext, mContext.getString(friendshipEvent.getGender() == AbstractGuy.Gender.FEMALE ? R.string.friend_request_fem : R.string.friend_request, friendshipEvent.getNickname()), R.drawable.ic_notif_friends).show();
            }
        }
    }

    private void processFriendshipEvent(DeadEvent event) {
        Events.FriendshipEvent friendshipEvent = (Events.FriendshipEvent) event.event;
        Intent intent = new Intent(MyApplication.getAppContext(), Main.class);
        // FriendshipEvent is Serializable, which lets the whole event travel in the intent extras
        // to Main.
        intent.putExtra("friend_request", friendshipEvent);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent for Main with request code 0 gets
        // this intent's extras. The POI notification uses the same target with a different code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // When Utils.api26() is true, the builder needs a channel id from
        // createDefaultNotificationChannel. The other branch builds the notification without a
        // channel.
        if (Utils.api26()) {
            String channelId = Utils.createDefaultNotificationChannel(mContext);
            Notification notification = new NotificationCompat.Builder(mContext, channelId)
                    .setContentTitle(mContext.getText(R.string.notification))
                    .setContentText(String.format(String.valueOf(mContext.getText(R.string.whant__add_you_as_friend)), friendshipEvent.getNickname()))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 112 is shared by all friend request notifications, so a newer request replaces
            // the older one on screen.
            notificationManager.notify(112, notification);
        } else {
            Notification notification = new NotificationCompat.Builder(MyApplication.getAppContext())
                    .setContentTitle(mContext.getText(R.string.notification))
                    .setContentText(String.format(String.valueOf(mContext.getText(R.string.whant__add_you_as_friend)), friendshipEvent.getNickname()))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(112, notification);
        }
    }

    private void processPushPoiData(DeadEvent event) {
        PushPoiData poiData = (PushPoiData) event.event;
        Intent intent = new Intent(MyApplication.getAppContext(), Main.class);
        intent.putExtra("poi", poiData);
        // Request code 111 keeps this PendingIntent apart from the friend request one, which also
        // targets Main.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(MyApplication.getAppContext(), 111, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Utils.api26()) {
            String channelId = Utils.createDefaultNotificationChannel(mContext);
            Notification notification = new NotificationCompat.Builder(mContext, channelId)
                    .setContentTitle(mContext.getText(R.string.notification))
                    .setContentText(poiData.getSenderNickName() + " " + mContext.getText(R.string.sent_route))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 111 differs from the friend request id 112, so a POI notification and a friend
            // request can be shown together.
            notificationManager.notify(111, notification);
        } else {
            Notification notification = new NotificationCompat.Builder(MyApplication.getAppContext())
                    .setContentTitle(mContext.getText(R.string.notification))
                    .setContentText(poiData.getSenderNickName() + " " + mContext.getText(R.string.sent_route))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(111, notification);
        }
    }

    private void processApiError(DeadEvent event) {
        // Reads the code from the event's public error field. Only token-not-found and
        // invalid-token codes lead to a logout, and a null code does nothing.
        ErrorCode ec = ((Events.ApiErrorEvent) (event.event)).error.getCode();
        if (ec != null && (ec.equals(ErrorCode.ERROR_TOKEN_NOT_FOUND) || ec.equals(ErrorCode.ERROR_INVALID_TOKEN)))
            Prefs.logout(mContext);
    }

    private void processNotEnoughSpaceInCloud(DeadEvent event) {
        Events.NotEnoughSpaceInCloudEvent nes = (Events.NotEnoughSpaceInCloudEvent) (event.event);
        notificationNotEnoughSpace(nes.uploaded, nes.overAll);
    }

    /**
     * Builds the cloud space warning and opens the account section of VideosAndSettingsActivity
     * when tapped.
     */
    private void notificationNotEnoughSpace(int uploaded, int overAll) {
        Intent intent = new Intent(mContext, VideosAndSettingsActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity to the front
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(VideosAndSettingsActivity.EXTRA_ACTION, VideosAndSettingsActivity.OPEN_SETTINGS_ACCOUNT);
        // Request code 0 matches the friend request PendingIntent, but the target activity
        // differs, so the two intents stay separate.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Utils.api26()) {
            String channelId = Utils.createDefaultNotificationChannel(mContext);
            Notification notification = new NotificationCompat.Builder(mContext, channelId)
                    .setContentTitle(mContext.getText(R.string.error_load_data))
                    .setContentText(mContext.getText(R.string.not_enough_spacein_cloud) + " " + uploaded + "/" + overAll)
                    .setSmallIcon(R.drawable.ic_notification_warning_new)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_NOT_ENOUGH_SPACE, notification);
        } else {
            Notification notification = new NotificationCompat.Builder(mContext)
                    .setContentTitle(mContext.getText(R.string.error_load_data))
                    .setContentText(mContext.getText(R.string.not_enough_spacein_cloud) + " " + uploaded + "/" + overAll)
                    .setSmallIcon(R.drawable.ic_notification_warning_new)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .build();

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_NOT_ENOUGH_SPACE, notification);
        }
    }

    /**
     * Returns the stored friend request, or null if none is pending.
     */
    public Events.FriendshipEvent getLastFriendshipEvent() {
        return mLastFriendshipEvent;
    }

    public void removeLastFriendRequest() {
        mLastFriendshipEvent = null;
    }

    public boolean hasFriendShipEvent() {
        return mLastFriendshipEvent != null;
    }
}

/*
 * Uploads locally stored videos to a remote API in chunks, doing all network work on one
 * background looper thread. Intents reaching onStartCommand become handler messages: a delayed or
 * forced upload pass runs startUploading, and a request to sync particular videos runs startSync.
 * Both passes call upload, which asks the API which uploads to resume and which videos go to which
 * server, cancels resumable uploads that are no longer wanted, and then has uploadVideos send each
 * file through uploadVideo chunk by chunk. Static volatile flags and sets let other classes ask
 * whether a video is queued or uploading and read the current progress.
 */
package com.ixrinor.pro.videouploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.LowQualityVideos;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.data.apiresponses.ContinueUploadingResponse;
import com.ixrinor.pro.data.apiresponses.StartUploadingResponse;
import com.ixrinor.pro.data.errors.ErrorCode;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.GeoPointDAO;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

public class VideoUploadService extends Service {

    /**
     * When true, debug() writes every message at error level under the tag VideoUploader.
     */
    public static final boolean DEBUG = true;

    /**
     * These intent actions are the only ones onStartCommand handles; any other action is ignored.
     */
    public static final String ACTION_UPLOAD = "START_UPLOADING";

    public static final String ACTION_UPLOAD_DELAYED = "DELAYED_UPLOADING";

    public static final String ACTION_BATTERY_LOW = "BATTERY_LOW";

    public static final String ACTION_SYNC_VIDEO = "SYNC_VIDEO";

    public static final String ACTION_STOP = "STOP_UPLOADING";

    public static final String ACTION_FORCE_UPLOAD = "FORCE_APLOAD";

    /**
     * Both extras are read only for ACTION_SYNC_VIDEO.
     */
    public static final String EXTRA_VIDEO_UUID = "VIDEO_UID";

    /**
     * Defaults to true when absent; false keeps that video's file and row after a successful sync,
     * even if delete-after-sync is enabled.
     */
    public static final String EXTRA_AUTO_DELETE_VIDEO = "auto_delete_video";

    /**
     * Handler message codes: CODE_UPLOAD and CODE_FORCE_UPLOAD both run startUploading, where only
     * the forced code counts as manual, and CODE_SYNC runs startSync.
     */
    final int CODE_UPLOAD = 1000;

    final int CODE_FORCE_UPLOAD = 1100;

    final int CODE_SYNC = 1110;

    /**
     * clearNotification cancels only this ongoing progress id, so the finished, failed and battery
     * notifications stay until the user dismisses them.
     */
    private static final int NOTIFICATION_UPLOAD = 50505;

    private static final int NOTIFICATION_ULOAD_FINISHED = 50507;

    private static final int NOTIFICATION_ULOAD_FAILED = 50508;

    private static final int NOTIFICATION_ULOAD_BATTERY = 50509;

    /**
     * Videos asked for through ACTION_SYNC_VIDEO that startSync has not yet taken; startSync moves
     * them into currentSyncGuids. Static so checkIfVideoIsUploading works without a service
     * instance.
     */
    private static final ConcurrentSkipListSet<String> uploadUids = new ConcurrentSkipListSet<>();

    /**
     * The batch of the running sync; entries leave one by one as uploads succeed, and the whole
     * set is emptied by resetUploader and when startUploading finds no Wi-Fi. Not final because
     * startSync replaces it with a new set.
     */
    private static ConcurrentSkipListSet<String> currentSyncGuids = new ConcurrentSkipListSet<>();

    /**
     * True while a pass runs, and also the stop signal: ACTION_STOP and ACTION_BATTERY_LOW clear
     * it, and uploadVideos checks it only before each video, so the video in progress still
     * finishes its chunks.
     */
    public static volatile boolean isUploading = false;

    /**
     * Guid and percentage of the video being sent, published for other classes; both go back to ""
     * and 0 between videos and in resetUploader.
     */
    public static volatile String current_uploading_guid = "";

    public static volatile int current_progress = 0;

    /**
     * Built when the service object is constructed, so it posts toasts and event-bus events onto
     * the thread that created the service rather than the worker.
     */
    private Handler mUIHandle = new Handler();

    private Api mApi;

    /**
     * Last value of EXTRA_AUTO_DELETE_VIDEO; used only to decide whether the guid joins or leaves
     * keepAfterSyncUids.
     */
    private boolean auto = true;

    /**
     * Guids whose files must survive a successful sync; deleteAfterSync removes each entry once it
     * is used.
     */
    private final ConcurrentSkipListSet<String> keepAfterSyncUids = new ConcurrentSkipListSet<>();

    private LooperThread mUploader;

    private NotificationManager mNotificationManager;

    /**
     * Counts remembered by notificationUploading(int, int) so the no-argument overload, called on
     * every chunk, can redraw the same "n/m" text.
     */
    private int currentUpload = 0;
    private int overallUpload = 0;

    /**
     * Schedules a normal pass in 300000 ms (five minutes). It assumes the worker handler exists,
     * which onCreate waits for; it is mostly called from the worker itself after a failure.
     */
    private void delayUploadLong() {
        mUploader.mHandler.sendEmptyMessageDelayed(CODE_UPLOAD, 300000);
    }

    /**
     * Queues an immediate forced pass; startUploading treats it as manual, so it ignores the
     * cloud-sync preference and the recording check and shows toasts.
     */
    private void forceUpload() {
        if (mUploader == null) {
            return;
        }
        if (mUploader.mHandler == null) {
            return;
        }
        mUploader.mHandler.sendEmptyMessage(CODE_FORCE_UPLOAD);
    }

    /**
     * Covers only videos from ACTION_SYNC_VIDEO, either queued or in the running batch; videos
     * sent by a periodic pass are never added to these sets.
     */
    public static boolean checkIfVideoIsUploading(String uid) {
        return currentSyncGuids.contains(uid) || uploadUids.contains(uid);
    }

    public static boolean isPreparingToUpload(String uid) {
        return uploadUids.contains(uid);

    }

    /**
     * Schedules a normal pass in 60000 ms (one minute); it does nothing if the worker thread or
     * its handler is missing.
     */
    private void delayUploadShort() {
        if (mUploader == null) {
            return;
        }
        if (mUploader.mHandler == null) {
            return;
        }
        mUploader.mHandler.sendEmptyMessageDelayed(CODE_UPLOAD, 60000);
    }

    /**
     * Gates are checked in order: authorization, a pass already running, cloud sync off on an
     * automatic pass, no Wi-Fi, and an automatic pass while recording with cloud enabled, which
     * retries in five minutes. Any Throwable is logged and also leads to a retry in five minutes.
     * Because the early returns sit inside try, the finally block runs on every path.
     */
    private void startUploading(boolean manual) {
        try {
            if (!Prefs.isAuthorized(this)) {
                if (manual) {
                    mUIHandle.post(() -> Toast.makeText(getApplicationContext(), R.string.auth_failed, Toast.LENGTH_LONG).show());
                }
                return;
            }
            if (isUploading || (!manual && !Prefs.isCloudSync(this))) {
                return;
            }
            if (!Utils.isWifiConnected(this)) {
                currentSyncGuids.clear();
                if (manual) {
                    mUIHandle.post(() -> Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show());
                }
                return;
            }
            if (!manual && CORService.isStatusRecord && Prefs.cloudEnabled(this)) {
                delayUploadLong();
                return;
            }
            // Posted again by resetUploader, so listeners see both the start and the end of the
            // pass.
            MyApplication.postEventBus(new Events.VideoSyncEvent());
            isUploading = true;
            ContinueUploadingResponse uploadingResponse = mApi.uploadContinue();
            Collection<String> guids = null;

            // The guids the server reports are passed to the DB query, which receives them as
            // already-synced guids; with sync type "sync_no" the result is empty.
            guids = loadVideoGuidsFromDB(uploadingResponse.getGuids());

            upload(guids, uploadingResponse, manual);

        } catch (Throwable e) {
            debug("Error " + e.getMessage());
            delayUploadLong();
        } finally {
            resetUploader();
            // syncVideo requests that arrive while this pass runs are only queued in uploadUids;
            // re-posting CODE_SYNC here makes startSync pick them up once isUploading is false
            // again.
            if (!uploadUids.isEmpty()) {
                mUploader.mHandler.sendEmptyMessage(CODE_SYNC);
            }
        }
    }

    /**
     * Server assignment is requested only when there are local guids, so an empty list still lets
     * resumed uploads run. Videos the server lists as not needed are marked locally, then the
     * merged list is sent. A full success shows the finished notification, while a partial result
     * shows the failed one and retries in five minutes.
     */
    private void upload(Collection<String> guids, ContinueUploadingResponse uploadingResponse, boolean manual) throws Exception {
        VideoSDDAO dao = DBHelperFactory.GetHelper(this).getVideoSDDAO();
        LowQualityVideos videohostingServer = null;

        if (guids != null && !guids.isEmpty()) {
            // The boolean asks for the low-quality variant only when the sync-type preference is
            // "sync_low".
            videohostingServer = mApi.getVideoServers(guids,
                    Prefs.getSyncType(this).equals("sync_low"),
                    manual
            );
        }

        markVideosSynced(dao, videohostingServer);

        List<StartUploadingResponse> toUpload = merge(uploadingResponse, videohostingServer, dao);

        if (toUpload.isEmpty()) {
            // The caller's finally block calls resetUploader as well.
            resetUploader();
            if (manual) {
                mUIHandle.post(() -> Toast.makeText(VideoUploadService.this, R.string.no_videos_to_sync, Toast.LENGTH_SHORT).show());
            }
            return;
        }

        int done = uploadVideos(toUpload, dao, manual);

        if (done == toUpload.size()) {
            notificationUploadFinished(done, toUpload.size());
        } else {
            notificationUploadFailed(done, toUpload.size());
            delayUploadLong();
        }

    }

    /**
     * Resumed uploads come first in the result, marked as continuations, and only those that
     * dao.check returns are kept. The rest are cancelled on their servers, and new uploads from
     * the server assignment are appended after them. Example: resumable A, B, C with check
     * returning [B] gives [B, new…], and A and C are cancelled. If check throws SQLException, no
     * upload is resumed and none is cancelled.
     */
    private List<StartUploadingResponse> merge(ContinueUploadingResponse uploadingResponse,
                                               LowQualityVideos videohostingServer,
                                               VideoSDDAO dao) {

        List<StartUploadingResponse> result = new ArrayList<>();

        if (uploadingResponse != null && uploadingResponse.getUploadInfos() != null) {
            List<StartUploadingResponse> uploadInfos = uploadingResponse.getUploadInfos();
            List<String> guids = new ArrayList<>(uploadInfos.size());
            for (StartUploadingResponse response : uploadInfos) {
                response.setContinue(true);
                guids.add(response.getGuid());
            }
            List<String> needUpload;
            try {
                needUpload = dao.check(guids);
                for (String guid : needUpload) {
                    for (StartUploadingResponse response : uploadInfos) {
                        if (guid.equals(response.getGuid())) {
                            result.add(response);
                        }
                    }
                }
                // What remains in guids are resumable uploads the local database no longer wants.
                guids.removeAll(needUpload);
                if (!guids.isEmpty()) {
                    cancelUploading(guids, uploadInfos);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (videohostingServer != null && videohostingServer.getUpload() != null) {
            result.addAll(videohostingServer.getUpload());
        }
        return result;
    }

    /**
     * Sends one cancel request per server. After sorting by server, s1:A, s1:B, s2:C runs as
     * guid=[A]; at i=1 B has the same server, so guid=[A,B]; at i=2 C differs, so s1 gets [A,B]
     * and guid becomes [C]; as i is the last index, s2 gets [C].
     */
    private void cancelUploading(List<String> guids, List<StartUploadingResponse> uploaddingResponses) {
        if (guids.isEmpty()) {
            return;
        }
        List<StartUploadingResponse> cancelUploading = new ArrayList<>(guids.size());
        for (String guid : guids) {
            for (StartUploadingResponse response : uploaddingResponses) {
                if (guid.equals(response.getGuid())) {
                    cancelUploading.add(response);
                }
            }
        }
        // The grouping loop below relies on this sort putting entries with the same server next to
        // each other.
        Collections.sort(cancelUploading, (o1, o2) -> o1.getServer().compareTo(o2.getServer()));
        if (cancelUploading.isEmpty()) {
            return;
        }
        ArrayList<String> guid = new ArrayList<>();
        StartUploadingResponse cancel = cancelUploading.get(0);
        guid.add(cancel.getGuid());
        if (cancelUploading.size() > 1) {
            for (int i = 1; i < cancelUploading.size(); i++) {
                StartUploadingResponse next = cancelUploading.get(i);
                if (next.getServer().equals(cancel.getServer())) {
                    guid.add(next.getGuid());
                } else {
                    mApi.cancelVideoUploading(cancel.getServer(), guid);
                    guid.clear();
                    guid.add(next.getGuid());
                }
                // The last group is never flushed by a change of server, so it is sent here
                // whether or not it just started.
                if (i == cancelUploading.size() - 1) {
                    mApi.cancelVideoUploading(next.getServer(), guid);
                }
                cancel = next;
            }
        } else {
            mApi.cancelVideoUploading(cancel.getServer(), guid);
        }
    }

    /**
     * Clears the local to-upload flag for each guid the server lists under dontUpload.
     */
    private void markVideosSynced(VideoSDDAO dao, LowQualityVideos videohostingServer) {
        if (videohostingServer != null && videohostingServer.getDontUpload() != null) {
            for (String guid : videohostingServer.getDontUpload()) {
                dao.setToUpload(guid, false);
                debug("Video not to upload " + guid);
            }
        }
    }

    /**
     * Returns how many videos finished. The loop stops early when isUploading was cleared or Wi-Fi
     * dropped on an automatic pass. Rows missing from the DB and files missing on disk are skipped
     * without counting. An init error ends the whole pass. Each video gets two attempts at
     * uploadVideo; an exception on the second propagates to startUploading or startSync, which
     * retry in five minutes.
     */
    private int uploadVideos(List<StartUploadingResponse> toUpload, VideoSDDAO dao, boolean manual) throws Exception {
        GeoPointDAO geoDao = DBHelperFactory.GetHelper(this).getGeoPointDAO();
        ObjectMapper mapper = new ObjectMapper();
        int done = 0;
        notificationUploading(done, toUpload.size());
        for (StartUploadingResponse response : toUpload) {
            if (!isUploading || (!Utils.isWifiConnected(this) && !manual)) {
                break;
            }
            VideoSD sd = dao.queryforGuid(response.getGuid());
            if (sd == null) {
                continue;
            }
            debug("Try to upload video  " + sd.getGuid() + " " + sd.getVideo());
            current_uploading_guid = sd.getGuid();

            File file = new File(sd.getVideo());
            if (!file.exists()) {
                current_uploading_guid = "";
                current_progress = 0;
                continue;
            }

            // A chunk size of zero is taken to mean no upload session exists yet, so one is opened
            // with the geo points as JSON and the file's MD5.
            if (response.getChunkSize() == 0) {
                List<GeoPoint> geo = geoDao.query(sd.getGuid());
                String md5 = Utils.md5File(sd.getVideo());
                // If uploadInit returns null, the attempt loop below does nothing and the video is
                // skipped without being counted.
                response = mApi.uploadInit(sd, mapper.writeValueAsString(geo), md5, null);

                if (response != null && response.getError() != null) {

                    if (response.getError().getCode().equals(ErrorCode.NOT_ENOUGH_STORAGE)) {
                        MyApplication.postEventBus(new Events.NotEnoughSpaceInCloudEvent(done, toUpload.size()));
                    }

                    // Ending the pass here makes done smaller than the list size, so upload shows
                    // the failed notification and schedules a retry.
                    return done;
                }
            }

            // A false result on the first attempt retries the same session, and two false results
            // move on to the next video uncounted.
            for (int i = 0; i < 2; i++) {
                try {
                    if (response != null && response.getError() == null) {
                        if (uploadVideo(response.getServer(),
                                sd,
                                response.getFrom(),
                                response.getChunkSize(),
                                response.isContinue()
                        )) {
                            currentSyncGuids.remove(sd.getGuid());
                            mUIHandle.post(() -> MyApplication.postEventBus(new Events.VideoSynced(sd.getGuid())));
                            done++;
                            // The to-upload flag is cleared before deleteAfterSync may remove the
                            // row.
                            dao.setToUpload(sd.getGuid(), false);
                            notificationUploading(done, toUpload.size());
                            deleteAfterSync(sd, dao);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    if (i == 1) {
                        throw ex;
                    }
                }
            }
            current_uploading_guid = "";
            current_progress = 0;
        }
        return done;
    }

    /**
     * Sends chunks starting at from and takes the next offset and size from each reply, until the
     * server returns chunk size 0. UPLOADING_RESTART_REQUIRED is tolerated twice and fails on the
     * third. RECORD_NOT_EXISTS counts as success only for an upload that is not a continuation. A
     * null reply, any other error, or an exception returns false.
     */
    private boolean uploadVideo(String server, VideoSD sd, int from, int chunkSize, boolean restart) {
        mUIHandle.post(() -> MyApplication.postEventBus(new Events.NewVideoUploadStarted()));
        File file = new File(sd.getVideo());
        long fileSize = file.length();
        double percent;
        int restartCounter = 0;
        try {
            while (true) {
                StartUploadingResponse response = mApi.uploadChunk(server,
                        sd,
                        from,
                        chunkSize,
                        Utils.readBytes(file, from, chunkSize),
                        null
                );

                if (response == null || response.getError() != null) {
                    if (response != null && response.getError().getCode().equals(ErrorCode.UPLOADING_RESTART_REQUIRED)) {
                        restartCounter++;
                        if (restartCounter >= 3) {
                            return false;
                        }
                    } else {
                        return response != null && response.getError().getCode().equals(ErrorCode.RECORD_NOT_EXISTS) && !restart;
                    }
                }

                // After a tolerated restart error the loop continues from the offset and size that
                // error reply carries.
                from = response.getFrom();
                chunkSize = response.getChunkSize();
                int progress;
                if (chunkSize == 0) {
                    progress = 100;
                } else {
                    // Computed in double to avoid integer division; from 2,500,000 of a
                    // 10,000,000-byte file gives 25.
                    percent = from;
                    percent /= fileSize;
                    progress = (int) (percent * 100d);
                }
                current_progress = progress;
                // Redraws the notification with the counts stored by the last
                // notificationUploading(int, int) call.
                notificationUploading();
                mUIHandle.post(() -> MyApplication.postEventBus(new Events.VideoUploadingProgressChanged(progress, sd.getGuid())));

                if (chunkSize == 0) {
                    break;
                }

            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * A video is kept when its ACTION_SYNC_VIDEO intent asked for that, and is deleted otherwise.
     * The file is deleted first, then the database row.
     */
    private void deleteAfterSync(VideoSD sd, VideoSDDAO dao) throws SQLException {
        // remove returns whether the guid was present, so a keep request applies to one sync only.
        boolean keep = keepAfterSyncUids.remove(sd.getGuid());
        if (!keep && Prefs.isDeleteAfterSync(this)) {
            new File(sd.getVideo()).delete();
            dao.delete(sd);
            mUIHandle.post(() -> MyApplication.postEventBus(new Events.LocalVideoChangedEvent()));
        }
    }


    /**
     * The sync-type preference selects the DAO query, each capped at 50 rows; "sync_no" and
     * unknown values return an empty list.
     */
    private List<String> loadVideoGuidsFromDB(List<String> alreadySyncedGuids) throws SQLException {
        String type = Prefs.getSyncType(this);

        if (type.equals("sync_no")) {
            return Collections.emptyList();
        } else if (type.equals("sync_all")) {
            return DBHelperFactory.GetHelper(this).getVideoSDDAO().querySyncAll(50L, alreadySyncedGuids);
        } else if (type.equals("sync_low")) {
            return DBHelperFactory.GetHelper(this).getVideoSDDAO().querySyncLowQuality(50L, alreadySyncedGuids);
        } else if (type.equals("sync_important")) {
            return DBHelperFactory.GetHelper(this).getVideoSDDAO().querySyncImportant(50L, alreadySyncedGuids);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Clears the shared state so the next pass can start; called at the end of every pass, whether
     * it succeeded, failed or returned early.
     */
    private void resetUploader() {
        clearNotification();
        isUploading = false;
        currentSyncGuids.clear();
        current_uploading_guid = "";
        current_progress = 0;
        MyApplication.postEventBus(new Events.VideoSyncEvent());
    }

    @Override
    public IBinder onBind(final Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void debug(String message) {
        if (DEBUG) Log.e("VideoUploader", message);
    }

    private final Object lock = new Object();

    /**
     * Dispatches actions while holding the lock that onCreate uses while waiting for the worker
     * handler. START_STICKY asks the system to recreate the service after it is killed, which
     * builds a new worker thread in onCreate.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        synchronized (lock) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && !TextUtils.isEmpty(action)) {
                    if (action.equals(ACTION_UPLOAD)) {
                        delayUploadShort();
                    } else if (action.equals(ACTION_STOP)) {
                        // Only clears the flag; the running pass stops before its next video.
                        isUploading = false;
                    } else if (action.equals(ACTION_UPLOAD_DELAYED)) {
                        delayUploadLong();
                    } else if (action.equals(ACTION_BATTERY_LOW)) {
                        // The battery notification appears only if a pass was actually stopped.
                        if (isUploading) {
                            isUploading = false;
                            notificationUploadBattery();
                        }
                    } else if (action.equals(ACTION_FORCE_UPLOAD)) {
                        if (!isUploading) {
                            forceUpload();
                        }
                    } else if (action.equals(VideoUploadService.ACTION_SYNC_VIDEO)) {
                        // The keep set is updated before the request is queued, so deleteAfterSync
                        // sees the choice when this video finishes.
                        auto = intent.getBooleanExtra(EXTRA_AUTO_DELETE_VIDEO, true);
                        String uid = intent.getStringExtra(EXTRA_VIDEO_UUID);
                        if (auto) {
                            keepAfterSyncUids.remove(uid);
                        } else {
                            keepAfterSyncUids.add(uid);
                        }
                        syncVideo(uid);
                    }
                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Ignores a guid already queued or in the running batch, so repeated requests do not duplicate
     * work. Otherwise it queues the guid and posts CODE_SYNC.
     */
    private void syncVideo(String uid) {
        if (mUploader == null) {
            return;
        }
        if (mUploader.mHandler == null) {
            return;
        }
        if (uploadUids.contains(uid) || currentSyncGuids.contains(uid)) {
            return;
        }
        uploadUids.add(uid);
        if (mUIHandle != null) {
            mUIHandle.post(() -> MyApplication.postEventBus(new Events.NewVideoUploadStarted()));
        }
        mUploader.mHandler.sendEmptyMessage(CODE_SYNC);
    }

    /**
     * Runs the queued sync requests as a manual pass, using their guids directly instead of the
     * sync-type preference and checking neither authorization nor Wi-Fi. If a pass is already
     * running it only posts the event; the guids stay in uploadUids for the re-post in
     * startUploading.
     */
    private void startSync() {
        if (isUploading) {
            mUIHandle.post(() -> MyApplication.postEventBus(new Events.NewVideoUploadStarted()));
            return;
        }

        isUploading = true;
        try {
            currentSyncGuids = new ConcurrentSkipListSet<>();
            // Removing during iteration is allowed because a ConcurrentSkipListSet iterator is
            // weakly consistent; guids added meanwhile may wait for the next sync.
            for (String uid : uploadUids) {
                currentSyncGuids.add(uid);
                uploadUids.remove(uid);
            }
            ContinueUploadingResponse uploadingResponse = mApi.uploadContinue();
            Collection<String> guids = currentSyncGuids;

            upload(guids, uploadingResponse, true);

        } catch (Throwable e) {
            debug("Error " + e.getMessage());
            delayUploadLong();
        } finally {
            resetUploader();
        }

    }


    /**
     * The Api is switched to synchronous calls because every request runs on the worker thread.
     * onCreate blocks until that thread has created its handler, so later posts find it. wait()
     * releases the lock, and the thread can call notify only after entering the same lock, so the
     * signal cannot be missed. If the wait is interrupted the handler may still be null, which
     * forceUpload, syncVideo and delayUploadShort check for.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mApi = new Api(new AQuery(this));
        mApi.async = false;
        synchronized (lock) {
            mUploader = new LooperThread();
            mUploader.start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owns the looper that serializes every pass, so startUploading and startSync never run at the
     * same time.
     */
    private class LooperThread extends Thread {
        public Handler mHandler;

        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                public void handleMessage(final Message msg) {
                    // Dropping all pending codes lets one pass absorb every queued request,
                    // including delayed retries that had not fired yet.
                    removeMessages(CODE_UPLOAD);
                    removeMessages(CODE_FORCE_UPLOAD);
                    removeMessages(CODE_SYNC);
                    if (msg.what == CODE_SYNC) {
                        startSync();
                    } else {
                        startUploading(msg.what == CODE_FORCE_UPLOAD);
                    }
                }
            };
            synchronized (lock) {
                lock.notify();
            }
            Looper.loop();
        }
    }

    // Notifications
    private void clearNotification() {
        mNotificationManager.cancel(NOTIFICATION_UPLOAD);
    }

    private void notificationUploading() {
        notificationUploading(currentUpload, overallUpload);
    }

    /**
     * The bar is indeterminate until current_progress becomes positive, then it has a maximum of
     * 100. The shown index is the count done plus one, capped at the total: done 2 of 3 shows
     * "3/3", and done 3 of 3 also shows "3/3". On API 26 and above the builder gets the default
     * channel; below that it uses the channel-less constructor.
     */
    private void notificationUploading(int currentUpload, int overallUpload) {
        this.currentUpload = currentUpload;
        this.overallUpload = overallUpload;

        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_upload);
        notificationView.setTextViewText(R.id.notif_upload_overall, Integer.toString(overallUpload));
        notificationView.setTextViewText(R.id.notif_upload_current, Integer.toString(currentUpload));
        int progress = 0;
        boolean indeterminate = true;
        if (VideoUploadService.current_progress > 0) {
            progress = 100;
            indeterminate = false;
        }

        int notificationCurrentUpload = currentUpload + 1;
        if (notificationCurrentUpload > overallUpload){
            notificationCurrentUpload = overallUpload;
        }

        if (Utils.api26()) {
            String channelId = Utils.createDefaultNotificationChannel(this);
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getText(R.string.notification))
                    .setContentText(getText(R.string.uploading) + " " + notificationCurrentUpload + "/" + overallUpload)
                    .setSmallIcon(R.drawable.ic_notification_upload_new)
                    .setProgress(progress, VideoUploadService.current_progress, indeterminate)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true);
            Notification n = builder.build();
            mNotificationManager.notify(NOTIFICATION_UPLOAD, n);
        } else {
            Notification notification;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.notification))
                    .setContentText(getText(R.string.uploading) + " " + notificationCurrentUpload + "/" + overallUpload)
                    .setSmallIcon(R.drawable.ic_notification_upload_new)
                    .setProgress(progress, VideoUploadService.current_progress, indeterminate)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true);

            notification = builder.build();
            mNotificationManager.notify(NOTIFICATION_UPLOAD, notification);
        }
    }

    /**
     * Nothing is shown when no video was uploaded; the notification auto-cancels when tapped.
     */
    private void notificationUploadFinished(int uploaded, int overall) {
        if (uploaded == 0) {
            return;
        }
        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (Utils.api26()) {

            String channelId = Utils.createDefaultNotificationChannel(this);
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getText(R.string.uploading_finished))
                    .setContentText(getText(R.string.uploaded) + " " + uploaded)
                    .setSmallIcon(R.drawable.ic_notification_complete_new)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);
            Notification n = builder.build();
            mNotificationManager.notify(NOTIFICATION_ULOAD_FINISHED, n);
        } else {
            Notification notification;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.uploading_finished))
                    .setContentText(getText(R.string.uploaded) + " " + uploaded)
                    .setSmallIcon(R.drawable.ic_notification_complete_new)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);

            notification = builder.build();

            mNotificationManager.notify(NOTIFICATION_ULOAD_FINISHED, notification);
        }
    }

    /**
     * Shows uploaded/total, such as 2/5, and like the finished notification it is skipped when
     * nothing was uploaded.
     */
    private void notificationUploadFailed(int uploaded, int overall) {
        if (uploaded == 0) {
            return;
        }
        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (Utils.api26()) {

            String channelId = Utils.createDefaultNotificationChannel(this);
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getText(R.string.uploading_error))
                    .setContentText(getText(R.string.uploaded) + " " + uploaded + "/" + overall)
                    .setSmallIcon(R.drawable.ic_notification_warning_new)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);
            Notification n = builder.build();

            mNotificationManager.notify(NOTIFICATION_ULOAD_FAILED, n);
        } else {
            Notification notification;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.uploading_error))
                    .setContentText(getText(R.string.uploaded) + " " + uploaded + "/" + overall)
                    .setSmallIcon(R.drawable.ic_notification_warning_new)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);

            notification = builder.build();
            mNotificationManager.notify(NOTIFICATION_ULOAD_FAILED, notification);
        }
    }

    /**
     * Posted only by ACTION_BATTERY_LOW when a running pass was stopped; tapping it opens Main.
     */
    private void notificationUploadBattery() {
        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (Utils.api26()) {

            String channelId = Utils.createDefaultNotificationChannel(this);
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getText(R.string.low_battery))
                    .setContentText(getText(R.string.uploading_stop_by_battery))
                    .setSmallIcon(R.drawable.ic_notification_battery_new)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);
            Notification n = builder.build();
            mNotificationManager.notify(NOTIFICATION_ULOAD_BATTERY, n);
        } else {
            Notification notification;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.low_battery))
                    .setContentText(getText(R.string.uploading_stop_by_battery))
                    .setSmallIcon(R.drawable.ic_notification_battery_new)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);

            notification = builder.build();

            mNotificationManager.notify(NOTIFICATION_ULOAD_BATTERY, notification);
        }
    }
}

/*
 * Runs camera recording as a service. It drives cyclic recording with a Timer and tags each
 * recorded file with locations, report offsets and importance. Commands arrive as boolean intent
 * extras in onStartCommand or as direct calls through the binder. Recording runs either behind a
 * preview view handed to a caller or in a one-pixel overlay window with a foreground notification.
 * Each cycle is startRecord, a timer tick that starts a file, a later tick that stops it, then
 * onRecordFileFinished, which stores the file and rearms the timer while isStatusRecord holds.
 * Location, battery, power and network events feed the same fields.
 */
package com.ixrinor.pro.services;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.camera.CORCamera;
import com.ixrinor.pro.camera.RecorderException;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.NetworkState;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.GeoPointDAO;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.receivers.BatteryLevelChangedReceiver;
import com.ixrinor.pro.route.CORNavigationService;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.sensors.AccelerationAnalyzer;
import com.ixrinor.pro.services.framesuploader.FrameUploader;
import com.ixrinor.pro.superToasts.supertoasts.SuperToast;
import com.ixrinor.pro.utils.Connectivity;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.HWCodecException;
import com.ixrinor.pro.utils.NotEnoughSpaceInSDException;
import com.ixrinor.pro.utils.OutOfMemoryOException;
import com.ixrinor.pro.utils.PowerUtil;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.videouploader.VideoUploadService;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CORService extends Service implements ConnectivityReceiver.OnNetworkAvailableListener,
                                                   SensorEventListener,
                                                   AccelerationAnalyzer.AccelerationAlertListener,
                                                   CORCamera.CORCameraListener {

    private static final String TAG = "CORService";
    /**
     * Id passed to startForeground, so each recording notification replaces the previous one
     * instead of stacking.
     */
    private static int NOTIFICATION_ID = 1;

    public static final String EXTRA_START_RECORDING = "start";
    public static final String EXTRA_STOP_RECORDING = "stop";
    public static final String EXTRA_MARK_AS_IMPORTANT = "markAsImportant";
    public static final String EXTRA_REPORT = "report";
    public static final String EXTRA_AUTO_STOP_RECORDING = "autoStop";

    private static final String EXTRA_CLEAR_ROUTE = "clearRoute";

    /**
     * Static and volatile because the Timer thread reads it in RecordPeriodTimeTask and other
     * components read it without a service instance; true from startRecord until stopRecord.
     */
    public static volatile boolean isStatusRecord = false;
    /**
     * True while the camera lives in the overlay window set up by initForBackground; stopRecord
     * uses it to decide whether to tear that window down.
     */
    public static volatile boolean isStatusBackground = false;
    /**
     * registerListener reads this int as a sampling period in microseconds, so 250000 asks for
     * about four accelerometer events a second.
     */
    private static final int ACCELEROMETER_RATE_MILLS = 250000;
    /**
     * Compared with Location.getSpeed, which is in metres per second, so auto-stop needs a last
     * speed under 5 m/s (18 km/h).
     */
    private static final int MIN_AUTOSTOP_SPEED = 5;
    private final IBinder binder = new CORServiceBinder();
    private final CORCamera camera = new CORCamera(this);
    private Timer timer;
    /**
     * Timer period in milliseconds; startRecord and updateCycleRecord overwrite it from the stored
     * video duration in minutes.
     */
    private int duration = 600 * 1000; // default duration cycle record = 10 minutes
    /**
     * SystemClock.elapsedRealtimeNanos at the start of the current file; onReport subtracts it,
     * and each GeoPoint receives it.
     */
    private long videoRecordStartTime = 0;
    /**
     * Whole-second offsets of report presses within the current file, joined into the video record
     * when the file finishes and cleared when a new one starts.
     */
    private List<String> secondsFromVideoStart = new ArrayList<>();
    private ConnectionChangeReceiver netwrokReceiver = new ConnectionChangeReceiver();
    private PowerConnectionReceiver powerConnReceiver = new PowerConnectionReceiver();
    private BatteryLevelChangedReceiver batteryLevelChangedReceiver = new BatteryLevelChangedReceiver();
    private LowBatteryLevelListener lowBatteryLevelListener = new LowBatteryLevelListener();
    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener();
    /**
     * Guid of the file now being written; frames and geopoints are filed under it, and addGeopoint
     * skips points while it is still empty.
     */
    private String currentVideoGuid;
    private FrameUploader frameUploader;
    private ConnectivityReceiver connectReceiver;
    /**
     * Set by addGeopoint once a point is stored for the current file, copied into the video in
     * onRecordFileFinished and then reset.
     */
    private boolean hasLocations = false;
    private GeoPointDAO geoDao;
    private View overlayLayout;
    private String timezone;

    private AccelerationAnalyzer accelerationAnalyzer;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Stays true after a high-acceleration alert until the next file starts, so late sensor events
     * that still arrive are dropped.
     */
    private boolean isAccelerationTrackingStopped;
    private Location lastLocation;
    /**
     * Last speed from a location update; PowerConnectionReceiver uses it to refuse auto-stop while
     * the vehicle moves.
     */
    private float lastFixedSpeed;

    public CORService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Receivers and bus listeners registered here must match the unregister calls in onDestroy, or
     * Android reports a leaked receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        frameUploader = new FrameUploader(this);
        connectReceiver = new ConnectivityReceiver(this);
        connectReceiver.bind(this);
        geoDao = DBHelperFactory.GetHelper(this).getGeoPointDAO();
        accelerationAnalyzer = new AccelerationAnalyzer(Prefs.getAccelerationSensorSensitivity(this), this);
        // Short display name of the device's default time zone without daylight saving, stamped on
        // every GeoPoint.
        timezone = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getDisplayName(false, TimeZone.SHORT);
        registerNetworkListener();
        registerPowerReceiver();
        registerBatteryLevelChangedReceiver();
        MyApplication.registerEventBus(lowBatteryLevelListener);
        MyApplication.registerEventBus(locationUpdateListener);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an accelerometer; onRecordFileStart
        // checks for that before registering.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        updateAllWidgets();
    }

    /**
     * Extras are checked in a fixed order: stop before start, then importance, report, widget
     * refresh and route clearing, so an intent carrying both stop and start ends one session and
     * begins another.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean stopRecord = intent.getBooleanExtra(EXTRA_STOP_RECORDING, false);
            boolean autoStopRecord = intent.getBooleanExtra(EXTRA_AUTO_STOP_RECORDING, false);
            boolean startRecord = intent.getBooleanExtra(EXTRA_START_RECORDING, false);
            boolean markAsImportant = intent.getBooleanExtra(EXTRA_MARK_AS_IMPORTANT, false);
            boolean isReport = intent.getBooleanExtra(EXTRA_REPORT, false);
            boolean clearRoute = intent.getBooleanExtra(EXTRA_CLEAR_ROUTE, false);
            if (stopRecord || autoStopRecord) {
                if (isStatusRecord) stopRecord();
                // Navigation is stopped on every stop command, even when no recording was running.
                stopService(new Intent(this, CORNavigationService.class));
                if (autoStopRecord) {
                    SuperToast.create(this, SuperToast.ToastType.RECORD_AUTOSTOP).show();
                } else {
                    SuperToast.create(this, SuperToast.ToastType.RECORD_FINISHED).show();
                }
                Utils.playStopSound(this);
                MyApplication.postEventBus(new Events.RecordChangedEvent());
            }
            if (startRecord) {
                startRecordBackground();
                // startRecordBackground already reports a missing overlay permission, so the start
                // sound and toast play only when recording really began.
                if (Utils.isPermissionDrawOverlay(this)) {
                    Utils.playStartSound(this);
                    SuperToast.create(this, SuperToast.ToastType.RECORD_STARTED).show();
                    MyApplication.postEventBus(new Events.RecordChangedEvent());
                }
            }
            if (markAsImportant) {
                setCurrentVideoImportance(true);
                // The notification is rebuilt with the important flag only in background mode, the
                // only mode that holds a foreground notification.
                if (isStatusRecord && isStatusBackground) {
                    notificationRecording(true);
                }
            }
            if (isReport) {
                onReport();
            }
            updateAllWidgets();
            // Route clearing goes through the application's routing helper, and is skipped when
            // either the application or the helper is null.
            if (clearRoute) {
                Application app = getApplication();
                if (app != null) {
                    CORRoutingHelper cor = ((MyApplication) app).getRoutingHelper();
                    if (cor != null) {
                        cor.getRoutingStateMachine().onCancel();
                    }
                }
            }
        }
        // START_NOT_STICKY keeps Android from recreating the service with a null intent after it
        // is killed; the null check above still guards redelivery cases.
        return START_NOT_STICKY;
    }


    private void notificationRecording() {
        notificationRecording(false);
    }

    private void notificationRecording(boolean markAsImportant) {
        // startForeground promotes the service so background recording keeps running; the built
        // notification shows the important state when asked.
        startForeground(NOTIFICATION_ID, new RecordingNotificationBuilder(this, getPackageName()).build(markAsImportant));
    }

    private void clearNotification() {
        stopForeground(true);
    }


    private void initCamera() {
        camera.init(this);
    }

    /**
     * Returns the camera view for a caller to place in its own layout, and clears background mode
     * because the caller now hosts the camera.
     */
    public View initForPreview() {
        initCamera();
        isStatusBackground = false;
        return camera.getRootView();
    }

    /**
     * While recording, leaving preview does not end the session: recording is stopped, the camera
     * released, and recording resumes in the overlay window.
     */
    public void onStopForPreview() {
        if (isStatusRecord) {
            stopRecord();
            stopCamera();
            startRecordBackground();
        } else {
            stopCamera();
        }
    }

    /**
     * Hosts the camera view in a 1x1, non-focusable, translucent overlay window at the
     * bottom-right corner so the camera can keep running with no activity on screen.
     * TYPE_APPLICATION_OVERLAY is the overlay type apps can use from API 26, chosen by
     * Utils.api26(); this needs the draw-over-other-apps permission checked in
     * startRecordBackground.
     */
    public void initForBackground() {
        initCamera();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Utils.api26() ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) li.inflate(R.layout.view_camera_service, null);

        FrameLayout containerLayout = (FrameLayout) layout.findViewById(R.id.containerLayout);
        containerLayout.addView(camera.getRootView());

        windowManager.addView(layout, params);
        overlayLayout = layout;

        startCamera();

        isStatusBackground = true;
    }

    /**
     * Undoes initForBackground: ends recording, releases the camera, drops the foreground
     * notification and removes the overlay, ignoring any exception from a view that is no longer
     * attached.
     */
    public void onStopForBackground() {
        if (isStatusRecord) stopRecord();
        if (!isStopCamera()) {
            stopCamera();
        }
        isStatusBackground = false;
        clearNotification();
        if (overlayLayout != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeViewImmediate(overlayLayout);
            } catch (Exception ignored) {
            }
        }
    }

    public void setOrientation(int orientation) {
        camera.setHintOrientation(orientation);
    }

    public int getOrientation() {
        return camera.getHintOrientation();
    }

    /**
     * The camera can only be switched while idle; the stored default flips between 0 and 1 and the
     * camera is stopped so the next start opens the other one. Returns false while recording, with
     * nothing changed.
     */
    public boolean toggleCamera() {
        if (!isStatusRecord) {
            stopCamera();
            Prefs.setDefaultCamera(this, Prefs.getDefaultCamera(this) == 0 ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    public void snapshot() {
        camera.snapshot();
    }

    public void startCamera() {
        camera.start();
    }

    public void startFileRecord() {
        camera.startRecord();
    }

    private void stopFileRecord() {
        camera.stopRecord();
    }

    private void stopCamera() {
        camera.stop();
    }

    private boolean isStopCamera() {
        return camera.isStop();
    }

    public boolean isFileRecording() {
        return camera.isRecording();
    }

    /**
     * Synchronized with startRecord and updateCycleRecord so that only one timer is live; it is
     * also called from the timer's own thread in RecordPeriodTimeTask, where cancel is allowed.
     */
    private synchronized void stopTimer() {
        if (timer != null) {
            Log.d(TAG, "stop timer");
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Schedules the first tick with no delay so a file starts at once, and logs the current
     * network type so the uploader knows the state at recording start. With a stored duration of
     * 10 the period is 10 * 60 * 1000 = 600000 ms; a value of zero or less makes
     * scheduleAtFixedRate throw IllegalArgumentException.
     */
    public synchronized void startRecord() {
        stopTimer();
        if (timer == null) timer = new Timer();
        isStatusRecord = true;
        frameUploader.addNetworkState(new NetworkState(Connectivity.getNetworkType(this), Utils.getTimestampMillis()));
        duration = (int) Prefs.getVideoDuration(this) * 60 * 1000;
        timer.scheduleAtFixedRate(new RecordPeriodTimeTask(), 0, duration);

        updateAllWidgets();
    }

    /**
     * Rearms the cycle after a file ends without logging a network state or refreshing widgets;
     * its immediate first tick starts the next file.
     */
    private synchronized void updateCycleRecord() {
        stopTimer();
        if (timer == null) {
            timer = new Timer();
        }
        duration = (int) Prefs.getVideoDuration(this) * 60 * 1000;
        timer.scheduleAtFixedRate(new RecordPeriodTimeTask(), 0, duration);
    }

    /**
     * Without the overlay permission, recording cannot run in the background, so the user gets the
     * finished feedback plus a toast about the permission, and no state changes.
     */
    public void startRecordBackground() {
        if (Utils.isPermissionDrawOverlay(this)) {
            initForBackground();
            startRecord();
            notificationRecording();
        } else {
            Utils.playStopSound(this);
            SuperToast.create(this, SuperToast.ToastType.RECORD_FINISHED).show();
            MyApplication.postEventBus(new Events.RecordChangedEvent());
            Toast.makeText(this, this.getString(R.string.draw_overlay_permission_dialog), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag is cleared before the file is stopped, so onRecordFileFinished sees isStatusRecord
     * false and does not rearm the timer.
     */
    public void stopRecord() {
        stopTimer();
        isStatusRecord = false;
        stopFileRecord();
        if (isStatusBackground) onStopForBackground();

        updateAllWidgets();
    }

    /**
     * Background mode is captured first because stopRecord calls onStopForBackground, which clears
     * it. The one-second delay gives the camera time to release before the same mode starts again.
     * new Handler() binds to the calling thread's Looper.
     */
    private void restartRecord() {
        boolean wasBackground = isStatusBackground;
        stopRecord();
        if (wasBackground) {
            new Handler().postDelayed(this::startRecordBackground, 1000);
        } else {
            new Handler().postDelayed(this::startRecord, 1000);
        }
    }

    /**
     * Each tick toggles the file: when none is being written it starts one, otherwise it stops the
     * file and the timer. With period 600000 ms, tick 0 starts a file and the tick at 600000 ms
     * stops it; onRecordFileFinished then starts a new timer.
     */
    class RecordPeriodTimeTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "timer");
            if (isStatusRecord) {
                Log.d(TAG, "timer is status record");
                if (!isFileRecording()) {
                    Log.d(TAG, "timer !isFileRecording");
                    startFileRecord();
                } else {
                    Log.d(TAG, "timer is file recording");
                    stopFileRecord();
                    stopTimer();
                }
            }
        }
    }

    /**
     * Camera callback for a new file: resets the start time and report offsets, hands the uploader
     * the frame geometry and orientation, and starts acceleration tracking when enabled and an
     * accelerometer exists.
     */
    @Override
    public void onRecordFileStart(VideoSD video, int width, int height) {
        videoRecordStartTime = SystemClock.elapsedRealtimeNanos();
        if (secondsFromVideoStart != null) secondsFromVideoStart.clear();
        currentVideoGuid = video.getGuid();
        frameUploader.newVideoStarted(currentVideoGuid, width, height, video.isFrontal(),
                Utils.getResultOrientation(video.getRotation()), video.getConvertToMPH(), (video.isSubtitlesEnabled() ? 1 : 0));
        if (Prefs.isAccelerationSensorEnabled(this)) {
            if (accelerometer != null) {
                isAccelerationTrackingStopped = false;
                sensorManager.registerListener(this, accelerometer, ACCELEROMETER_RATE_MILLS);
            }
        }
    }

    /**
     * Camera callback once a file is closed. Files that pass checkMediaFile and last over 2 are
     * sent for processing, saved and announced; shorter ones are deleted with their geopoints. The
     * uploader is then told the file ended, acceleration tracking stops, and the delayed upload
     * service is started.
     */
    @Override
    public void onRecordFileFinished(VideoSD video) {
        video.setHasGeopoints(hasLocations);
        if (secondsFromVideoStart != null && !secondsFromVideoStart.isEmpty()) {
            video.setSecondsFromVideoStart(Utils.listToString(secondsFromVideoStart));
        }
        if (secondsFromVideoStart != null) {
            secondsFromVideoStart.clear();
        }
        try {
            if (Utils.checkMediaFile(video.getVideo())) {
                if (video.getDuration() > 2) {
                    notifyVideoProcessService(video);
                    DBHelperFactory.GetHelper(this).getVideoSDDAO().create(video);
                    MyApplication.postEventBus(new Events.LocalVideoChangedEvent());
                    // In cyclic-write mode, once the used space exceeds the configured limit, old
                    // videos are removed on a separate thread to keep disk work off the calling
                    // thread.
                    if (Prefs.getWriteCycle(this)) {
                        if (FileUtils.getUsedSpace(this, true) > Prefs.getUsingSpace(this)) {
                            new Thread(() -> {
                                Utils.freeSpace(CORService.this);
                                MyApplication.postEventBus(new Events.LocalVideoChangedEvent());
                            }).start();
                        }
                    }
                } else {
                    new File(video.getVideo()).delete();
                    DBHelperFactory.GetHelper(this).getGeoPointDAO().delete(video.getGuid());
                }
            }
        } catch (SQLException e) {
            // A database failure is reported but does not abort the rest, so the uploader, sensor
            // and upload service steps below still run.
            Statistics.trackBug("RecordFileFinished", "WriteToDb", e);
            e.printStackTrace();
        }
        hasLocations = false;
        frameUploader.videoFinished(video.getGuid(), video.isFrontal(), video.getSecondsFromVideoStart(), this);
        sensorManager.unregisterListener(this);

        Intent uploadingIntent = new Intent(this, VideoUploadService.class);
        uploadingIntent.setAction("DELAYED_UPLOADING");
        startService(uploadingIntent);

        // Still true only when the file ended by the timer cycle (stopRecord clears the flag
        // beforehand), or when recording already went on in a new file, which keeps its own cycle.
        if (isStatusRecord && !isFileRecording()) {
            updateCycleRecord();
        }
    }

    private void notifyVideoProcessService(VideoSD video) {
        Intent serviceIntent = new Intent(this, VideoProcessService.class);
        serviceIntent.putExtra("video", video);
        startService(serviceIntent);
    }

    /**
     * Only these three kinds stop recording; other recorder errors are ignored here.
     */
    @Override
    public void onRecordFileError(RecorderException e) {
        // Disk-full errors raise a dialog event, codec errors give a toast and stop sound, and a
        // directory failure posts the exception itself on the bus for a subscriber to handle.
        if (e instanceof NotEnoughSpaceInSDException) {
            if (isStatusRecord) stopRecord();
            MyApplication.postEventBus(new Events.ShowErrorLocalMemoryFullDialogEvent());
            Log.e(TAG, this.getString(R.string.memory_is_full));
        } else if (e instanceof HWCodecException) {
            if (isStatusRecord) stopRecord();
            MyApplication.postEventBus(new Events.RecordChangedEvent());
            SuperToast.create(this, SuperToast.ToastType.RECORD_ERROR).show();
            Utils.playStopSound(this);
            Log.e(TAG, this.getString(R.string.recording_error));
        } else if (e instanceof DirNotCreatedException) {
            if (isStatusRecord) stopRecord();
            MyApplication.postEventBus(e);
        }
    }

    /**
     * Writes EXIF orientation and, when a location is known, GPS tags; a negative latitude gets
     * "S" and a negative longitude "W", so -33.9 and 151.2 give S and E. Failures in EXIF writing
     * are logged only, and the photo is still saved with its coordinates.
     */
    @Override
    public void onSaveSnapshot(Photo photo) {
        try {
            ExifInterface exif = new ExifInterface(photo.getPhoto());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Utils.getOrientationForPhoto(photo.getOrientation()));
            if (lastLocation != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Utils.convert(lastLocation.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (lastLocation.getLatitude() < 0) ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Utils.convert(lastLocation.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (lastLocation.getLongitude() < 0) ? "W" : "E");
            }
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lastLocation != null) {
            photo.setLatitude(String.valueOf(lastLocation.getLatitude()));
            photo.setLongitude(String.valueOf(lastLocation.getLongitude()));
            photo.setHasGeopoints(true);
        }
        try {
            DBHelperFactory.GetHelper(this).getPhotoDAO().create(photo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each preview frame is queued with the current time under the current file's guid; a frame
     * the uploader cannot hold in memory is dropped.
     */
    @Override
    public void onSendFrame(byte[] data) {
        try {
            frameUploader.addFrameToSend(data, Utils.getTimestampMillis(), currentVideoGuid);
        } catch (OutOfMemoryOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Microphone setting changes need a new file, so an active recording is restarted in its
     * current mode.
     */
    public void onMicRecordChange() {
        if (isStatusRecord) {
            restartRecord();
        }
    }

    /**
     * Records the press as whole seconds since the file started, using integer division of
     * nanoseconds: a start at 5000000000 ns and a press at 12700000000 ns stores "7". Unauthorized
     * users get nothing, and presses while idle show an error toast.
     */
    public void onReport() {
        if (!Prefs.isAuthorized(this)) {
            return;
        }
        if (isStatusRecord) {
            long elapsedTime = (SystemClock.elapsedRealtimeNanos() - videoRecordStartTime) / 1000000000;
            secondsFromVideoStart.add(String.valueOf(elapsedTime));
            SuperToast.create(this, SuperToast.ToastType.REPORT).show();
        } else {
            SuperToast.create(this, SuperToast.ToastType.REPORT_ERROR).show();
        }
    }

    public synchronized void setCurrentVideoImportance(boolean isImportant) {
        camera.setCurrentVideoImportance(isImportant);
    }

    /**
     * Samples go to the analyzer, which calls onHighAcceleration when it reports an alert.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isAccelerationTrackingStopped) {
            return;
        }
        accelerationAnalyzer.analyze(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    /**
     * The first alert protects the current file and stops tracking until the next file starts, so
     * one file yields at most one toast and notification update.
     */
    @Override
    public void onHighAcceleration() {
        if (isStatusRecord) {
            camera.setCurrentVideoImportance(true);
            SuperToast.create(this, SuperToast.ToastType.VIDEO_PROTECTED).show();
            sensorManager.unregisterListener(this);
            isAccelerationTrackingStopped = true;
            if (isStatusBackground) {
                notificationRecording(true);
            }
        }
    }

    public class CORServiceBinder extends Binder {
        public CORService getService() {
            return CORService.this;
        }
    }

    /**
     * On power change, recording auto-stops only if it has not already, both auto-start and
     * auto-stop are enabled, power is now disconnected and the last speed is under
     * MIN_AUTOSTOP_SPEED. The static flag is set before the intent is sent so repeated broadcasts
     * do not stop twice.
     */
    public class PowerConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((!MyApplication.autostopped) && isStatusRecord && Prefs.isAutoRecStop(context) &&
                    Prefs.isAutoStart(context) && !PowerUtil.isConnected(context)
                    && lastFixedSpeed < MIN_AUTOSTOP_SPEED) {
                MyApplication.autostopped = true;
                Intent serviceIntent = new Intent(context, CORService.class);
                serviceIntent.putExtra(CORService.EXTRA_AUTO_STOP_RECORDING, true);
                serviceIntent.putExtra(EXTRA_CLEAR_ROUTE, true);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Every connectivity change is logged with a timestamp so the uploader can match frames to the
     * network they were taken on.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String networkType = Connectivity.getNetworkType(context);
            frameUploader.addNetworkState(new NetworkState(networkType, Utils.getTimestampMillis()));
        }
    }

    /**
     * Called through ConnectivityReceiver; switches the static offline flag of FrameUploader that
     * all uploader instances share.
     */
    @Override
    public void onNetworkAvailable() {
        FrameUploader.setOffline(false);
    }

    @Override
    public void onNetworkUnavailable() {
        FrameUploader.setOffline(true);
    }

    private void registerNetworkListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netwrokReceiver, intentFilter);
    }

    private void unregisterNetworkListener() {
        unregisterReceiver(netwrokReceiver);
    }

    private void registerPowerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnReceiver, intentFilter);
    }

    private void registerBatteryLevelChangedReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelChangedReceiver, intentFilter);
    }

    private void unregisterPowerReceiver() {
        unregisterReceiver(powerConnReceiver);
    }

    private void unregisterBatteryLevelReceiver() {
        if (batteryLevelChangedReceiver != null) {
            unregisterReceiver(batteryLevelChangedReceiver);
        }
    }

    /**
     * Points are stored only while recording a file with a known guid; each goes both to the
     * uploader and to the database, and a database failure leaves the uploader's copy in place.
     */
    private void addGeopoint(Location location) {
        if (isStatusRecord && !TextUtils.isEmpty(currentVideoGuid)) {
            hasLocations = true;
            GeoPoint geoPoint;
            // A null location still yields a placeholder point under the current guid, made by
            // newHellGeopoint.
            if(location != null)
                geoPoint = new GeoPoint(location, timezone, currentVideoGuid, videoRecordStartTime);
            else
                geoPoint = GeoPoint.newHellGeopoint(currentVideoGuid);

            frameUploader.addGeoPoint(geoPoint);
            try {
                geoDao.create(geoPoint);
            } catch (SQLException e) {
                Statistics.trackBug("Location", "Save", e);
                e.printStackTrace();
            }
        }
    }

    private void stopFrameUpload() {
        if (frameUploader != null) {
            frameUploader.die();
        }
    }

    /**
     * Refreshes home-screen widgets, and on API 25 and above the record shortcut, to show the
     * current isStatusRecord.
     */
    private void updateAllWidgets() {
        Utils.updateAllWidgets(this);
        if (Utils.api25()) {
            Utils.updateRecordShortcut(this, isStatusRecord);
        }
    }

    /**
     * Releases everything onCreate registered, then the camera, uploader and notification;
     * recording flags are not reset here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.unregisterEventBus(lowBatteryLevelListener);
        MyApplication.unregisterEventBus(locationUpdateListener);
        connectReceiver.unbind(this);
        unregisterNetworkListener();
        unregisterPowerReceiver();
        unregisterBatteryLevelReceiver();
        stopCamera();
        stopFrameUpload();
        clearNotification();
    }

    private class LocationUpdateListener {

        @Subscribe
        public void onLocationUpdate(Events.LocationUpdatedEvent event) {
            Location location = event.getLocation();
            if(location != null) {
                lastLocation = location;
                addGeopoint(location);
                lastFixedSpeed = location.getSpeed();
            }
        }
    }

    private class LowBatteryLevelListener {

        @Subscribe
        public void onLowBatteryLevelForRecordingEvent(Events.LowBatteryLevelForRecording event) {
            if (isStatusRecord) {
                Utils.log("Recording forced to stop because of battery level", this);
                stopRecord();
                MyApplication.postEventBus(new Events.RecordChangedEvent());
                SuperToast.create(CORService.this, SuperToast.ToastType.BATTERY_LOW_LEVEL).show();
            }
        }
    }
}

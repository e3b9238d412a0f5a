/*
 * Runs the camera screen: it binds to CORService, places that service's preview view in the camera
 * frame, and turns the record, snapshot, microphone and report buttons into service calls.
 * Event-bus registration is paired across lifecycle stages: onCreate with onDestroy, onCreateView
 * with onDestroyView, and onStart with onStop. The speed-cam listener is the exception and stays
 * registered through onStop while a recording runs. Location events go through onLocationGot to
 * the routing helper, the speed view and the speed-based autostart, and route events show or hide
 * the DirectionsFragment child. Dragging on the camera overlay moves a horizon line whose offset
 * is shared by the directions fragment and the AR marker view and saved to preferences. Recording
 * state is read from the static CORService.isStatusRecord flag, not kept in this class.
 */
package com.ixrinor.pro.fragments.camera;

import android.Manifest;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.DirChoosListenerActivity;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.camera.CORCamera;
import com.ixrinor.pro.camera.RecorderException;
import com.ixrinor.pro.data.ar.PushPoiData;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.CloudRecordErrorDialog;
import com.ixrinor.pro.fragments.LoginDialog;
import com.ixrinor.pro.fragments.NavigatorInBetaDialog;
import com.ixrinor.pro.fragments.POICommunicationDialog;
import com.ixrinor.pro.fragments.camera.nightmode.BrightnessController;
import com.ixrinor.pro.fragments.camera.nightmode.LightSensorListener;
import com.ixrinor.pro.fragments.camera.nightmode.NightDayManager;
import com.ixrinor.pro.fragments.camera.nightmode.NightDayManagerFactory;
import com.ixrinor.pro.fragments.camera.tutorial.TutorialManager;
import com.ixrinor.pro.fragments.dialogs.CORDialogBuilder;
import com.ixrinor.pro.fragments.dialogs.DashboardFragment;
import com.ixrinor.pro.fragments.dialogs.favorites.FavoritesDialog;
import com.ixrinor.pro.layers.ARDialogProperties;
import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.ARView;
import com.ixrinor.pro.layers.AngleHandler;
import com.ixrinor.pro.layers.FriendsMode;
import com.ixrinor.pro.layers.IARObjectProvider;
import com.ixrinor.pro.layers.MarkerManager;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.ArrowsOffsetCalculatorFactory;
import com.ixrinor.pro.route.CORNavigationService;
import com.ixrinor.pro.route.COROsmAndLocationProvider;
import com.ixrinor.pro.route.CORRouteCalculationResult;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.route.DirectionsFragment;
import com.ixrinor.pro.route.NeighboursSettingsFragment;
import com.ixrinor.pro.route.RouteActivity;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.superToasts.supertoasts.SuperToast;
import com.ixrinor.pro.utils.BadgesBitmapPool;
import com.ixrinor.pro.utils.CachingFragment;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.PowerUtil;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.espian.showcaseview.OnShowcaseEventListener;
import com.espian.showcaseview.ShowcaseView;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives day/night switches from the light-sensor manager, compass values from the location
 * provider, and angle changes from the AngleHandler. The angle callback, onEvent, redraws the AR
 * markers.
 */
public class CameraFragment extends Fragment implements LightSensorListener.OnDayNightChangeListener,
        COROsmAndLocationProvider.OsmAndCompassListener, AngleHandler.IAngleObserver {

    private static final String TAG = "CameraFragment";
    private static final String TAG_GPS_ENABLE_DIALOG = "gpsEnabledDialog";

    /**
     * Created in onCreateView, which also restores its state from the bundle. onSaveInstanceState
     * saves it, and onResume, onDay and onNight switch it between day and night.
     */
    private BrightnessController mBrightnessController;
    /**
     * Restored in onCreateView and written back in onSaveInstanceState under the key
     * "is_system_info_visible".
     */
    private boolean isSystemInfoFragmentVisible;

    /**
     * Holds the preview view returned by corService.initForPreview. setCameraPreview does nothing
     * while this is null, which is the case until onCreateView has run initCameraPreview.
     */
    private FrameLayout cameraView;
    /**
     * Overlay above the preview that receives gestures. A double tap marks the current video as
     * important, and a long press starts the drag that moves the horizon line.
     */
    private FrameLayout eventForCameraView;
    private ViewGroup mUIRoot;
    private ImageButton mRecordBtn;
    private ImageButton mMicButton;
    private ImageButton mToggleCameraButton;
    private ImageView mRedPoint;
    private ImageView mReportBtn;
    private TextView mTime;
    /**
     * Request code passed to requestPermissions by the mic button and matched in
     * onRequestPermissionsResult.
     */
    private final int MICROPHONE_PERMISSION_REQUEST_CODE = 101;
    private ImageView mNeighboursControlImageView;
    private CloudViewController mCloudViewController;
    private SpeedViewController mSpeedViewController;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The record, snapshot,
     * report, toggle and mic paths check it for null, so those buttons do nothing before the
     * service is connected.
     */
    private CORService corService;
    /**
     * Set from the return value of bindService and again when the connection arrives.
     * unbindCORService only calls unbindService while it is true.
     */
    private boolean corServiceBound = false;
    /**
     * Tracks the speed-cam listener separately because onStop keeps it registered during a
     * recording. Without this flag, onStart would register it a second time, and onDestroy could
     * not tell whether it still needs unregistering.
     */
    private boolean speedCamListenerRegistered = false;
    private NightDayManager mNightDayManager;
    /**
     * The listener objects are created once per fragment, so the same instance is passed to
     * register and unregister.
     */
    private RecordChangeListener mRecordChangeListener = new RecordChangeListener();
    private AccountChangeListener mAccountChangeListener = new AccountChangeListener();
    private CloudWritingStateListener mCloudWritingListener = new CloudWritingStateListener();
    private View fragmentContainerView;
    /**
     * Starts true when the camera tutorial is unfinished, and is also true while a showcase view
     * is hiding. While set, the toggle-camera, snapshot, mic, main-menu and report click handlers
     * return at once. The record button does not check it.
     */
    private boolean blockUI = false;
    /**
     * The record button ignores clicks while this is true. Finishing the tutorial sets it back to
     * false.
     */
    private boolean blockRecord = false;
    /**
     * setCameraPreview runs on every resume and on service connection. This flag stops it from
     * starting a second tutorial while one is already on screen.
     */
    private boolean isShowingTutorial = false;
    /**
     * True until the first non-null location event arrives. That first fix goes to the routing
     * state machine even when no route exists. A favourite cannot start a route while this is
     * still true.
     */
    private boolean isFirstCheckLocation = true;
    private ARView mARMarkersContainer;
    private MarkerManager mMarkerManager;
    /**
     * POI queued by setPoiToShowDialog. onResume shows it once and clears it, and it takes
     * precedence over a "poi" extra on the activity intent.
     */
    private PushPoiData mPoiToShowDialog;
    private AngleHandler mAngleHandler;
    private ARLayersInvalidatedListener mARLayersInvalidatedListener = new ARLayersInvalidatedListener();
    private PushPoiListener mPushPoiListener = new PushPoiListener();
    private View mHorizonLevelView;
    private RelativeLayout mCameraUi;
    private FavoritesItemClickedListener mFavoritesItemClickedListener = new FavoritesItemClickedListener();
    private DirectionsFragment mRouteMapFragment;
    private View mHorizonLevelHintView;
    private View mCameraControls;
    private TextView pro;
    /**
     * Static, so once the horizon hint has been shown it stays marked for any later CameraFragment
     * in the same process.
     */
    private static boolean isHorizonLevelShown;
    private RouteUpdatedListener mRouteFinishedListener = new RouteUpdatedListener();
    private COROsmAndLocationProvider mLocationProvider;
    private LocationUpdatedEventListener mLocationUpdatedEventListener = new LocationUpdatedEventListener();
    /**
     * Pixel value of R.dimen.directions_bottom_offset. It is subtracted from the UI height each
     * time the horizon line is placed.
     */
    private float mHorOffset;
    /**
     * Pixel distance of the horizon from the bottom. It comes from the directions fragment, is
     * computed once from the saved relative offset in onCreateView, is updated on every drag move,
     * and is pushed to the AR view each time.
     */
    private float mHorizonBottomOffset;
    private CORRoutingHelper mRoutingHelper;
    private View mHeader;

    private RouteFragmentClickedEventListener mRouteFragmentClickListener = new RouteFragmentClickedEventListener();
    private FeatureAvailibilityListener mFeatureAvailibilityListener = new FeatureAvailibilityListener();
    private NeighboursSwitchedModeListener mNeighboursSwitchedModeListener = new NeighboursSwitchedModeListener();
    private SosModeChangedListener mSosModeChangedListener = new SosModeChangedListener();
    private SpeedCamListener mSpeedCamListener = new SpeedCamListener();
    private GpsSwitchListener mGpsSwitchListener = new GpsSwitchListener();
    private DialogErrorCloudRecordListener mDialogErrorCloudRecordListener = new DialogErrorCloudRecordListener();
    private DialogErrorLocalMemoryFullListener mDialogErrorLocalMemoryFullListener = new DialogErrorLocalMemoryFullListener();
    /**
     * Created in onCreateView and handed to the directions fragment before that fragment converts
     * the saved horizon offset.
     */
    private ArrowsOffsetCalculatorFactory.ArrowsOffsetCalculator mArrowsOffsetCalculator;
    //обновляет время в тулбаре
    private TimeScheduler mTimeUpdater = new TimeScheduler(1000, new TimeScheduler.SchedulListener() {

        // Flips on each tick while recording, so the record button alternates between its normal
        // and pressed images once per tick. For example, with false the first tick shows normal
        // and sets true, and the next tick shows pressed and sets false.
        private boolean recBtnActive = false;
        // Locale.US keeps the digits and separators fixed whatever the device locale is. The
        // pattern puts two spaces between the time and the date.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss  dd-MM-yyyy", Locale.US);

        // Called on each scheduler tick (the scheduler is built with 1000). onStart starts it and
        // onStop cancels it. The image chosen for the record button also follows the current day
        // or night mode.
        @Override
        public void onTime() {
            if(mTime != null) {
                String currentDateandTime = mDateFormat.format(new Date());
                mTime.setText(currentDateandTime);
            }
            if (isRecording()) {
                if (!recBtnActive) {
                    mRecordBtn.setImageResource(
                            mNightDayManager.isDay() ? R.drawable.btn_record_normal
                                    : R.drawable.btn_record_night_normal
                    );
                } else {
                    mRecordBtn.setImageResource(
                            mNightDayManager.isDay() ? R.drawable.btn_record_pressed
                                    : R.drawable.btn_record_night_pressed
                    );
                }
                mRedPoint.setVisibility(View.VISIBLE);
                recBtnActive = !recBtnActive;
            } else {
                // When idle the button rests on the pressed image and the red dot is hidden.
                // recBtnActive is not reset here.
                mRecordBtn.setImageResource(
                        mNightDayManager.isDay() ? R.drawable.btn_record_pressed
                                : R.drawable.btn_record_night_pressed
                );
                mRedPoint.setVisibility(View.INVISIBLE);
            }
        }
    });

    @Override
    public void updateCompassValue(float value) {
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives fixes while the
     * fragment is stopped. When a route is already calculated, the first fix reaches the state
     * machine twice: once here and once more in onLocationGot.
     */
    private class LocationUpdatedEventListener {
        @Subscribe
        public void locationUpdated(Events.LocationUpdatedEvent e) {
            Location loc= e.getLocation();
            if (loc != null) {
                if (mRoutingHelper != null) {
                    if (isFirstCheckLocation) {
                        isFirstCheckLocation = false;
                        mRoutingHelper.getRoutingStateMachine().onCurrentLocationReceived(loc);
                    }
                }
                onLocationGot(loc);
            }
        }
    }


    /**
     * On connection it stores the service and builds the preview at once. onResume also calls
     * setCameraPreview, so whichever comes later, with both the service and the view present, puts
     * the preview up.
     */
    private ServiceConnection corServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The cast assumes the binder comes from CORService's own binder class.
            corService = ((CORService.CORServiceBinder) binder).getService();
            corServiceBound = true;
            setCameraPreview();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            corService = null;
        }
    };
    /**
     * blockUI covers the span from the start of a showcase hide to its end, so taps made during
     * the hide animation are dropped.
     */
    private OnShowcaseEventListener showcaseEventListener = new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            blockUI = true;
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            blockUI = false;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {

        }
    };
    /**
     * OK turns on cycle writing and clicks record again, which goes through the normal onRecord
     * path. A folder that can't be created leads to the folder chooser.
     */
    private class DialogErrorLocalMemoryFullListener {
        /**
         * Moves to the UI thread before handling, because onRecordEception re-enables the record
         * button and shows a toast or opens the folder chooser.
         */
        @Subscribe
        public void onDirNotCreated(DirNotCreatedException e) {
            getActivity().runOnUiThread(() -> onRecordEception(e));
        }

        /**
         * The cancel handler is empty, so Close only dismisses the dialog and the cycle-writing
         * preference is left unchanged.
         */
        @Subscribe
        public void onShowLocalMemoryFullDialog(Events.ShowErrorLocalMemoryFullDialogEvent event) {
            AlertDialog dialog = new AlertDialog();
            dialog.setMessage(getActivity().getString(R.string.not_enough_spacein_local));
            dialog.setOkButtonText(getActivity().getString(R.string.enable));
            dialog.setOnOkClickListener(v -> {
                Prefs.putWriteCycle(getActivity(), true);
                // performClick runs the record button's click listener, so the blockRecord check
                // and the corService null check in onRecord still apply.
                mRecordBtn.performClick();
            });
            dialog.setCancelButtonText(getActivity().getString(R.string.close));
            dialog.setOnCancelClickListener(v -> {

            });
            AlertDialog.showMe(getActivity(), dialog, "dialog_local_memory_full");
        }

    }
    /**
     * Shown under the tag "dialog_cloud_record_error", which doCheckExistAndRemoveDialogs removes
     * on pause.
     */
    private class DialogErrorCloudRecordListener {
        @Subscribe
        public void onShowErrorDialod(Events.ShowErrorDialogEvent event) {
            AlertDialog.showMe(getActivity(), CloudRecordErrorDialog.create(getActivity()), "dialog_cloud_record_error");
        }
    }
    /**
     * FINISHED hides the directions with a toast. CANCELED hides them silently. CREATED shows the
     * directions, recomputes following mode and marker loading, and may show the horizon hint.
     */
    private class RouteUpdatedListener {
        @Subscribe
        public void onRouteUpdated(Events.RouteUpdateEvent event) {
            Utils.log(String.format("Routing event: %s", event.getState()), this);
            if (event.getState() == Events.RouteUpdateEvent.State.FINISHED) {
                onRouteFinished(false);
            } else if (event.getState() == Events.RouteUpdateEvent.State.CREATED) {
                showDirectionsFragment();
                initRouteHelperAndMarkerManager();
                checkAndShowHorizonLevelHint();
            } else if (event.getState() == Events.RouteUpdateEvent.State.CANCELED) {
                onRouteFinished(true);
            }
        }
    }


    /**
     * Shows the hint only when the user has not turned it off in preferences and it has not yet
     * been shown in this process. It returns early when the fragment is detached, because Prefs
     * needs a context.
     */
    private void checkAndShowHorizonLevelHint() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!Prefs.isHorizonLevelHintDisabled(activity) && !isHorizonLevelShown) {
            mHorizonLevelHintView.setVisibility(View.VISIBLE);
            isHorizonLevelShown = true;
        }
    }

    /**
     * Binding starts here, after the activity exists. A connection callback that arrives before
     * onCreateView has made cameraView gets no preview, and the later setCameraPreview in onResume
     * covers that case.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindToCORService();
    }

    /**
     * Takes the shared routing helper, location provider and marker manager from the application
     * object. onStart, onResume and several listeners use these fields without null checks, so
     * this setup must finish before them. The location provider is also told the display's current
     * rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(!isAdded()) {
            return;
        }
        MyApplication.registerEventBus(mGpsSwitchListener);
        MyApplication.registerEventBus(mLocationUpdatedEventListener);
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MyApplication application = (MyApplication) activity.getApplication();
        mRoutingHelper = application.getRoutingHelper();
        mLocationProvider = application.getLocationProvider();
        mLocationProvider.updateScreenOrientation(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
        mMarkerManager = application.getMarkerManager();
        mAngleHandler = mMarkerManager.getAngleHandler();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The controllers and the brightness state write into the same bundle. onCreateView reads
        // them back on recreation.
        outState.putInt("save_orientation", getResources().getConfiguration().orientation);
        mCloudViewController.saveState(outState);
        mSpeedViewController.saveState(outState);
        mBrightnessController.saveState(outState);
        outState.putBoolean("is_system_info_visible", isSystemInfoFragmentVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * Order of steps: the preview is rebuilt first, then a RecordChangedEvent is posted so
     * RecordChangeListener (registered in onStart) resyncs the camera-toggle button and the
     * rotation lock. After that the directions container follows whether a route exists and the
     * navigation service is started. The light sensor registered here is unregistered in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        setCameraPreview();
        MyApplication.postEventBus(new Events.RecordChangedEvent());
        if (mRoutingHelper.isRouteCalculated()) {
            fragmentContainerView.setVisibility(View.VISIBLE);
        } else {
            fragmentContainerView.setVisibility(View.GONE);
        }
        mRouteMapFragment.updateActualHeight();
        bindToCORNavigationService();
        FragmentActivity act = getActivity();
        if (act != null) {
            updateNeighboursButtonEnabled(Prefs.isLocationRecording(act));
            updateNeighboursControlButtonState();
            initNeighboursLoader();
            // A logged-out user cannot keep the neighbours settings panel open, so it is removed
            // on resume.
            if (!Prefs.isAuthorized(act)) {
                removeSettingsFragmentIfExists();
            }
        }
        initRouteHelperAndMarkerManager();
        mNightDayManager.registerLightSensor();

        // The brightness is applied from the current mode, because a day/night change made while
        // paused is not seen by the unregistered sensor.
        if (mNightDayManager.isDay()) {
            mBrightnessController.switchToDay();
        } else {
            mBrightnessController.switchToNight();
        }
        mMarkerManager.onResume();
        if (mPoiToShowDialog != null) {
            showPOIDialog(mPoiToShowDialog.getProperties(getActivity()));
            mPoiToShowDialog = null;
        } else if (act != null) {
            // A POI delivered through the launching intent is shown once. The extra is then
            // removed, so a later resume does not show it again.
            Intent i = act.getIntent();
            if (i != null && i.hasExtra("poi")) {
                showPOIDialog(((PushPoiData) i.getSerializableExtra("poi")).getProperties(act));
                act.getIntent().removeExtra("poi");
            }
        }
    }

    /**
     * Pops this fragment's child back stack first. Only when nothing was popped and no recording
     * is running does it stop the service and leave the screen. During a recording, back does
     * nothing once the child stack is empty.
     */
    public void onBackPressed() {
        FragmentManager fragmentManager = getChildFragmentManager();
        boolean isFragmentDeleted = false;
        try {
            isFragmentDeleted = fragmentManager.popBackStackImmediate();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (!isFragmentDeleted && !isRecording()) {
            try {
                stopServiceAndDoBack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops CORService before telling Main to go back. It assumes the host activity is Main.
     */
    private void stopServiceAndDoBack() {
        getActivity().stopService(new Intent(getActivity(), CORService.class));
        ((Main) getActivity()).back();
    }


    public void setPoiToShowDialog(PushPoiData data) {
        mPoiToShowDialog = data;
    }

    /**
     * Hands the camera frame to TutorialManager. Its completion callback clears blockRecord and
     * isShowingTutorial and records the finish in Statistics.
     */
    private void showTutorial() {
        isShowingTutorial = true;
        Statistics.tutorialStarted();
        TutorialManager tutorialManager = new TutorialManager(getActivity(), showcaseEventListener, cameraView);
        tutorialManager.showTutorial(() -> {
            blockRecord = false;
            isShowingTutorial = false;
            Statistics.tutorialFinished();
        });
    }

    /**
     * Runs for each non-null fix. With a calculated route, the fix is first passed to the routing
     * state machine and any next-direction info is posted on the bus. The rest of the method needs
     * an attached fragment.
     */
    private void onLocationGot(Location loc) {
        if (mRoutingHelper != null) {
            if (loc != null && mRoutingHelper.isRouteCalculated()) {
                mRoutingHelper.getRoutingStateMachine().onCurrentLocationReceived(loc);
                CORRouteCalculationResult.NextDirectionInfo directionInfo = mRoutingHelper.getNextRouteDirectionInfo(new CORRouteCalculationResult.NextDirectionInfo(), true);
                if (directionInfo != null) {
                    MyApplication.postEventBus(new Events.NextDirectionInfoEvent(directionInfo));
                }
            }
        }
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded() || loc == null) {
            return;
        }
        //скорость
        float gpsSpeed = loc.getSpeed();
        // Location.getSpeed is in metres per second, and multiplying by 3.6 gives km/h. For
        // example, 10 m/s becomes 36 km/h.
        double kmSpeed = gpsSpeed * 3.6;
        //выставляем значение скорости
        mSpeedViewController.setSpeedValue(kmSpeed);
        //определяем, включать ли ночную тему
        mSpeedViewController.updateSpeedIndicator(mNightDayManager.isDay());
        // Autostart fires once per trip. The static flag is set when the speed goes above
        // SPEED_AUTOSTART_VIDEO with autostart enabled and PowerUtil.isConnected true. The flag is
        // only cleared once a later fix falls below that speed. A speed exactly equal to the
        // threshold neither starts a recording nor clears the flag.
        if (!MyApplication.autostarted) {
            if (kmSpeed > Prefs.SPEED_AUTOSTART_VIDEO && Prefs.isAutoStart(activity)
                    && PowerUtil.isConnected(activity)) {
                MyApplication.autostarted = true;
                // The flag is set even when a recording is already running, so a manual recording
                // also suppresses autostart until the speed drops.
                if (!isRecording()) {
                    startRecord();
                    Utils.playStartSound(getActivity());
                    MyApplication.postEventBus(new Events.RecordChangedEvent());
                    //Если автостарт включен, то пишем о нем уведомление
                    SuperToast st = SuperToast
                            .create(activity, SuperToast.ToastType.RECORD_AUTOSTARTED);
                    st.show();
                }
            }
        }
        if (kmSpeed < Prefs.SPEED_AUTOSTART_VIDEO) {
            MyApplication.autostarted = false;
        }
    }


    /**
     * The removal is executed immediately before popBackStack, so the settings fragment is already
     * gone when the top back-stack entry is popped.
     */
    private void removeSettingsFragmentIfExists() {
        FragmentManager cfm = getChildFragmentManager();
        Fragment nsf = cfm.findFragmentByTag(NeighboursSettingsFragment.TAG);
        if (nsf != null) {
            FragmentTransaction trans = cfm
                    .beginTransaction();
            trans.remove(nsf).commit();
            cfm.executePendingTransactions();
            cfm.popBackStack();
        }
    }


    /**
     * The navigation service keeps running through a pause while recording. Dialogs are removed by
     * tag so they do not come back with a stale state.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isRecording()) {
            unbindCORNavigationService();
        }
        doCheckExistAndRemoveDialogs();
        mNightDayManager.unregisterLightSensor();
        mBrightnessController.onStop();
        mMarkerManager.onPause();
    }

    /**
     * Turns off compass updates in the location provider and removes this fragment as a compass
     * listener. It is called when a route ends.
     */
    private void unregisterCompassListeners() {
        mLocationProvider.registerOrUnregisterCompassListener(false);
        mLocationProvider.removeCompassListener(this);
    }

    /**
     * Each tag must match the tag used where that dialog is shown. The GPS-type dialogs live in
     * the child fragment manager and are handled separately by hideGPSDialog.
     */
    private void doCheckExistAndRemoveDialogs() {
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_camera_error");
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_not_permission");
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_resolution_not_supported");
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_navigator_in_beta_dialog");
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_not_anough_space");
        AlertDialog.checkExistAndRemove(getActivity(), "friends_dialog");
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_cloud_record_error");
        AlertDialog.checkExistAndRemove(getActivity(), "dialog_local_memory_full");
        hideGPSDialog();
    }

    /**
     * The SOS-disabled, POI-disabled and navigation-unavailable dialogs all share
     * TAG_GPS_ENABLE_DIALOG, so this removes whichever one is present. executePendingTransactions
     * applies the removal at once instead of on a later frame.
     */
    private void hideGPSDialog() {
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG_GPS_ENABLE_DIALOG);
        if (f instanceof AlertDialog) {
            ((AlertDialog) f).dismiss();
            getChildFragmentManager().beginTransaction().remove(f).commit();
            getChildFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Registers the listeners that onStop unregisters. The speed-cam listener is only registered
     * if it is not still registered from a stop that happened during a recording.
     */
    @Override
    public void onStart() {
        super.onStart();
        MyApplication.registerEventBus(mRecordChangeListener);
        MyApplication.registerEventBus(mRouteFinishedListener);
        if (!speedCamListenerRegistered) {
            MyApplication.registerEventBus(mSpeedCamListener);
            speedCamListenerRegistered = true;
        }
        MyApplication.registerEventBus(mRouteFragmentClickListener);
        MyApplication.registerEventBus(mFeatureAvailibilityListener);
        MyApplication.registerEventBus(mNeighboursSwitchedModeListener);
        MyApplication.registerEventBus(mSosModeChangedListener);
        MyApplication.registerEventBus(mDialogErrorCloudRecordListener);
        MyApplication.registerEventBus(mDialogErrorLocalMemoryFullListener);
        MyApplication.registerEventBus(mARLayersInvalidatedListener);
        MyApplication.registerEventBus(mPushPoiListener);
        MyApplication.registerEventBus(mFavoritesItemClickedListener);
        // mRoutingHelper comes from onCreate and is used here without a null check.
        if(mRoutingHelper.isRouteCalculated()) {
            showDirectionsFragment();
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        if (pro != null)
            pro.setVisibility(Prefs.isProVersion(getActivity()) ? View.VISIBLE : View.GONE);

        // Markers are rebuilt from scratch on start, keeping only the destination. Angle changes
        // then trigger redraws through onEvent.
        mMarkerManager.clearMarkersExceptDestination();
        mAngleHandler.addObserver(this);
        updateMarkersView();
        // Starts the one-second clock and record-button blink. onStop cancels it.
        mTimeUpdater.scheduleNextTimerUpdate(false);
        // A fragment already tagged "CORDIALOG" that is not currently added is re-added into the
        // camera UI container.
        Fragment f = getChildFragmentManager().findFragmentByTag("CORDIALOG");
        if (f != null && !f.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.camera_ui, f).commit();
        }
    }

    /**
     * Shows the directions fragment, refreshes it with the next-direction info (fetched with false
     * here, where onLocationGot passes true), and makes its container visible.
     */
    public void showDirectionsFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction().show(mRouteMapFragment);
        trans.commit();
        CORRouteCalculationResult.NextDirectionInfo info = mRoutingHelper.getNextRouteDirectionInfo(new CORRouteCalculationResult.NextDirectionInfo(), false);
        mRouteMapFragment.updateDirections(info);
        fragmentContainerView.setVisibility(View.VISIBLE);
    }


    /**
     * The service is told the preview is going away. Bus listeners and the angle observer are
     * removed and the clock is stopped. The speed-cam listener stays registered while recording so
     * speed alerts keep coming in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (corService != null) {
            corService.onStopForPreview();
        }

        MyApplication.unregisterEventBus(mRecordChangeListener);
        MyApplication.unregisterEventBus(mRouteFragmentClickListener);
        MyApplication.unregisterEventBus(mFeatureAvailibilityListener);
        MyApplication.unregisterEventBus(mNeighboursSwitchedModeListener);
        MyApplication.unregisterEventBus(mSosModeChangedListener);
        MyApplication.unregisterEventBus(mDialogErrorCloudRecordListener);
        MyApplication.unregisterEventBus(mDialogErrorLocalMemoryFullListener);
        MyApplication.unregisterEventBus(mRouteFinishedListener);
        MyApplication.unregisterEventBus(mARLayersInvalidatedListener);
        MyApplication.unregisterEventBus(mPushPoiListener);
        MyApplication.unregisterEventBus(mFavoritesItemClickedListener);
        //при записи не останавливаем слушатель езды
        if(!isRecording()) {
            MyApplication.unregisterEventBus(mSpeedCamListener);
            speedCamListenerRegistered = false;
        }
        mAngleHandler.removeObserver(this);
        mTimeUpdater.cancelTimerUpdates();
    }

    /**
     * Builds the same GPS-enable dialog as showNavigationUnavailableDialog and shows it under the
     * shared GPS tag in the child manager.
     */
    protected void showSosDisabledDialog(Context context) {
        AlertDialog gpsEnableDialog = DialogsFactory.createGpsEnableDialog(context);
        AlertDialog.showMe(getChildFragmentManager(), gpsEnableDialog, TAG_GPS_ENABLE_DIALOG);
    }

    /**
     * Uses the shared GPS tag, so hideGPSDialog also dismisses this dialog.
     */
    protected void showPOIDisabledDialog(Context context) {
        AlertDialog alertDialog = DialogsFactory.createPOIDisabledDialog(context);
        AlertDialog.showMe(getChildFragmentManager(), alertDialog, TAG_GPS_ENABLE_DIALOG);
    }

    protected void showNavigationUnavailableDialog(Context context) {
        AlertDialog alertDialog = DialogsFactory.createGpsEnableDialog(context);
        AlertDialog.showMe(getChildFragmentManager(), alertDialog, TAG_GPS_ENABLE_DIALOG);
    }

    /**
     * Releases the AR view reference, removes the listeners registered in onCreate and the
     * speed-cam listener if it is still registered, then unbinds from CORService.
     */
    @Override
    public void onDestroy() {
        mARMarkersContainer = null;
        MyApplication.unregisterEventBus(mGpsSwitchListener);
        MyApplication.unregisterEventBus(mLocationUpdatedEventListener);
        if (speedCamListenerRegistered) {
            MyApplication.unregisterEventBus(mSpeedCamListener);
            speedCamListenerRegistered = false;
        }
        unbindCORService();
        super.onDestroy();
    }

    /**
     * Pairs with the account and cloud-writing registrations in onCreateView, so those listeners
     * exist only while a view exists.
     */
    @Override
    public void onDestroyView() {
        MyApplication.unregisterEventBus(mAccountChangeListener);
        MyApplication.unregisterEventBus(mCloudWritingListener);
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The mic click handler stores mic=false before asking for permission. On a grant,
        // eventOnMicButton flips that stored false to true. On a denial the icon stays off.
        if (requestCode == MICROPHONE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                eventOnMicButton();
            } else {
                mMicButton.setImageResource(R.drawable.btn_mic_off);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Re-enables the record button and hands over to the host activity's folder chooser. The host
     * activity must be a DirChoosListenerActivity.
     */
    public void errorDirNotCreatedDialog() {
        mRecordBtn.setEnabled(true);
        mRecordBtn.setClickable(true);
        ((DirChoosListenerActivity) getActivity()).onDirCreateError();
    }

    /**
     * OK dismisses the dialog and leaves through Main.back when still attached. An
     * IllegalStateException while building or showing the dialog is printed and otherwise ignored.
     */
    private void errorCameraDialog() {
        try {
            final AlertDialog dialogErrorCamera = DialogsFactory.createErrorCameraDialog(getActivity());
            dialogErrorCamera.setOnOkClickListener(v -> {
                dialogErrorCamera.dismiss();
                if (getActivity() != null) {
                    ((Main)getActivity()).back();
                }
            });
            AlertDialog.showMe(getActivity().getSupportFragmentManager(), dialogErrorCamera, "dialog_camera_error");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. mUIRoot must be set before initCameraPreview looks up the camera views.
     * The night/day manager must exist before the speed indicator is themed. The directions
     * fragment and offset calculator must exist before the saved horizon offset is converted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        mHorOffset = getResources().getDimension(R.dimen.directions_bottom_offset);
        final FragmentActivity activity = getActivity();
        // Blocks the UI buttons until the camera tutorial has been finished.
        blockUI = !Prefs.isCamTutorialFinished(activity);
        View view = inflater.inflate(R.layout.camera_layout, container, false);
        AQuery aq = new AQuery(view);
        mUIRoot = (ViewGroup) aq.id(R.id.ui_root).getView();
        mHeader = aq.id(R.id.camera_header).getView();
        pro = (TextView) view.findViewById(R.id.pro);
        mBrightnessController = new BrightnessController(activity);

        if (savedInstanceState != null) {
            isSystemInfoFragmentVisible = savedInstanceState.getBoolean("is_system_info_visible");
            mBrightnessController.restoreState(savedInstanceState);
        }

        mCameraUi = (RelativeLayout) aq.id(R.id.camera_ui).getView();

        mNightDayManager = NightDayManagerFactory.createManager(this, getActivity());

        mSpeedViewController = new SpeedViewController(getActivity(), view);
        // Called with a null bundle on a first launch as well as on recreation.
        mSpeedViewController.restoreState(savedInstanceState);
        //определяем, включать ли ночную тему
        mSpeedViewController.updateSpeedIndicator(mNightDayManager.isDay());


        initCameraPreview();
        // Shown only on devices with two cameras. It is disabled during a recording, because
        // switching the camera is refused then.
        mToggleCameraButton = (ImageButton) aq.id(R.id.btn_camera_change)
                .clicked(v -> {
                    if (blockUI) return;
                    toggleCamera();
                }).getView();
        if (mToggleCameraButton != null) {
            mToggleCameraButton.setVisibility(CORCamera.has2Cams() ? View.VISIBLE : View.GONE);
            setEnabledToggleCameraButton(!isRecording());
        }

        aq.id(R.id.btn_camera_snapshot).clicked(v -> {
            if (blockUI) return;
            snapshot();
        });

        // Toggle mic button and set button image by mic's enabled state
        mMicButton = (ImageButton) aq.id(R.id.btn_mic).clicked(v -> {
            if (blockUI) return;
            // From API 23 on, a click without RECORD_AUDIO permission asks for it and forces the
            // mic preference and icon off. onRequestPermissionsResult then decides whether the mic
            // turns on.
            if (Utils.api23()) {
                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            MICROPHONE_PERMISSION_REQUEST_CODE);
                    mMicButton.setImageResource(R.drawable.btn_mic_off);
                    Prefs.setMic(getActivity(), false);
                } else {
                    eventOnMicButton();
                }
            } else {
                eventOnMicButton();
            }

        }).getView();

        // Without the permission the stored mic flag is cleared before the icon is read below, so
        // the button never shows the mic as on without permission.
        if (Utils.api23() && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Prefs.setMic(getActivity(), false);
        }

        // The icon is read straight from the "record_sound" key. eventOnMicButton later writes
        // through Prefs.isMicRecording and Prefs.setMic.
        boolean isMicOn = Prefs.getBoolean(activity, "record_sound", false);
        mMicButton.setImageResource(isMicOn ? R.drawable.btn_mic : R.drawable.btn_mic_off);

        // Set speed and acc views by geo settings
        boolean showSpeed = Prefs.getBoolean(activity, "record_geo", true);
        // The speed and acceleration views follow the "record_geo" preference, which defaults to
        // on.
        mSpeedViewController.enable(showSpeed);

        // Запись
        mRecordBtn = (ImageButton) aq.id(R.id.btn_camera_record).clicked(v -> {
            // The record button checks blockRecord, not blockUI.
            if (blockRecord) {
                return;
            }
            onRecord();
        }).getView();

        // кнопка главного меню
        aq.id(R.id.main_menu).clicked(v -> {
            if (blockUI) return;
            startActivity(new Intent(activity, VideosAndSettingsActivity.class));
        });

        mRedPoint = aq.id(R.id.red_point).getImageView();
        //Обновление времени в тулбаре


        mTime = aq.id(R.id.camera_time).getTextView();

        // The cloud indicator needs the host activity to be a DirChoosListenerActivity.
        mCloudViewController = new CloudViewController(((DirChoosListenerActivity) getActivity()), view);
        mCloudViewController.update();

        mReportBtn = aq.id(R.id.imageViewReportButton).clicked(v -> {
            if (blockUI) return;
            onReport();
        }).getImageView();

        // With location recording off, the POI-disabled dialog is shown. On the first use, the
        // friends intro is shown, and its OK marks the intro as seen and clicks this button again,
        // so the second pass opens the neighbours settings.
        mNeighboursControlImageView = aq.id(R.id.imageViewNeighbours).clicked(v -> {
            if (!Prefs.isLocationRecording(v.getContext())) {
                showPOIDisabledDialog(v.getContext());
            } else {
                if (isFriendsIntroAlreadyShown()) {
                    switchNeighboursDialog();
                } else {
                    showFriendsIntro();
                }
            }
        }).getImageView();

        aq.id(R.id.imageViewDashboard).clicked(v -> Utils.showCORDialog(CORDialogBuilder.createCORDialog(DashboardFragment.class, null), getChildFragmentManager(), R.id.camera_ui));
        aq.id(R.id.imageViewRoute).clicked(v -> checkNavigatorBetaDialogIsShowed());

        // Container for the directions fragment. Its visibility follows whether a route is
        // calculated.
        fragmentContainerView = view.findViewById(R.id.frameLayoutDirectionsFragmentContainer);

        MyApplication.registerEventBus(mAccountChangeListener);
        MyApplication.registerEventBus(mCloudWritingListener);
        // The ARView and the badge pool come from the activity's caching fragment, so the same
        // ARView is reused across fragment recreations. It is detached from its previous parent
        // before being added, because a view can have only one parent.
        if (!(activity instanceof CachingFragment.ICachingFragmentProvider)) {
            Utils.log("There's no caching fragment's provider", this);
        } else {
            CachingFragment caching = ((CachingFragment.ICachingFragmentProvider) activity).getCachingFragment();
            mARMarkersContainer = caching.getARView(getActivity());
            FrameLayout arContainer = (FrameLayout) aq.id(R.id.frameLayoutARContainer).getView();
            arContainer.removeAllViews();
            FrameLayout ll = ((FrameLayout) mARMarkersContainer.getParent());
            if (ll != null) {
                ll.removeView(mARMarkersContainer);
            }
            arContainer.addView(mARMarkersContainer);
            // Only friend and POI markers open the communication dialog. Other marker types ignore
            // clicks.
            mARMarkersContainer.setObjectClickListener(new ARView.IARObjectClickListener() {
                @Override
                public void onARObjectClicked(IARObjectProvider objectProvider) {
                    ARObject obj = objectProvider.getARObject();
                    ARObject.Type type = obj.getARObject().getType();
                    if (type == ARObject.Type.FRIEND || type == ARObject.Type.POI) {
                        showPOIDialog(obj);
                    }
                }
            });
            BadgesBitmapPool pool = caching.getBadgesBitmapPool(getActivity());
            mARMarkersContainer.setBadgesBitmapPool(pool);
            mARMarkersContainer.setARObjects(mMarkerManager.getArARObjects());
            mARMarkersContainer.setLocationProvider(mRoutingHelper);
        }
        mARMarkersContainer.setAngleCalculator(mMarkerManager.getAngleCalculator());
        // After recreation the child manager still holds the tagged DirectionsFragment, and that
        // instance is reused instead of a new one being created.
        mRouteMapFragment =
                (DirectionsFragment) getChildFragmentManager().findFragmentByTag("directions_fragment_tag");
        if (mRouteMapFragment == null) {
            mRouteMapFragment = new DirectionsFragment();
        }
        mCameraControls = view.findViewById(R.id.include);
        mHorizonLevelView = view.findViewById(R.id.viewHorizonLevel);
        mHorizonLevelHintView = view.findViewById(R.id.horizonLevelHint);
        // The horizon line is hidden until a drag starts and hidden again when the drag ends.
        hideHorizonLine();
        mArrowsOffsetCalculator = ArrowsOffsetCalculatorFactory.createCalculator(getActivity());
        getChildFragmentManager().beginTransaction().replace(R.id.frameLayoutDirectionsFragmentContainer,
                mRouteMapFragment, "directions_fragment_tag").commit();
        mRouteMapFragment.setOffsetCalculator(mArrowsOffsetCalculator);
        // The saved offset is relative, with a default of 0, and the directions fragment converts
        // it to pixels for the AR view.
        mHorizonBottomOffset = mRouteMapFragment.calcRealOffsetBasedOnRelative(Prefs.getHorizonLevelOffset(view.getContext(), 0));
        mARMarkersContainer.setBottomOffset(mHorizonBottomOffset);
        return view;
    }

    // Toggle "record" button state and call startRecord() or stopRecord()
    private void onRecord() {
        // Does nothing until the service is connected. Starting a recording locks the screen
        // rotation and disables camera switching. Stopping reverses both and shows a toast.
        if (corService != null) {
            if (isRecording()) {
                stopRecord();
                Utils.playStopSound(getActivity());

                // This image holds only until the next clock tick, which resets the record button
                // image.
                mRecordBtn.setImageResource(R.drawable.btn_record);
                mRedPoint.setVisibility(View.INVISIBLE);

                setEnabledToggleCameraButton(true);
                SuperToast st = SuperToast
                        .create(getActivity(), SuperToast.ToastType.RECORD_FINISHED);
                st.show();
                ((Main) getActivity()).enableScreenRotation();
            } else {
                startRecord();
                Utils.playStartSound(getActivity());

                mRedPoint.setVisibility(View.VISIBLE);

                setEnabledToggleCameraButton(false);
                SuperToast st = SuperToast
                        .create(getActivity(), SuperToast.ToastType.RECORD_STARTED);
                st.show();
                ((Main) getActivity()).disableScreenRotation();
            }
        }
    }

    /**
     * Half alpha gives visual feedback for the disabled state on top of setEnabled.
     */
    private void setEnabledToggleCameraButton(boolean enabled) {
        if (mToggleCameraButton != null) {
            mToggleCameraButton.setAlpha(enabled ? 1f : 0.5f);
            mToggleCameraButton.setEnabled(enabled);
        }
    }

    /**
     * The preview is rebuilt only when the service reports that the camera switch happened.
     */
    private void toggleCamera() {
        if (corService != null) {
            if (corService.toggleCamera()) {
                setCameraPreview();
            }
        }
    }

    /**
     * The current screen orientation is passed to the service before the capture, so the saved
     * image uses it.
     */
    private void snapshot() {
        if (corService != null) {
            corService.setOrientation(Utils.getOrientation(getActivity()));
            corService.snapshot();
            SuperToast st = SuperToast
                    .create(getActivity(), SuperToast.ToastType.SAVE_SNAPSHOT);
            st.show();
        }
    }

    /**
     * A logged-out user gets the login dialog. Otherwise the report goes to the service if it is
     * connected.
     */
    private void onReport() {
        if (!Prefs.isAuthorized(getActivity())) {
            LoginDialog.show(getActivity());
        } else {
            if (corService != null) {
                corService.onReport();
            }
        }
    }

    private void eventOnMicButton() {
        // ставим нужное аудио
        boolean tmpMicFlag = !Prefs.isMicRecording(getActivity());
        // и меняем значки на кнопках
        mMicButton.setImageResource(tmpMicFlag ? R.drawable.btn_mic : R.drawable.btn_mic_off);
        //выставляем текущее состояние записи с микро и сохраняем
        Prefs.setMic(getActivity(), tmpMicFlag);
        // The service is told only after the new flag is saved. When it is not connected, the
        // change stays in preferences alone.
        if(corService != null) {
            corService.onMicRecordChange();
        }
    }

    /**
     * Обобщенная обработка ошибок записи
     */
    private void onRecordEception(RecorderException result) {
        if (mRecordBtn != null && result != null) {
            mRecordBtn.setClickable(true);
            mRecordBtn.setEnabled(true);

            if (result instanceof DirNotCreatedException) {
                errorDirNotCreatedDialog();
            } else {
                Toast.makeText(getActivity(), result.messageId, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Needs the service, the camera frame and a screen that is on. While recording, the service's
     * background recording is stopped, the preview view is rebuilt, the camera is started again
     * and recording is restarted. The screen orientation is also set from the service's
     * orientation. Each successful call ends by showing the tutorial unless one is already
     * showing.
     */
    private void setCameraPreview() {
        if (corService != null && cameraView != null && isScreenOn()) {
            if (isRecording()) {
                // unlock rotation for allow work screen rotation
                ((Main) getActivity()).setOrientation(Utils.getRequestedOrientation(corService.getOrientation()));
                // stop camera and release from record
                corService.onStopForBackground();
                cameraView.removeAllViews();
                cameraView.addView(corService.initForPreview());
                // start again for preview
                corService.startCamera();
                // start again record because of service say all for needed state

                corService.startRecord();

            } else {
                cameraView.removeAllViews();
                cameraView.addView(corService.initForPreview());

                corService.startCamera();
            }
            if (!isShowingTutorial) {
                showTutorial();
            }
        }
    }

    private void initCameraPreview() {
        cameraView = (FrameLayout) mUIRoot.findViewById(R.id.camera_view);
        eventForCameraView = (FrameLayout) mUIRoot.findViewById(R.id.event_for_camera_view);
        // onDown returns true so the detector keeps receiving the gesture. Without that, double
        // tap and long press would never be detected.
        final GestureDetectorCompat detectorCompat = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                updateCurrentVideoImportanceState();
                return true;
            }


            @Override
            public void onLongPress(MotionEvent e) {
                // Starts a framework drag with the overlay itself as both the shadow and the local
                // state. The drag listener below on the same view receives the events.
                boolean result = eventForCameraView.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(eventForCameraView), eventForCameraView, 0);
                Utils.log("Drag started: " + result, this);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        eventForCameraView.setOnTouchListener((v, event) -> {
            return detectorCompat.onTouchEvent(event);
        });
        eventForCameraView.setOnDragListener(new View.OnDragListener() {

            // Per-drag state, set at ACTION_DRAG_STARTED: the last y, whether the next location
            // event only seeds the position, the display rotation, and the measured height of the
            // camera controls.
            private boolean ignoreFirstEvent;
            private float mPrevY;
            private int mRotation;
            private int mCameraControlsHeight;

            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                    ignoreFirstEvent = true;
                    mPrevY = event.getY();
                    showHorizonLine();
                    mCameraControlsHeight = mCameraControls.getMeasuredHeight();
                    mRotation = Utils.getRotation(getActivity());
                    // The line sits above the bottom offset and the directions margin. In
                    // rotations 0 and 180 it is also raised by the controls height. For example,
                    // with a height of 1000, a bottom offset of 200, a margin of 50 and controls
                    // of 150, the result is 600 in portrait and 750 in landscape.
                    float y = mCameraUi.getHeight() - mHorizonBottomOffset - mHorOffset;
                    if (mRotation == Surface.ROTATION_0 || mRotation == Surface.ROTATION_180) {
                        y -= mCameraControlsHeight;
                    }
                    mHorizonLevelView.setTranslationY(y);

                } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    // The first location event only records its y, so the first movement is
                    // measured from a position reported by a location event.
                    if (ignoreFirstEvent) {
                        ignoreFirstEvent = false;
                        mPrevY = event.getY();
                    } else {
                        // The change in y since the last event goes to the directions fragment,
                        // which computes the new bottom offset. For example, moving from 400 to
                        // 380 passes -20. The AR view and the line are then placed from that
                        // offset with the same formula used at the start.
                        float y = event.getY() - mPrevY;
                        mRouteMapFragment.onDragEvent(y);
                        mHorizonBottomOffset = mRouteMapFragment.getComputedBottomOffset();
                        mARMarkersContainer.setBottomOffset(mHorizonBottomOffset);
                        y = mCameraUi.getHeight() - mHorizonBottomOffset - mHorOffset;
                        if (mRotation == Surface.ROTATION_0 || mRotation == Surface.ROTATION_180) {
                            y -= mCameraControlsHeight;
                        }
                        mHorizonLevelView.setTranslationY(y);
                        mPrevY = event.getY();
                    }
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    // When the drag ends, the line is hidden and the relative offset is saved, so
                    // onCreateView can restore it next time.
                    hideHorizonLine();
                    if (getActivity() != null) {
                        Prefs.setHorizonLevelBottomOffset(mRouteMapFragment.getRelativeHorizonLevelOffset(), getActivity());
                    }
                }

                // Returning true for every action keeps this view receiving the drag's later
                // events.
                return true;
            }

        });
    }

    public void showHorizonLine() {
        mHorizonLevelView.setVisibility(View.VISIBLE);
    }

    public void hideHorizonLine() {
        mHorizonLevelView.setVisibility(View.GONE);
    }

    /**
     * Opens the communication dialog for an AR marker inside the camera UI container.
     */
    public void showPOIDialog(ARObject obj) {
        Fragment poiDialog = POICommunicationDialog.newInstance(obj);
        Utils.showCORDialog(poiDialog, getChildFragmentManager(), R.id.camera_ui);
    }

    /**
     * Same dialog, built from the properties of a pushed POI.
     */
    public void showPOIDialog(ARDialogProperties properties) {
        Fragment poiDialog = POICommunicationDialog.newInstance(properties);
        Utils.showCORDialog(poiDialog, getChildFragmentManager(), R.id.camera_ui);
    }

    private void showFriendsIntro() {
        final AlertDialog dialog = getFriendsDialog();
        AlertDialog.showMe(getActivity(), dialog, "friends_dialog");
    }

    private boolean isFriendsIntroAlreadyShown() {
        return Prefs.isFriendsTutorShown(getActivity());
    }

    private void switchNeighboursDialog() {
        Utils.showCORDialog(CORDialogBuilder.createCORDialog(NeighboursSettingsFragment.class, null),
                getChildFragmentManager(), R.id.camera_ui);
    }

    /**
     * Both enabled and clickable are set, so a disabled button ignores taps.
     */
    private void updateNeighboursButtonEnabled(boolean enabledState) {
        if (mNeighboursControlImageView != null) {
            mNeighboursControlImageView.setEnabled(enabledState);
            mNeighboursControlImageView.setClickable(enabledState);
        }
    }

    /**
     * Stores the new GPS state. When GPS is off, it also turns neighbours off, closes their
     * settings and shows the navigation-unavailable dialog. In both cases it then reapplies the
     * stored neighbours mode and updates the buttons and the speed view. Each block's exceptions
     * are printed and swallowed, so a failure in the first block does not skip the second.
     */
    class GpsSwitchListener {
        @Subscribe
        public void onEvent(Events.GpsSwitchedEvent event) {
            boolean enabled = event.isEnabled();
            if (enabled) {
                Prefs.setLocationRecord(getActivity(), event.isEnabled());
            } else {
                Prefs.setLocationRecord(getActivity(), event.isEnabled());
                try {
                    setNeighboursModeEnabled(FriendsMode.DISABLED);
                    removeSettingsFragmentIfExists();
                    showNavigationUnavailableDialog(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                setNeighboursModeEnabled(Prefs.isNeighboursEnabled(getActivity()));
                updateNeighboursControlButtonState();
                updateNeighboursButtonEnabled(enabled);
                mSpeedViewController.enable(enabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ALL and FRIENDS_ONLY clear the markers, keeping the destination, and set the friends mode.
     * Any mode then updates the following mode, the neighbour loader and the button icon.
     */
    private void setNeighboursModeEnabled(FriendsMode mode) {
        mMarkerManager.setNeighboursModeEnabled(mode);
        if (mode == FriendsMode.ALL || mode == FriendsMode.FRIENDS_ONLY) {
            mMarkerManager.clearMarkersExceptDestination();
            mMarkerManager.setFriendsMode(mode);
        }
        initRouteHelperAndMarkerManager();
        updateNeighboursControlButtonState();
    }

    /**
     * Following mode is on when a route exists, the neighbours mode is on, or layers are enabled.
     * The neighbour loader runs only in neighbours mode. With location recording off, marker
     * updates are stopped.
     */
    private void initRouteHelperAndMarkerManager() {
        boolean isLocationRecording = Prefs.isLocationRecording(getActivity());
        if (!mRoutingHelper.isRouteCalculated() && isLocationRecording && !mMarkerManager.isNeighboursModeEnabled()) {
            mMarkerManager.isLayersEnabled();
        }
        boolean isRouteCalculated = mRoutingHelper.isRouteCalculated();
        boolean isFollowingMode = isRouteCalculated || mMarkerManager.isNeighboursModeEnabled() || mMarkerManager.isLayersEnabled();
        boolean isNeighbourCalculated = mMarkerManager.isNeighboursModeEnabled();
        mRoutingHelper.setFollowingMode(isFollowingMode);
        if (isNeighbourCalculated) {
            mMarkerManager.turnNeighbourLoaderOn();
        } else {
            mMarkerManager.turnNeighbourLoaderOff();
        }
        if (!isLocationRecording) {
            mMarkerManager.stopUpdates();
        }
    }

    /**
     * Also sets the report icon from the login state. The SOS icon takes precedence. Otherwise the
     * icon shows whether location recording is on.
     */
    private void updateNeighboursControlButtonState() {
        FragmentActivity activity = getActivity();
        if (mNeighboursControlImageView != null && activity != null) {
            mReportBtn.setImageResource(Prefs.isAuthorized(getActivity()) ? R.drawable.btn_report
                    : R.drawable.ic_report_disable);
            if (Prefs.isSosMode(activity)) {
                mNeighboursControlImageView.setImageResource(R.drawable.ic_action_place_sos);
            } else {
                if (!Prefs.isLocationRecording(activity)) {
                    mNeighboursControlImageView.setImageResource(R.drawable.ic_friends_off);
                } else {
                    mNeighboursControlImageView.setImageResource(R.drawable.ic_action_place);
                }
            }
        }
    }

    /**
     * Opens the route screen once the beta notice has been seen. Otherwise it shows the notice
     * under a tag that is removed on pause.
     */
    private void checkNavigatorBetaDialogIsShowed() {
        if (Prefs.isNavigatorBetaShowened(getActivity())) startActivity(new Intent(getActivity(), RouteActivity.class));
        else AlertDialog.showMe(getActivity(),
                NavigatorInBetaDialog.create(getActivity()),
                "dialog_navigator_in_beta_dialog");
    }

    /**
     * OK marks the friends intro as seen before clicking the neighbours button again, so the
     * repeated click goes straight to the settings.
     */
    private AlertDialog getFriendsDialog() {
        final AlertDialog dialog = new AlertDialog();
        dialog.setmIsLongMessage(false);
        dialog.setTitle(getString(R.string.tutor_friends_title));
        dialog.setMessage(getString(R.string.tutor_friends_message));
        dialog.setOkButtonText(getString(R.string.ok));
        dialog.setOnOkClickListener(v -> {
            Prefs.setFriendsTutorIsShonw(getActivity());
            dialog.dismiss();
            if (mNeighboursControlImageView != null) {
                mNeighboursControlImageView.performClick();
            }
        });
        return dialog;
    }

    /**
     * Only while recording: marks the current video as important in the service and confirms with
     * a toast.
     */
    private void updateCurrentVideoImportanceState() {
        if (isRecording()) {
            corService.setCurrentVideoImportance(true);
            SuperToast st = SuperToast
                    .create(getActivity(), SuperToast.ToastType.VIDEO_PROTECTED);
            st.show();
        }
    }

    /**
     * The orientation is set before the recording starts, so the service uses the current screen
     * orientation.
     */
    private void startRecord() {
        if (corService != null) {
            corService.setOrientation(Utils.getOrientation(getActivity()));
            corService.startRecord();
        }
    }

    private void stopRecord() {
        if (corService != null) {
            corService.stopRecord();
        }
    }

    /**
     * Uses isInteractive from API 20 on and isScreenOn before that. Any exception, for example
     * from a null activity, counts as screen on.
     */
    private boolean isScreenOn() {
        PowerManager powerManager;
        try {
            powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (Utils.api20()) {
                return powerManager.isInteractive();
            }
            return powerManager.isScreenOn();
        } catch (Exception e) {
            return true;
        }
    }

    private void setGpsNotConnected() {
        if (isAdded()) {
            mSpeedViewController.reset();
            //определяем, включать ли ночную тему
            mSpeedViewController.updateSpeedIndicator(mNightDayManager.isDay());
        }
    }


    /**
     * The flag lives in CORService, so the answer holds even when this fragment has no service
     * reference.
     */
    private boolean isRecording() {
        return CORService.isStatusRecord;
    }

    /**
     * If the service is not running, it is started first and then bound, so it keeps running after
     * this fragment unbinds until stopService is called. Otherwise it is only bound. Both paths
     * bind with BIND_AUTO_CREATE.
     */
    private void bindToCORService() {
        Intent intent = new Intent(getActivity(), CORService.class);
        if (!Utils.isServiceRunning(getActivity(), CORService.class)) {
            getActivity().startService(intent);
            corServiceBound = getActivity().bindService(intent, corServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            corServiceBound = getActivity().bindService(intent, corServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Only unbinds after a successful bind. Exceptions from unbindService are printed.
     */
    private void unbindCORService() {
        if (corServiceBound) {
            try {
                getActivity().unbindService(corServiceConnection);
                corServiceBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts CORNavigationService with the extra "start" set to true. No ServiceConnection is
     * used, and unbindCORNavigationService stops the service.
     */
    private void bindToCORNavigationService() {
        Intent intent = new Intent(getActivity(), CORNavigationService.class);
        intent.putExtra("start", true);
        getActivity().startService(intent);
    }

    private void unbindCORNavigationService() {
        Intent intent = new Intent(getActivity(), CORNavigationService.class);
        getActivity().stopService(intent);
    }

    /**
     * Keeps the camera-toggle button and the rotation lock in line with the service's recording
     * flag. onResume posts this event on every resume.
     */
    private class RecordChangeListener {
        @Subscribe
        public void recordChanged(Events.RecordChangedEvent e) {
            setEnabledToggleCameraButton(!isRecording());
            if (isRecording()) {
                ((Main) getActivity()).disableScreenRotation();
            } else {
                ((Main) getActivity()).enableScreenRotation();
            }
        }
    }

    /**
     * A tap on the directions fragment opens the route screen while the fragment is attached.
     */
    private class RouteFragmentClickedEventListener {
        @Subscribe
        public void onRouteFragmentClicked(Events.RouteFragmentClickedEvent event) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                startActivity(new Intent(activity, RouteActivity.class));
            }
        }
    }

    /**
     * On logout, the cloud view, the neighbour loader, the neighbours mode and the AR markers are
     * reset. On login, the loader is started with the user's name and cloud writing is enabled.
     * Both cases refresh the buttons and the cloud indicator.
     */
    private class AccountChangeListener {
        @Subscribe
        public void videosChanged(Events.AccountChangedEvent event) {
            if (!Prefs.isAuthorized(getActivity())) {
                mCloudViewController.notAuthorizedState();
                mMarkerManager.turnNeighbourLoaderOff();
                setNeighboursModeEnabled(FriendsMode.DISABLED);
                mARMarkersContainer.invalidate();
            } else {
                FragmentActivity a = getActivity();
                initNeighboursLoader();
                Prefs.setCloudEnabled(a, true);
            }
            updateNeighboursControlButtonState();
            updateNeighboursButtonEnabled(Prefs.isLocationRecording(getActivity()));
            mCloudViewController.update();
        }
    }
    private class CloudWritingStateListener {
        @Subscribe
        public void writingStateChanged(Events.CloudEnabledEvent event) {
            // Refreshes the cloud indicator on each cloud-enabled event while the view exists.
            mCloudViewController.update();
        }
    }
    class FeatureAvailibilityListener {
        @Subscribe
        public void onEvent(Events.FeatureAvailabilityUpdated e) {
        }
    }

    /**
     * Events with isShow false are ignored. Otherwise an alert sound plays and a toast shows the
     * current speed and the camera's speed limit.
     */
    class SpeedCamListener {
        @Subscribe
        public void onEvent(Events.ShowSpeedCamNotification e) {
            if (!e.isShow()) {
                return;
            }
            Utils.playSpeedSound(getActivity());
            Utils.getSpeedCamToast(getActivity(), e.getCurrentSpeed(), e.getCamSpeed()).show();
        }
    }

    class NeighboursSwitchedModeListener {
        @Subscribe
        public void onEvent(Events.NeighboursSwitcherClicked event) {
            // Applies the mode chosen in the neighbours switcher through the same path as GPS and
            // account changes.
            setNeighboursModeEnabled(event.getNewVal());
        }
    }

    class SosModeChangedListener {
        @Subscribe
        public void onEvent(Events.SosModeChanged e) {
            // Only the button icons change when SOS mode toggles.
            updateNeighboursControlButtonState();
        }
    }

    /**
     * Uses the nickname, or the user name when the nickname is null or empty, together with the
     * stored user id.
     */
    public void initNeighboursLoader() {
        String name = Prefs.getNickname(getActivity());
        if (TextUtils.isEmpty(name)) {
            name = Prefs.getUserName(getActivity());
        }
        long id = Prefs.getUserId(getActivity());
        mMarkerManager.initNeighboursLoader(id, name);
    }

    /**
     * Always shows the day toast. The header cross-fades over 500 ms, and the brightness and speed
     * indicator switch to day while attached. While recording, the record button image is left to
     * the per-second clock.
     */
    @Override
    public void onDay() {
        SuperToast.create(getActivity(), SuperToast.ToastType.DAY_MODE).show();
        if (mHeader != null && isAdded()) {
            TransitionDrawable td = (TransitionDrawable) getResources().getDrawable(R.drawable.day_header_transition);
            td.setCrossFadeEnabled(true);
            mHeader.setBackground(td);
            td.startTransition(500);
        }

        if (isAdded()) {
            mBrightnessController.switchToDay();
            mSpeedViewController.updateSpeedIndicator(true);
        }
        if (!isRecording() && isAdded()) {
            TransitionDrawable drawable = (TransitionDrawable) getResources().getDrawable(R.drawable.day_record_transition);
            drawable.setCrossFadeEnabled(true);
            mRecordBtn.setImageDrawable(drawable);
            drawable.startTransition(500);
        }
    }

    @Override
    public void onNight() {
        // Mirror of onDay using the night drawables and switchToNight.
        SuperToast.create(getActivity(), SuperToast.ToastType.NIGHT_MODE).show();
        if (mHeader != null && isAdded()) {
            TransitionDrawable td = (TransitionDrawable) getResources().getDrawable(R.drawable.night_header_transition);
            td.setCrossFadeEnabled(true);
            mHeader.setBackground(td);
            td.startTransition(500);
        }
        if (isAdded()) {
            mBrightnessController.switchToNight();
            mSpeedViewController.updateSpeedIndicator(false);
        }
        if (!isRecording() && isAdded()) {
            TransitionDrawable drawable = (TransitionDrawable) getResources().getDrawable(R.drawable.night_record_transition);
            drawable.setCrossFadeEnabled(true);
            mRecordBtn.setImageDrawable(drawable);
            drawable.startTransition(500);
        }
    }

    /**
     * Shows a POI dialog for each pushed PushPoiData received between onStart and onStop. POIs set
     * through setPoiToShowDialog or the intent are handled in onResume.
     */
    private class PushPoiListener {
        @Subscribe
        public void onPushPoiEvent(PushPoiData data) {
            showPOIDialog(data.getProperties(getActivity()));
        }
    }

    /**
     * Restarts marker updates, rebuilds the marker list, redraws the AR view, then recomputes the
     * following mode and neighbour loading.
     */
    private class ARLayersInvalidatedListener {
        @Subscribe
        public void onARLayersInvalidatedEvent(Events.ARLayersContentInvalidated e) {
            mMarkerManager.startUpdates();
            mMarkerManager.invalidateMarkersList();
            mARMarkersContainer.invalidate();
            initRouteHelperAndMarkerManager();
        }
    }

    /**
     * A route to a favourite needs location recording, otherwise the SOS-disabled dialog is shown.
     * It also needs a first location fix, otherwise a toast reports that the current location is
     * unknown.
     */
    private class FavoritesItemClickedListener {
        @Subscribe
        public void onFavoritesItemClicked(FavoritesDialog.FavoriteItemClickedEvent e) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            boolean isLocationRecording =
                    Prefs.isLocationRecording(activity.getApplicationContext());

            if (isLocationRecording) {
                if (!isFirstCheckLocation) {
                    mRoutingHelper
                            .getRoutingStateMachine()
                            .onDestinationLocationReceived(e.getLatitude(), e.getLongitude(),
                                    e.getTag(),
                                    e.getIcon());
                    Toast.makeText(MyApplication.getAppContext(), R.string.route_loading_route_message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyApplication.getAppContext(), R.string.no_find_current_location, Toast.LENGTH_SHORT).show();
                }
            } else {
                showSosDisabledDialog(activity.getApplicationContext());
            }
        }
    }

    /**
     * Hides the directions fragment, shows a toast unless silent is true, turns off compass
     * updates, then recomputes the following mode and neighbour loading.
     */
    public void onRouteFinished(boolean silent) {
        if (mRouteMapFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction().hide(mRouteMapFragment).commit();
        }
        FragmentActivity activity = getActivity();
        if (activity != null && !silent) {
            SuperToast toast = SuperToast
                    .create(activity, SuperToast.ToastType.ROUTE_FINISHED);
            toast.show();
        }
        unregisterCompassListeners();
        initRouteHelperAndMarkerManager();
    }

    /**
     * AngleHandler callback. Each angle change redraws the AR markers.
     */
    @Override
    public void onEvent() {
        updateMarkersView();
    }

    /**
     * Exceptions from invalidating the AR view are printed and swallowed.
     */
    private void updateMarkersView() {
        try {
            mARMarkersContainer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

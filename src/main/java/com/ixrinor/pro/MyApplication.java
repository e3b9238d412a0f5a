/*
 * Application object that starts statistics, a temp directory, the shared Otto event bus, a
 * version string and speed-camera layer data, and resets the layer-update date when the installed
 * version code grows. It is the process-wide hub. A static context and static bus wrappers let any
 * component post or subscribe without holding a reference. The marker manager, location provider
 * and routing helper are built on first request and then reused. A Handler created during
 * construction backs the UI-thread helpers.
 */
package com.ixrinor.pro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.ixrinor.pro.dataupdate.executors.SingleTaskExecutor;
import com.ixrinor.pro.eventbus.DeadEventHandler;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.layers.DBLayersManager;
import com.ixrinor.pro.layers.MarkerManager;
import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.CORClientContext;
import com.ixrinor.pro.route.COROsmAndLocationProvider;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.io.IOException;

public class MyApplication extends MultiDexApplication implements CORClientContext {

    private Handler mHandler;
    /**
     * Assigned in onCreate, so getAppContext returns null before that.
     */
    private static Context context;
    private DeadEventHandler mDeadEventHandler;
    /**
     * ThreadEnforcer.ANY lets register and post run on any thread; Otto delivers each event to
     * subscribers on the posting thread.
     */
    private static Bus eventBus = new Bus(ThreadEnforcer.ANY);
    private MarkerManager mMarkerManager;
    private COROsmAndLocationProvider locationProvider;

    public static String version;
    private CORRoutingHelper mRoutingHelper;

    public static boolean autostarted = false;
    public static boolean autostopped = false;
    private static boolean isRoutingProcess = false;

    {
        // Runs while the application is constructed, so the Handler binds to the Looper of the
        // constructing thread; runInUIThread and the debounce helper post to it.
        mHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Statistics.init(this);
        // Must be set before subscribeToEventbus, which passes it to DeadEventHandler.
        context = getApplicationContext();
        FileUtils.makeTempDir();
        subscribeToEventbus();
        calculateVersion();
        checkNewAppVersion();
        // Speed-cam alerts work from the first start: the bundled cameras are on the phone before any Wi-Fi download.
        try {
            DBLayersManager.init(this);
        } catch (IOException e) {
            Statistics.trackBug(e);
        }
        // The builder enables no detections, so this replaces any earlier VM policy with one that
        // reports nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        try {
            // Exceptions are only printed, so startup goes on even if secondary dex loading fails.
            MultiDex.install( this );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from Otto, such as unregistering an object that was never registered or a
     * subscriber throwing during post, are swallowed in these wrappers, so callers get no failure
     * signal.
     */
    public static void registerEventBus(Object object) {
        try {
            if (eventBus!=null)
                eventBus.register(object);
        } catch (Exception e) {}
    }

    public static void postEventBus(Object object) {
        try {
            if (eventBus != null) {
                eventBus.post(object);
            }
        } catch (Exception e) {}
    }

    public static void unregisterEventBus(Object object) {
        try {
            if (eventBus != null){
                eventBus.unregister(object);
            }
        } catch (Exception e) {}
    }

    public static boolean isRoutingProcess(){
        return isRoutingProcess;
    }

    public static void setRoutingProcess(boolean isRouting){
        isRoutingProcess = isRouting;
    }

    /**
     * Registering the application lets storeDirChanged receive StoreDirectoryChanged events.
     */
    private void subscribeToEventbus() {
        eventBus .register( this );
        mDeadEventHandler = new DeadEventHandler( context );
        eventBus.register( mDeadEventHandler );
    }

    private void calculateVersion() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(   getPackageName(), 0);
            // Gives a string such as 42-1.3.0; if the lookup fails, version stays null.
            version = packageInfo.versionCode + "-" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void checkNewAppVersion(){
        int versionCode = Utils.getCurrentVersionCode(this);
        // An upgrade, for example installed 42 against stored 41, runs onAppUpdated and then
        // stores 42, so the reset runs once per upgrade. An equal or lower code only logs.
        if(versionCode>Prefs.getCurrentAppVersionCode(this)){
            Utils.log("new app version",this);
            onAppUpdated(versionCode);
            Prefs.setCurrentAppVersionCode(this, versionCode);
        }else{
            Utils.log("old app version",this);
        }
    }

    public DeadEventHandler getDeadEventHandler() { return mDeadEventHandler; }

    /**
     * The first call also creates the routing helper if it does not exist yet.
     */
    public MarkerManager getMarkerManager(){
        if(mMarkerManager==null){
            mMarkerManager = new MarkerManager(this,getRoutingHelper());
        }
        return mMarkerManager;
    }

    public COROsmAndLocationProvider getLocationProvider() {
        if(locationProvider==null){
            locationProvider = new COROsmAndLocationProvider(this);
        }
        return locationProvider;
    }

    /**
     * On the first call, the new helper is passed to a SingleTaskExecutor through initRouteHelper
     * and then returned at once.
     */
    public CORRoutingHelper getRoutingHelper(){
        if(mRoutingHelper==null) {
            mRoutingHelper = new CORRoutingHelper(this);
            SingleTaskExecutor singleTaskExecutor = new SingleTaskExecutor();
            singleTaskExecutor.initRouteHelper(mRoutingHelper,this);
        }
        return mRoutingHelper;
    }

    private void onAppUpdated(int newVersion){
        // After an upgrade, the stored last layers-info update date is set to 0.
        LayersPrefs.putLastLayersInfoUpdateDate(this, 0L);
    }

    public static Context getAppContext(){
        return context;
    }

    public void showToastMessage(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    public void runInUIThread(Runnable runnable){
        mHandler.post(runnable);
    }

    @Override
    public Context getMainContext() {
        return getApplicationContext();
    }

    /**
     * Debounces by id. Earlier pending messages with the same id are removed, and the new one
     * fires after delay. The callback skips run if a message with this id is still queued. For
     * example, calls at t=0 and t=100 with delay 500 run once, at t=600.
     */
    public void runMessageInUIThreadAndCancelPrevious(int id, final Runnable run, long delay) {
        final MyApplication myApp = this ;
        Message msg = Message.obtain(mHandler, () -> {
            if(!myApp.mHandler.hasMessages(id)){
                run.run();
            }
        });
        // what carries the id, so removeMessages and hasMessages can match the message.
        msg.what = id;
        // Removal comes before sending, so only older messages with this id are cancelled, never
        // the new one.
        mHandler.removeMessages(id);
        mHandler.sendMessageDelayed(msg, delay);
    }

    @Subscribe
    public void storeDirChanged(Events.StoreDirectoryChanged event) {
        FileUtils.onVideoDirChanged();
    }
}

/*
 * A short-lived activity that starts or stops background recording in CORService, then closes
 * itself. onCreate reads two intent flags and checks the runtime permissions. Without them it
 * launches Main and finishes; otherwise it binds to CORService and, when starting, also starts
 * CORNavigationService. Once the binding connects, onServiceConnected runs stopRecord or
 * startRecord, and each of these finishes the activity; onDestroy then unbinds.
 */
package com.ixrinor.pro.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;

import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.route.CORNavigationService;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.superToasts.supertoasts.SuperToast;
import com.ixrinor.pro.utils.Utils;

public class OrientationActivity extends Activity {

    /**
     * Intent extra: true stops a recording in progress, while false, the default, starts one.
     */
    public static final String IS_STATUS_RECORD = OrientationActivity.class.getName() + ".isrecord";
    /**
     * Intent extra: true delays finishing by 400 ms after the record action.
     */
    public static final String IS_SHORTCUT = OrientationActivity.class.getName() + ".isshortcut";

    private CORService corService;
    private boolean isStatusRecord = false;
    private boolean isShortcut = false;
    private boolean corServiceBound = false;

    private ServiceConnection corServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on CORService returning its CORServiceBinder from onBind.
            corService = ((CORService.CORServiceBinder) binder).getService();
            corServiceBound = true;
            // Recording is started or stopped only here, once the service object is available.
            if (isStatusRecord) {
                stopRecord();
            } else {
                startRecord();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            corService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.api19()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        Intent intent = getIntent();
        if (intent != null) {
            isStatusRecord = intent.getBooleanExtra(IS_STATUS_RECORD, false);
            isShortcut = intent.getBooleanExtra(IS_SHORTCUT, false);
        }
        // Both branches bind to CORService; starting a recording also starts the navigation
        // service.
        if (getPermission()) {
            if (isStatusRecord) {
                bindToCORService();
            } else {
                bindToCORService();
                bindToCORNavigationService();
            }
        } else {
            Intent startInit = new Intent(this, Main.class);
            startInit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startInit);
            finish();
        }
    }

    public boolean getPermission() {
        // Below API 23 permissions are granted at install time, so the method returns true without
        // checking.
        if (Utils.api23()) {
            // A missing camera, fine location, or external storage read or write permission makes
            // the result false.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void startRecord() {
        // If the service is not connected, recording is skipped but the activity still finishes.
        if (corService != null) {
            corService.setOrientation(Utils.getOrientation(OrientationActivity.this));
            corService.startRecordBackground();
            Utils.playStartSound(OrientationActivity.this);
            SuperToast.create(OrientationActivity.this, SuperToast.ToastType.RECORD_STARTED).show();
        }
        if (isShortcut) {
            // Example: when opened from a shortcut, the activity stays 400 ms after the start
            // toast before finishing; otherwise it finishes at once.
            new Handler().postDelayed(() -> OrientationActivity.this.finish(), 400);
        } else {
            OrientationActivity.this.finish();
        }
    }

    private void stopRecord() {
        // The navigation service is stopped even when CORService is not connected.
        stopService(new Intent(OrientationActivity.this, CORNavigationService.class));
        if (corService != null) {
            corService.stopRecord();
            Utils.playStopSound(OrientationActivity.this);
            SuperToast.create(OrientationActivity.this, SuperToast.ToastType.RECORD_FINISHED).show();
        }
        if (isShortcut) {
            new Handler().postDelayed(() -> OrientationActivity.this.finish(), 400);
        } else {
            OrientationActivity.this.finish();
        }
    }

    private void bindToCORService() {
        Intent intent = new Intent(this, CORService.class);
        // Starting the service before binding keeps it running after onDestroy unbinds; when it is
        // already running, only the binding is needed.
        if (!Utils.isServiceRunning(this, CORService.class)) {
            startService(intent);
            corServiceBound = bindService(intent, corServiceConnection, BIND_AUTO_CREATE);
        } else {
            corServiceBound = bindService(intent, corServiceConnection, BIND_AUTO_CREATE);
        }
    }

    private void unbindCORService() {
        // Unbinding is guarded by corServiceBound, which is set once bindService succeeded.
        // Failures are printed and ignored.
        if (corServiceBound) {
            try {
                unbindService(corServiceConnection);
                corServiceBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindToCORNavigationService() {
        Intent intent = new Intent(this, CORNavigationService.class);
        // The navigation service is started with its "start" extra set to true; no binding is
        // made, so nothing needs unbinding later.
        intent.putExtra("start", true);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Releases the CORService binding; a started service keeps running after this.
        unbindCORService();
        super.onDestroy();
    }
}

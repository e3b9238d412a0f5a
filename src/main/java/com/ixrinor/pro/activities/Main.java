/*
 * Hosts the camera screen. On creation it restores two permission-dialog flags from saved state
 * and finds the CameraFragment in the layout. It then either starts the session, when every
 * runtime permission is granted, or asks for them; the session start is then deferred to
 * onRequestPermissionsResult, which shows a refusal dialog on denial and an overlay-permission
 * prompt on success. Because the flags are saved in onSaveInstanceState, a rotation neither
 * repeats the system request nor loses an open refusal dialog. Back presses go first to a
 * child-fragment back processor, then to the fragment back stack, and only with an empty stack to
 * the camera fragment. The activity registers on the application event bus in onCreate and
 * unregisters in onDestroy; POI and friend-request payloads from notifications arrive through
 * onNewIntent.
 */
package com.ixrinor.pro.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Surface;
import android.view.WindowManager;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Constants;
import com.ixrinor.pro.data.ar.PushPoiData;
import com.ixrinor.pro.dataupdate.executors.MultiTaskExecutor;
import com.ixrinor.pro.eventbus.DeadEventHandler;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.FriendshipRequestFragment;
import com.ixrinor.pro.fragments.camera.CameraFragment;
import com.ixrinor.pro.fragments.camera.DialogsFactory;
import com.ixrinor.pro.fragments.dialogs.CORDialogBuilder;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.BetaFeaturesService;
import com.ixrinor.pro.utils.CachingFragment;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.squareup.otto.Subscribe;

public class Main extends DirChoosListenerActivity implements
		CachingFragment.ICachingFragmentProvider, BackKeyProcessorProvider {
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
	 * carrying any other code are only forwarded to super.
	 */
	private final int PERMISSION_REQUEST_CODE = 100;
	/**
	 * Taken from the layout in onCreate and possibly null, so the camera-fragment calls in
	 * onNewIntent and onBackPressed are guarded by a null check.
	 */
	private CameraFragment mCamFragment;
	private final String PERMISSION_DIALOG_OPEN_KEY = "permission_dialog_open";
	private final String SHOW_PERMISSION_DIALOG_KEY = "is_show_not_permission_dialog";
	private Bundle mBundle;
	/**
	 * True when onCreate received saved state, meaning this is a recreation; onResume reads it
	 * once to decide whether to reset the autostart flags, then clears it.
	 */
	private boolean configChanged = false;
	/**
	 * Set once the system permission request is issued, so showDialogPermission asks at most once
	 * until the refusal dialog's OK button clears it; saved across recreation.
	 */
	private boolean isVisiblePermissionDialog = false;
	/**
	 * True while the permission-refused dialog should be on screen; restored in onCreate so the
	 * dialog is posted again after a rotation.
	 */
	private boolean isShowNotPermissionDialog = false;
	/**
	 * Gets the first chance at every back press and is handed to fragments through
	 * getBackKeyProcessor.
	 */
	private ChildFragmentManagerBackProcessorImpl mBackProcessor = new ChildFragmentManagerBackProcessorImpl();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A POI from a push is passed to the camera fragment so it can show its dialog; if the
			// fragment is null the POI is not shown.
			if (intent.hasExtra("poi")) {
				PushPoiData poi = (PushPoiData) intent
						.getSerializableExtra("poi");
				if (mCamFragment != null)
					mCamFragment.setPoiToShowDialog(poi);
				intent.getExtras().remove("poi");
			}

			if (intent.hasExtra("friend_request")) {
				Events.FriendshipEvent friendshipEvent = (Events.FriendshipEvent) intent
						.getSerializableExtra("friend_request");

				// Only events whose action equals the request constant open the dialog; other
				// actions are ignored.
				if (Constants.Params.REQUEST.equals(friendshipEvent.getAction())) {
					showFriendshipDialog(friendshipEvent);
				}
				intent.getExtras().remove("friend_request");

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Statistics.startActivity(this);
	}

	protected void onResume() {
		super.onResume();
		// A recreation after a configuration change keeps the autostart and autostop flags as they
		// are; any other resume resets both to false.
		if (!configChanged) {
			MyApplication.autostarted = false;
			MyApplication.autostopped = false;
		}
		configChanged = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		Statistics.stopActivity(this);

		// The beta features service is stopped every time the activity leaves the foreground.
		stopService(new Intent(this, BetaFeaturesService.class));

		super.onStop();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before any layout or fragment work, so strict mode already covers that work when
		// the preference enables it.
		initStrictMode();
		if (null != savedInstanceState) {
			configChanged = true;
			isVisiblePermissionDialog = savedInstanceState.getBoolean(
					PERMISSION_DIALOG_OPEN_KEY, false);
			isShowNotPermissionDialog = savedInstanceState.getBoolean(
					SHOW_PERMISSION_DIALOG_KEY, false);
		}
		setContentView(R.layout.main_layout);
		mCamFragment = (CameraFragment) getSupportFragmentManager()
				.findFragmentById(R.id.main_container);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The refusal dialog is shown again before permissions are rechecked; with
		// isVisiblePermissionDialog restored as true, showDialogPermission then does not ask a
		// second time.
		if (isShowNotPermissionDialog) {
			showNotPermissionDialog(this);
		}
		// With all permissions granted, or below API 23 where getPermission always returns true,
		// the session starts at once; otherwise the request is made and the start waits for its
		// result.
		if (getPermission()) {
			startCameraFragment(savedInstanceState);
			Utils.checkRemoteFeatures(this);
			if (!Utils.isPermissionDrawOverlay(this))
				showDrawOverlayPermissionDialog(this);
		} else {
			showDialogPermission();
		}
		Utils.updateAllWidgets(this);

		MyApplication.registerEventBus(this);

		// Friendship events that reached the bus with no subscriber are held by the dead-event
		// handler; the last one is shown once this activity exists.
		checkFriendshipRequestsAndShowDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(PERMISSION_DIALOG_OPEN_KEY,
				isVisiblePermissionDialog);
		outState.putBoolean(SHOW_PERMISSION_DIALOG_KEY,
				isShowNotPermissionDialog);
		super.onSaveInstanceState(outState);
	}

	public void startCameraFragment(Bundle savedInstanceState) {
		// Session tasks run only on a first creation; a recreation with saved state starts nothing
		// again.
		if (savedInstanceState == null) {
			MultiTaskExecutor.build().runTasksOnStartSession(this)
					.retreiveUserId(this, mCamFragment);
		}
	}

	@Subscribe
	public void onStrictModeEnabled(Events.StrictModeEnabled strictModeEnabled) {
		initStrictMode();
	}

	/**
	 * The thread policy only logs, while the VM policy also kills the process on a violation; the
	 * event handler reapplies this when the preference is switched on later.
	 */
	private void initStrictMode() {
		if (Prefs.isEnabledStrictMode(this)) {
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll()
					.penaltyLog().penaltyDeath().build());
		}
	}

	private void checkFriendshipRequestsAndShowDialog() {
		DeadEventHandler handler = ((MyApplication) getApplication())
				.getDeadEventHandler();
		if (handler.hasFriendShipEvent()) {
			showFriendshipDialog(handler.getLastFriendshipEvent());
		}
	}

	public void disableScreenRotation() {
		// Locks the orientation currently shown; any value other than portrait or landscape leaves
		// the requested orientation unchanged.
		int screenOrientation = getResources().getConfiguration().orientation;
		switch (screenOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			disableOrientationInPortrait();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			disableOrientationInLandscape();
			break;
		}

	}

	private void disableOrientationInLandscape() {
		WindowManager windowManager = getWindowManager();
		// Rotation 0 or 90 locks normal landscape and 180 or 270 locks reverse landscape; for
		// example, rotation 270 gives reverse landscape.
		int orientation = windowManager.getDefaultDisplay().getRotation();
		if ((orientation == Surface.ROTATION_0)
				|| (orientation == Surface.ROTATION_90)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	private void disableOrientationInPortrait() {
		WindowManager windowManager = getWindowManager();
		int orientation = windowManager.getDefaultDisplay().getRotation();
		// Rotation 90 or 180 locks reverse portrait, and 0 or 270 locks normal portrait.
		if ((orientation == Surface.ROTATION_90)
				|| (orientation == Surface.ROTATION_180)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void setOrientation(int orientation) {
		setRequestedOrientation(orientation);

	}

	public void enableScreenRotation() {
		// Hands orientation back to the sensor, undoing disableScreenRotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	protected void onDestroy() {
		MyApplication.unregisterEventBus(this);
		// Guest data is cleared when this activity is destroyed, but not when it is only recreated
		// for a turn of the screen.
		if (Prefs.isGuest() && !isChangingConfigurations())
			Prefs.clearUserData(this);
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		if (mBackProcessor.onBackPressed()) {
			return;
		}
		// With an empty back stack the camera fragment decides what back means and the activity
		// does not call the default handling; with entries present, an exception from the default
		// handling is caught and logged.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (mCamFragment != null)
				mCamFragment.onBackPressed();
		} else {
			try {
				super.onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skips the back processor and camera fragment and goes straight to the default handling; the
	 * refusal dialog's Cancel uses it to leave.
	 */
	public void back() {
		super.onBackPressed();
	}

	// singleton for fragments which save their data on rotations
	@Override
	public CachingFragment getCachingFragment() {
		final FragmentManager fm = getSupportFragmentManager();
		final String cachingFragmentTag = "cachingFragmentTag";
		// A retained headless fragment found under the tag is reused, otherwise a new one is added
		// with setRetainInstance(true) so its data outlives recreation.
		Fragment f = fm.findFragmentByTag(cachingFragmentTag);
		if (f instanceof CachingFragment) {
			Utils.log("Caching fragment restored", this);
			return (CachingFragment) f;
		} else {
			final FragmentTransaction ft = fm.beginTransaction();
			CachingFragment cachingFragment = new CachingFragment();
			cachingFragment.setRetainInstance(true);
			ft.add(cachingFragment, cachingFragmentTag);
			ft.commit();
			Utils.log("Caching fragment created", this);
			return cachingFragment;
		}
	}

	private void showFriendshipDialog(Events.FriendshipEvent friendshipEvent) {
		// Nickname, badge and friendship id become the arguments of FriendshipRequestFragment,
		// which is shown in the camera_ui container.
		Bundle args = new Bundle();
		args.putString("user",
				friendshipEvent.getNickname());
		args.putString("badge",
				friendshipEvent.getBadge());
		args.putLong("friendship_id",
				friendshipEvent.getFriendshipId());
		Utils.showCORDialog(
				CORDialogBuilder.createCORDialog(FriendshipRequestFragment.class,
						args, true, true),
				getSupportFragmentManager(), R.id.camera_ui);
	}

	@Subscribe
	public void onEvent(Events.AccountChangedEvent accountChanged) {
		Prefs.isAuthorized(this);
	}

	@Override
	public BackKeyProcessor getBackKeyProcessor() {
		return mBackProcessor;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 11 is the speech recognition request
		if(requestCode == 11 && resultCode == RESULT_OK){
			if(data != null){
				String result = Utils.getVoiceRecognizedString(data);
				if(result != null){
					MyApplication.postEventBus(new Events.VoiceInputEvent(result));
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	public boolean getPermission() {
		// From API 23 on, each of the four permissions must be granted and the first missing one
		// returns false; earlier versions fall through to true.
		if (Utils.api23()) {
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

	private void showDialogPermission() {
		// Does nothing below API 23 or while a request is already outstanding.
		if (!isVisiblePermissionDialog && Utils.api23()) {
			isVisiblePermissionDialog = true;
			requestPermissions(new String[] { Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		if (requestCode == PERMISSION_REQUEST_CODE) {
			// All results must be granted: for example, [GRANTED, DENIED, GRANTED] stops at index
			// 1 with false, and an empty array also leaves false, which shows the refusal dialog.
			boolean permissionGranted = false;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					permissionGranted = false;
					break;
				} else {
					permissionGranted = true;
				}
			}
			if (permissionGranted) {
				startCameraFragment(mBundle);
				Utils.checkRemoteFeatures(this);
				if (!Utils.isPermissionDrawOverlay(this))
					showDrawOverlayPermissionDialog(this);
			} else {
				showNotPermissionDialog(this);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

	private void showNotPermissionDialog(final Context context) {
		// The dialog is posted to this thread's looper, so it is shown after the current callback
		// returns; a failure while showing is logged and the flag is set to true regardless.
		Handler h = new Handler();
		h.post(() -> {
			final AlertDialog d = DialogsFactory.createNotPermissionDialog(context);

			// OK clears both flags and issues the system request again; Cancel clears only the
			// refusal flag and leaves through back().
			d.setOnOkClickListener(arg0 -> {
				d.dismiss();
				isVisiblePermissionDialog = false;
				isShowNotPermissionDialog = false;
				showDialogPermission();
			});
			d.setOnCancelClickListener(arg0 -> {
				d.dismiss();
				isShowNotPermissionDialog = false;
				back();
			});
			try {
				AlertDialog.showMeNotExecute(getSupportFragmentManager(), d, "dialog_not_permission");
			} catch (Exception e) {
				e.printStackTrace();
			}
			isShowNotPermissionDialog = true;
		});
		
		
	}

	private void showDrawOverlayPermissionDialog(final Context context) {
		// OK opens the system overlay-permission settings for this package and Cancel only
		// dismisses; this dialog has no saved flag, so it is not restored after recreation.
		Handler h = new Handler();
		h.post(() -> {
			final AlertDialog d = DialogsFactory.createDrawOverlayPermissionDialog(context);

			d.setOnOkClickListener(arg0 -> {
				d.dismiss();
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" +
								getApplicationContext().getPackageName())));

			});
			d.setOnCancelClickListener(arg0 -> d.dismiss());
			try {
				AlertDialog.showMeNotExecute(getSupportFragmentManager(), d, "dialog_draw_overlay_permission");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
}

/*
 * Drives the cloud-storage indicator on the camera screen and turns cloud recording on or off when
 * the indicator is tapped. update() asks the Api for the account's storage, and the asynchronous
 * callback picks one of four looks for the progress bar and labels. The callback keeps the result
 * in mStorage. A later tap reads that stored result to decide whether to toggle the cloud
 * preference, warn that space is full, or fetch again. saveState keeps only values that a
 * successful fetch has set.
 */
package com.ixrinor.pro.fragments.camera;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.DirChoosListenerActivity;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.cloudprogress.CloudProgressBar;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.LoginDialog;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.settings.StorageSettings;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.Utils;

public class CloudViewController {
	DirChoosListenerActivity mActivity;
	private Api mApi;
	TextView mCloudPercent;
	TextView mCloudValue;
	CloudProgressBar mCloudProgress;
	/**
	 * -1 marks "not fetched yet" for this field and mCloudStorageValue; saveState skips -1 and
	 * notAuthorizedState puts it back.
	 */
	int mCloudPercentValue = -1;
	int mCloudStorageValue = -1;
	private TextView mSDValue;
	/**
	 * Last result from getStorage. It stays null until the first callback and becomes null again
	 * whenever a request returns no storage.
	 */
	Storage mStorage;

	/**
	 * Hides the SD section, shows the cloud section with a "..." placeholder, and wires the tap
	 * handler. The handler checks its cases in order: not logged in, unsupported video quality,
	 * cloud off, no storage info, storage full.
	 */
	public CloudViewController(DirChoosListenerActivity context, View root) {
		mActivity = context;
		mApi = new Api(new AQuery(context));
		AQuery aq =  new AQuery(root);
		mCloudValue = aq.id(R.id.cloud_value).getTextView();
		aq.id(R.id.sd_section).gone();
		aq.id(R.id.cloud_Section).visible();
		aq.id(mCloudValue).text("...");
		mCloudPercent = aq.id(R.id.text_cloud).getTextView();
		mCloudProgress = (CloudProgressBar) aq.id(R.id.cloud_progress)
				.clicked(v->{
					if (!Prefs.isAuthorized(mActivity)) {
						//After the registration selected Cloud
						LoginDialog.show(mActivity);
					} else {
						if(Utils.isResolutionNotSupportedForCloudStreaming(Prefs.getVideoQualityString(mActivity))) {
							AlertDialog dialog = Utils.getCloudSyncErrorDialog(mActivity);
							dialog.setOnOkClickListener(nonused->{
									Intent i = new Intent(context, VideosAndSettingsActivity.class);
									i.putExtra(VideosAndSettingsActivity.EXTRA_ACTION, VideosAndSettingsActivity.OPEN_SETTINGS_RECORD);
									dialog.dismiss();
									mActivity.startActivity(i);
							});
							AlertDialog.showMe(context, dialog, CamFrgmtConstants.TAG_RESOLUTION_NOT_SUPPORTED_DIALOG);
						} else if (!Prefs.cloudEnabled(mActivity)){
							Prefs.setCloudEnabled(mActivity, !Prefs.cloudEnabled(mActivity));
						} else { //Synchronize with the cloud
							// No storage info from an earlier fetch, so this tap only starts a new
							// fetch and changes no preference.
							if (mStorage == null) {
								update();
                            } else {
								// The account is full and old recordings are not cycled, so the
								// dialog offers account settings instead of toggling.
								if (mStorage.isFull() && !mStorage.isCycleRecording()) {
									AlertDialog dialog = new AlertDialog();
									dialog.setMessage(mActivity.getString(R.string.not_enough_spacein_cloud));
									dialog.setOnOkClickListener(onUnused->{});
									dialog.setCancelButtonText(mActivity.getString(R.string.to_settings));
									dialog.setOnCancelClickListener(onUnused->{
											Intent settings = new Intent(mActivity,  VideosAndSettingsActivity.class);
											settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											settings.putExtra(VideosAndSettingsActivity.EXTRA_ACTION, VideosAndSettingsActivity.OPEN_SETTINGS_ACCOUNT);
											mActivity.startActivity(settings);
									

									});
									AlertDialog.showMe(context, dialog, CamFrgmtConstants.TAG_NO_ENOUGH_SPACE);
                                } else {
									// Cloud is on at this point, so the toggle turns it off.
									Prefs.setCloudEnabled(mActivity, !Prefs.cloudEnabled(mActivity));
                                }
                            }
						}
					}
				}).getView();
	}
	
	private void updateCloud() {
		// All three conditions must hold for a request; otherwise the offline look below is shown
		// and no network call is made.
		if (Prefs.cloudEnabled(mActivity) && Prefs.isAuthorized(mActivity) && Prefs.cloudAllowedForCurrentQuality(mActivity) ) {
			mCloudValue.setVisibility(View.VISIBLE);
			mCloudValue.setText("...");
			mCloudPercent.setText("");
			// Shows a waiting state until the asynchronous callback replaces it.
			mCloudProgress.setWaiting();
			mApi.getStorage(new AjaxCallback<Storage>() {
				@Override
				public void callback(String url, Storage storage,
						AjaxStatus status) {
					// Stored before any check, so a failed request also clears the old result and
					// the next tap fetches again.
					mStorage = storage;

					if (storage == null) {
						AlertDialog dialog = new AlertDialog();
						dialog.setMessage(mActivity.getString(R.string.check_internet_connection));
						dialog.setOkButtonText(mActivity.getString(R.string.to_settings));
						dialog.setOnOkClickListener(onUnused->{
							Intent intentWifi = new Intent(Settings.ACTION_SETTINGS);
							mActivity.startActivity(intentWifi);
					});
						dialog.setOnCancelClickListener(onUnused->{});

						AlertDialog.showMe(mActivity, dialog, "connection_settings");
						mCloudProgress.notAvaliable();
						mCloudValue.setText("n/a");
						mCloudPercent.setText("");
						mCloudPercent.setVisibility(View.GONE);
					} else if (storage.isFull() && !storage.isCycleRecording()) {
						mCloudProgress.noEnoughSpace();
						mCloudValue.setText("n/a");
						mCloudPercent.setText("");
						mCloudPercent.setVisibility(View.GONE);
					} else if (!Prefs.cloudEnabled(mActivity) || Api.handleErrorWithToast(mActivity, status, storage.getError())) {
						//Offline mode
						mCloudValue.setText("");
						mCloudProgress.setOffline();
						mCloudPercent.setText("");
						mCloudPercent.setVisibility(View.GONE);
						mCloudValue.setVisibility(View.GONE);
					} else {
						//Status OK
						mCloudPercentValue = storage.getPercentage();
						// Integer division truncates: a total of 5120 gives 5 and 1500 gives 1.
						// The result is shown with the Gb suffix.
						mCloudStorageValue = storage.getStorageTotal() / 1024;
						mCloudPercent.setText(mCloudPercentValue + "%");
						mCloudProgress.setProgress(storage.getPercentage());
						mCloudValue.setText(mCloudStorageValue + mActivity.getString(R.string.Gb));
						mCloudValue.setVisibility(View.VISIBLE);

						// A usage of 0% hides the percent label while the total stays visible.
						if (mCloudPercentValue > 0) {
							mCloudPercent.setVisibility(View.VISIBLE);
						} else {
							mCloudPercent.setVisibility(View.GONE);
						}
					}

				}
			});
		} else {
			mCloudValue.setText("");
			mCloudProgress.setOffline();
			mCloudPercent.setText("");
			mCloudValue.setVisibility(View.GONE);
			mCloudPercent.setVisibility(View.GONE);
		}
	}
	
	private void updateSD() throws DirNotCreatedException{
		if (mSDValue!=null)
		{
			// One decimal in the default locale, so 12.345 shows as 12.3 (or 12,3 where a comma is
			// the decimal separator).
			String sValue = String.format("%.1f", StorageSettings.getSpaceToStoreVideo(mActivity));
			mSDValue.setText(sValue + mActivity.getString(R.string.gb));
		}
	}
	/**
	 * Writes only values set by a successful fetch. Missing keys mean nothing was known.
	 */
	public void saveState(Bundle out) {
		if (mCloudStorageValue  !=-1)
		{
			out.putInt(CamFrgmtConstants.SAVE_CLOUD_VALUE, mCloudStorageValue);
		}
		if (mCloudPercentValue !=-1)
		{
			out.putInt(CamFrgmtConstants.SAVE_CLOUD_PERCENT, mCloudPercentValue);
		}
	}	
	public void update() {
		updateCloud();		
	}
	
	/**
	 * Resets only the remembered numbers so saveState writes nothing. The views are left as they
	 * are.
	 */
	public void notAuthorizedState() {
		mCloudPercentValue = -1;
		mCloudStorageValue = -1;
	}

	private void errorDirNotCreatedDialog()
	{
		mActivity.onDirCreateError();
	}
}

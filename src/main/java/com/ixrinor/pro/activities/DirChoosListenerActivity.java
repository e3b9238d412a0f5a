/*
 * Base activity that helps recover when the video storage directory cannot be created.
 * onDirCreateError shows an alert whose browse button opens DirectoryChooserActivity with
 * StorageSettings.REQUEST_DIRECTORY. onActivityResult saves the chosen directory to preferences
 * and posts a StoreDirectoryChanged event. Cancelling the alert acts like a back press.
 */
package com.ixrinor.pro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.settings.StorageSettings;
import com.ixrinor.pro.utils.Statistics;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class DirChoosListenerActivity extends FragmentActivity {
	private static final String TAG_DIR_ERROR_DIALOG = "TAG_DIR_ERROR_DIALOG";

	public void onDirCreateError(){
		AlertDialog dialog = new AlertDialog();
		// Autodismiss is off, so the OK handler dismisses the dialog itself before opening the
		// chooser.
		dialog.autodismiss = false;
		dialog.setTitle(getString(R.string.alert));
		dialog.setMessage(getString(R.string.error_dir_not_created));
		dialog.setOkButtonText(getString(R.string.browse));

		final Activity activity = this;
		dialog.setOnOkClickListener(v->{
			dialog.dismiss();

			final Intent chooserIntent = new Intent(getApplicationContext(), DirectoryChooserActivity.class);
			chooserIntent.putExtra("directory_name", getString(R.string.select_space_to_store));
			activity.startActivityForResult(chooserIntent, StorageSettings.REQUEST_DIRECTORY);
		});

		// Cancel is routed to onBackPressed, so subclasses decide what leaving the dialog means.
		dialog.setOnCancelClickListener(v->{
				onBackPressed();
		});

		// The tag identifies this dialog in the support fragment manager.
		AlertDialog.showMeNotExecute(getSupportFragmentManager(), dialog, TAG_DIR_ERROR_DIALOG);
	}


	@Override
	protected void onStart() {
		super.onStart();

		Statistics.startActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		Statistics.stopActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled chooser leaves the stored directory unchanged; requestCode is not checked,
		// so any result with the selected-directory code is applied.
		if (resultCode == Activity.RESULT_CANCELED) {

		} else {
			// the directory chooser reports a selected directory with result code 1
			if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
				String dir = data.getStringExtra("selected_dir");
				// The preference is saved before the event is posted, so listeners that read the
				// preference see the new directory.
				Prefs.setStoreDirectoryVideo(this, dir);
				MyApplication.postEventBus(new Events.StoreDirectoryChanged(dir));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

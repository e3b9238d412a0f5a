/*
 * Builds the AlertDialog instances used by the camera screen, each with localized title, message
 * and button labels. Every factory sets autodismiss to false. The quit and GPS dialogs attach
 * listeners that call dismiss themselves. The camera-error, permission and overlay dialogs come
 * back with labels only, so the caller supplies their click behaviour. createPOIDisabledDialog
 * reuses the GPS dialog with a different message.
 */
package com.ixrinor.pro.fragments.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.preferences.Prefs;

public class DialogsFactory {
	
	/**
	 * Only one button label, "exit", is set. No listener is attached here.
	 */
	public static AlertDialog createErrorCameraDialog(Context context)
	{
		AlertDialog dialog = new AlertDialog();
		dialog.autodismiss = false;
		
		dialog.setTitle(context.getString(R.string.alert));
		dialog.setMessage(context.getString(R.string.error_camera_in_use_dialog));

		dialog.setOkButtonText(context.getString(R.string.exit));
		return dialog;		
	}
	
	/**
	 * The OK button is labeled "repeat" and the cancel button "exit". No listeners are attached,
	 * so the caller decides what each button does.
	 */
	public static AlertDialog createNotPermissionDialog(Context context)
	{
		AlertDialog dialog = new AlertDialog();
		dialog.autodismiss = false;
		
		dialog.setTitle(context.getString(R.string.alert));
		dialog.setMessage(context.getString(R.string.not_permission_dialog));

		dialog.setOkButtonText(context.getString(R.string.repeat));
		dialog.setCancelButtonText(context.getString(R.string.exit));
		return dialog;		
	}
	
	public static AlertDialog createDrawOverlayPermissionDialog(Context context)
	{
		AlertDialog dialog = new AlertDialog();
		dialog.autodismiss = false;
		
		dialog.setTitle(context.getString(R.string.alert));
		dialog.setMessage(context.getString(R.string.draw_overlay_permission_dialog));
		dialog.setOkButtonText(context.getString(R.string.to_settings));
		dialog.setCancelButtonText(context.getString(R.string.cancel));
		return dialog;		
	}


	/**
	 * The activity must be a Main: the OK listener casts it and would throw ClassCastException on
	 * click otherwise.
	 */
	public static AlertDialog createQuitDialog(final Activity activity) {
		AlertDialog dialog = new AlertDialog();
		dialog.autodismiss = false;

		dialog.setTitle(activity.getString(R.string.alert));
		dialog.setMessage(activity.getString(R.string.record_in_back));
		dialog.setOnOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses before back() so the dialog is gone before the activity navigates
				// away.
				dialog.dismiss();
				((Main) activity).back();
			}
		});
		dialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;

	}

	
	
	public static AlertDialog createGpsEnableDialog(final Context context) {
		final AlertDialog dialog = new AlertDialog();
		dialog.autodismiss = false;
		dialog.setTitle(context.getString(R.string.gps_disabled));
		dialog.setMessage(context.getString(R.string.navigator_is_unavailable));
		dialog.setOkButtonText(context.getString(R.string.turnon_gps));
		dialog.setCancelButtonText(context.getString(R.string.close));
		dialog.setOnOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns on location recording before sending the user to the system location
				// settings, where GPS can be enabled.
				Prefs.setLocationRecord(context, true);

				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);

				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public static AlertDialog createPOIDisabledDialog(final Context context)
	{
		// Keeps the GPS dialog's title, buttons and listeners and replaces only the message.
		AlertDialog dialog = DialogsFactory.createGpsEnableDialog(context);
		dialog.setMessage(context.getString(R.string.poi_disabled_gps));
		return dialog;
	}
}

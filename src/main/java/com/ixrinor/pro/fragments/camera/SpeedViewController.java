/*
 * Shows the current speed in a tappable label that switches between km/h and mi/h. The label is
 * colored by speed range. setSpeedValue only stores a value, and updateSpeedIndicator redraws from
 * it using the unit preference read at that moment. A stored value of -1 means unknown and is
 * drawn as a dash. The value survives recreation through saveState and restoreState.
 */
package com.ixrinor.pro.fragments.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixrinor.pro.R;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

public class SpeedViewController {
	private TextView mSpeed;
	private Activity mActivity;
	/**
	 * Treated as km/h, since miles are derived by dividing by 1.6. Any negative value shows as
	 * unknown.
	 */
	private double mSpeedValue = -1;
	/**
	 * Remembered so the tap handler can redraw with the last day/night flag it was given.
	 */
	private boolean isDay = true; 
	public SpeedViewController(Activity activity, View root) {
		AQuery aq = new AQuery(root);
		mActivity = activity;
		// The tap flips the unit preference and redraws at once with the stored speed.
		mSpeed = aq.id(R.id.speed_value).clicked(v->{
		// Switch press km/h and mi/h
			Prefs.setSpeedMetricsKMH(activity,
					!Prefs.getSpeedMetricsKMH(activity));
			updateSpeedIndicator(isDay);
		}).getTextView();
		// Without GPS the label starts invisible. enable(true) can still make it visible later.
		if (!Utils.hasGps(activity))
			mSpeed.setVisibility(View.INVISIBLE);
	}
	public void enable(boolean isVisible)
	{
		mSpeed.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void setSpeedValue(double value)
	{
		// Does not redraw. updateSpeedIndicator must be called to show the new value.
		mSpeedValue = value;
	}

	/* Updates the speed text and its color by speed range */
	public void updateSpeedIndicator(boolean isDay) {
		this.isDay = isDay;
		if (mSpeed == null)
			return;
		// speed is unknow
		if (mSpeedValue < 0) {
			// Only the text changes here, so the previous color stays on the dash.
			String metrics = "- "
					+ (Prefs.getSpeedMetricsKMH(mActivity) ? mActivity.getString(R.string.km_in_h) : mActivity
							.getString(R.string.ml_in_h));
			mSpeed.setText(metrics);
		} else {
			// Truncates toward zero. For example, 79.9 becomes 79, which is below 80 and gets the
			// ok color; 80 to 99 gets warning; 100 and above gets alert. Colors always follow the
			// km/h value, whatever unit is shown.
			int spd = (int) mSpeedValue;

			if (spd < 80) {
				mSpeed.setTextColor(mActivity.getResources().getColor(
						R.color.speed_ok));
			} else if (spd >= 80 && spd < 100) {
				mSpeed.setTextColor(mActivity.getResources().getColor(
						R.color.speed_warning));
			} else {
				mSpeed.setTextColor(mActivity.getResources().getColor(
						R.color.speed_alert));
			}

			if (Prefs.getSpeedMetricsKMH(mActivity)) {
				// Speed in km
				mSpeed.setText(Integer.toString(spd) + " "
						+ mActivity.getString(R.string.km_in_h));
			} else {
				// miles
				mSpeed.setText(Integer.toString((int) (mSpeedValue / 1.6))
						+ " " + mActivity.getString(R.string.ml_in_h));
			}
		}

	}

	public void reset() {
		mSpeedValue = -1;
	}

	public void saveState(Bundle out) {
		// -1 is not saved, so restoreState leaves the default -1 when the key is absent.
		if (mSpeedValue != -1) {
			out.putDouble(CamFrgmtConstants.SAVE_SPEED_VALUE, mSpeedValue);
		}
	}

	
	public void restoreState(Bundle in) {
		if (in!=null && in.containsKey(CamFrgmtConstants.SAVE_SPEED_VALUE))
		{
			mSpeedValue = in.getDouble(CamFrgmtConstants.SAVE_SPEED_VALUE);
		}
	}
}

/*
 * Shows a beta notice for the navigator whose OK button stays disabled while a countdown runs in
 * its label. Pressing OK records in Prefs that the notice was shown, dismisses the dialog and
 * starts RouteActivity. The countdown is driven by a Handler. It halts in onStop and resumes in
 * onStart from the remaining time if it had not finished. Whether it was still running is kept in
 * the saved state.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixrinor.pro.R;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.RouteActivity;

public class NavigatorInBetaDialog extends AlertDialog {
	
	private static final String KEY_PASSED = "time_passed_key";
	private static final String KEY_TIMER = "bundle_key";
	/**
	 * Countdown in milliseconds, ticked every 1000 ms. The label starts at "3", shows "2" after 1
	 * s and "1" after 2 s, and at 3 s the button is enabled.
	 */
	private static final long TIME = 2000;
	
	private Button mBtnOk;
	private MyCountDownTimer mTimer;
	private boolean isTimerRunning = false;
	
	public static NavigatorInBetaDialog create(final Context context) {
		final NavigatorInBetaDialog ad = new NavigatorInBetaDialog();
		ad.setmIsLongMessage(false);
		ad.setMessage(context.getString(R.string.navigator_beta_dialog_message));
		ad.setOkButtonText(context.getString(R.string.got_it));
		ad.setOnOkClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.isNavigatorBetaShowened(context, true);
				ad.dismiss();
				context.startActivity(new Intent(context, RouteActivity.class));
				
			}
		});
		
		return ad;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if(savedInstanceState != null) {
			// Each view creation still starts a new full-length timer just below, which sets this
			// flag to true again.
			isTimerRunning = savedInstanceState.getBoolean(KEY_TIMER);
		}
		
		initVar();
		findViews(view);
		
		doUpdateOkButtonState(false);
		doTimerStart();
		return view;
	}
	
	private void initVar() {
		mTimer = new MyCountDownTimer(TIME, 1000);
		
		
	}
	
	private void findViews(View view) {
		mBtnOk = (Button) view.findViewById(R.id.alert_ok);
		setOkBtnText(Integer.toString(3));
	}
	
	
	
	private void doUpdateOkButtonState(boolean state) {
		if(mBtnOk != null) {
			mBtnOk.setClickable(state);
			mBtnOk.setEnabled(state);
		}
	}
	
	private void doTimerStart() {
		if(mTimer != null) {
			isTimerRunning = true;
			mTimer.start();
		}
	}
	
	private void setOkBtnText(String str) {
		// A tick can fire after the fragment has detached, and getString needs an attached
		// fragment, so the text is left alone in that case.
		if (mBtnOk != null && isAdded()) {
			mBtnOk.setText(getString(R.string.got_it) + (!TextUtils.isEmpty(str) ? " (" + str + ")" : "") );
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_TIMER, isTimerRunning);		
	}
	@Override
	public void onStart() {
		super.onStart();
		// After onStop the old timer is no longer running, so a fresh one resumes from its
		// remaining time. The old timer's pending callback sees its own flag cleared and exits.
		if (isTimerRunning && mTimer != null && !mTimer.isRunning) {
			mTimer = new MyCountDownTimer(mTimer.millisInFuture, 1000);
			doTimerStart();
		}
	}
	@Override
	public void onStop() {
		// Only clears the flag; the already posted callback stays queued but returns at its first
		// check.
		mTimer.stop();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	class MyCountDownTimer {
		
		private long millisInFuture;
		private long countDownInterval;
		private boolean isRunning;
		
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			this.millisInFuture = millisInFuture;
			this.countDownInterval = countDownInterval;
		}
		
		public void start() {
			isRunning = true;
			// The Handler is bound to the looper of the calling thread, the main thread for the
			// lifecycle calls used here.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(!isRunning) return;
					// At zero the button is enabled, the running flag is cleared so onStart will
					// not restart the timer, and the count is removed from the label.
					if(millisInFuture <= 0) {
						doUpdateOkButtonState(true);
						isTimerRunning = false;
						setOkBtnText("");
					} else {
		                // The label shows whole seconds before the interval is subtracted: 2000 ms
		                // shows "2", then 1000 ms shows "1".
		                long sec = millisInFuture / 1000;
		                setOkBtnText("" + sec);
		                millisInFuture -= countDownInterval;
		                handler.postDelayed(this, countDownInterval);
					}
				}
			}, countDownInterval);		
        }
		
		public void stop() {
			isRunning = false;
		}
    }
}

/*
 * Runs a listener repeatedly on a Handler at a fixed delay in milliseconds. Calling
 * scheduleNextTimerUpdate starts the cycle, and each run reposts itself after mPeriod until
 * cancelTimerUpdates removes it.
 */
package com.ixrinor.pro.fragments.camera;

import android.os.Handler;

import com.ixrinor.pro.utils.Utils;

public class TimeScheduler
{
	public interface SchedulListener
	{
		public void onTime();
	}
	
	private  int mPeriod;
	/**
	 * new Handler() binds to the looper of the constructing thread, so the scheduler must be built
	 * on a thread with a looper. The listener runs on that same thread.
	 */
	private Handler mTimeHandler = new Handler();
	private SchedulListener mScheduleListener;
    private Runnable mTimeTask = new Runnable() {
              public void run() {
            	  mScheduleListener.onTime();
                  // Reposts after the listener returns, so gaps are the period plus the listener's
                  // run time.
                  scheduleNextTimerUpdate(true);
              }
	};
	
	public TimeScheduler(int scheduledPeriod, SchedulListener listener)
	{
		mScheduleListener = listener;
		mPeriod = scheduledPeriod;
	}

	public void scheduleNextTimerUpdate(boolean periodic) {
		if ((mTimeHandler != null) && (mTimeTask != null)) {
			// Removing first keeps at most one pending run. periodic false posts with zero delay,
			// so the next run happens as soon as the handler gets to it.
			mTimeHandler.removeCallbacks(mTimeTask);
			mTimeHandler.postDelayed(mTimeTask, periodic?mPeriod:0);
		} else {
			Utils.log("Inconsistent fields error", this);
		}
	}

	public void cancelTimerUpdates() {
		if ((mTimeHandler != null) && (mTimeTask != null)) {
			mTimeHandler.removeCallbacks(mTimeTask);
		} else {
			Utils.log("Inconsistent fields error", this);
		}
	}
		
	
}

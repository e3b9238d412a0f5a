/*
 * Shows a fixed-text error dialog whose close button counts down and then dismisses the dialog by
 * itself. create builds the dialog with its title, message and a close button that dismisses it.
 * onCreateView finds that button, labels it with the starting count and starts an inner
 * Handler-driven timer, whose ticks rewrite the label through setOkBtnText and dismiss at zero.
 * onStop halts the ticks by clearing a flag, and onStart replaces the timer with a fresh one that
 * continues from the remaining milliseconds. The isTimerRunning flag, kept in the saved instance
 * state, records whether the countdown has not yet finished.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixrinor.pro.R;

public class CloudRecordErrorDialog extends AlertDialog {
    /**
     * Countdown length in milliseconds; with the one-second interval the label starts at 7.
     */
    private static final long TIME = 7000;
    private static final String KEY_TIMER = "bundle_key";
    private static final String KEY_PASSED = "time_passed_key";

    private MyCountDownTimer mTimer;
    /**
     * Set true when the countdown starts and false only when it reaches zero, so onStart restarts
     * the timer only for an unfinished countdown.
     */
    private boolean isTimerRunning = false;

    private Button mBtnOk;

    public static CloudRecordErrorDialog create(Context context) {
        final CloudRecordErrorDialog ad = new CloudRecordErrorDialog();
        ad.setmIsLongMessage(false);
        ad.setTitle(context.getString(R.string.cloud_record_error_dialog_title));
        ad.setMessage(context.getString(R.string.cloud_record_error_dialog_message));
        ad.setOkButtonText(context.getString(R.string.close));
        ad.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        return ad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            isTimerRunning = savedInstanceState.getBoolean(KEY_TIMER);
        }
        initVar();
        findViews(v);
        doTimerStart();
        return v;
    }

    private void initVar() {
        // A new timer is built each time the view is created, with ticks 1000 ms apart.
        mTimer = new MyCountDownTimer(TIME, 1000);
    }

    private void findViews(View v) {
        mBtnOk = (Button) v.findViewById(R.id.alert_ok);
        // Shows the starting count before the first tick: 7000 / 1000 gives the close text
        // followed by " (7)".
        setOkBtnText(Integer.toString((int) (TIME / 1000)));
    }

    private void doTimerStart() {
        if (mTimer != null) {
            isTimerRunning = true;
            mTimer.start();
        }
    }

    private void setOkBtnText(String counterString) {
        // isAdded guards getString, which needs an attached fragment, because ticks can still fire
        // after the dialog is detached; an empty counter gives the bare close text.
        if (mBtnOk != null && isAdded()) {
            mBtnOk.setText(new StringBuilder().append(getString(R.string.close))
                    .append(!TextUtils.isEmpty(counterString) ? " (" + counterString + ")" : "").toString());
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
        // Right after onCreateView the timer is already running, so this only acts after onStop
        // has cleared its flag.
        if (isTimerRunning && mTimer != null && !mTimer.isRunning) {
            // Continue the countdown from the remaining time with a new timer; the old pending
            // tick sees its own cleared flag and returns.
            mTimer = new MyCountDownTimer(mTimer.millisInFuture, mTimer.countDownInterval);
            mTimer.start();
        }
    }

    @Override
    public void onStop() {
        // This only clears the flag. The pending tick still fires once, sees it and returns, so a
        // stopped dialog does not dismiss itself until onStart continues the countdown.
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
            this.isRunning = true;
            // The Handler binds to the calling thread's Looper. start() is only called from
            // onCreateView and onStart, so ticks run on the main thread and may touch views.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stop only clears this flag, so the Runnable already posted exits here and
                    // the chain of reposts ends.
                    if (!isRunning)
                        return;

                    // With 7000 ms and 1000 ms steps, the ticks at 1 s through 7 s show 7 down to
                    // 1, and the eighth tick, at about 8 s, finds 0 and dismisses.
                    if (millisInFuture <= 0) {
                        //timer finish
                        isTimerRunning = false;
                        setOkBtnText("");
                        dismiss();
                    } else {
                        //count
                        long sec = millisInFuture / 1000;
                        setOkBtnText(Long.toString(sec));
                        // Decremented after the label is set, so millisInFuture holds the time
                        // still to show, which onStart reuses to resume.
                        millisInFuture -= countDownInterval;
                        //рекурсия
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

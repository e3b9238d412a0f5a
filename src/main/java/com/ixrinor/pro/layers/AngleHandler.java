/*
 * Notifies registered observers every 50 ms while enabled, and can also notify them once on
 * demand. Each tick posts a runnable on a fresh Handler for the calling thread's Looper. The
 * runnable notifies observers and schedules the next tick only if its chain id still matches.
 */
package com.ixrinor.pro.layers;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AngleHandler {
    private final static String TAG = AngleHandler.class.getCanonicalName();

    private static final int UPDATE = 1;
    private static final long DELAY_MILLIS = 50L;

    private boolean isEnabled;
    private int mChainId;
    private List<IAngleObserver> mAngleObservers = new ArrayList<>();

    /**
     * Nothing is posted once disabled, so a chain ends at its next reschedule. A tick already
     * pending still notifies once before it stops.
     */
    private void sendEmptyMessageDelayed(int what, long delayMillis) {
        if (what == UPDATE && isEnabled) {
            // new Handler() binds to the current thread's Looper, so this must run on a thread
            // that has one.
            final Handler handler = new Handler();
            final int chainId = mChainId;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAngleEvent();
                    // setEnabled(true) bumps mChainId, so ticks from an earlier chain stop
                    // rescheduling. Enabling twice therefore never leaves two chains running.
                    if (chainId == mChainId) {
                        scheduleNextUpdate();
                    }
                    handler.removeCallbacksAndMessages(null);
                }
            }, delayMillis);
        }
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (isEnabled) {
            mChainId++;
            scheduleNextUpdate();
        }

        Log.i(TAG, "enabled: " + isEnabled);
    }

    private void scheduleNextUpdate() {
        sendEmptyMessageDelayed(UPDATE, DELAY_MILLIS);
    }

    private void sendAngleEvent() {
        for (IAngleObserver observer : mAngleObservers) {
            observer.onEvent();
        }
    }

    public void fireEventImmediately() {
        sendAngleEvent();
    }

    public interface IAngleObserver {
        void onEvent();
    }

    public void addObserver(IAngleObserver observer) {
        // Null observers are ignored. Duplicates are kept, and each copy is notified on every
        // tick.
        if (observer != null) {
            mAngleObservers.add(observer);
        }
    }

    public void removeObserver(IAngleObserver observer) {
        if (observer != null) {
            mAngleObservers.remove(observer);
        }
    }

}

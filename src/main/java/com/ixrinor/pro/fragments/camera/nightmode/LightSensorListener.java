/*
 * Turns ambient light readings into delayed day/night events. A static per-manufacturer lux
 * threshold, with a band of 20% on either side, classifies readings as dark or bright.
 * stateActions, indexed by reading and current state, moves into a pending SWITCH_TO_DAY or
 * SWITCH_TO_NIGHT state and starts a 30-second Timer; a contrary reading in the meantime cancels
 * it and reverts. When the timer fires, the task posts to a Handler that sets the final state and
 * notifies the OnDayNightChangeListener.
 */
package com.ixrinor.pro.fragments.camera.nightmode;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;

import com.ixrinor.pro.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class LightSensorListener implements SensorEventListener {
    /**
     * The settled states DAY and NIGHT plus the two pending ones form 0..3, the column index of
     * stateActions.
     */
    public static final int DAY = 0;
    public static final int NIGHT = 1;

    /**
     * Row index of stateActions: the reading fell below or above the band.
     */
    public static final int VALUE_DAY = 0;
    public static final int VALUE_NIGHT = 1;
    public static final int SWITCH_TO_DAY = 2;
    public static final int SWITCH_TO_NIGHT = 3;
    /**
     * Delay in milliseconds before a pending switch is confirmed.
     */
    final int DELAY_TIME = 30000;
    public static final int LIGHT_LIMIT_NOT_SUPPORTED = 20;
    /**
     * Band half-width, 20% of LIGHT_LIMIT; e.g. a limit of 32 gives 6.4, so dark is below 25.6 and
     * bright is above 38.4.
     */
    public final float DELTA;
    private static float LIGHT_LIMIT;
    StateAction nothing;
    StateAction toDay;
    StateAction toNight;
    StateAction day;
    StateAction night;
    StateAction[][] stateActions;
    private Timer mTimer = new Timer();
    private Handler mHandler = new Handler();
    private Context mContext;
    private OnDayNightChangeListener mOnDayNightChangeListener;
    private volatile int currentState = DAY;

    /**
     * Shifts the limit by a percentage of itself, e.g. 40 with -20 becomes 40 + 0.4 * -20 = 32.
     */
    private static void changeLightLimit(float perc) {
        float old = LIGHT_LIMIT;
        LIGHT_LIMIT += (LIGHT_LIMIT / 100f) * perc;
        Utils.log(String.format("Light limit: old %s; new %s", old, LIGHT_LIMIT), LightSensorListener.class.getName());
    }

    static {
        // Runs once per class load; six of the seven branches lower the base value by 20%.
        if (Build.MODEL.equalsIgnoreCase("htc one")) {
            LIGHT_LIMIT = 90f;
            changeLightLimit(-20);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            LIGHT_LIMIT = 9f;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("lge")) {
            LIGHT_LIMIT = 5f;
            changeLightLimit(-20);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("asus")) {
            LIGHT_LIMIT = 40f;
            changeLightLimit(-20);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
            LIGHT_LIMIT = 40f;
            changeLightLimit(-20);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            LIGHT_LIMIT = 10f;
            changeLightLimit(-20);
        } else {
            LIGHT_LIMIT = LIGHT_LIMIT_NOT_SUPPORTED;
            changeLightLimit(-20);
        }
    }


    public LightSensorListener(Context context) {
        DELTA = LIGHT_LIMIT * 0.2f;
        nothing = new StateAction() {

            @Override
            public void doAction() {
            }
        };
        toDay = new StateAction() {

            @Override
            public void doAction() {
                currentState = SWITCH_TO_DAY;
                clearTimer();
                addTaskToTimer(new DayTask());
            }
        };
        toNight = new StateAction() {

            @Override
            public void doAction() {
                currentState = SWITCH_TO_NIGHT;
                clearTimer();
                addTaskToTimer(new NightTask());
            }
        };
        day = new StateAction() {

            @Override
            public void doAction() {
                clearTimer();
                currentState = DAY;
            }
        };
        night = new StateAction() {
            @Override
            public void doAction() {
                clearTimer();
                currentState = NIGHT;
            }
        };
        // A reading that agrees with the settled or pending state does nothing; one that
        // contradicts a pending switch cancels it and restores the settled state.
        stateActions = new StateAction[2][4];
        stateActions[VALUE_DAY][DAY] = nothing;
        stateActions[VALUE_DAY][NIGHT] = toDay;
        stateActions[VALUE_DAY][SWITCH_TO_DAY] = nothing;
        stateActions[VALUE_DAY][SWITCH_TO_NIGHT] = day;

        stateActions[VALUE_NIGHT][DAY] = toNight;
        stateActions[VALUE_NIGHT][NIGHT] = nothing;
        stateActions[VALUE_NIGHT][SWITCH_TO_DAY] = night;
        stateActions[VALUE_NIGHT][SWITCH_TO_NIGHT] = nothing;
        this.mContext = context;
    }

    public void setOnDayNightChangeListener(final OnDayNightChangeListener listener) {
        this.mOnDayNightChangeListener = listener;
    }

    /**
     * NightDayManagerFactory uses this to choose between the real manager and the no-op one.
     */
    public static boolean currentDeviceIsSupported() {
        return LIGHT_LIMIT != LIGHT_LIMIT_NOT_SUPPORTED;
    }


    public void setStateDay() {
        this.currentState = DAY;
    }

    public void setStateNight() {
        this.currentState = NIGHT;
    }

    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // do nothing
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            float lux = event.values[0];
            // The band makes the two checks exclusive; a reading within LIGHT_LIMIT ± DELTA
            // changes nothing.
            if (lux < LIGHT_LIMIT - DELTA) {
                stateActions[VALUE_NIGHT][currentState].doAction();
            } if(lux > LIGHT_LIMIT + DELTA) {
                stateActions[VALUE_DAY][currentState].doAction();
            }
        }
    }

    private class DayTask extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on the Timer thread; posting moves the state change and the
            // callback to the Handler's Looper, which belongs to the thread that built this
            // listener.
            mHandler.post(new Runnable() {
                public void run() {
                    currentState = DAY;
                    notifyDay();
                    // Discards anything else still queued on this Handler.
                    mHandler.removeCallbacksAndMessages(null);
                }
            });
        }
    }

    private class NightTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    currentState = NIGHT;
                    notifyNight();
                    mHandler.removeCallbacksAndMessages(null);
                }
            });
        }
    }

    private interface StateAction {
        void doAction();

    }

    public interface OnDayNightChangeListener {
        void onNight();

        void onDay();
    }

    private void addTaskToTimer(TimerTask task) {
        mTimer.schedule(task, DELAY_TIME);
    }

    /**
     * A cancelled Timer accepts no new tasks, so a fresh one replaces it.
     */
    private void clearTimer() {
        mTimer.cancel();
        mTimer.purge();
        mTimer = new Timer();
    }

    private void notifyNight() {
        if (mOnDayNightChangeListener != null) {
            mOnDayNightChangeListener.onNight();
        }
    }

    private void notifyDay() {
        if (mOnDayNightChangeListener != null) {
            mOnDayNightChangeListener.onDay();
        }
    }

    /**
     * Cancels a pending confirmation; a SWITCH_ state stays until the manager sets the state on
     * the next register.
     */
    public void onUnregistered() {
        mTimer.cancel();
    }
}

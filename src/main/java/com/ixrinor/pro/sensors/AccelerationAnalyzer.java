/*
 * Turns accelerometer readings into the size of the motion left after removing gravity, in
 * multiples of G, and tells a listener when it passes a threshold. Each analyze call updates a
 * gravity estimate kept across events, subtracts it from each axis, takes the vector length and
 * divides by G, so the order of events matters.
 */
package com.ixrinor.pro.sensors;

import android.hardware.SensorEvent;

public class AccelerationAnalyzer {

    /**
     * Each update keeps 80% of the old gravity estimate and takes 20% of the new reading.
     */
    private static final float GRAVITY_ALPHA = 0.8f;
    private static final float G = 9.81f;

    public interface AccelerationAlertListener {
        void onHighAcceleration();
    }

    /**
     * Starts at zero, so the first readings treat most of gravity as acceleration.
     */
    private float[] mGravity = new float[3];

    // Threshold in G forces
    private float mAccelerationTriggerValue;
    private AccelerationAlertListener mAccelerationAlertListener;

    public AccelerationAnalyzer(float accelerationTriggerValue, AccelerationAlertListener accelerationAlertListener) {
        mAccelerationTriggerValue = accelerationTriggerValue;
        mAccelerationAlertListener = accelerationAlertListener;
    }

    public void analyze(SensorEvent event) {
        float currentAcceleration = calculateAcceleration(event);
        // Strictly greater: a value equal to the threshold does not fire, and every event above it
        // fires again.
        if (mAccelerationTriggerValue < currentAcceleration) {
            if (mAccelerationAlertListener != null) {
                mAccelerationAlertListener.onHighAcceleration();
            }
        }
    }

    private float calculateAcceleration(SensorEvent event) {
        // Isolate the force of gravity with the low-pass filter.
        mGravity[0] = GRAVITY_ALPHA * mGravity[0] + (1 - GRAVITY_ALPHA) * event.values[0];
        mGravity[1] = GRAVITY_ALPHA * mGravity[1] + (1 - GRAVITY_ALPHA) * event.values[1];
        mGravity[2] = GRAVITY_ALPHA * mGravity[2] + (1 - GRAVITY_ALPHA) * event.values[2];

        // Remove the gravity contribution with the high-pass filter.
        float ax = event.values[0] - mGravity[0];
        float ay = event.values[1] - mGravity[1];
        float az = event.values[2] - mGravity[2];

        // At rest with values (0, 0, 9.81) on the first event, the z gravity estimate becomes
        // 1.962, az is 7.848, and the result after the division is 0.8 G.
        float acceleration = (float) Math.sqrt((float) (Math.pow(ax, 2) + Math.pow(ay, 2) + Math.pow(az, 2)));

        // Convert acceleration to 'G forces'.
        acceleration = acceleration / G;

        return acceleration;
    }

}

/*
 * Holds the current view heading in degrees, fed from two sources. A GPS heading replaces the
 * value only above a speed threshold and when it is a number. Gyro changes are added on and the
 * sum is wrapped by MapUtils.unifyRotationTo360.
 */
package com.ixrinor.pro.layers;

import net.osmand.util.MapUtils;

public class AngleCalculator {
    private float angle;
    private static final float MIN_SPEED_KM_H = 22.5f;
    /**
     * 6.25 m/s equals 22.5 km/h. At or below that speed, GPS headings are ignored.
     */
    private static final float MIN_SPEED_M_S = 6.25f;

    public float getAngle() {
        return angle;
    }

    public void setAngleFromGPS(float angle, float speedMs) {
        boolean uncompromisingly = speedMs > MIN_SPEED_M_S;
        if (uncompromisingly && !Float.isNaN(angle)) {
            this.angle = angle;
        }
    }

    public void changeAngleFromGyro(float angleDiff, float speedMs) {
        angle += angleDiff;
        angle = MapUtils.unifyRotationTo360(angle);
    }

    public void setAngleUncompromisingly(float angle) {
        // Passes a speed just above the threshold, so only a NaN angle is rejected.
        setAngleFromGPS(angle, MIN_SPEED_M_S + 1.0f);
    }
}

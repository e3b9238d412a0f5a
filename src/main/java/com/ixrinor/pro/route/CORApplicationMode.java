package com.ixrinor.pro.route;

/**
 * Travel mode of the routing helper. The default speed (m/s) is used to estimate times.
 */
public enum CORApplicationMode {
    CAR(15.3f);

    private final float defaultSpeed;

    CORApplicationMode(float defaultSpeed) {
        this.defaultSpeed = defaultSpeed;
    }

    public float getDefaultSpeed() {
        return defaultSpeed;
    }
}

/*
 * Animation lasting 400 ms with no transformation of its own; getMockAnimation returns null when
 * its flag is true and a new instance otherwise.
 */
package com.ixrinor.pro.utils;

import android.view.animation.Animation;

public class MockAnimation extends Animation {

    public MockAnimation() {
        super();
        setDuration(400);
    }

    public static Animation getMockAnimation(boolean mockAnimation) {
        return mockAnimation ? null : new MockAnimation();
    }
}

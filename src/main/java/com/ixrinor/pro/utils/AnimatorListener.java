package com.ixrinor.pro.utils;

import android.animation.Animator;

/**
 * Animator.AnimatorListener with empty callbacks, so callers override only the ones they need.
 */
public class AnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

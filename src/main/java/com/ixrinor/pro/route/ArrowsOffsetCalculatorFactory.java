/*
 * Picks one of three calculators by screen density, one for up to 1.5, one for up to 2 and one for
 * anything higher. Each calculator turns a tilt rotation into a camera distance and a next-street
 * offset, and reports minimum and maximum projection heights. The Context overload takes density
 * and orientation from the device, while the other overload lets callers pass them directly. Only
 * the two higher-density calculators use orientation.
 */
package com.ixrinor.pro.route;

import android.content.Context;
import android.content.res.Resources;
import android.view.Surface;

import com.ixrinor.pro.utils.Utils;

public class ArrowsOffsetCalculatorFactory {

    public static ArrowsOffsetCalculator createCalculator(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int rotation = Utils.getRotation(context);
        // Rotations of 0 and 180 count as portrait, and 90 and 270 count as landscape.
        boolean isPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);

        return createCalculator(density, isPortrait);
    }

    public static ArrowsOffsetCalculator createCalculator(float density,
                                                          boolean isPortrait) {
        ArrowsOffsetCalculator result;
        // Boundaries are inclusive: density 1.5 gets the half-HD calculator, 2.0 gets HD, and
        // 2.625 or 3.0 gets full HD.
        if (density <= 1.5) {
            result = new HalfHDOffsetCalculator();
        } else if (density <= 2) {
            result = new HDOffsetCalculator(isPortrait);
        } else {
            result = new FullHDOffsetCalculator(isPortrait);
        }
        return result;
    }

    /**
     * A calculator's results depend on the density and orientation it was created with, and
     * calcNextStreetOffset scales by the density the caller passes.
     */
    public interface ArrowsOffsetCalculator {
        float calcNextStreetOffset(float rotation, float currentDensity);

        float calculateCameraDistance(float rotation);

        float getMaxProjectionHeight();

        float getMinProjectionHeight();
    }

    private static abstract class BaseOffsetCalculator implements ArrowsOffsetCalculator {

        protected float mDensity;

        protected BaseOffsetCalculator() {
            // Reads density from the system resources rather than from the Context given to the
            // factory. Only the base height methods use it.
            mDensity = Resources.getSystem().getDisplayMetrics().density;
        }

        @Override
        public float getMaxProjectionHeight() {
            // With density 1.5 the maximum is 315 px and the minimum is 112.5 px.
            return 210 * mDensity;
        }

        @Override
        public float getMinProjectionHeight() {
            return 75 * mDensity;
        }
    }

    private static class HalfHDOffsetCalculator extends BaseOffsetCalculator {

        /**
         * Both arrays are indexed together: element 0 is the low-rotation bound and its distance,
         * and element 1 is the high-rotation bound and its distance.
         */
        private final float[] ROTATION_BOUNDS = new float[]{17.0f, 40.5f};
        private final float[] CAMERA_DISTANCE_BOUNDS = new float[]{850, 550};

        @Override
        public float calculateCameraDistance(float rotation) {
            // Below 17 returns 850 and above 40.5 returns 550. Between them, the percent maps 17..40.5
            // onto 0..1, so 28.75 gives 0.5.
            if (rotation < ROTATION_BOUNDS[0]) {
                return CAMERA_DISTANCE_BOUNDS[0];
            } else if (rotation > ROTATION_BOUNDS[1]) {
                return CAMERA_DISTANCE_BOUNDS[1];
            } else {
                float percent = (rotation - ROTATION_BOUNDS[0]) / (ROTATION_BOUNDS[1] - ROTATION_BOUNDS[0]);
                float value = Utils.calculateAnimValue(CAMERA_DISTANCE_BOUNDS[0], CAMERA_DISTANCE_BOUNDS[1], percent);

                Utils.log(String.format("angle: %s, camera distance: %s", rotation, value), this);
                return value;
            }
        }

        @Override
        public float calcNextStreetOffset(float rotationX,
                                          float currentDensity) {
            // rotationX / 40 is not clamped, so a rotation of 60 passes 1.5 as the fraction. The
            // result is multiplied by the caller's density, not by mDensity.
            return Utils.calculateAnimValue(140f, 20f, rotationX / 40f) * currentDensity;
        }
    }

    private static class HDOffsetCalculator extends BaseOffsetCalculator {

        private static float CAMERA_DISTANCE_DEFAULT = 1500.0f;
        private static float CAMERA_DISTANCE_MAX = 2500.0f;

        /**
         * These projection heights are fixed numbers and are not multiplied by any density.
         */
        private float mMaxProjectionHeightPortrait = 630.0f;
        private float mMaxProjectionHeightLandscape = 450.0f;

        private float mMinProjectionHeightPortrait = 250.0f;
        private float mMinProjectionHeightLandscape = 215.0f;

        private final boolean mIsPortrait;

        public HDOffsetCalculator(boolean isPortrait) {
            mIsPortrait = isPortrait;
        }

        @Override
        public float calculateCameraDistance(float rotation) {
            double value;

            if (mIsPortrait) {
                // At rotation 0 the sine is 0, so the distance is 1500. It peaks at 2500 near
                // rotation 18.6, where rotation / 11.85 reaches π/2. In landscape the peak is only
                // 1700, near rotation 11.2.
                value = CAMERA_DISTANCE_DEFAULT + Math.sin(rotation / 11.85f) * (CAMERA_DISTANCE_MAX - CAMERA_DISTANCE_DEFAULT);
            } else {
                value = CAMERA_DISTANCE_DEFAULT + Math.sin(rotation / 7.1f) * (1700.0f - CAMERA_DISTANCE_DEFAULT);
            }

            return (float) value;
        }

        @Override
        public float calcNextStreetOffset(float rotationX, float currentDensity) {
            // Same formula as the full-HD calculator: the fraction is rotationX / 30, and the
            // result is scaled by the caller's density.
            return Utils.calculateAnimValue(180, 30, rotationX / 30f) * currentDensity;
        }

        @Override
        public float getMaxProjectionHeight() {
            return mIsPortrait ?
                    mMaxProjectionHeightPortrait :
                    mMaxProjectionHeightLandscape;
        }

        @Override
        public float getMinProjectionHeight() {
            return mIsPortrait ? mMinProjectionHeightPortrait :
                    mMinProjectionHeightLandscape;
        }
    }

    private static class FullHDOffsetCalculator extends BaseOffsetCalculator {

        private static float CAMERA_DISTANCE_DEFAULT = 3600.0f;
        private static float CAMERA_DISTANCE_MAX = 4300.0f;

        private int mPortraitPart = 350;
        /**
         * Portrait heights run from 350 to 850.
         */
        private int mPortraitMaxPart = 850 - 0;

        private int mLandscapePart = 330;
        /**
         * Field initializers run in declaration order, so mLandscapePart already holds 330 here
         * and the landscape maximum is 670.
         */
        private int mLandscapeMaxPart = mLandscapePart + 340;

        private final boolean mIsPortrait;

        public FullHDOffsetCalculator(boolean isPortrait) {
            mIsPortrait = isPortrait;
        }

        @Override
        public float getMinProjectionHeight() {
            return mIsPortrait ? mPortraitPart : mLandscapePart;
        }

        @Override
        public float getMaxProjectionHeight() {
            return mIsPortrait ? mPortraitMaxPart : mLandscapeMaxPart;
        }

        @Override
        public float calculateCameraDistance(float rotation) {
            double value;
            if (mIsPortrait) {
                // Starts at 3600 at rotation 0 and peaks at 4300 near rotation 14.9 in portrait,
                // or near 11.3 in landscape, where the divided rotation reaches π/2.
                value = CAMERA_DISTANCE_DEFAULT + Math.sin(rotation / 9.5f) * (CAMERA_DISTANCE_MAX - CAMERA_DISTANCE_DEFAULT);
            } else {
                value = CAMERA_DISTANCE_DEFAULT + Math.sin(rotation / 7.2f) * (CAMERA_DISTANCE_MAX - CAMERA_DISTANCE_DEFAULT);
            }

            return (float) value;
        }

        @Override
        public float calcNextStreetOffset(float rotationX, float currentDensity) {
            return Utils.calculateAnimValue(180, 30, rotationX / 30f) * currentDensity;
        }
    }
}

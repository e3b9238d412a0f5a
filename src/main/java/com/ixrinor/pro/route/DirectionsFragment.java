/*
 * Draws a perspective turn indicator: a container of arrow images tilted about its bottom edge,
 * the distance to the next maneuver, and the current and next street names. Route data arrives
 * through setFirstDirectionsInfo, which onStart replays, or as NextDirectionInfoEvent posts on the
 * event bus while the fragment is started, and either way it goes to updateDirections. That method
 * picks the arrow image and mask from the turn code and sets scale and alpha from the remaining
 * distance, then updateRotations applies the tilt, pivots, offsets and camera distance. The tilt
 * comes from mArrowsProjectionHeight, which drags move within the calculator's min and max bounds.
 * setOffsetCalculator must be called before the view is created, because onCreateView and most
 * geometry steps read the calculator.
 */
package com.ixrinor.pro.route;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.MaskedImageView;
import com.ixrinor.pro.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import net.osmand.router.TurnType;

public class DirectionsFragment extends Fragment {

    /**
     * Subscriber handed to the event bus; onStart registers it and onStop unregisters it.
     */
    private AREventListener arEventListener = new AREventListener();

    /**
     * Direction info supplied before the fragment starts; onStart shows it once and then clears
     * it.
     */
    private CORRouteCalculationResult.NextDirectionInfo firstDirectionsInfo;

    /**
     * Side toward which the next-street block is shifted, chosen from the turn code.
     */
    private static enum TranslationsXDir {
        LEFT,
        MIDDLE,
        RIGHT
    }

    /**
     * Beyond this distance the next arrow is forced to straight ahead and the next street name is
     * hidden.
     */
    private static final int SHOW_NEXT_DIRECTION_DISTANCE = 750; // meters
    /**
     * Within this distance scale and alpha follow the distance; beyond it they stay at their start
     * values.
     */
    private static final float START_ANIMATION_DISTANCE = 100; // meters
    private static final float MAIN_DIR_MIN_SCALE = 1.0f;
    private static final float NEXT_DIR_MIN_SCALE = 1.0f;
    private static final float NEXT_STREET_NAME_TEXT_SIZE = 16.0f;

    /**
     * Starting projection height in dp, used only to derive the default relative horizon level in
     * onCreateView.
     */
    private static final int DEFAULT_HORIZON_LEVEL_OFFSET = 100; // dp

    /**
     * Supplies the projection height bounds, the next-street offset and the camera distance; it
     * must be set before onCreateView runs.
     */
    private ArrowsOffsetCalculatorFactory.ArrowsOffsetCalculator mArrowsOffsetCalculator;

    /**
     * Stays 0 while the turn is farther than START_ANIMATION_DISTANCE and rises to 1 as the
     * distance reaches zero.
     */
    private float mArrowsAnimationStep = 0f; // Between 0 and 1

    private float mDensity = Resources.getSystem().getDisplayMetrics().density; // dp to px

    /**
     * Tilt of the arrows container in degrees, derived from mArrowsProjectionHeight by
     * calcArrowsRotationAngle.
     */
    private float mRotationX;

    /**
     * Projection height in pixels; onDragEvent keeps it between the calculator's min and max.
     */
    private float mArrowsProjectionHeight = 0f;

    /**
     * Computed in updateDirections and applied to the views in updateRotations.
     */
    private float mNextDirectionViewScale;
    private float mMainDirectionViewScale;
    private float mNextDirectionViewAlpha;
    private float mMainDirectionViewAlpha;

    /**
     * True until the first updateDirections call schedules its delayed second pass.
     */
    private boolean isFirstView = true;

    public void setOffsetCalculator(ArrowsOffsetCalculatorFactory.ArrowsOffsetCalculator calculator) {
        mArrowsOffsetCalculator = calculator;
    }

    /**
     * Sizes the next direction image to the largest projection height, with extra pixels per
     * orientation on one specific device model.
     */
    public void updateActualHeight() {
        ViewGroup.LayoutParams params = nextDirectionImageView.getLayoutParams();

        params.height = (int) (getMaxProjectionHeight());

        if(Utils.getDeviceName().equalsIgnoreCase("Asus K012")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.height += 250;
            } else {
                params.height += 140;
            }
        }

        nextDirectionImageView.setLayoutParams(params);
    }

    private float getMaxProjectionHeight() {
        return mArrowsOffsetCalculator.getMaxProjectionHeight();
    }

    private float getMinProjectionHeight() {
        return mArrowsOffsetCalculator.getMinProjectionHeight();
    }

    private static final int DEFAULT_IMG = R.drawable.ar_up;

    private ImageView mainDirectionsImageView;

    private TextView distanceTextView;

    private MaskedImageView nextDirectionImageView;

    private TextView mStreetNameTextView;

    private TextView mNextStreetNameTextView;

    private View mArrowsContainerView;

    private LinearLayout mNextStreetContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.directions_fragment_layout, null, false);

        if (v == null)
            return null;

        mainDirectionsImageView = (ImageView) v.findViewById(R.id.imageViewDirections);
        distanceTextView = (TextView) v.findViewById(R.id.textViewDistance);
        nextDirectionImageView = (MaskedImageView) v.findViewById(R.id.imageViewNextDirection);

        mStreetNameTextView = (TextView) v.findViewById(R.id.textViewStreetName);
        mNextStreetNameTextView = (TextView) v.findViewById(R.id.textViewNextStreetName);
        mArrowsContainerView = v.findViewById(R.id.frameLayoutArrowsContainer);
        mNextStreetContainerView = (LinearLayout) v.findViewById(R.id.linearLayoutNextStreetContainer);

        // This first angle is computed from a zero height; setCurrentOffsetBasedOnRelativeOne
        // below recomputes it.
        calcArrowsRotationAngle();
        // The 100 dp height in pixels only serves to derive the fallback relative level. For
        // example, with bounds of 100 and 500 px and a density of 3, 300 px gives 0.5.
        mArrowsProjectionHeight = getResources().getDisplayMetrics().density * DEFAULT_HORIZON_LEVEL_OFFSET;
        // The stored relative level (0 to 1) replaces the height, and the level just derived is
        // used as its default.
        setCurrentOffsetBasedOnRelativeOne(
                // Set the default offset
                Prefs.getHorizonLevelOffset(v.getContext(), getRelativeHorizonLevelOffset()));

        return v;
    }

    /**
     * Maps turn codes to arrow drawables; codes missing here fall back to DEFAULT_IMG.
     */
    private static final Map<String, Integer> mTurnsMap = new HashMap<String, Integer>();

    /**
     * Maps turn codes to mask drawables; codes missing here fall back to ar_mask_up.
     */
    private static final Map<String, Integer> mMaskMap = new HashMap<String, Integer>();

    /**
     * Only left and right turn codes appear here; any other code is treated as MIDDLE.
     */
    private static final Map<String, TranslationsXDir> mTransationXMap = new HashMap<String, TranslationsXDir>();

    static {
        mTurnsMap.put("C", R.drawable.ar_up);
        mTurnsMap.put("TSLL", R.drawable.ar_left_sl);
        mTurnsMap.put("TL", R.drawable.ar_left);
        mTurnsMap.put("TSHL", R.drawable.ar_left_sh);
        mTurnsMap.put("TSLR", R.drawable.ar_right_sl);
        mTurnsMap.put("TR", R.drawable.ar_right);
        // Runs once when the class loads; on one specific device model, right turns use a
        // device-specific image.
        if(Utils.getDeviceName().equalsIgnoreCase("Asus K012")) {
            mTurnsMap.put("TR", R.drawable.ar_right_k012);
        } else {
            mTurnsMap.put("TR", R.drawable.ar_right);
        }
        mTurnsMap.put("TSHR", R.drawable.ar_right_sh);
        mTurnsMap.put("TU", R.drawable.ar_left_sh);    // u-turn
        mTurnsMap.put("TRU", R.drawable.ar_right_sh); // right-u-turn
        mTurnsMap.put("KL", R.drawable.ar_left_sl);  // keep left
        mTurnsMap.put("KR", R.drawable.ar_right_sl); // keep right


//      C - Continue (Up)
//      TSLL - Turn slightly to the left (Left)
//      TL - Turn to the left (Mirrowed left)
//      TSHL - Turn sharply to the left (Sh./Sharp left)
//      TSLR - Turn slightly to the right (Right)
//      TR - Turn to the right (Mirrowed right)
//      TSHR - Turn sharply to the right (Sh./Sharp right)
//      TU - Turn around
//      KL - Keep left (Bear left)
//      KR - Keep right (Bear right)

        mMaskMap.put("C", R.drawable.ar_mask_up);
        mMaskMap.put("TSLL", R.drawable.ar_mask_up);
        mMaskMap.put("TL", R.drawable.ar_mask_lr);
        mMaskMap.put("TSHL", R.drawable.ar_mask_lr_sh);
        mMaskMap.put("TSLR", R.drawable.ar_mask_up);
        mMaskMap.put("TR", R.drawable.ar_mask_lr);
        mMaskMap.put("TSHR", R.drawable.ar_mask_lr_sh);
        mMaskMap.put("TU", R.drawable.ar_mask_lr_sh);    // u-turn
        mMaskMap.put("TRU", R.drawable.ar_mask_lr_sh); // right-u-turn
        mMaskMap.put("KL", R.drawable.ar_mask_up);  // keep left
        mMaskMap.put("KR", R.drawable.ar_mask_up); // keep right

        // Keep and u-turn codes are left out, so their next-street block stays centered.
        mTransationXMap.put("TL", TranslationsXDir.LEFT);
        mTransationXMap.put("TSHL", TranslationsXDir.LEFT);
        mTransationXMap.put("TSLL", TranslationsXDir.LEFT);
        mTransationXMap.put("TR", TranslationsXDir.RIGHT);
        mTransationXMap.put("TSHR", TranslationsXDir.RIGHT);
        mTransationXMap.put("TSLR", TranslationsXDir.RIGHT);
    }

    // arguments: +DeltaY - up, -DeltaY - down
    public void onDragEvent(float deltaYForAnimation) {
        // A positive delta lowers the projection height, which makes the tilt angle larger.
        mArrowsProjectionHeight -= deltaYForAnimation;

        if (mArrowsProjectionHeight < getMinProjectionHeight())
            mArrowsProjectionHeight = getMinProjectionHeight();

        if (mArrowsProjectionHeight > getMaxProjectionHeight())
            mArrowsProjectionHeight = getMaxProjectionHeight();

        // The angle must be recomputed from the clamped height before the views are updated.
        calcArrowsRotationAngle();
        updateRotations();
    }

    /**
     * Applies the current angle, scales, alphas and offsets. It reads view sizes, so the results
     * are only correct after layout.
     */
    private void updateRotations() {
        // Tilting about the bottom edge keeps the base of the arrows fixed while the top leans
        // away.
        setPivotAtBottomCenter(mArrowsContainerView);

        mArrowsContainerView.setRotationX(mRotationX);

        float nextStreetOffset = mArrowsOffsetCalculator.calcNextStreetOffset(mRotationX, mArrowsAnimationStep);

        nextDirectionImageView.setTranslationY(nextStreetOffset);

        setPivotAtTopCenter(nextDirectionImageView);
        setScale(nextDirectionImageView, mNextDirectionViewScale);

        setPivotAtTopCenter(mainDirectionsImageView);
        setScale(mainDirectionsImageView, mMainDirectionViewScale);

        mainDirectionsImageView.setAlpha(mMainDirectionViewAlpha);
        nextDirectionImageView.setAlpha(mNextDirectionViewAlpha);
        Utils.hide(mainDirectionsImageView);

        // Places the next-street block just above the projected arrow top, shifted by the same
        // offset as the next arrow. For example, 800 - 100 - 300 + 20 gives 420 px.
        mNextStreetContainerView.setTranslationY(mArrowsContainerView.getHeight() - mNextStreetContainerView.getHeight() - mArrowsProjectionHeight + nextStreetOffset);

        float cameraDistance = calcCameraDistance();
        Utils.log("Camera distance: " + cameraDistance, this);

        mArrowsContainerView.setCameraDistance(cameraDistance);
    }

    /**
     * Show information about turn from vector and distance to it
     *
     * @param nextDirectionInfo information about turn
     */
    public void updateDirections(CORRouteCalculationResult.NextDirectionInfo nextDirectionInfo) {
        // Returns without effect until onCreateView has bound the views.
        if (mainDirectionsImageView == null || distanceTextView == null || nextDirectionImageView == null) {
            return;
        }

        // An update with no direction or no turn type leaves the display unchanged.
        if (nextDirectionInfo.directionInfo == null)
            return;

        TurnType currentTurnVector = nextDirectionInfo.directionInfo.getTurnType();

        if (currentTurnVector == null) {
            return;
        }

        String prevStreetName = nextDirectionInfo.directionInfo.getPrevStreetName();
        String nextStreetName = nextDirectionInfo.directionInfo.getStreetName();

        // A null name hides its view and a non-null one makes it visible again, which undoes the
        // hiding done below for far turns.
        setStreetNameText(prevStreetName, mStreetNameTextView);
        setStreetNameText(nextStreetName, mNextStreetNameTextView);

        //получаем код поворота
          String turnCode = currentTurnVector.getValue();

        int distancet = nextDirectionInfo.distanceTo;
        //если расстояние больше 750 метров то значение поворота на следующий поворот - прямо (на направляющей бедет стрелка прямо)
        if (distancet > SHOW_NEXT_DIRECTION_DISTANCE) {
            turnCode = "C";
        }
        ///получаем из кода имена картинок- для указателей стрелок
        int nextDirectionImage = getNextDirectionImage(turnCode, DEFAULT_IMG);
        // The mask comes from the same, possibly replaced, code, so far turns get the straight
        // mask.
        int currentDirectionImage = getMaskResource(turnCode);
        // устанавливаем маску для указателей стрелок
        nextDirectionImageView.setCurrentMaskResource(currentDirectionImage);

        //отрисовка дистанции до след поворота на устройстве
        distanceTextView.setText(Utils.getFormattedDistance((float) distancet, getActivity().getBaseContext()));

        //установка картинки для главного указателя стрелок (по центру- вниз)
        mainDirectionsImageView.setImageResource(R.drawable.img_up);
        //установка картинки для указателя стрелок для следующего поворота (по центру наверх)
        nextDirectionImageView.setImageResource(nextDirectionImage);


        //если расстояние до след поворота больше чем рассстояние когда показывается анимация(100 метров)
        if (distancet > START_ANIMATION_DISTANCE) {
            // Hide next street name
            //если расстояние до след поворота больше чем 750 метров то не показываем название следующей улицы
            if (distancet > SHOW_NEXT_DIRECTION_DISTANCE)
                mNextStreetNameTextView.setVisibility(View.GONE);

            mNextDirectionViewScale = NEXT_DIR_MIN_SCALE;
            mMainDirectionViewScale = MAIN_DIR_MIN_SCALE;

            mNextDirectionViewAlpha = 0.7f;
            mMainDirectionViewAlpha = 1.0f;

            mArrowsAnimationStep = 0;

        } else {
            // For example, 40 m gives (100 - 40) / 100 = 0.6, 100 m gives 0, and 0 m gives 1.
            mArrowsAnimationStep = calculateAnimStep(distancet) / START_ANIMATION_DISTANCE;

            mNextDirectionViewScale = Utils.calculateAnimValue(NEXT_DIR_MIN_SCALE, 2.0f, mArrowsAnimationStep);
            mMainDirectionViewScale = Utils.calculateAnimValue(MAIN_DIR_MIN_SCALE, 1.7f, mArrowsAnimationStep);

            mNextDirectionViewAlpha = Utils.calculateAnimValue(0.7f, 0.7f, mArrowsAnimationStep);
            mMainDirectionViewAlpha = Utils.calculateAnimValue(1.0f, 0.3f, mArrowsAnimationStep);
        }

        mNextStreetNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NEXT_STREET_NAME_TEXT_SIZE);

        // Uses the real turn type rather than the replaced code, so a far left turn still shifts
        // the block left.
        mNextStreetContainerView.setTranslationX(getTranslationXBasedOnDirection(currentTurnVector));

        changeViewVisibility(mainDirectionsImageView, View.GONE);
        showNextDirectionImage();

        // Recomputed so the angle matches the current height before the rotations are applied.
        calcArrowsRotationAngle();

        updateRotations();

        // Only on the first update. Pivots and offsets read view widths and heights, which are
        // zero until the first layout, so the rotations are applied again 400 ms later.
        if (isFirstView == true) {
            isFirstView = false;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRotations();

                    try{
                        // The fragment may have been detached during the delay.
                        if (getView() != null && isAdded())
                            getView().invalidate();
                    }
                    catch (Exception e){
                        Log.e("ROUTE","Route first view ERROR!");
                    }
                    handler.removeCallbacksAndMessages(null);
                }
            }, 400);

        }
    }

    private int getMaskResource(String turnCode) {
        Integer res = mMaskMap.get(turnCode);
        if (res != null) {
            return res;
        } else {
            return R.drawable.ar_mask_up;
        }
    }

    /**
     * Calculate arrows angle from the current projection height
     *
     * sets in @mRotationX - angle of arrows screen
     */
    public void calcArrowsRotationAngle() {

        // For example, a max of 400 px and a height of 200 px give asin(0.5) = 30 degrees, and a
        // height equal to the max gives 0 degrees.
        mRotationX = (float) Math.toDegrees(Math.asin((getMaxProjectionHeight() - mArrowsProjectionHeight) / getMaxProjectionHeight()));

        Utils.log("Angle: " + mRotationX, this);
    }

    private float calcCameraDistance() {
        return mArrowsOffsetCalculator.calculateCameraDistance(mRotationX);
    }

    protected void setScale(View v, float scale) {
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    /**
     * Returns the projection height in pixels, not the relative 0 to 1 level.
     */
    public float getComputedBottomOffset() {
        return mArrowsProjectionHeight;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.registerEventBus(arEventListener);
        if (firstDirectionsInfo != null) {
            updateDirections(firstDirectionsInfo);
            firstDirectionsInfo = null;


        }
        // getView can be null here; the resulting exception is caught and printed.
        try{
            getView().invalidate();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MyApplication.unregisterEventBus(arEventListener);
    }

    public void setFirstDirectionsInfo(CORRouteCalculationResult.NextDirectionInfo nextDirectionInfo) {
        firstDirectionsInfo = nextDirectionInfo;
    }

    public void hide() {
        View v = getView();
        if (v != null)
            v.setVisibility(View.GONE);
    }

    public void show() {
        View v = getView();
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.requestLayout();
        }
    }

    /**
     * Returns the horizontal shift of the next-street block. For left turns it moves the distance
     * text to child index 1, and for right turns to index 0, then measures again.
     */
    public float getTranslationXBasedOnDirection(TurnType turn) {
        String turnCode = turn.getValue();

        TranslationsXDir dir = mTransationXMap.get(turnCode);

        if (dir == null)
            dir = TranslationsXDir.MIDDLE;

        // measure(0, 0) passes unspecified specs, so the measured width follows the content.
        mNextStreetContainerView.measure(0, 0);

        float tX = 0;
        switch (dir) {
            case MIDDLE:
                tX = 0;
                break;
            case LEFT:
                mNextStreetContainerView.removeView(distanceTextView);
                mNextStreetContainerView.addView(distanceTextView, 1);
                mNextStreetContainerView.measure(0, 0);
                // Uses integer halves. For example, a 300 px block with a 100 px distance text
                // gives -150 + 50 = -100 px.
                tX = -mNextStreetContainerView.getMeasuredWidth() / 2 + distanceTextView.getWidth() / 2;
                break;
            case RIGHT:
                mNextStreetContainerView.removeView(distanceTextView);
                mNextStreetContainerView.addView(distanceTextView, 0);
                mNextStreetContainerView.measure(0, 0);
                tX = mNextStreetContainerView.getMeasuredWidth() / 2 - distanceTextView.getWidth() / 2;
                break;
        }

        return tX;
    }

    protected void setPivotAtBottomCenter(View v) {
        v.setPivotX(v.getWidth() / 2);
        v.setPivotY(v.getHeight());
    }

    protected void setPivotAtCenter(View v) {
        v.setPivotX(v.getWidth() / 2);
        v.setPivotY(v.getHeight() / 2);
    }

    protected void setPivotAtTopCenter(View v) {
        v.setPivotX(v.getWidth() / 2);
        v.setPivotY(0);
    }

    protected void showNextDirectionImage() {
        changeViewVisibility(nextDirectionImageView, View.VISIBLE);
    }

    protected void changeViewVisibility(View v, int visibility) {
        v.setVisibility(visibility);
    }

    protected void showCurrentDirectionImage() {
        changeViewVisibility(mainDirectionsImageView, View.VISIBLE);
    }

    protected void setStreetNameText(String streetName, TextView textView) {
        if (streetName != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(streetName);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Both a missing code and a zero id fall back to defaultImage.
     */
    protected int getNextDirectionImage(String turnCode, int defaultImage) {
        Integer res = mTurnsMap.get(turnCode);
        if (res == null || res == 0) {
            res = defaultImage;
        }
        return res;
    }

    public float getRelativeHorizonLevelOffset() {
        // Gives the height as a fraction of the range. For example, bounds of 100 and 500 px and a
        // height of 300 px give (300 - 100) / 400 = 0.5.
        float diff = mArrowsOffsetCalculator.getMaxProjectionHeight() - mArrowsOffsetCalculator.getMinProjectionHeight();
        float heightLevel = mArrowsProjectionHeight - mArrowsOffsetCalculator.getMinProjectionHeight();

        return (heightLevel / diff);
    }

    /**
     * Set horizon offset value based on relative value
     * @param relativeHeightLevel must be float from = 0.0f to 1.0f
     */
    public void setCurrentOffsetBasedOnRelativeOne(float relativeHeightLevel) {
        // The height is set without clamping, and the angle is recomputed from it.
        mArrowsProjectionHeight = calcRealOffsetBasedOnRelative(relativeHeightLevel);
        calcArrowsRotationAngle();
    }

    public float calcRealOffsetBasedOnRelative(float relativeHeightLevel) {
        float diff = mArrowsOffsetCalculator.getMaxProjectionHeight() - mArrowsOffsetCalculator.getMinProjectionHeight();
        // Inverse of getRelativeHorizonLevelOffset. For example, 0.5 with bounds of 100 and 500
        // gives 100 + 400 * 0.5 = 300 px.
        return mArrowsOffsetCalculator.getMinProjectionHeight() + diff * relativeHeightLevel;
    }

    /**
     * Distance is distance to next direction
     * @param distance
     * @return - how far into the animation distance the turn is, START_ANIMATION_DISTANCE minus distance
     */
    protected float calculateAnimStep(int distance) {
        // Negative for distances above 100 m; updateDirections only calls it at or below that
        // distance.
        return (START_ANIMATION_DISTANCE - (distance / 1.0f));
    }

    /**
     * Receives NextDirectionInfoEvent posts while registered and passes any non-null info to
     * updateDirections.
     */
    class AREventListener {
        @Subscribe
        public void onAREventFired(Events.NextDirectionInfoEvent event) {

            try{
                getView().invalidate();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            CORRouteCalculationResult.NextDirectionInfo nextDirectionInfo = event.getInfo();
            if (nextDirectionInfo != null)
                updateDirections(nextDirectionInfo);
        }
    }
}

// Stand-in for the ShowcaseView library's overlay (com.espian.showcaseview, not served by any
// registry): a dimmed layer over the screen with a clear circle around the target view, and a
// title and message. A touch inside the circle hides the overlay and goes on to the target; a
// touch outside is swallowed, and hides the overlay only with ConfigOptions.hideOnClickOutside.
// Without noButton an OK button hides it too. Hiding fades out, then removes the view.
package com.espian.showcaseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout {

    /** Radius of the showcase circle at scale 1, in dp. */
    private static final float SHOWCASE_RADIUS_DP = 94f;
    private static final long FADE_DURATION_MS = 300;

    /**
     * Display options of one showcase.
     */
    public static class ConfigOptions {
        /** Whether a touch outside the showcase circle hides the showcase. */
        public boolean hideOnClickOutside = false;
        /** Whether the OK button is left out. */
        public boolean noButton = false;
    }

    private final Paint mDimPaint = new Paint();
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout mTextContainer;
    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mOkButton;

    private ConfigOptions mOptions = new ConfigOptions();
    private OnShowcaseEventListener mListener;
    private View mTarget;
    private float mScale = 1f;
    private boolean mHiding;

    public ShowcaseView(Context context) {
        this(context, null);
    }

    public ShowcaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mDimPaint.setColor(Color.argb(200, 0, 0, 0));
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int padding = dp(16);
        mTextContainer = new LinearLayout(context);
        mTextContainer.setOrientation(LinearLayout.VERTICAL);
        mTextContainer.setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mOkButton = new Button(context);
        mOkButton.setText(android.R.string.ok);
        mOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        mTextContainer.addView(mTitle);
        mTextContainer.addView(mMessage);
        mTextContainer.addView(mOkButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mTextContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setConfigOptions(ConfigOptions options) {
        mOptions = options != null ? options : new ConfigOptions();
        mOkButton.setVisibility(mOptions.noButton ? GONE : VISIBLE);
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mListener = listener;
    }

    /**
     * @param target the view to showcase; null for none, then a touch anywhere counts as inside
     * @param scale  size of the circle, 1 for the normal size
     */
    public void setShowcaseView(View target, float scale) {
        mTarget = target;
        mScale = scale;
        invalidate();
    }

    public void setText(CharSequence title, CharSequence message) {
        mTitle.setText(title);
        mMessage.setText(message);
    }

    public void show() {
        mHiding = false;
        setAlpha(1f);
        setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    /**
     * Reports onShowcaseViewHide, fades out, removes the view from its parent and then reports
     * onShowcaseViewDidHide. A second call while hiding does nothing.
     */
    public void hide() {
        if (mHiding) return;
        mHiding = true;
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
        animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                }
                if (mListener != null) {
                    mListener.onShowcaseViewDidHide(ShowcaseView.this);
                }
            }
        }).start();
    }

    /** Center of the target in this view's coordinates, or null without a laid-out target. */
    private float[] targetCenter() {
        if (mTarget == null || mTarget.getWidth() == 0) return null;
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationInWindow(own);
        mTarget.getLocationInWindow(target);
        return new float[]{target[0] - own[0] + mTarget.getWidth() / 2f,
                target[1] - own[1] + mTarget.getHeight() / 2f};
    }

    private float radius() {
        return dp(SHOWCASE_RADIUS_DP) * mScale;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes to the half of the screen away from the target.
        float[] center = targetCenter();
        boolean targetInTopHalf = center != null && center[1] < getHeight() / 2f;
        mTextContainer.setTranslationY(targetInTopHalf ? getHeight() - mTextContainer.getHeight() : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mDimPaint);
        float[] center = targetCenter();
        if (center != null) {
            canvas.drawCircle(center[0], center[1], radius(), mClearPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        float[] center = targetCenter();
        boolean inside = center == null
                || Math.hypot(event.getX() - center[0], event.getY() - center[1]) <= radius();
        if (inside) {
            hide();
            // not consumed: the touch goes on to the view under the circle
            return false;
        }
        if (mOptions.hideOnClickOutside) {
            hide();
        }
        return true;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}

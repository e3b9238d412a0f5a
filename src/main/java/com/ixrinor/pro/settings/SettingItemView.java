/*
 * Builds a collapsible settings section: a header row with a title, an optional subtitle, an
 * optional icon and an arrow, above a content container whose height grows and shrinks with an
 * animation. A click on the header switches the opened flag through expand() and collapse(). Each
 * of these starts a height animation on the content and a fixed 200 ms arrow rotation, and the
 * start and end of that rotation notify the registered OnExpandListener objects. XML attributes
 * set the starting title, subtitle, icon and open state. Extra children declared in XML, and the
 * view returned by onCreateView, are placed inside the content container. The opened flag survives
 * recreation through SavedState.
 */
package com.ixrinor.pro.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrinor.pro.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class SettingItemView extends LinearLayout {

    /**
     * Null until setParentFragment is called; nothing in this class sets it otherwise.
     */
    protected Fragment mParentFragment;

    /**
     * The arrow rotation animators drive these callbacks, so a Finished call comes after the 200
     * ms rotation, not when the content height animation ends.
     */
    public interface OnExpandListener {
        void onExpandStarted(SettingItemView view);

        void onExpandFinished(SettingItemView view);

        void onCollapseStarted(SettingItemView view);

        void onCollapseFinished(SettingItemView view);
    }

    private TextView title;

    private ObjectAnimator rotateDown;
    private ObjectAnimator rotateUp;
    /**
     * Set in expand() and collapse() as their animations start, so while an animation runs it
     * already holds the target state.
     */
    private boolean opened = false;
    private ViewGroup content;
    /**
     * Each arrow animation start and end walks this list; a listener registered twice receives
     * each callback twice.
     */
    private LinkedList<OnExpandListener> expandListeners = new LinkedList<>();
    private View arrow;

    private FragmentActivity mActivity;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflating context must be a FragmentActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (FragmentActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adds the header and content layout as children of this view; onFinishInflate later uses
        // their ids to tell them apart from children declared in XML.
        inflater.inflate(R.layout.settings_item, this, true);
        arrow = findViewById(R.id.settings_arrow);

        // Expanding turns the arrow from 0 to -180 degrees, and rotateUp plays the reverse range,
        // so each animation starts from the other one's end state.
        rotateDown = ObjectAnimator.ofFloat(arrow, "rotation", 0f, -180f);
        rotateDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                for (OnExpandListener listener : expandListeners) {
                    listener.onExpandStarted(SettingItemView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                for (OnExpandListener listener : expandListeners) {
                    listener.onExpandFinished(SettingItemView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        });
        rotateUp = ObjectAnimator.ofFloat(arrow, "rotation", -180f, 0f);
        rotateUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                for (OnExpandListener listener : expandListeners) {
                    listener.onCollapseStarted(SettingItemView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                for (OnExpandListener listener : expandListeners) {
                    listener.onCollapseFinished(SettingItemView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        });
        // The content container must be found before the attribute loop, because an open attribute
        // set to true calls expand(), which animates this container.
        content = (ViewGroup) findViewById(R.id.settings_content);
        findViewById(R.id.settings_header).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (opened) {
                            collapse();
                        } else {
                            expand();
                        }
                    }
                });
        title = (TextView) findViewById(R.id.settings_title_text);
        TextView subtitle = (TextView) findViewById(R.id.settings_subtitle_text);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.SettingItemView);
        int indexCount = styledAttrs.getIndexCount();
        // Only attributes present in the XML are visited, so a missing open flag leaves the
        // section closed and a missing title leaves the layout's own text.
        for (int i = 0; i < indexCount; i++) {
            int attr = styledAttrs.getIndex(i);
            // Indices within the SettingItemView styleable
            switch (attr) {
                // Index 3 sets the title, 2 the subtitle, 0 the starting open state and 1 an icon
                // on the left of the title.
                case 3:
                    title.setText(styledAttrs.getString(attr));
                    break;
                case 2:
                    String subtitleText = styledAttrs.getString(attr);
                    if (TextUtils.isEmpty(subtitleText)) {
                        subtitle.setVisibility(View.GONE);
                    } else {
                        subtitle.setText(subtitleText);
                    }
                    break;
                case 0:
                    // A false value calls collapse(), which does nothing at this point because
                    // opened starts as false.
                    if (styledAttrs.getBoolean(attr, false)) {
                        expand();
                    } else {
                        collapse();
                    }
                    break;
                case 1:
                    Drawable icon = styledAttrs.getDrawable(attr);

                    title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    break;
            }
        }

        // Also hides the subtitle when no subtitle attribute was given at all, since the case
        // above runs only for attributes that are present.
        if (TextUtils.isEmpty(subtitle.getText())) {
            subtitle.setVisibility(View.GONE);
        }
        // Called from this constructor, so a subclass override runs before the subclass's own
        // field initializers and constructor body.
        View customView = onCreateView(inflater);
        if (customView != null) {
            content.addView(customView);
        }
    }

    /**
     * Replaces the toggle listener with one that does nothing, so after this call only expand()
     * and collapse() change the open state.
     */
    public void setNoClickTitle() {
        findViewById(R.id.settings_header).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    }
                });
    }

    public void hideArrow() {
        arrow.setVisibility(View.GONE);
    }

    public boolean isOpened() {
        return opened;
    }

    protected FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * The opened guard means repeated calls neither restart the animations nor notify listeners a
     * second time.
     */
    public void expand() {
        if (!opened) {
            expand(content);
            rotateDown.setDuration(200).start();
            opened = true;
        }
    }

    public void collapse() {
        if (opened) {
            collapse(content);
            rotateUp.setDuration(200).start();
            opened = false;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores only the open flag on top of the base state; restoring replays it through
        // expand() or collapse(), which animate.
        SavedState myState = new SavedState(superState);
        myState.opened = this.opened;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state not created by onSaveInstanceState goes straight to the base class and leaves
        // the open state unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.opened) {
            expand();
        } else {
            collapse();
        }
    }

    public void addExpandListener(OnExpandListener listener) {
        expandListeners.add(listener);
    }

    public void removeListener(OnExpandListener listener) {
        expandListeners.remove(listener);
    }

    public void setTitle(String newTitle) {
        title.setText(newTitle);
    }

    public void setTitle(Spanned newTitle) {
        title.setText(newTitle);
    }

    public static class SavedState extends BaseSavedState {

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public boolean opened = false;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the base state as 1 or 0, so the Parcel constructor must read it back
            // at the same position.
            dest.writeInt(opened ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public SavedState(Parcel in) {
            super(in);
            opened = in.readInt() == 1;
        }

        /**
         * The Parcelable contract needs this field so the framework can rebuild SavedState from a
         * Parcel.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }
        };

    }

    @Override
    protected void onFinishInflate() {
        // Move all children except header and content into content
        int count = getChildCount();
        // Children are copied to a list first because removeView shifts the indices that
        // getChildAt uses. With header, content and two XML children, for example, the two extra
        // children move into content in the order they were declared.
        ArrayList<View> viewsForRemove = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            viewsForRemove.add(getChildAt(i));
        }

        for (View view : viewsForRemove) {
            int id = view.getId();

            if (id == R.id.settings_content || id == R.id.settings_header) {
                continue;
            }
            removeView(view);
            content.addView(view);
        }

        super.onFinishInflate();
    }

    public static void expand(final View v) {
        View parent = (View) v.getParent();
        int parentWidth = parent == null ? 0
                : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Falls back to an unspecified width when there is no parent or the parent has not been
        // laid out yet, as during the constructor; the measured height can then differ from the
        // final one.
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targtetHeight = v.getMeasuredHeight();

        // Height is reset to 0 before the view is shown, so the view does not appear at full size
        // before the first animation frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT instead of the measured
                // number, so later changes to the content still resize it.
                v.getLayoutParams().height = interpolatedTime == 1.0f ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        int duration = (int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density);
        // For example, a 300 px target at density 2.0 lasts 150 ms; a zero height gives a zero
        // duration.
        a.setDuration(duration);
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Starts from the last measured height, so the view must have been measured at least once
        // for the animation to shrink it from its real size.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE, while its layout height keeps the last
                // shrunken value; expand() resets it to 0 before growing again.
                if (interpolatedTime == 1.0f) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        int duration = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * Hook for subclasses to supply the body of the section; a non-null result is added to the
     * content container at the end of construction.
     */
    protected View onCreateView(LayoutInflater inflater) {
        return null;
    }

    public void setParentFragment(Fragment parentFragment) {
        this.mParentFragment = parentFragment;
    }
}

/*
 * Hosts a caller-supplied content fragment inside a translucent, untitled dialog, with a close
 * button and an accept button at the bottom. The button flags are set by arguments or setters and
 * are applied once, when onCreateView builds the view. A close click goes to weakly held IClosable
 * listeners, and the dialog pops the back stack unless one of them returns true. An accept click
 * is only forwarded to IAcceptable listeners. Enter and exit transitions run as a
 * property-animator set started from the returned Animation's start callback, and the fragment is
 * registered on the application event bus while resumed.
 */
package com.ixrinor.pro.fragments.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.utils.AnimatorListener;
import com.ixrinor.pro.utils.CORDialogButton;
import com.ixrinor.pro.utils.MockAnimation;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class CORDialogFragment extends DialogFragment {

    public static final String NEED_CLOSE_BUTTON = "needCloseButton";
    public static final String NEED_ACCEPT_BUTTON = "needAcceptButton";

    private View mButtonsContainer;

    private View mView;
    private Fragment mContentFragment;
    private CORDialogButton mCloseBtn;
    private View mContentView;
    private View mBackground;
    /**
     * Listeners are held weakly, so registering here does not keep them alive. A collected
     * listener is skipped at click time, but its empty reference stays in the list.
     */
    private List<WeakReference<IClosable>> mCloseButtonListeners = new LinkedList<>();
    private CORDialogButton mAcceptButton;
    private List<WeakReference<IAcceptable>> mAcceptButtonListeners = new LinkedList<>();
    /**
     * The defaults show close and hide accept. onCreate arguments or the setters override them,
     * and the values are only read when onCreateView runs.
     */
    private boolean mIsNeedCloseButton = true;
    private boolean mIsNeedAcceptButton = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.base_dialog_layout, container, false);
        if (mContentFragment != null) {
            // Places the content into the base_dialog_content container. If setContentFragment was
            // never called, the container keeps its inflated contents.
            getFragmentManager().beginTransaction().replace(R.id.base_dialog_content, mContentFragment).commit();
        }
        mView.setClickable(false);

        mButtonsContainer = mView.findViewById(R.id.btn_close_container);

        mCloseBtn = (CORDialogButton) mView.findViewById(R.id.btn_close);
        mCloseBtn.setState(CORDialogButton.ButtonState.CLOSE);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every live listener is called, even after one returns true. The default close
                // runs only when none returned true, so any single listener can veto closing.
                boolean handled = false;
                for (WeakReference<IClosable> ref : mCloseButtonListeners) {
                    IClosable listener = ref.get();
                    if (listener != null && listener.onClosePressed()) {
                        handled = true;
                    }
                }
                if (!handled) {
                    closeDialog();
                }
            }
        });

        mAcceptButton = (CORDialogButton) mView.findViewById(R.id.btn_accept);
        mAcceptButton.setState(CORDialogButton.ButtonState.OK);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean returned by onAccept is ignored, and accept has no default action of
                // its own.
                for (WeakReference<IAcceptable> ref : mAcceptButtonListeners) {
                    IAcceptable listener = ref.get();
                    if (listener != null) {
                        listener.onAccept();
                    }
                }
            }
        });

        // Returning true consumes every touch that reaches the root view itself, so touches
        // outside the content and buttons stop here.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mBackground =   mView.findViewById(R.id.imageViewCORDialogBg);
        mContentView = mView.findViewById(R.id.base_dialog_content);

        showCloseButton(mIsNeedCloseButton);
        showAccessButton(mIsNeedAcceptButton);

        return mView;
    }

    /**
     * Only valid after onCreateView has run, because the button fields are assigned there.
     */
    public void showAccessButton(boolean isVisible) {
        mAcceptButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void showCloseButton(boolean isVisible) {
        mCloseBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be called before the view is created, since the fragment is only attached in
     * onCreateView.
     */
    public void setContentFragment(Fragment fragment) {
        mContentFragment = fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // The returned Animation acts only as a trigger: its start callback starts the animator
        // set that actually moves the views.
        Animation animation = MockAnimation.getMockAnimation(false);
        animation.setAnimationListener(new Animation.AnimationListener() {

            AnimatorSet set = null;

            {
                set = new AnimatorSet();

                // On enter, the content slides from -1000 px to 0, the buttons rise from 300 px
                // below, and the background fades from alpha 0 to 0.9. Exit runs the same values
                // reversed, and all three play together over 400 ms with acceleration.
                set.play(ObjectAnimator.ofFloat(mContentView, "translationY", enter ? new float[]{-1000, 0} : new float[]{0, -1000})).with(
                        ObjectAnimator.ofFloat(mButtonsContainer, "translationY", enter ? new float[]{300, 0} : new float[]{0, 300})).with(
                                ObjectAnimator.ofFloat(mBackground, "alpha", enter ? new float[]{0, 0.9f} : new float[]{0.9f, 0}
                ));
                set.setInterpolator(new AccelerateInterpolator());
                set.setDuration(400);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                set.start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return animation;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent, untitled theme leaves whatever lies behind visible around the layout.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

        // Arguments, when present, replace values set by the setters. A missing key falls back to
        // the same defaults as the fields.
        if (getArguments() != null) {
            mIsNeedCloseButton = getArguments().getBoolean(NEED_CLOSE_BUTTON, true);
            mIsNeedAcceptButton = getArguments().getBoolean(NEED_ACCEPT_BUTTON, false);
        }
    }

    @Override public void onResume() {
        super.onResume();
        try {
            // Registration failures are printed and swallowed, so this lifecycle callback does not
            // throw. onPause mirrors this before calling super.onPause.
            MyApplication.registerEventBus(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onPause() {
        try {
            MyApplication.unregisterEventBus(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }


    /**
     * Closes by popping the latest back-stack entry of the hosting fragment manager. It does
     * nothing once the fragment is no longer added.
     */
    protected void closeDialog() {
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Changes only the look of the close button; its click handling stays as set in onCreateView.
     */
    public void updateBackButton(final CORDialogButton.ButtonState state) {
        mCloseBtn.setState(state);
    }
    public void updateAcceptButton(final CORDialogButton.ButtonState state) {
        mAcceptButton.setState(state);
    }

    public void addCloseButtonListener(IClosable listener) {
        mCloseButtonListeners.add(new WeakReference<>(listener));
    }

    public void addAcceptButtonListener(IAcceptable listener) {
        mAcceptButtonListeners.add(new WeakReference<>(listener));
    }

    public interface IClosable {
        boolean onClosePressed();
    }

    public interface IAcceptable {
        boolean onAccept();
    }

    public void setNeedCloseButton(boolean isNeed) {
        mIsNeedCloseButton = isNeed;
    }

    public void setNeedAcceptButton(boolean isNeed) {
        mIsNeedAcceptButton = isNeed;
    }

    /**
     * Finds a dialog by tag, dismisses it and commits its removal. The cast fails if a fragment of
     * another type uses the tag. The result tells the caller whether one existed.
     */
    public static boolean checkExistAndRemove(FragmentActivity activity, String tag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        CORDialogFragment fragment = (CORDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        boolean isExist = fragment != null;
        if (isExist) {
            fragment.dismiss();
            transaction.remove(fragment).commit();
        }
        return isExist;
    }

    /**
     * Returns early when the button is already fully shown, or already gone while hiding. A button
     * that is visible but partly faded still runs the show animation.
     */
    public void showAcceptButtonAnimated(boolean needShow) {

        // уже выполнили анимацию
        if (mAcceptButton.getVisibility() == View.VISIBLE && needShow && mAcceptButton.getAlpha() == 1f || mAcceptButton.getVisibility() == View.GONE && !needShow) {
            return;
        }

        if (needShow) {
            mAcceptButton.setVisibility(View.VISIBLE);
            // Measuring with an unspecified spec gives the natural height before layout. The
            // button then starts one height below its resting place, for example 48 px down, and
            // slides up to 0.
            mAcceptButton.measure(0, 0);
            mAcceptButton.setAlpha(0f);
            mAcceptButton.setTranslationY(mAcceptButton.getMeasuredHeight());

            // Animate the accept button to 100% opacity, and clear any animation
            // listener set on the view first, as the new values cancel a running fade-out.
            mAcceptButton.animate()
                    .setListener(null)
                    .alpha(1f)
                    .translationY(0)
                    .setDuration(300).start();
        } else {
            // The slide-out distance uses getHeight, the laid-out height, not the measured value.
            mAcceptButton.measure(0, 0);
            mAcceptButton.animate()
                    .alpha(0f)
                    .translationY(mAcceptButton.getHeight())
                    .setDuration(300)
                    .setListener(new AnimatorListener() {
                        // Visibility becomes GONE only after the fade finishes, so the button
                        // stays in the layout while it slides away.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAcceptButton.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }
}

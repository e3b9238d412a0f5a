/*
 * Full-screen dialog shell that hosts one child content fragment behind a dimmed background, with
 * close and accept buttons below it. Arguments and saved state decide which buttons are wanted.
 * onCreateView wires the buttons, onResume places the content fragment into base_dialog_content,
 * and the child calls playInAnimation once its view exists. Button presses go to weakly held
 * listeners, newest first, and the first that returns true consumes the press. An unconsumed close
 * press falls back to a back press on the activity. Exit slides everything out with property
 * animators, while the fragment transition itself gets MockAnimation.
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
import android.view.animation.Animation;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.utils.AnimatorListener;
import com.ixrinor.pro.utils.CORDialogButton;
import com.ixrinor.pro.utils.MockAnimation;
import com.ixrinor.pro.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BaseDialogFragment extends DialogFragment {
    public final static String NEED_CLOSE_BUTTON = "needCloseButton";
    public final static String NEED_ACCEPT_BUTTON = "needAcceptButton";
    protected final static String TAG_CONTENT = "content";
    private View mView;
    private Fragment mContentFragment;
    private View mBackground;
    private CORDialogButton mCloseBtn;
    private CORDialogButton mAcceptButton;
    private View mButtonsContainer;
    private View mContentView;
    /**
     * Weak references let listeners be collected without being removed; cleared entries stay in
     * the list and are skipped on click.
     */
    private List<WeakReference<IClosable>> mCloseButtonListeners = new LinkedList<>();
    private List<WeakReference<IAcceptable>> mAcceptButtonListeners = new LinkedList<>();
    /**
     * These defaults match the ones used when reading the arguments in onCreate.
     */
    private boolean mIsNeedCloseButton = true;
    private boolean mIsNeedAcceptButton = false;

    /**
     * Slide distance in pixels; 1000 until onCreateView replaces it with the real screen height.
     */
    private float displayOut = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Using the full screen height keeps the content completely off the top at the start and
        // end of each slide.
        displayOut = Utils.getRealScreenSize(getActivity()).getHeight();

        mView = inflater.inflate(R.layout.base_dialog_layout, container, false);
        mView.setClickable(false);

        mButtonsContainer = mView.findViewById(R.id.btn_close_container);
        mCloseBtn = (CORDialogButton) mView.findViewById(R.id.btn_close);
        mCloseBtn.setState(CORDialogButton.ButtonState.CLOSE);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The walk starts from the end, so the newest listener is asked first. With A
                // added before B, a true from B stops the walk and keeps the dialog open; if both
                // return false, closeDialog runs.
                ListIterator<WeakReference<IClosable>> it = mCloseButtonListeners.listIterator(mCloseButtonListeners.size());
                while (it.hasPrevious()) {
                    IClosable listener = it.previous().get();
                    if (listener != null && listener.onClosePressed())
                        return;
                }
                closeDialog();
            }
        });

        mAcceptButton = (CORDialogButton) mView.findViewById(R.id.btn_accept);
        mAcceptButton.setState(CORDialogButton.ButtonState.OK);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same newest-first order, but with no fallback: if no listener returns true, the
                // press does nothing.
                ListIterator<WeakReference<IAcceptable>> it = mAcceptButtonListeners.listIterator(mAcceptButtonListeners.size());
                while (it.hasPrevious()) {
                    IAcceptable listener = it.previous().get();
                    if (listener != null)
                        if (listener.onAccept())
                            return;
                }
            }
        });

        // Returning true swallows every touch on the root, so taps do not reach views beneath the
        // dialog.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mBackground = mView.findViewById(R.id.imageViewCORDialogBg);
        mContentView = mView.findViewById(R.id.base_dialog_content);

        mCloseBtn.setVisibility(mIsNeedCloseButton ? View.VISIBLE : View.GONE);
        // The accept button always starts gone; playInAnimation reveals it through
        // showAcceptButtonAnimated when it is wanted.
        mAcceptButton.setVisibility(View.GONE);

        return mView;
    }

    /**
     * Held only in this field until onResume attaches it, so it is not kept across recreation.
     */
    public void setContentFragment(Fragment contentFragment) {
        mContentFragment = contentFragment;
    }

    /**
     * Needs the views from onCreateView. On a 1920-pixel-tall screen, the content moves from -1920
     * to 0 over 400 ms while the background fades from 0 to 0.8 alpha and the buttons rise from
     * 300 px below.
     */
    final public void playInAnimation() {
        AnimatorSet animatorset = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();

        animatorList.add(ObjectAnimator.ofFloat(mBackground, "alpha", 0, 0.8f));
        animatorList.add(ObjectAnimator.ofFloat(mContentView, "translationY", -displayOut, 0));
        if (mIsNeedCloseButton || mIsNeedAcceptButton)
            animatorList.add(ObjectAnimator.ofFloat(mButtonsContainer, "translationY", 300, 0));
        else {
            // With neither button wanted, the container is not animated and the close button is
            // hidden.
            mCloseBtn.setVisibility(View.GONE);
        }

        animatorset.playTogether(animatorList);
        animatorset.setDuration(400);
        animatorset.start();
        showAcceptButtonAnimated(mIsNeedAcceptButton);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Exit animators start here, in parallel with the fragment removal, and reverse the entry;
        // the returned MockAnimation handles the transition itself.
        if (!enter) {
            AnimatorSet animatorset = new AnimatorSet();
            List<Animator> animatorList = new ArrayList<>();

            animatorList.add(ObjectAnimator.ofFloat(mBackground, "alpha", 0.8f, 0));
            animatorList.add(ObjectAnimator.ofFloat(mContentView, "translationY", 0, -displayOut));
            if (mIsNeedCloseButton || mIsNeedAcceptButton)
                animatorList.add(ObjectAnimator.ofFloat(mButtonsContainer, "translationY", 0, 300));

            animatorset.playTogether(animatorList);
            animatorset.setDuration(400);
            animatorset.start();
        }

        return MockAnimation.getMockAnimation(enter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The translucent no-title theme lets the activity show through behind the dimmed
        // background.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

        // Saved state overrides arguments, which override the field defaults. When arguments
        // exist, they replace values from the setters, using the defaults for any missing key.
        if (getArguments() != null) {
            mIsNeedCloseButton = getArguments().getBoolean(NEED_CLOSE_BUTTON, true);
            mIsNeedAcceptButton = getArguments().getBoolean(NEED_ACCEPT_BUTTON, false);
        }
        if (savedInstanceState != null) {
            mIsNeedCloseButton = savedInstanceState.getBoolean(NEED_CLOSE_BUTTON, mIsNeedCloseButton);
            mIsNeedAcceptButton = savedInstanceState.getBoolean(NEED_ACCEPT_BUTTON, mIsNeedAcceptButton);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that changes made through the setters survive recreation.
        outState.putBoolean(NEED_CLOSE_BUTTON, mIsNeedCloseButton);
        outState.putBoolean(NEED_ACCEPT_BUTTON, mIsNeedAcceptButton);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        MyApplication.registerEventBus(this);

        // After recreation the child manager already holds the content under TAG_CONTENT, and that
        // instance is used. Otherwise the one from setContentFragment is used. The replace runs on
        // every resume.
        Fragment contentFragment = getChildFragmentManager().findFragmentByTag(TAG_CONTENT);
        if (contentFragment == null)
            contentFragment = mContentFragment;
        if (contentFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.base_dialog_content, contentFragment, TAG_CONTENT)
                    .commit();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        MyApplication.unregisterEventBus(this);
        super.onPause();
    }

    protected void closeDialog() {
        // The null check makes a late click after detach do nothing.
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    public void updateBackButton(CORDialogButton.ButtonState state) {
        // The buttons are null before onCreateView, so both update methods must be called after
        // it.
        mCloseBtn.setState(state);
    }

    public void updateAcceptButton(CORDialogButton.ButtonState state) {
        mAcceptButton.setState(state);
    }

    public void addCloseButtonListener(IClosable l) {
        mCloseButtonListeners.add(new WeakReference<IClosable>(l));
    }

    public void addAcceptButtonListener(IAcceptable l) {
        mAcceptButtonListeners.add(new WeakReference<IAcceptable>(l));
    }

    public void setNeedCloseButton(boolean needCloseButton) {
        mIsNeedCloseButton = needCloseButton;
    }

    public void setNeedAcceptButton(boolean needAcceptButton) {
        mIsNeedAcceptButton = needAcceptButton;
    }

    /**
     * Looks up a BaseDialogFragment by tag, dismisses it and commits its removal, returning
     * whether it was found. A different fragment type under that tag makes the cast throw.
     */
    public static boolean checkExistAndRemove(FragmentActivity activity, String tag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        BaseDialogFragment baseFragment = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        boolean succ = baseFragment != null;
        if (succ) {
            baseFragment.dismiss();
            ft.remove(baseFragment).commit();
        }
        return succ;
    }

    public interface IClosable {
        boolean onClosePressed();
    }

    public interface IAcceptable {
        boolean onAccept(); // true == consumed the event
    }

    public void removeAcceptButtonListener(IAcceptable listener) {
        // Matches by identity and removes only the first match. Passing null removes the first
        // cleared reference.
        for (Iterator<WeakReference<IAcceptable>> iter = mAcceptButtonListeners.iterator(); iter.hasNext(); ) {
            WeakReference<IAcceptable> baseFragmentWeakReference = iter.next();
            if (baseFragmentWeakReference.get() == listener) {
                iter.remove();
                break;
            }
        }
    }

    public void showAcceptButtonAnimated(boolean show) {
        // Skips when the button is already fully shown, or already gone when hiding. A button that
        // is visible but mid-fade (alpha below 1) is animated again.
        if ((mAcceptButton.getVisibility() == View.VISIBLE && show && mAcceptButton.getAlpha() == 1f)
                || (mAcceptButton.getVisibility() == View.GONE && !show))
            return;

        if (show) {
            mAcceptButton.setVisibility(View.VISIBLE);
            // Zero specs mean UNSPECIFIED, so the measured height is valid even before the first
            // layout pass.
            mAcceptButton.measure(0, 0);
            mAcceptButton.setAlpha(0f);
            // Starts transparent and shifted down by its own height, then slides up over 300 ms.
            // The listener is cleared first, as the new values cancel a running fade-out, whose
            // end listener would otherwise hide the button.
            mAcceptButton.setTranslationY(mAcceptButton.getMeasuredHeight());
            mAcceptButton.animate()
                    .setListener(null)
                    .alpha(1f)
                    .translationY(0)
                    .setDuration(300)
                    .start();
        } else {
            mAcceptButton.measure(0, 0);
            // Hiding uses the laid-out height. The end listener sets the button gone, which is the
            // state the early-return check tests for.
            mAcceptButton.animate()
                    .alpha(0f)
                    .translationY(mAcceptButton.getHeight())
                    .setDuration(300)
                    .setListener(new AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAcceptButton.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }
}

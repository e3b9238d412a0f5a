/*
 * Base for content fragments hosted inside BaseDialogFragment. Once its view exists it asks a
 * BaseDialogFragment parent to play the dialog's entry animation. It listens on the app event bus
 * only while resumed, and it closes by sending a back press to the activity. Framework transition
 * animations are replaced by MockAnimation.
 */
package com.ixrinor.pro.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.utils.MockAnimation;

import java.lang.reflect.Field;

/* base class for any dialog child fragments. if you need parent fragment use BaseDialogFragment getBaseTargetFragment() method */
public class BaseDialogChildFragment extends Fragment {
    protected Api mApi = new Api(new AQuery(getActivity()));

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager field on detach, so the next
            // getChildFragmentManager call builds a new one; if the field is missing or
            // inaccessible, the error is rethrown unchecked.
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Any other kind of parent gets no entry animation.
        if (getParentFragment() instanceof BaseDialogFragment) {
            ((BaseDialogFragment) getParentFragment()).playInAnimation();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return MockAnimation.getMockAnimation(enter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause and registers after super.onResume, so events arrive
        // only between resume and pause.
        MyApplication.unregisterEventBus(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.registerEventBus(this);
    }

    @Nullable
    public BaseDialogFragment getBaseTargetFragment() {
        if (getParentFragment() instanceof BaseDialogFragment)
            return (BaseDialogFragment) getParentFragment();
        else return null;
    }

    /**
     * getActivity() is null once detached, so this must be called while attached; closing relies
     * on the activity's back handling.
     */
    public void closeDialog() {
        getActivity().onBackPressed();
    }
}

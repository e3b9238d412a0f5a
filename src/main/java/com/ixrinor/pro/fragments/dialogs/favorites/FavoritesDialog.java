/*
 * Hosts two screens in container_view, the favorites list and an EditNameFragment, and swaps them
 * through the child fragment manager. onStart restores whichever screen is present and registers
 * the dialog with the parent BaseDialogFragment's accept button, with the list as its target
 * listener, and with the activity's back key processor; onStop undoes these. The accept button and
 * list selections open the edit screen on the back stack. Each screen's resume callback sets the
 * parent's buttons: CLOSE/ADD for the list and BACK/SAVE for the edit screen. The dialog closes
 * when editing is done or a route starts being created.
 */
package com.ixrinor.pro.fragments.dialogs.favorites;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.BackKeyProcessorProvider;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.dialogs.BaseDialogChildFragment;
import com.ixrinor.pro.fragments.dialogs.BaseDialogFragment;
import com.ixrinor.pro.utils.CORDialogButton;
import com.squareup.otto.Subscribe;

public class FavoritesDialog extends BaseDialogChildFragment implements EditNameFragment.IDoneListener, FavTargetsFragment.ITargetChangeListener, BaseDialogFragment.IAcceptable {

    private FavTargetsFragment mFavTargetsFragment;
    private FragmentManager mFm;
    static final String TAG_EDIT_NAME = "editName";
    static final String TAG_FAVORITE_LIST = "favoriteList";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Obtained here so the child manager is ready before onStart and showFragment use it.
        mFm = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_target_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        showFragment();
        registerAcceptButtonListener();
        mFavTargetsFragment.setTargetListener(this);
        if (getActivity() instanceof BackKeyProcessorProvider)
            ((BackKeyProcessorProvider) getActivity()).getBackKeyProcessor().registerFragmentManagerForBackKey(mFm);
    }

    /**
     * Shows the edit screen if it is added (the list then waits in the back stack), adds the list
     * if it isn't added, and otherwise shows the list.
     */
    private void showFragment() {
        FragmentTransaction ft = mFm.beginTransaction();
        // Existing fragments are looked up by tag so a restart reuses them instead of adding
        // duplicates.
        mFavTargetsFragment = (FavTargetsFragment) mFm.findFragmentByTag(TAG_FAVORITE_LIST);
        Fragment editNameFragment = mFm.findFragmentByTag(TAG_EDIT_NAME);
        if (mFavTargetsFragment == null) {
            mFavTargetsFragment = new FavTargetsFragment();
        }
        if (editNameFragment != null && editNameFragment.isAdded()) {
            ft.show(editNameFragment);
        } else if (!mFavTargetsFragment.isAdded()) {
            ft.replace(R.id.container_view, mFavTargetsFragment, TAG_FAVORITE_LIST);
        } else {
            ft.show(mFavTargetsFragment);
        }
        ft.commit();
        // The resume listener is set again on every start, so the list keeps updating the parent's
        // buttons each time it resumes.
        mFavTargetsFragment.setOnResumedListener(new IResumeListener() {
            @Override
            public void onResumed() {
                BaseDialogFragment baseTargetFragment = getBaseTargetFragment();
                if (baseTargetFragment != null) {
                    baseTargetFragment.updateBackButton(CORDialogButton.ButtonState.CLOSE);
                    baseTargetFragment.updateAcceptButton(CORDialogButton.ButtonState.ADD);
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Relies on onStart having assigned mFavTargetsFragment; the null listener leaves an empty
        // weak reference in the list.
        mFavTargetsFragment.setTargetListener(null);
        unRegisterAcceptButtonListener();
        if (getActivity() instanceof BackKeyProcessorProvider)
            ((BackKeyProcessorProvider) getActivity()).getBackKeyProcessor().unregisterFragmentManagerForBackKey(mFm);
        super.onStop();
    }

    @Subscribe
    public void onRouteUpdatedEvent(Events.RouteUpdateEvent event) {
        // Only the CREATING state closes the dialog; other route updates are ignored.
        if (event.getState() == Events.RouteUpdateEvent.State.CREATING)
            closeDialog();
    }

    /**
     * Carries the tapped target from the list to bus subscribers. Each getter reads through the
     * target, so a null target would throw on any of them except getFavoriteTarget.
     */
    public static class FavoriteItemClickedEvent {
        private final FavoriteTarget favoriteTarget;

        public FavoriteItemClickedEvent(FavoriteTarget favoriteTarget) {
            this.favoriteTarget = favoriteTarget;
        }

        public FavoriteTarget getFavoriteTarget() {
            return favoriteTarget;
        }

        public String getTag() {
            return getFavoriteTarget().getTag();
        }

        public int getIcon() {
            return getFavoriteTarget().getIcon();
        }

        public double getLongitude() {
            return getFavoriteTarget().getLongitude();
        }

        public double getLatitude() {
            return getFavoriteTarget().getLatitude();
        }
    }

    public void openEditFragment(FavoriteTarget target) {
        EditNameFragment editNameFragment = (EditNameFragment) mFm.findFragmentByTag(TAG_EDIT_NAME);
        if (editNameFragment == null) {
            editNameFragment = new EditNameFragment();
        }
        editNameFragment.setFavoriteTarget(target);
        editNameFragment.setDoneListener(this);
        // replace takes the list out of the container, and the back stack entry lets the back key
        // bring it back, which plays the list's enter animation.
        mFm.beginTransaction().replace(R.id.container_view, editNameFragment, TAG_EDIT_NAME).addToBackStack(TAG_EDIT_NAME).commit();
        // The listener is set after commit, which the fragment manager runs later, so it is in
        // place before the edit screen resumes.
        editNameFragment.setOnResumedListener(new IResumeListener() {
            @Override
            public void onResumed() {
                BaseDialogFragment baseTargetFragment = getBaseTargetFragment();
                if (baseTargetFragment != null) {
                    baseTargetFragment.updateBackButton(CORDialogButton.ButtonState.BACK);
                    baseTargetFragment.updateAcceptButton(CORDialogButton.ButtonState.SAVE);
                }
            }
        });
    }

    private void registerAcceptButtonListener() {
        if (getParentFragment() instanceof BaseDialogFragment)
            ((BaseDialogFragment) getParentFragment()).addAcceptButtonListener(this);
    }

    private void unRegisterAcceptButtonListener() {
        if (getParentFragment() instanceof BaseDialogFragment)
            ((BaseDialogFragment) getParentFragment()).removeAcceptButtonListener(this);
    }

    @Override
    public void done() {
        closeDialog();
    }

    @Override
    public void onTargetSelected(FavoriteTarget target) {
        // Set before the transaction so the list's exit animation uses the sideways slide and not
        // the mock one.
        mFavTargetsFragment.mEditOpened = true;
        openEditFragment(target);
    }

    @Override
    public boolean onAccept() {
        // A null target opens the edit screen for a new favorite.
        onTargetSelected(null);
        return false;
    }

    interface IResumeListener {
        void onResumed();
    }

}

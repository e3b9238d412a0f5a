/*
 * Shows the account settings section permanently expanded, keeps it current through four event-bus
 * listeners, and applies results returned from activities it started. The listeners are registered
 * in onCreateView and unregistered in onDestroyView, so they receive events only while the view
 * exists. onActivityCreated looks up a progress dialog fragment by tag and makes this fragment its
 * listener again, which covers a dialog that outlived an earlier fragment instance. The
 * ITaskLoaderListener callbacks do nothing.
 */
package com.ixrinor.pro.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.asyncloader.ITaskLoaderListener;
import com.ixrinor.pro.fragments.asyncloader.TaskProgressDialogFragment;
import com.ixrinor.pro.preferences.Prefs;
import com.squareup.otto.Subscribe;

public class AccountFragment extends Fragment implements ITaskLoaderListener {

    /**
     * Tag used to find the progress dialog fragment that may already exist in the activity's
     * fragment manager.
     */
    private static final String TAG_STORAGE_CLEARING_FRAGMENT = "storage_clearing";

    /**
     * Assigned in onCreateView; onActivityResult and the bus handlers dereference it, so they
     * depend on the view having been created.
     */
    private AccountSettings mAccountSettings;

    /**
     * Each listener is created once per fragment, so the same object is passed to both register
     * and unregister.
     */
    private AccountChangeListener mAccountChangeListener = new AccountChangeListener();
    private EmailChangeListener mEmailChangeListener = new EmailChangeListener();
    private VideoSyncListener mVideoUploadListener = new VideoSyncListener();
    private UpdateCloudSyncListener mUpdateCloudSyncListener = new UpdateCloudSyncListener();

    public AccountFragment() {
    }

    @Override
    public void onLoadFinished(Object result) {
    }

    @Override
    public void onCancelLoad() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TaskProgressDialogFragment progressFragment = (TaskProgressDialogFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(TAG_STORAGE_CLEARING_FRAGMENT);
        // No dialog with this tag means no task is pending, and nothing is attached.
        if (progressFragment != null) {
            progressFragment.setTaskLoaderListener(AccountFragment.this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account, null);

        // The view found by id in the inflated layout is cast to AccountSettings, so that layout
        // id must hold that view type.
        mAccountSettings = (AccountSettings) new AQuery(view).id(R.id.settings_account_section).getView();
        mAccountSettings.setParentFragment(this);
        mAccountSettings.setNoClickTitle();
        mAccountSettings.expand();
        mAccountSettings.hideArrow();

        // Registration comes after mAccountSettings is set, because the handlers use it as soon as
        // an event arrives.
        MyApplication.registerEventBus(mAccountChangeListener);
        MyApplication.registerEventBus(mEmailChangeListener);
        MyApplication.registerEventBus(mVideoUploadListener);
        MyApplication.registerEventBus(mUpdateCloudSyncListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView stops events from reaching a view that is being
        // torn down.
        MyApplication.unregisterEventBus(mAccountChangeListener);
        MyApplication.unregisterEventBus(mEmailChangeListener);
        MyApplication.unregisterEventBus(mVideoUploadListener);
        MyApplication.unregisterEventBus(mUpdateCloudSyncListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code acts only on its own matching result code. Request 10001 alone also
        // handles any other result, by passing null to update.
        switch (requestCode) {
            case 50001:
                if (resultCode == 50002) {
                    mAccountSettings.updateToProVersion();
                }
                break;
            case 22001:
                if (resultCode == 22002) {
                    // Falls back to 0 when the extra is missing.
                    float balance = data.getFloatExtra("balance_frozen", 0.0f);
                    mAccountSettings.updateBalanceFrozen(balance);
                }
                break;
            case 20001:
                if (resultCode == 20002) {
                    Storage storage = data.getParcelableExtra("");
                    // A storage that carries an error is ignored, and the section keeps its
                    // current state.
                    if (storage != null && storage.getError() == null) {
                        mAccountSettings.update(storage);
                    }
                }
                break;
            case 10001:
                if (resultCode == 10002) {
                    Storage storage = data.getParcelableExtra("");
                    if (storage != null && storage.getError() == null) {
                        mAccountSettings.update(storage);
                    }
                } else {
                    // Any result other than 10002 for this request resets the section with null.
                    mAccountSettings.update(null);
                }
                break;
        }
    }

    private class VideoSyncListener {

        @Subscribe
        public void emailChanged(Events.VideoSyncEvent emailChangedEvent) {
            // Otto delivers events on the posting thread, so the view change is posted to the UI
            // thread.
            getActivity().runOnUiThread(() -> getAccountFragment().mAccountSettings.setVideoSyncState());
        }

        private AccountFragment getAccountFragment() {
            return AccountFragment.this;
        }
    }

    private class EmailChangeListener {

        @Subscribe
        public void emailChanged(Events.EmailChangedEvent emailChangedEvent) {
            // The title is built from the account string resource and the email read from Prefs
            // when the event arrives, for example "Account: name@host".
            getActivity().runOnUiThread(() -> getAccountFragment().mAccountSettings
                    .setTitle(getAccountFragment().getActivity().getString(R.string.account) + ": " + Prefs.getEmail(getAccountFragment().getActivity())));
        }

        private AccountFragment getAccountFragment() {
            return AccountFragment.this;
        }
    }

    private class UpdateCloudSyncListener {
        @Subscribe
        public void update(Events.UpdateCloudStreamEvent event) {
            // The checkbox state follows the cloud-allowed check for the current quality, read
            // again on each event.
            if (Prefs.cloudAllowedForCurrentQuality(getActivity())) {
                mAccountSettings.enableCloudSyncCheckbox();
            } else {
                mAccountSettings.disableCloudSyncCheckbox();
            }
        }
    }

    private class AccountChangeListener {

        @Subscribe
        public void videosChanged(Events.AccountChangedEvent videoWasRecords) {
            // Each account change rebuilds the section and then reloads user data.
            mAccountSettings.setAccountSection();
            mAccountSettings.loadUserData();
        }
    }
}

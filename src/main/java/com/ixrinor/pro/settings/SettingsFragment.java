/*
 * Hosts the settings screen, which holds storage, recording and debug sections, with the debug
 * section hidden. The fragment registers itself as expand listener and parent fragment of the
 * storage and recording sections, and after an expansion it scrolls the page so the opened section
 * can be fully seen. A storage clear request from the storage section runs ClearStorageTask behind
 * a progress dialog, and the task posts a local video change event when it finishes. Two event bus
 * subscribers, registered in onCreateView and unregistered in onDestroyView, keep the directory
 * path, used space and recording status current. An action in the launching intent can open the
 * recording or storage section at start.
 */
package com.ixrinor.pro.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.asyncloader.AbstractTaskLoader;
import com.ixrinor.pro.fragments.asyncloader.ITaskLoaderListener;
import com.ixrinor.pro.fragments.asyncloader.TaskProgressDialogFragment;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.Utils;
import com.squareup.otto.Subscribe;

public class SettingsFragment extends Fragment implements ITaskLoaderListener,
        StorageSettings.OnStorageClearListener, SettingItemView.OnExpandListener {

    public static final int REQUEST_DIRECTORY = 10010;

    /**
     * The same tag names the dialog shown in ClearStorageTask.execute and the lookup in
     * onActivityCreated, so the two must stay equal.
     */
    private static final String TAG_STORAGE_CLEARING_FRAGMENT = "storage_clearing";

    /**
     * Length limit passed to Utils.shortcutPath when the storage directory is shown.
     */
    private static final int DIR_SYMB_COUNT = 30;

    private StorageSettings mStorageSettings;
    private RecordingSettings mRecordingSettings;
    private DebugSettings mDebugSettings;
    private ScrollView mRoot;

    /**
     * Kept as separate long-lived objects because the same instances must be passed to both
     * registerEventBus and unregisterEventBus.
     */
    private StoreDirChangeListener mStorageDirListener = new StoreDirChangeListener();
    private RecordChangeListener mRecordChangeListener = new RecordChangeListener();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reattach this fragment as listener of a still running clearing dialog
        TaskProgressDialogFragment fragment = (TaskProgressDialogFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag(TAG_STORAGE_CLEARING_FRAGMENT);
        // A dialog found by tag belongs to an earlier instance of this fragment, so it is pointed
        // at this instance to receive the result.
        if (fragment != null) {
            fragment.setTaskLoaderListener(this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, null);
        AQuery aq = new AQuery(v);
        mStorageSettings = (StorageSettings) aq.id(R.id.settings_storage_settings).getView();
        mRecordingSettings = (RecordingSettings) aq.id(R.id.settings_recorder).getView();
        mDebugSettings = (DebugSettings) aq.id(R.id.settings_debug).getView();
        mDebugSettings.setVisibility(View.GONE);
        mRoot = (ScrollView) aq.id(R.id.settings_root).getView();

        mStorageSettings.addExpandListener(this);
        mRecordingSettings.addExpandListener(this);

        mStorageSettings.setParentFragment(this);
        mRecordingSettings.setParentFragment(this);

        mStorageSettings.setStorageClearListener(this);

        // Ensure we listen for changes in record directory made from other modules

        MyApplication.registerEventBus(mStorageDirListener);
        MyApplication.registerEventBus(mRecordChangeListener);

        Intent intent = getActivity().getIntent();
        // EXTRA_ACTION picks the section to open; any other action value leaves every section as
        // it was.
        if (intent != null && intent.hasExtra(VideosAndSettingsActivity.EXTRA_ACTION)) {
            if (intent.getStringExtra(VideosAndSettingsActivity.EXTRA_ACTION).equals(VideosAndSettingsActivity.OPEN_SETTINGS_RECORD)) {
                toRecordingSettings();
            } else if (intent.getStringExtra(VideosAndSettingsActivity.EXTRA_ACTION).equals(VideosAndSettingsActivity.OPEN_SETTINGS_STORAGE)) {
                toStorageSettings();
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view holds exactly one
        // subscription per listener.
        MyApplication.unregisterEventBus(mStorageDirListener);
        MyApplication.unregisterEventBus(mRecordChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The instanceof test also works as a null check, since mRecordingSettings stays null
        // until onCreateView runs.
        if (mRecordingSettings instanceof RecordingSettings) {
            mRecordingSettings.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRecordingSettings instanceof RecordingSettings) {
            mRecordingSettings.updateNightModeStatus();
        }
    }

    @Override
    public void onExpandStarted(SettingItemView view) {
    }

    @Override
    public void onExpandFinished(SettingItemView view) {
        // Scrolls only when the section fits in the visible area and its bottom lies below it. For
        // example, with visible height 800, scrollY 400 and bottom 1500, 1500 > 1200 holds, so the
        // page scrolls to 700 and the section's bottom edge meets the bottom of the screen.
        Rect rect = new Rect();
        mRoot.getGlobalVisibleRect(rect);
        int screenHeight = rect.height();
        int viewHeight = view.getHeight();
        if (viewHeight <= screenHeight) {
            int bottom = view.getBottom();
            if (bottom > mRoot.getScrollY() + screenHeight) {
                mRoot.smoothScrollTo(0, bottom - screenHeight);
            }
        }
    }

    @Override
    public void onCollapseStarted(SettingItemView view) {
    }

    @Override
    public void onCollapseFinished(SettingItemView view) {
    }

    /**
     * Potential result from ClearStorageTask
     *
     * @see SettingsFragment.ClearStorageTask#deliverResult(Object)
     */
    @Override
    public void onLoadFinished(Object data) {
        // Only Float results update the storage section; a null or non-Float result leaves the
        // display unchanged.
        if (data != null && data instanceof Float) {
            // Propagate new size to UI
            mStorageSettings.updateSection((Float) data);
        }
    }

    /**
     * @see com.ixrinor.pro.settings.StorageSettings.OnStorageClearListener#onStorageClear()
     */
    @Override
    public void onStorageClear() {
        // Shows a cancelable progress dialog that runs the clearing, and this fragment receives
        // the result through onLoadFinished.
        ClearStorageTask.execute(getActivity(), this);
    }

    @Override
    public void onCancelLoad() {
        // we don't care about canceling the clear storage task!
    }

    /**
     * Loader that frees space through Utils.freeSpace away from the main thread and returns no
     * data.
     */
    private static class ClearStorageTask extends AbstractTaskLoader {

        protected ClearStorageTask(Context context) {
            super(context);
        }

        public static void execute(FragmentActivity activity, ITaskLoaderListener listener) {
            ClearStorageTask task = new ClearStorageTask(activity);
            new TaskProgressDialogFragment.Builder(activity, task,
                    activity.getString(R.string.storage_clearing),
                    TAG_STORAGE_CLEARING_FRAGMENT).setCancelable(true)
                    .setTaskLoaderListener(listener)
                    .show();
        }

        @Override
        public Bundle getArguments() {
            return null;
        }

        @Override
        public void setArguments(Bundle args) {
            // not needed
        }

        @Override
        public Object loadInBackground() {
            Utils.freeSpace(getContext());
            return null;
        }

        @Override
        public void deliverResult(Object data) {
            // The event is posted after the base delivery, so subscribers refresh only once the
            // result has been passed on.
            super.deliverResult(data);
            // Send eventbus notification
            MyApplication.postEventBus(new Events.LocalVideoChangedEvent());
        }
    }

    // ########################################
    // EventBus listeners
    private class StoreDirChangeListener {

        @Subscribe
        public void storeDirChanged(Events.StoreDirectoryChanged event) {
            // Shows the new directory shortened with the DIR_SYMB_COUNT limit, then recomputes
            // used space for the storage section.
            mStorageSettings.setPathText(Utils.shortcutPath(event.getDir(), DIR_SYMB_COUNT));

            float used = (float) FileUtils.getUsedSpace(getActivity(), true);
            mStorageSettings.updateSection(used);
        }
    }

    private class RecordChangeListener {

        @Subscribe
        public void recordChanged(Events.RecordChangedEvent event) {
            mRecordingSettings.updateStatusRecording();
        }
    }

    public void toRecordingSettings() {
        // Jumps to the section's top without animation, then expands it; the expansion's finish
        // callback may scroll further so that the whole section is in view.
        mRoot.scrollTo(0, mRecordingSettings.getTop());
        mRecordingSettings.expand();
    }

    public void toStorageSettings() {
        mRoot.scrollTo(0, mStorageSettings.getTop());
        mStorageSettings.expand();
    }

}

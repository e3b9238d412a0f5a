/*
 * Builds and drives a settings panel where the user chooses how many gigabytes the app may use for
 * videos (capped at MAX_STORAGE_SIZE), where they are stored, and the write-cycle option.
 * onCreateView inflates the layout, binds the controls and calls updateStorageSection. That method
 * clamps the stored quota to free plus used space and the cap, writes any corrected value back to
 * Prefs, and wires the seekbar. Lowering the quota below what is already used opens a confirmation
 * dialog. The progress before the drag and the chosen value live in fields that SavedState carries
 * across recreation, so a restored dialog can still apply or undo them. On API 19 and up a spinner
 * switches the storage directory and starts a copy task; older releases open a directory chooser
 * instead.
 */
package com.ixrinor.pro.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.DirChoosListenerActivity;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.fragments.asyncloader.ITaskLoaderListener;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class StorageSettings extends SettingItemView {

    private static final int STORAGE_RATIO_MB = 50;
    /**
     * Upper bound of the quota in GB; the seekbar's full scale is maxspace, the smaller of this
     * and free plus used space.
     */
    public static final int MAX_STORAGE_SIZE = 16;

    /**
     * Request code passed to startActivityForResult when DirectoryChooserActivity is opened on
     * releases before API 19.
     */
    public static final int REQUEST_DIRECTORY = 10010;

    /**
     * Fragment tag of the shrink-quota dialog; setParentFragment looks the dialog up under this
     * tag to rebind its handlers.
     */
    private final String ALERT_SET_STORAGE_TAG = "setting_storage_value";
    private static final String TAG_PATH_DIALOG = "path_dialog";

    private SeekBar mStorageSeekbar;
    private TextView mStorageText;

    private CheckBox mWriteCycle;

    private TextView mStorePathText;

    /**
     * Free space plus space already used by stored videos, in GB, recomputed on each
     * updateStorageSection.
     */
    private double mAvaliableSpace;

    /**
     * Quota in GB as it stood after clamping at the last refresh.
     */
    private float spaceToUse;
    /**
     * Full-scale value of the seekbar in GB, min(mAvaliableSpace, MAX_STORAGE_SIZE); progress 100
     * stands for it.
     */
    private float maxspace;

    /**
     * Called after the user confirms, in the dialog, a quota below the used space; may be null.
     */
    private OnStorageClearListener mClearListener;

    private View mMinValueView;

    public interface OnStorageClearListener {
        public void onStorageClear();
    }

    public StorageSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStorageClearListener(OnStorageClearListener listener) {
        mClearListener = listener;
    }

    /**
     * Seekbar progress captured when a drag starts; the dialog's cancel handler restores it.
     */
    private int savedProgress;
    /**
     * Quota in GB picked by a drag that ended below the used space; the dialog's OK handler saves
     * it.
     */
    private float chosenValue;

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.progress = savedProgress;
        myState.value = chosenValue;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State of any other type goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        // Failures while unpacking are reported through Statistics instead of escaping the
        // restore.
        try {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());

            savedProgress = myState.progress;
            chosenValue = myState.value;
        } catch (Exception e) {
            Statistics.trackBug(e);
        }

    }

    @Override
    protected View onCreateView(LayoutInflater inflater) {
        View containersView = inflater.inflate(R.layout.settings_storage, null);
        AQuery aq = new AQuery(containersView);
        // The listener is bound before setChecked below, so applying the stored value writes that
        // same value back to Prefs.
        aq.id(R.id.setting_write_cycle).getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> {
            Prefs.putWriteCycle(StorageSettings.this.getActivity(),
                    isChecked);
        });
        mWriteCycle = aq.id(R.id.setting_write_cycle).getCheckBox();
        mWriteCycle.setChecked(Prefs.getWriteCycle(getActivity()));
        // Used space is read once here and passed on as the seekbar's secondary progress.
        double usedSpace = FileUtils.getUsedSpace(getActivity(), false);
        mStorageSeekbar = aq.id(R.id.settings_storage_seekbar).getSeekBar();
        // Older releases need an explicit thumb offset from resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mStorageSeekbar.setThumbOffset(getResources().getDimensionPixelOffset(R.dimen.settings_thumb_offset));
        }
        mStorageText = aq.id(R.id.settings_storage_text).getTextView();
        mStorePathText = aq.id(R.id.setting_store_video_path).getTextView();
        mMinValueView = aq.id(R.id.setting_min_value).getView();

        // API 19 and up offers a spinner of store directories; below that a button opens
        // DirectoryChooserActivity, whose result goes to the activity's onActivityResult with
        // REQUEST_DIRECTORY.
        if (Utils.api19()) {
            initPathSelectSpinner(aq.id(R.id.settings_path_spinner).getSpinner());
        } else {
            aq.id(R.id.settings_select_folder).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);
                    chooserIntent.putExtra("directory_name", getActivity().getString(R.string.select_space_to_store));
                    getActivity().startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
                }
            }).text(Utils.api19() ? R.string.select : R.string.change);
        }

        // A store directory that cannot be created aborts the refresh and is reported to the host
        // activity.
        try {
            mStorePathText.setText(Prefs.getStoreDirectoryVideo(getActivity()));
            updateStorageSection((float) usedSpace);
        } catch (DirNotCreatedException e) {
            errorDirNotCreatedDialog();
        }
        return containersView;
    }

    @Override
    public void setParentFragment(Fragment parentFragment) {
        super.setParentFragment(parentFragment);
        // A dialog restored after recreation has lost its click handlers, so they are bound again
        // here, before it builds its buttons. They read the value and progress restored later.
        AlertDialog dialog = (AlertDialog) parentFragment.getChildFragmentManager().findFragmentByTag(ALERT_SET_STORAGE_TAG);
        if (dialog != null) {
            initAlertDialog(dialog, mStorageSeekbar);
        }
    }

    /**
     * Fills the spinner with internal and external labels whose positions index storeDirsForVideo,
     * preselects the current directory and, on a pick, asks before moving videos there. Only the
     * first two directories get labels; with fewer than two the spinner is hidden. Calling it
     * again, as the cancel handler does, resets the selection to the saved directory.
     */
    final void initPathSelectSpinner(Spinner spinner) {
        try {
            final String[] storeDirsForVideo = FileUtils.getStoreDirsForVideo(getActivity());
            String currentDir = Prefs.getStoreDirectoryVideo(getActivity());
            // Linear search for the saved directory; if it is absent the index reaches the array
            // length and falls back to 0.
            int firstIndex = 0;
            for (String dir : storeDirsForVideo) {
                if (TextUtils.equals(dir, currentDir)) {
                    break;
                }
                firstIndex++;
            }
            if (firstIndex >= storeDirsForVideo.length) {
                firstIndex = 0;
            }
            if (storeDirsForVideo.length > 1) {
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new String[]{
                        getActivity().getString(R.string.internal_storage),
                        getActivity().getString(R.string.external_storage)
                });
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The old listener is dropped and the new one is bound only in a posted runnable,
                // so setAdapter and setSelection below run before any listener is attached.
                spinner.setOnItemSelectedListener(null);
                spinner.post(() -> {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                            AlertDialog dialog = new AlertDialog();
                            dialog.setMessage(getActivity().getString(R.string.dialog_folder_path));
                            dialog.setOkButtonText(getResources().getString(R.string.continu));
                            // OK saves the new directory first, then copies existing videos into
                            // it in the background and refreshes the section at once, without
                            // waiting for the copy.
                            dialog.setOnOkClickListener(view1 -> {
                                setPathText(storeDirsForVideo[position]);
                                Prefs.setStoreDirectoryVideo(getActivity(), storeDirsForVideo[position]);
                                DirectoryChooserActivity.VideoCopyTask.execute(getActivity(), new ITaskLoaderListener() {
                                    @Override
                                    public void onLoadFinished(Object result) {
                                        // A non-null result from the copy task shows the
                                        // not-enough-space alert, whose OK refreshes the section;
                                        // local video lists are refreshed either way.
                                        if (result != null) {
                                            AlertDialog alertDialog = new AlertDialog();
                                            alertDialog.setMessage(getActivity().getString(R.string.not_enough_space));
                                            alertDialog.setOnOkClickListener(view2 -> updateStorageSection());
                                            AlertDialog.showMe(getActivity(), alertDialog, "not_enough_space_dialog");
                                        }
                                        MyApplication.postEventBus(new Events.UpdateLocalVideos());
                                    }

                                    @Override
                                    public void onCancelLoad() {

                                    }
                                }, storeDirsForVideo[position]);
                                updateStorageSection();
                            });
                            // Cancel rebuilds the spinner, which reselects the directory still
                            // stored in Prefs.
                            dialog.setOnCancelClickListener(view1 -> {
                                initPathSelectSpinner(spinner);
                                updateStorageSection();
                            });
                            // If showing the dialog throws, the error is only printed and the
                            // selection stays as picked.
                            try {
                                AlertDialog.showMe(getActivity(), dialog, TAG_PATH_DIALOG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                });
                spinner.setAdapter(arrayAdapter);
                spinner.setSelection(firstIndex, false);
            } else {
                spinner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the host activity to be a DirChoosListenerActivity; otherwise the cast throws
     * ClassCastException.
     */
    public void errorDirNotCreatedDialog() {
        ((DirChoosListenerActivity) getActivity()).onDirCreateError();
    }

    /**
     * Entry for callers that already know the used space; reports a missing store directory
     * instead of throwing.
     */
    public void updateSection(float usedSpace) {
        try {
            updateStorageSection(usedSpace);
        } catch (DirNotCreatedException e) {
            errorDirNotCreatedDialog();
        }
    }

    public void setPathText(String path) {
        mStorePathText.setText(path);
    }

    /**
     * Re-reads used space through FileUtils and the store path from Prefs, then redraws the
     * section.
     */
    final void updateStorageSection() {
        double usedSpace = FileUtils
                .getUsedSpace(getActivity(), false);
        try {
            mStorePathText.setText(Prefs.getStoreDirectoryVideo(getActivity()));
            updateStorageSection((float) usedSpace);
        } catch (DirNotCreatedException e) {
            errorDirNotCreatedDialog();
        }
    }

    /**
     * Clamps the saved quota, then draws the label, the seekbar and the minimum marker. Clamps run
     * in order: to free plus used space, to MAX_STORAGE_SIZE, then up to Prefs.MIN_SIZE_OF_STORAGE
     * but never past available space, and every change is saved. For example, with 3 GB free, 2 GB
     * used and 9 GB saved, available and maxspace are both 5, and the quota drops to 5.
     */
    private void updateStorageSection(final float usedSpace) throws DirNotCreatedException {
        mAvaliableSpace = (FileUtils.getFreeSpace(getActivity()) + usedSpace);
        maxspace = (float) Math.min(mAvaliableSpace, MAX_STORAGE_SIZE);
        spaceToUse = Prefs.getUsingSpace(getActivity());
        if (spaceToUse > mAvaliableSpace) {
            spaceToUse = (float) mAvaliableSpace;
            Prefs.setUsingSpace(getActivity(), spaceToUse);
        }
        // Reached only when available space is at least MAX_STORAGE_SIZE, because the previous
        // clamp already kept spaceToUse within any smaller maxspace.
        if (spaceToUse > maxspace) {
            spaceToUse = (MAX_STORAGE_SIZE);
            Prefs.setUsingSpace(getActivity(), spaceToUse);
        }
        // When even the minimum does not fit, the quota becomes all available space.
        if (spaceToUse < Prefs.MIN_SIZE_OF_STORAGE) {
            spaceToUse = (float) (Math.min(Prefs.MIN_SIZE_OF_STORAGE, mAvaliableSpace));
            Prefs.setUsingSpace(getActivity(), spaceToUse);
        }

        final String of = getActivity().getString(R.string.of);
        final String gb = getActivity().getString(R.string.gb);

        mStorageText.setText(String.format("%.1f", spaceToUse) + " " + of
                + " " + String.format("%.1f", maxspace) + " " + gb);
        // The seekbar's width is known only after layout, so the minimum marker is sized in a
        // one-shot listener that removes itself. The marker spans the part of the bar below the
        // minimum: a 2 GB minimum on a 16 GB range and a 400 px bar would give 50 px. If the
        // minimum is not below available space, the marker fills the whole bar.
        mStorageSeekbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int paddingRight = getResources().getDimensionPixelOffset(R.dimen.settings_progress_padding_left);
                if (Prefs.MIN_SIZE_OF_STORAGE < mAvaliableSpace) {
                    double layoutWidth = Prefs.MIN_SIZE_OF_STORAGE / maxspace * mStorageSeekbar.getWidth();
                    mMinValueView.setLayoutParams(new LinearLayout.LayoutParams((int) layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                    paddingRight = 0;
                } else {
                    mMinValueView.setLayoutParams(new LinearLayout.LayoutParams(mStorageSeekbar.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // Padding is applied only above API 10; the right padding is dropped when the
                // marker is proportional.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    mMinValueView.setPadding(getResources().getDimensionPixelOffset(R.dimen.settings_progress_padding_left), 0, paddingRight, 0);
                }
                // removeGlobalOnLayoutListener is the pre-API 16 name of the same call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mStorageSeekbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mStorageSeekbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Progress is a truncated percent of maxspace: 4 GB of 16 gives 25.
        mStorageSeekbar.setProgress((int) (spaceToUse / maxspace * 100f));

        // Secondary progress shows space already used, on the same percent scale.
        mStorageSeekbar.setSecondaryProgress((int) (usedSpace / maxspace * 100f));

        // Each refresh replaces the previous listener, and the new one captures this call's
        // usedSpace.
        mStorageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // A drag below the minimum snaps the thumb back to the minimum's percent; that
                // setProgress call may re-enter this method with the new progress. When maxspace
                // itself is below the minimum, the label shows maxspace.
                float gbValue = getStorageGbValue(progress);

                if (gbValue < Prefs.MIN_SIZE_OF_STORAGE) {
                    if (maxspace >= Prefs.MIN_SIZE_OF_STORAGE) {
                        gbValue = (Prefs.MIN_SIZE_OF_STORAGE);
                        seekBar.setProgress((int) (Prefs.MIN_SIZE_OF_STORAGE * 100f / maxspace));
                    } else {
                        gbValue = (maxspace);
                        seekBar.setProgress((int) (Prefs.MIN_SIZE_OF_STORAGE * 100f / maxspace));
                    }
                }
                mStorageText.setText(String.format(
                        "%.1f", gbValue) + " " + of + " " + String.format(
                        "%.1f", maxspace) + " " + gb);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                savedProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Releasing below the used space defers the value to chosenValue and asks for
                // confirmation; otherwise the value is saved at once.
                int progress = seekBar.getProgress();
                float gbValue = getStorageGbValue(progress);
                final AlertDialog dialog;
                if (gbValue < usedSpace) {
                    dialog = new AlertDialog();
                    chosenValue = gbValue;
                    initAlertDialog(dialog, seekBar);
                    // With a parent fragment set, the dialog goes into its child manager, where
                    // setParentFragment finds it again after recreation.
                    if (mParentFragment != null) {
                        AlertDialog.showMe(mParentFragment.getChildFragmentManager(), dialog, ALERT_SET_STORAGE_TAG);
                    } else {
                        AlertDialog.showMe(getActivity(), dialog, ALERT_SET_STORAGE_TAG);
                    }
                } else {
                    Prefs.setUsingSpace(getActivity(), gbValue);
                }
            }

        });
    }

    // Converts seekbar percent to GB, rounded down to a multiple of 0.05
    private float getStorageGbValue(int progress) {
        // With maxspace 16 and progress 33: 5.28 minus 5.28 % 0.05 (0.03) gives about 5.25; float
        // rounding can leave small residues.
        return (maxspace * progress / 100f)
                - ((maxspace * progress / 100f) % 0.05f);
    }

    /**
     * The handlers read the shared fields rather than locals, so the same setup serves a new
     * dialog and one restored by the fragment manager.
     */
    private void initAlertDialog(AlertDialog dialog, SeekBar seekBar) {
        dialog.setTitle(getActivity().getString(R.string.alert));
        dialog.setMessage(getActivity().getString(R.string.need_to_free_mem));
        dialog.setOnOkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.setUsingSpace(getActivity(), chosenValue);
                if (mClearListener != null) {
                    mClearListener.onStorageClear();
                }
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel puts the thumb back where the drag started and leaves Prefs untouched.
                seekBar.setProgress(savedProgress);
            }
        });
    }

    /**
     * Computes the effective quota without a view and without writing Prefs: the saved value is
     * capped at min(free plus used, MAX_STORAGE_SIZE), then raised to the minimum if that fits.
     * Unlike updateStorageSection, it leaves an out-of-range saved value in Prefs.
     */
    public static float getSpaceToStoreVideo(Context context) throws DirNotCreatedException {
        double maxspace = Math.min(
                (FileUtils.getFreeSpace(context) + FileUtils
                        .getUsedSpace(context, false)),
                MAX_STORAGE_SIZE);
        double spaceToUse = Prefs.getUsingSpace(context);
        if (spaceToUse > maxspace) {
            spaceToUse = maxspace;
        }
        if (spaceToUse < Prefs.MIN_SIZE_OF_STORAGE) {
            spaceToUse = (Math.min(Prefs.MIN_SIZE_OF_STORAGE, maxspace));
        }
        return (float) spaceToUse;
    }

    /**
     * Parcel layout is superclass state, then progress as an int, then value as a float; both
     * default to 0 when built from a fresh superState.
     */
    public static class SavedState extends SettingItemView.SavedState {
        public int progress = 0;
        public float value = 0;

        /**
         * Parcelable requires this creator to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // Reads must follow the order of writeToParcel: superclass fields first, then
            // progress and value.
            this.progress = in.readInt();
            this.value = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.progress);
            out.writeFloat(this.value);
        }
    }
}

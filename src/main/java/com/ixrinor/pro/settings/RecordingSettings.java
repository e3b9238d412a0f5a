/*
 * Recording settings panel that builds spinners and checkboxes for video options and keeps each
 * one in sync with Prefs. onCreateView reads stored values to preselect every control, then
 * attaches listeners that write changes back. Resolution changes also post cloud-stream events.
 * When cloud is enabled, a resolution that cloud streaming does not support must be confirmed
 * through ResolutionDialog, and cancelling falls back to the first supported entry.
 * updateStatusRecording and updateNightModeStatus refresh controls from outside and depend on
 * fields set in onCreateView, while onPause removes dialogs this view showed, by tag.
 */
package com.ixrinor.pro.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.AlertDialog;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.services.CORService;
import com.ixrinor.pro.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordingSettings extends SettingItemView {

    /**
     * Kept as fields so updateStatusRecording and updateNightModeStatus can reach them later. They
     * stay null until onCreateView has run, which is why both methods check for null.
     */
    private Spinner resolutionSpinner;
    private Spinner bitrateSpinner;
    private Spinner durationSpinner;
    private CheckBox autofocusMode;
    private CheckBox subtitleMode;
    private CheckBox nightMode;

    public RecordingSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fragment tags for the dialogs this view shows. onPause uses the same tags to find and remove
     * them.
     */
    private static final String TAG_HINT_AUTOSTART = "tag_hint_autostart";
    private static final String TAG_HINT_AUTOSTOP = "tag_hint_autostop";
    private static final String TAG_HINT_CLOUD_SYNC_ERROR = "tag_hint_cloud_sync_error";

    /**
     * Removes any of the three tagged dialogs that is still present, so none remains once the
     * screen pauses.
     */
    public void onPause(){
        AlertDialog.checkExistAndRemove(getActivity(), TAG_HINT_AUTOSTART);
        AlertDialog.checkExistAndRemove(getActivity(), TAG_HINT_AUTOSTOP);
        AlertDialog.checkExistAndRemove(getActivity(), TAG_HINT_CLOUD_SYNC_ERROR);
    }


    @Override
    protected View onCreateView(final LayoutInflater inflater) {
        // List order fixes spinner positions: 0 is 1080p, 1 is 720p and 2 is 480p.
        // setMaxCloudlessResolution scans in this same order.
        final List<String> resolutions = new ArrayList<String>() {{
            add("1080p");
            add("720p");
            add("480p");
        }};
        // Spinner indices map straight back into these lists, so labels and stored values must
        // keep the same order.
        final List<Integer> bitrates = Arrays.asList(Prefs.BITRATE_HI, Prefs.BITRATE_STANDARD, Prefs.BITRATE_LOW);
        final List<Float> durations = Arrays.asList(Prefs.VIDEO_DURATION_15, Prefs.VIDEO_DURATION_10, Prefs.VIDEO_DURATION_5, Prefs.VIDEO_DURATION_1);

        View parent = inflater.inflate(R.layout.settings_recording, null);
        AQuery aq = new AQuery(parent);

        final CheckBox isAutoLock = aq.id(R.id.setting_auto_lock_video).getCheckBox();
        // This listener is replaced near the end of onCreateView, after the stored state and label
        // have been applied.
        isAutoLock.setOnCheckedChangeListener((buttonView, isChecked) ->
                Prefs.putAccelerationSensorEnabled(getActivity(), isChecked)
        );

        aq.id(R.id.hint_autostart).clicked(v -> {
            String speed;
            // In km/h the constant is shown as is. Otherwise it is divided by 1.6 and truncated,
            // so a constant of 20 would read 12 with the miles label.
            if (Prefs.getSpeedMetricsKMH(getActivity()))
                speed = Prefs.SPEED_AUTOSTART_VIDEO + " " + getActivity().getString(R.string.km_in_h);
            else
                speed = (int) (Prefs.SPEED_AUTOSTART_VIDEO / 1.6) + " " + getActivity().getString(R.string.ml_in_h);
            AlertDialog.showHintDialog(getActivity(), getActivity().getString(R.string.hint_autostart_1) + " "
                            + speed + " "
                            + getActivity().getString(R.string.hint_autostart_2),
                    TAG_HINT_AUTOSTART);
        });

        aq.id(R.id.hint_autostop).clicked(v ->
                AlertDialog.showHintDialog(getActivity(), getActivity().getString(R.string.hint_autostop_refactored),
                        TAG_HINT_AUTOSTOP
                )
        );

        // The stored autostop state is applied before its listener exists, so setup does not write
        // it back.
        final CheckBox autoStopSw = aq.id(R.id.settings_autostopt).checked(Prefs.isAutoRecStop(getActivity())).getCheckBox();
        autoStopSw.setOnCheckedChangeListener((buttonView, isChecked) -> Prefs.setAutoRecStop(getActivity(), isChecked));

        nightMode = (CheckBox) parent.findViewById(R.id.setting_auto_night_mode);
        // Detaching the listener makes sure the programmatic check in updateNightModeStatus does
        // not reach Prefs.setAutoNightMode.
        nightMode.setOnCheckedChangeListener(null);
        updateNightModeStatus();

        nightMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Prefs.setAutoNightMode(getActivity(), isChecked);
            // The choice is stored before the permission check. Without permission,
            // setChecked(false) runs this same listener again and stores false, so the preference
            // ends up off while the system write-settings screen opens.
            if (isChecked && !Utils.isPermissionNightMode(getActivity())) {
                nightMode.setChecked(false);
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getResources().getString(R.string.setting_permission_night_mode),
                        Toast.LENGTH_LONG).show();
            }
        });

        final CheckBox autoStartSw = aq.id(R.id.settings_autostart).getCheckBox();
        autoStartSw.setChecked(Prefs.isAutoStart(getActivity()));
        autoStartSw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Prefs.setAutoStart(getActivity(), isChecked);
            // Autostop can only be changed while autostart is on. The same rule is applied at
            // setup just below, from the stored autostart value.
            autoStopSw.setClickable(isChecked);
            autoStopSw.setEnabled(isChecked);
        });
        autoStopSw.setClickable(Prefs.isAutoStart(getActivity()));
        autoStopSw.setEnabled(Prefs.isAutoStart(getActivity()));

        // Finds the saved resolution's position. Saved "720p" gives 1. An unknown string runs the
        // loop to 3, which is clamped to 2 ("480p") and saved, so the preference always names a
        // listed entry.
        String selectedRes = Prefs.getVideoQualityString(getActivity());
        int selectedResIndex = 0;
        for (String res : resolutions) {
            if (res.equals(selectedRes))
                break;
            selectedResIndex++;
        }
        if (selectedResIndex >= resolutions.size()) {
            selectedResIndex = resolutions.size() - 1;
            Prefs.setVideoQuality(getActivity(), resolutions.get(selectedResIndex));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                resolutions) {

            // Loaded once per adapter and shared by every row that needs the marker.
            final Drawable drawable = getResources().getDrawable(R.drawable.ic_context_no_cloud);

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getView(position, convertView, parent, android.R.layout.simple_spinner_item);
            }

            private View getView(int position, View convertView, ViewGroup parent, int sourceLayout) {
                // A recycled row may still carry the marker from an earlier item, which is why the
                // else branch below clears it.
                TextView view = (TextView) (convertView == null ? inflater.inflate(sourceLayout, parent, false) : convertView);
                String res = getItem(position);
                if (view == null) return null;
                view.setText(res);
                // Entries that cloud streaming does not support get an icon on the right, in both
                // the closed spinner and its drop-down.
                if (Utils.isResolutionNotSupportedForCloudStreaming(res)) {
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    view.setCompoundDrawablePadding(20);
                } else {
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner = aq.id(R.id.settings_quality).getSpinner();
        // The local and the field hold the same spinner. The cancel handler reaches it through the
        // field.
        final Spinner resolutionSpinner = aq.id(this.resolutionSpinner).adapter(adapter).getSpinner();
        resolutionSpinner.setSelection(selectedResIndex);
        // Confirmation shown when a resolution unsupported by cloud streaming is picked while cloud is enabled
        final ResolutionDialog resolutionDialog = new ResolutionDialog();
        resolutionDialog.setmIsLongMessage(false);
        resolutionDialog.setOkButtonText(getContext().getString(R.string.ok));
        resolutionDialog.setCancelButtonText(getContext().getString(R.string.cancel));
        resolutionDialog.setMessage(getContext().getString(R.string.cloud_streaming_warning));
        // Runs on confirmation. It saves the resolution stored by the selection listener and posts
        // the same two events as a direct save. With no pending resolution, it does nothing.
        resolutionDialog.setOnOkClickListener(v -> {
            String resolution = resolutionDialog.getResolution();
            if (resolution == null) {
                return;
            }
            Prefs.setVideoQuality(getActivity(), resolution);
            MyApplication.postEventBus(new Events.UpdateCloudStreamEvent());
            MyApplication.postEventBus(new Events.CloudEnabledEvent());
        });
        // On cancel, the unsupported choice is never saved. The spinner moves to the first
        // supported entry, and an UpdateCloudStreamEvent is posted in any case.
        resolutionDialog.setOnCancelClickListener(v -> {
            setMaxCloudlessResolution(this.resolutionSpinner);
            MyApplication.postEventBus(new Events.UpdateCloudStreamEvent());
        });
        // The listener is attached in a posted runnable rather than directly. Together with the
        // equality check below, a selection event that only restores the stored value saves
        // nothing.
        resolutionSpinner.post(() -> resolutionSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                        String res = resolutions.get(index);
                        // Picking the entry that is already saved is ignored. This also covers the
                        // selection set programmatically during setup.
                        if (res.equals(Prefs.getVideoQualityString(getActivity()))) {
                            return;
                        }
                        if (Utils.isResolutionNotSupportedForCloudStreaming(res)) {
                            Context context = getContext();
                            if (context == null) {
                                return;
                            }
                            // With cloud enabled, an unsupported resolution is only saved after
                            // the user confirms in the dialog. A repeated selection event while it
                            // is open would dismiss the very dialog it shows again.
                            if (Prefs.cloudEnabled(context)) {
                                if (resolutionDialog.isAdded()) {
                                    return;
                                }
                                resolutionDialog.setResolution(res);
                                AlertDialog.showMe(getActivity(), resolutionDialog, TAG_HINT_CLOUD_SYNC_ERROR);
                            } else {
                                Prefs.setVideoQuality(getActivity(), res);
                                MyApplication.postEventBus(new Events.UpdateCloudStreamEvent());
                                MyApplication.postEventBus(new Events.CloudEnabledEvent());
                            }
                        } else {
                            Prefs.setVideoQuality(getActivity(), res);
                            MyApplication.postEventBus(new Events.UpdateCloudStreamEvent());
                            MyApplication.postEventBus(new Events.CloudEnabledEvent());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }));

        // Labels are chosen by each constant's numeric value, not by its position: 0 is low, 1 is
        // standard, 2 is high. Any other value leaves that entry null.
        String[] bitrateItems = new String[bitrates.size()];
        for (int i = 0; i < bitrates.size(); i++) {
            switch (bitrates.get(i)) {
                case 0:
                    bitrateItems[i] = getResources().getString(R.string.bitrate_low);
                    break;
                case 1:
                    bitrateItems[i] = getResources().getString(R.string.bitrate_standard);
                    break;
                case 2:
                    bitrateItems[i] = getResources().getString(R.string.bitrate_hi);
                    break;
            }
        }

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, bitrateItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The stored float is compared with each Integer after unboxing and widening, so a stored
        // 1.0 matches 1.
        float selectedBitrate = Prefs.getBitrate(getActivity());
        int selectedBitrateIndex = 0;
        for (Integer i : bitrates) {
            if (selectedBitrate == i)
                break;
            selectedBitrateIndex++;
        }
        bitrateSpinner = aq.id(R.id.settings_bitrate).adapter(adapter).itemSelected(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long arg3) {
                // The spinner index picks the constant from bitrates, so position and stored value
                // stay paired.
                Prefs.setBitrate(getActivity(), bitrates.get(index));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }).getSpinner();
        bitrateSpinner.setSelection(selectedBitrateIndex);

        String[] durationItems = new String[durations.size()];
        // Each label is the duration truncated to whole minutes plus the localized unit; 15.0
        // becomes "15" followed by that unit.
        String mins = " " + getActivity().getString(R.string.mins);
        for (int i = 0; i < durations.size(); i++) {
            durationItems[i] = durations.get(i).intValue() + mins;
        }


        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, durationItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Compared by value after unboxing each Float, so only an exact match selects an entry.
        float selectedDuration = Prefs.getVideoDuration(getActivity());
        int selectedDurationIndex = 0;
        for (Float i : durations) {
            if (selectedDuration == i)
                break;
            selectedDurationIndex++;
        }
        durationSpinner = aq.id(R.id.settings_video_dur).adapter(adapter).itemSelected(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long arg3) {
                Prefs.setVideoDuration(getActivity(), durations.get(index));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        }).getSpinner();
        durationSpinner.setSelection(selectedDurationIndex);

        // Autofocus and subtitles are preselected before their listeners exist, and both are
        // disabled during recording by updateStatusRecording.
        autofocusMode = aq.id(R.id.settings_autofocus).checked(Prefs.isAutofocus(getActivity())).getCheckBox();
        autofocusMode.setOnCheckedChangeListener((buttonView, isChecked) -> Prefs.setAutofocus(getActivity(), isChecked));

        subtitleMode = aq.id(R.id.settings_subtitles).checked(Prefs.subtitlesEnabled(getActivity())).getCheckBox();
        subtitleMode.setOnCheckedChangeListener((buttonView, isChecked) -> Prefs.setSubtitlesEnabled(getActivity(), isChecked));

        // Applied once at creation, so the controls open disabled if a recording is already
        // running.
        updateStatusRecording();

        // The sensitivity is truncated to an int and fills the first template slot. 2.7 shows as
        // "2g", and 0 leaves the slot empty.
        final int sense = Prefs.getAccelerationSensorSensitivity(getActivity()).intValue();
        // This setChecked still runs the listener attached at the top, which writes the value just
        // read back to the same preference.
        isAutoLock.setChecked(Prefs.isAccelerationSensorEnabled(getActivity()));
        isAutoLock.setText(TextUtils.expandTemplate(getActivity().getString(R.string.acceleration_message), sense != 0 ? sense + "g" : ""));
        isAutoLock.setOnCheckedChangeListener((buttonView, isChecked) -> Prefs.putAccelerationSensorEnabled(getActivity(), isChecked)
        );

        return parent;
    }

    /**
     * When called after onCreateView, the change listener is attached. If permission is missing,
     * unchecking here runs it and overwrites a stored true with false.
     */
    public void updateNightModeStatus() {
        if (nightMode != null) {
            if (Utils.isPermissionNightMode(getActivity())) {
                nightMode.setChecked(Prefs.isAutoNightMode(getActivity()));
            } else {
                nightMode.setChecked(false);
            }
        }
    }

    /**
     * Picks the first cloud-supported entry in list order. With the list running from 1080p down to
     * 480p, that is the highest supported entry. The result is -1 if no entry qualifies.
     */
    private void setMaxCloudlessResolution(Spinner resolutionSpinner) {
        SpinnerAdapter adapter = resolutionSpinner.getAdapter();
        int count = adapter.getCount();
        int maxCloudlessSelection = -1;
        for (int i = 0; i < count; ++i) {
            if (!Utils.isResolutionNotSupportedForCloudStreaming((String) adapter.getItem(i))) {
                maxCloudlessSelection = i;
                break;
            }
        }
        // A selection change here goes through the item-selected listener, which saves the new
        // entry only if it differs from the stored one.
        resolutionSpinner.setSelection(maxCloudlessSelection);
    }

    /**
     * Disables every recording control while a recording is active and enables them otherwise.
     * Fields still null before onCreateView are skipped.
     */
    public void updateStatusRecording() {

        try {
            if (resolutionSpinner != null) {
                resolutionSpinner.setEnabled(!isRecording());
            }
            if (bitrateSpinner != null) {
                bitrateSpinner.setEnabled(!isRecording());
            }
            if (durationSpinner != null) {
                durationSpinner.setEnabled(!isRecording());
            }
            if (autofocusMode != null) {
                autofocusMode.setEnabled(!isRecording());
            }
            if (subtitleMode != null) {
                subtitleMode.setEnabled(!isRecording());
            }

        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers never see an exception from this
            // refresh.
            e.printStackTrace();
        }
    }

    private boolean isRecording() {
        // Reads a static flag on the service class rather than querying the service itself.
        return CORService.isStatusRecord;
    }

    /**
     * Holds the resolution awaiting confirmation. The selection listener sets it before showing
     * the dialog, and the OK handler reads it back.
     */
    public static class ResolutionDialog extends AlertDialog {
        private String resolution;

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public String getResolution() {
            return resolution;
        }
    }

}

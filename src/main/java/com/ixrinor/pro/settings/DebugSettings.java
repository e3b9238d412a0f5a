/*
 * Debug settings panel that inflates its layout and ties each control to a stored debug flag or an
 * action. Every checkbox given a listener is first set from preferences and only then gets the
 * listener, so setting it up writes nothing back. After that, each toggle writes its new state at
 * once. The strict-mode toggle also sends an event after storing the flag. Two buttons start a
 * forced layer update and clear the horizon-level hint flag.
 */
package com.ixrinor.pro.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.dataupdate.executors.MultiTaskExecutor;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.DebugPreferences;
import com.ixrinor.pro.preferences.Prefs;

public class DebugSettings extends SettingItemView {
    public DebugSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CheckBox mUseTextrureViewForCamera;
    private CheckBox mEnableStrictMode;

    @Override
    protected View onCreateView(LayoutInflater inflater) {
        View parent = inflater.inflate(R.layout.settings_debug, null);
        initTextureViewControl(parent);
        return parent;
    }

    /**
     * Binds all controls in the debug layout, not only the texture-view one. onCreateView calls it
     * once on the freshly inflated tree, before that tree is returned.
     */
    private void initTextureViewControl(View parent) {
        mUseTextrureViewForCamera = (CheckBox) parent.findViewById(R.id.setting_use_texture_view);
        Prefs.setUseTextureView(getContext(),2);
        mEnableStrictMode = (CheckBox) parent.findViewById(R.id.setting_use_strict_mode);
        mEnableStrictMode.setChecked(Prefs.isEnabledStrictMode(getContext()));
        mEnableStrictMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // The preference is written first and the event is sent only from the posted
                // runnable, so the flag is already stored by the time the event goes out.
                Prefs.setStrictMode(getContext(), arg1);
                post(new Runnable() {

                    @Override
                    public void run() {
                        MyApplication.postEventBus(new Events.StrictModeEnabled());
                    }
                });
            }
        });

        parent.findViewById(R.id.buttonUpdateLayers).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast is shown as soon as updateLayersForce returns; the click handler does
                // not wait on any result.
                MultiTaskExecutor.build().updateLayersForce(getContext());
                Toast.makeText(getContext(), "Обновление началось...", Toast.LENGTH_SHORT).show();
            }
        });

        // One local is reused for four checkboxes. Each listener works only through its own
        // parameters, so reassigning the local later does not affect listeners already attached.
        CheckBox checkBox2 = (CheckBox)parent.findViewById(R.id.checkBoxDrawPOIArea);
        checkBox2.setChecked(DebugPreferences.isDrawPOIAreaEnabled(getContext()));
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DebugPreferences.setDrawPOIAreaEnabled(getContext(), checked);
            }
        });

        checkBox2 = (CheckBox)parent.findViewById(R.id.checkBoxGPSSpeedAnalize);
        checkBox2.setChecked(DebugPreferences.isSpeedStatusBasedOnDelayEnabled(getContext()));
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DebugPreferences.setSpeedStatusBasedOnDelay(getContext(), checked);
            }
        });

        checkBox2 = (CheckBox)parent.findViewById(R.id.checkBoxUseCriteriaForSpeed);
        checkBox2.setChecked(DebugPreferences.isUseCriteriaForSpeed(getContext()));
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DebugPreferences.setUseCriteriaForSpeed(getContext(), checked);
            }
        });

        checkBox2 = (CheckBox)parent.findViewById(R.id.checkBoxUseGoogleManeuvers);
        checkBox2.setChecked(DebugPreferences.isUseGoogleDirections(getContext()));
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DebugPreferences.setUseGoogleDirections(getContext(), checked);
            }
        });
        parent.findViewById(R.id.buttonResetHorizonHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores false for the disabled flag, so the hint counts as enabled again. It uses
                // the clicked view's context rather than this panel's.
                Prefs.setHorizonLevelHintDisabled(v.getContext(), false);
            }
        });
    }
}

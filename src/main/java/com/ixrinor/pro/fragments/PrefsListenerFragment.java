/*
 * Base fragment that forwards every change of the app preferences from Prefs.getPrefs to the
 * abstract OnPrefsChanged. Subclasses must call registerPrefsListener themselves; onDestroy
 * unregisters the same listener.
 */
package com.ixrinor.pro.fragments;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.ixrinor.pro.preferences.Prefs;

public abstract class PrefsListenerFragment extends Fragment{


    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an inline
     * instance could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            OnPrefsChanged(sharedPreferences, key);
        }
    };


    protected void registerPrefsListener(){
        Prefs.getPrefs(getActivity()).registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onDestroy() {
        Prefs.getPrefs(getActivity()).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    public abstract void OnPrefsChanged(SharedPreferences sharedPreferences, String key);

}

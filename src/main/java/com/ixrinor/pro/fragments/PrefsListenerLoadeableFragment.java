/*
 * Loadable fragment variant that forwards every change of the app preferences from Prefs.getPrefs
 * to the abstract OnPrefsChanged. Subclasses must call registerPrefsListener; onDestroy
 * unregisters the listener.
 */
package com.ixrinor.pro.fragments;

import android.content.SharedPreferences;

import com.ixrinor.pro.preferences.Prefs;

public abstract class PrefsListenerLoadeableFragment extends LoadeableFragment{


    /**
     * Held in a field since SharedPreferences references registered listeners only weakly, so an
     * unreferenced one could be collected.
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

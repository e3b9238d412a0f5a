/*
 * Lets fragment managers be registered and unregistered for back-key handling.
 */
package com.ixrinor.pro.activities;

import android.support.v4.app.FragmentManager;

public interface BackKeyProcessor {
    void registerFragmentManagerForBackKey(FragmentManager fragmentManager);
    void unregisterFragmentManagerForBackKey(FragmentManager fragmentManager);
}

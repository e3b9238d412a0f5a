/*
 * Settings panel whose whole content is the common-settings layout, inflated without a parent
 * view. It adds no listeners or state of its own.
 */
package com.ixrinor.pro.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ixrinor.pro.R;

public class CommonSettings extends SettingItemView {

    public CommonSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.settings_common, null);
    }
}

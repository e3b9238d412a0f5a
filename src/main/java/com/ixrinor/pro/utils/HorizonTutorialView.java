/*
 * Overlay that inflates the horizon-level hint layout into itself and hides when its close button
 * is pressed. If the "don't show" box is ticked at that moment, the hint is first disabled in
 * preferences.
 */
package com.ixrinor.pro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.ixrinor.pro.R;
import com.ixrinor.pro.preferences.Prefs;

public class HorizonTutorialView extends FrameLayout {

    public HorizonTutorialView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.horizon_level_view, this);
        final CheckBox checkBoxHint = (CheckBox) findViewById(R.id.checkBoxDontShowHorizonHint);

        final View buttonOkay = findViewById(R.id.buttonClose);
        buttonOkay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checkbox is read only on close, so ticking it without pressing the button
				// saves nothing.
				if (checkBoxHint.isChecked()) {
					Prefs.setHorizonLevelHintDisabled(context, true);
				}
				// GONE removes the view from layout but keeps it in the hierarchy, so it can be
				// shown again later.
				setVisibility(View.GONE);
			}
		});
    }

}

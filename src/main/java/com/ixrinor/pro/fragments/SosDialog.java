/*
 * Dialog in which the user edits a help message and turns on SOS mode. The field starts with the
 * saved message. The send button saves the edited text, sets the SOS flag in Prefs, posts
 * SosModeChanged and closes the dialog, while cancel closes it without saving anything.
 */
package com.ixrinor.pro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;

public class SosDialog extends MyBaseDialog {

	private EditText mMessage;
	
	@Override
	public View OnCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setTitle(getString(R.string.you_ask_for_help));
		// With attach set to true, inflate adds the layout to container and returns container,
		// unless container is null.
		final View v = inflater.inflate(R.layout.sos_dialog, container, true);
		mMessage = (EditText) v.findViewById(R.id.sos_message);
		mMessage.setText(Prefs.getUserSosMessage(v.getContext()));
		
		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SosDialog.this.dismiss();
			}
		});
		
		v.findViewById(R.id.sos_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The message and flag are saved before the event is posted, so listeners that
				// read Prefs see the new values.
				Prefs.putUserSosMessage(v.getContext(), 
						mMessage.getText().toString());
				Prefs.setSosMode(v.getContext(), true);
				MyApplication.postEventBus(new Events.SosModeChanged());
				SosDialog.this.dismiss();
			}
		});
		
		return v;
	}
	
	/**
	 * Removes any fragment already tagged "sos_dialog" in the same transaction, and adds the
	 * transaction to the back stack so that Back pops the dialog.
	 */
	public static void show(FragmentActivity context) {
		FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("sos_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        new SosDialog().show(ft, "sos_dialog");
	}
}

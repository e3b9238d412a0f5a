/*
 * Spinner dialog that shows a message and cannot be dismissed by the user. The message is set
 * through newInstance and written to the saved-state bundle, so it reappears after the fragment is
 * recreated.
 */
package com.ixrinor.pro.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class WaitingDialogFragment extends DialogFragment {
    
    public static final String SAVE_MESSAGE = "save_dialog_message";
    private String message;
    
    public static WaitingDialogFragment newInstance(String message) {
        WaitingDialogFragment result = new WaitingDialogFragment();

        result.setMessage(message);

        return (result);
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the field is empty because newInstance does not run again, so the
        // message comes back from the bundle.
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVE_MESSAGE)) {
            this.message = savedInstanceState.getString(SAVE_MESSAGE);
        }
        ProgressDialog result = new ProgressDialog(getActivity());
        // Together with the key listener, this means neither Back nor a touch outside closes the
        // dialog; only code can dismiss it.
        result.setCancelable(false);
        result.setInverseBackgroundForced(false);
        result.setCanceledOnTouchOutside(false);
        result.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        result.setMessage(this.message);
        result.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true swallows the Back key, and every other key passes through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return (result);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVE_MESSAGE, this.message);
        super.onSaveInstanceState(outState);
    }
}

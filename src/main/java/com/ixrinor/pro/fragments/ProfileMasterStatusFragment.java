/*
 * Edits the user's free-text status and saves it to the server. The step counts as agreed while
 * the field text equals the stored status, so an unchanged status passes without a request.
 * Finishing input in the field, or a call from the wizard, runs apply(), which on success reports
 * agreement and stores the text.
 */
package com.ixrinor.pro.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.widget.COREditText;

public class ProfileMasterStatusFragment extends ProfileMasterFragment {

	private COREditText				mStatusField;
	
	private boolean					agreed = true;
	
	private Api						mApi;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_master_status, null);
		mStatusField = (COREditText) v.findViewById(R.id.profile_master_status);
		mStatusField.setText(Prefs.getStatus(getActivity()));
		mStatusField.setListener(new COREditText.OnInputFinishedListener() {
			
			@Override
			public void onInputFinished(String text) {
				apply();
			}
			
			@Override
			public void onFocusLost() {
			}
			
			@Override
			public void onFocusGot() {
			}
		});
		mStatusField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mApi = new Api(new AQuery(getActivity()));
		return v;		
	}

	@Override
	public boolean somethingSetted() {
		// Always false, so Next starts disabled here. The wizard places this step last, where Next
		// is hidden and Finish is shown instead.
		return false;
	}

	@Override
	public boolean agreed() {
		// Finish sends the status only when this comparison fails.
		return Prefs.getStatus(getActivity()).equals(mStatusField.getText().toString());
	}

	@Override
	public void apply() {
		mApi.updateUserStatus(mStatusField.getText().toString(), getProgressDialog(), new AjaxCallback<JustResponse>() {
			
			@Override
			public void callback(String url, JustResponse object, AjaxStatus status) {
				if (!Api.handleErrorWithToast(getActivity(), status, (object == null) ? null : object.getError())) {
					agreed(true);
					
					// The field is read again when the reply arrives rather than reusing the text
					// that was sent.
					Prefs.setStatus(getActivity(), mStatusField.getText().toString());
				} else {
					agreed(false);
				}
			}
		});
		
	}

}

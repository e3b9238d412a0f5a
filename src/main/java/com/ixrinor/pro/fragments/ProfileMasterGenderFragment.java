/*
 * Lets the user pick a gender with a radio group, keeps the choice in mGender, and sends it to the
 * server when the wizard asks. The step counts as agreed only while the stored gender equals the
 * current choice. If the choice differs, apply() posts the update and, on success, reports
 * agreement through agreed(true) and saves the new value.
 */
package com.ixrinor.pro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.preferences.Prefs;

public class ProfileMasterGenderFragment extends ProfileMasterFragment {

	private RadioGroup  mRadioGroup;
	private Api			mApi;
	
	private boolean		agreed = true;		
	
	private AbstractGuy.Gender	mGender = AbstractGuy.Gender.NOT_SET;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.profile_master_gender, null);
		
		mApi = new Api(new AQuery(getActivity()));		
		
		mRadioGroup = (RadioGroup) v.findViewById(R.id.profile_gender_select);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				agreed = false;
				// Each radio change maps the button id to a gender. An unknown id leaves mGender
				// as it was.
				switch (checkedId) {
				case R.id.gender_female:
					mGender = AbstractGuy.Gender.FEMALE;
					break;

				case R.id.gender_male:
					mGender = AbstractGuy.Gender.MALE;
					break;

				case R.id.gender_not_set:
					mGender = AbstractGuy.Gender.NOT_SET;
					break;

				default:
					break;
				}
			}
		});
		
		// The listener is already attached, so checking the matching button here also runs the
		// mapping above, which sets the same value again.
		switch (mGender) {
		case MALE:
			mRadioGroup.check(R.id.gender_male);
			break;
		case FEMALE:
			mRadioGroup.check(R.id.gender_female);
			break;
		case NOT_SET:
			mRadioGroup.check(R.id.gender_not_set);
			break;

		default:
			break;
		}
		return v;
	}

	@Override
	public boolean agreed() {
		return Prefs.getGender(getActivity()).equals(mGender);
	}

	@Override
	public boolean somethingSetted() {
		// Always true, so the wizard keeps Next enabled on this step; NOT_SET counts as a valid
		// choice.
		return true;
	}

	@Override
	public void apply() {
		mApi.updateUserGender(mGender, getProgressDialog(), new AjaxCallback<JustResponse>() {
			
			@Override
			public void callback(String url, JustResponse object, AjaxStatus status) {
				// Success is when handleErrorWithToast reports no error. Agreement is signalled
				// before the gender is written to preferences.
				if (!Api.handleErrorWithToast(getActivity(), status, (object == null) ? null : object.getError())) {
					agreed(true);
					
					Prefs.setGender(getActivity(), mGender);
				} else {
					agreed(false);
				}
			}
		});
		
	}

}

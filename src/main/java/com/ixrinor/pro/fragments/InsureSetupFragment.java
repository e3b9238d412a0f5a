/*
 * Lets the user pick an insurance company and enter a surname and contract code, then sends them
 * to the server. onCreateView loads the companies from the local database into a spinner, sets up
 * a validator for each text field and registers itself as the accept listener of the parent
 * dialog. On accept, both fields are validated and the update request is sent. Server field errors
 * are mapped back onto the matching inputs. On success the values returned by the server are saved
 * to Prefs, an account-changed event is posted and the dialog closes.
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.InsureCompany;
import com.ixrinor.pro.data.apiresponses.UpdateInsureCompanyResponse;
import com.ixrinor.pro.data.errors.UpdateInsureCompanyError;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.fragments.dialogs.BaseDialogChildFragment;
import com.ixrinor.pro.fragments.dialogs.BaseDialogFragment;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.CORDialogButton;
import com.ixrinor.pro.validators.MinLenghtValidator;

import java.sql.SQLException;
import java.util.List;

public class InsureSetupFragment extends BaseDialogChildFragment implements BaseDialogFragment.IAcceptable {
	private InsureCompany mSelectedCompany;
	private EditText mSurnameEditText;
	private EditText mCodeEditText;
	private Spinner mCompaniesSpinner;
	private TextView mInsuranceTitle;
	private List<InsureCompany> mInsureCompanies;

	private MinLenghtValidator mSurnameValidator;
	private MinLenghtValidator mCodeValidator;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.insurance_setup_dialog, container, false);

		try {
			// On SQLException the trace is printed and mInsureCompanies stays null. The spinner is
			// then never set up, mCompaniesSpinner stays null and onAccept shows the
			// unknown-company toast.
			mInsureCompanies = DBHelperFactory.GetHelper(getActivity()).getInsureCompanyDAO().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		mInsuranceTitle = ((TextView) result.findViewById(R.id.insurance_title));
		// An empty list is handled like a failed query. Otherwise the first company is the
		// default, and its title is shown.
		if (mInsureCompanies != null && !mInsureCompanies.isEmpty()) {
			mSelectedCompany = mInsureCompanies.get(0);

			mCompaniesSpinner = (Spinner) result.findViewById(R.id.spinner_companies);
			ArrayAdapter<InsureCompany> arrayAdapater = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
					mInsureCompanies);
			arrayAdapater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCompaniesSpinner.setAdapter(arrayAdapater);

			mInsuranceTitle.setText(mInsureCompanies.get(0).getTitle());
		}

		mSurnameEditText = (EditText) result.findViewById(R.id.surname);
		mCodeEditText = (EditText) result.findViewById(R.id.insure_code);

		// Each validator is built with a minimum of 1 for its field.
		mSurnameValidator = new MinLenghtValidator(mSurnameEditText, 1);
		mCodeValidator = new MinLenghtValidator(mCodeEditText, 1);

		// Turns on the parent's accept button, registers this fragment so onAccept runs on press,
		// and sets the button to its accept state.
		if (getBaseTargetFragment() != null) {
			getBaseTargetFragment().setNeedAcceptButton(true);
			getBaseTargetFragment().addAcceptButtonListener(this);
			getBaseTargetFragment().updateAcceptButton(CORDialogButton.ButtonState.ACCEPT);
		}

		return result;
	}

	@Override
	public boolean onAccept() {
		// The non-short-circuit & makes both validators run, so both empty fields are highlighted
		// at once. With && the code check would be skipped whenever the surname fails.
		if (mSurnameValidator.highlightIfNotValid() & mCodeValidator.highlightIfNotValid()) {
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setInverseBackgroundForced(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.updading));

			// This check comes after the progress dialog is built but before any request. With no
			// companies loaded, accept only shows a toast.
			if (mCompaniesSpinner == null) {
				Toast.makeText(getActivity(), R.string.unknown_insure_company, Toast.LENGTH_SHORT).show();
				return false;
			}
			// The company is read from the spinner at press time, replacing the first-company
			// default.
			mSelectedCompany = (InsureCompany) mCompaniesSpinner.getSelectedItem();
			Api api = new Api(new AQuery(getActivity()));
			api.updateInsurance(mSelectedCompany.getAlias(), mCodeEditText.getText().toString(), mSurnameEditText.getText().toString(), progressDialog, new AjaxCallback<UpdateInsureCompanyResponse>() {
				@Override
				public void callback(String url, UpdateInsureCompanyResponse object, AjaxStatus status) {
					// A null response is ignored, leaving the dialog open with no message.
					if (object != null) {
						// The three error fields are checked independently, so a company toast and
						// both field errors can all appear together. The code error uses a fixed
						// string, while the surname error uses the message carried by the server
						// error.
						if (object.getError() != null) {
							UpdateInsureCompanyError error = object.getError();
							if (error.getCompany() != null) {
								Toast.makeText(getActivity(), R.string.unknown_insure_company, Toast.LENGTH_SHORT).show();
							}
							if (error.getContractId() != null) {
								mCodeValidator.error(getString(R.string.invalid_insure_code));
							}
							if (error.getSurname() != null) {
								mSurnameValidator.error(error.getSurname().getMessage(getActivity()));
							}
						} else {
							// The server's returned alias, id and surname are stored, not the text
							// typed into the fields.
							Prefs.putInsureContractAlias(getActivity(), object.getInsuranceCompanyAlias());
							Prefs.putInsureContractId(getActivity(), object.getInsuranceContractId());
							Prefs.putInsureContractSurname(getActivity(), object.getInsuranceContractSurname());
							Toast.makeText(getActivity(), R.string.contract_id_updated, Toast.LENGTH_SHORT).show();
							MyApplication.postEventBus(new Events.AccountChangedEvent());
							closeDialog();
						}
					}
				}
			});
		}
		return false;
	}
}

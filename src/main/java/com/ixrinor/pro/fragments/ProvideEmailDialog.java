/*
 * Shows a sign-in dialog with email, password and terms checkbox fields, each wrapped in a
 * validator. When the email validator reports a valid address asynchronously, and that address was
 * not just checked, the server is asked whether it already exists. enableEmailExists() then
 * switches the terms and password validators to match. The last answer is kept in isExistingEmail,
 * which survives recreation through the saved state and is applied again when the view is built.
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.apiresponses.CheckEmailResponse;
import com.ixrinor.pro.validators.AgreeValidator;
import com.ixrinor.pro.validators.EmailValidator;
import com.ixrinor.pro.validators.MinLenghtValidator;

public class ProvideEmailDialog extends DialogFragment {

	private static final String SAVE_IS_EXISTING_EMAIL = "save_is_existing_email";

	private EmailValidator mEmailValidator;
	private MinLenghtValidator mPassValidator;
	private AgreeValidator mAgreeValidator;

	private Button mSignButton;
	private ProgressBar mEmailCheckProgress;

	private Api mApi;

	/**
	 * Holds the last email sent for the existence check so the same address is not queried twice.
	 * An empty value means nothing is recorded.
	 */
	private String mLastEmailTest = "";

	private boolean isExistingEmail = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_IS_EXISTING_EMAIL)) {
			isExistingEmail = savedInstanceState.getBoolean(SAVE_IS_EXISTING_EMAIL);
		}

		View view = inflater.inflate(R.layout.provide_email, container, false);

		mApi = new Api(new AQuery(getActivity()));

		AQuery aq = new AQuery(view);

		// Removes the title bar and makes the window background transparent, so only the layout's
		// own background shows.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mEmailCheckProgress = aq.id(R.id.email_progress).getProgressBar();

		mAgreeValidator = new AgreeValidator(aq.id(R.id.chk_accept_terms).getCheckBox());
		// The password must be at least 6 characters long.
		mPassValidator = new MinLenghtValidator(aq.id(R.id.login_pass).getEditText(), 6);

		mEmailValidator = new EmailValidator(aq.id(R.id.login_email).getEditText(), new EmailValidator.InputListener() {

			@Override
			public void onValidValue(Object value, boolean sync) {
				// Only asynchronous valid-value callbacks start a server check; synchronous ones
				// are ignored.
				if (sync)
					return;
				final String email = (String) value;
				if (mLastEmailTest.equals(email)) return;
				mLastEmailTest = email;

				mEmailCheckProgress.setVisibility(View.VISIBLE);

				mApi.testEmail(email,new AjaxCallback<CheckEmailResponse>() {

					@Override
					public void callback(String url, CheckEmailResponse object, AjaxStatus status) {
						mEmailCheckProgress.setVisibility(View.INVISIBLE);
						if (object != null) {
							mLastEmailTest = email;
							enableEmailExists(object.isExists());
						} else if (mLastEmailTest.equals(email)) {
							mLastEmailTest = "";
						}
					}

				});
			}

			@Override
			public void onInvalidValue(Object value, boolean sync) {
			}

			@Override
			public void onAfterTextChanged(Editable value) {
			}
		});

		mSignButton = aq.id(R.id.login_btn_signin).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The non-short-circuit & makes every validator run and highlight its field, even
				// after one has failed.
				if (mEmailValidator.highlightIfNotValid()
						& mPassValidator.highlightIfNotValid()
						& mAgreeValidator.highlightIfNotValid()) {

					ProgressDialog mProgress = new ProgressDialog(getActivity());
					mProgress.setCancelable(false);
					mProgress.setInverseBackgroundForced(false);
					mProgress.setCanceledOnTouchOutside(false);
					mProgress.setTitle(R.string.authorizing);
				}
			}
		}).getButton();

		aq.id(R.id.login_close).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Applies the restored or default answer so the validators match it from the start.
		enableEmailExists(isExistingEmail);

		return view;
	}

	private void enableEmailExists(boolean exists) {
		isExistingEmail = exists;
		// A new address puts the terms validator into registering mode. The password validator
		// receives hide(!exists).
		mAgreeValidator.setRegistering(!exists);
		mPassValidator.hide(!exists);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back at the top of onCreateView when the dialog is recreated.
		outState.putBoolean(SAVE_IS_EXISTING_EMAIL, isExistingEmail);
		super.onSaveInstanceState(outState);
	}
}

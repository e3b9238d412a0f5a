/*
 * Signs a user in or registers a new account by email and password, switching between those two
 * modes. The content view wires validators for the email, the password with its confirmation, and
 * the terms checkbox, and every change re-evaluates the sign button. A valid email is sent to the
 * server: an already known address puts the dialog into sign-in mode, and an unknown one puts it
 * into registration. Pressing the button validates all fields and calls login or register on Api.
 * onAuthResponse then either stores the user's profile in Prefs and dismisses, or shows field
 * errors on the validators. The mode flag survives recreation through the saved state bundle.
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.data.apiresponses.CheckEmailResponse;
import com.ixrinor.pro.data.errors.AuthError;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;
import com.ixrinor.pro.validators.AgreeValidator;
import com.ixrinor.pro.validators.EmailValidator;
import com.ixrinor.pro.validators.PasswordValidator;
import com.ixrinor.pro.widget.LinkTextView;

/**
 * The mode lives in isRegistering. Every field listener below funnels into
 * checkEnableRegistrationButton, whose rule depends on that mode.
 */
public class LoginDialog extends MyBaseDialog {
	private static final String SAVE_IS_REGISTERING = "save_is_registering";
	
	private Button mSignButton;
	private Api mApi;
	private EmailValidator mEmailValidator;
	private PasswordValidator mPassValidator;
	/**
	 * Address most recently sent for an existence check. It starts empty and is reset to empty
	 * when the check for that address fails.
	 */
	private String mLastEmailTest = "";
	private ProgressBar mEmailCheckProgress;
	private AgreeValidator mAgreeValidator;
	private boolean isRegistering = false;
	private View mTerms;
	private CheckBox mGuestLoginChk;
	/**
	 * Word count of the title text, passed to updateLink when returning to sign-in mode;
	 * registration mode passes 1 instead.
	 */
	private int countLinkWord = -1;

	/**
	 * Removes any fragment already tagged "login_dialog" in the same transaction as the new one is
	 * shown, so only one login dialog is on screen, and puts the change on the back stack.
	 */
	public static void show(final FragmentActivity fragmentActivity) {
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("login_dialog");
		
		if (prev != null) ft.remove(prev);
		
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = new LoginDialog();
		if (!newFragment.isAdded()) newFragment.show(ft, "login_dialog");
	}
	
	@Override
	public View OnCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String sometext = getString(R.string.sign_or_register);
		
		// Counts space-separated words, so a three-word title gives 3.
		countLinkWord = sometext.split(" ").length;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVE_IS_REGISTERING)) {
				isRegistering = savedInstanceState.getBoolean(SAVE_IS_REGISTERING);
			}
		}
		
		// The layout is attached to the container supplied by MyBaseDialog, so inflate returns
		// that container and the AQuery lookups below search inside it.
		View v = inflater.inflate(R.layout.login, container, true);
		
		mApi = new Api(new AQuery(getActivity()));
		
		final AQuery aq = new AQuery(v);
		
		// The guest choice is written to Prefs on every toggle, before and independent of any
		// sign-in attempt.
		aq.id(R.id.chk_guest_login).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setGuestLogin(isChecked);
			}
		});
		mGuestLoginChk = aq.id(R.id.chk_guest_login).getCheckBox();
		mEmailCheckProgress = aq.id(R.id.email_progress).getProgressBar();
		
		mAgreeValidator = new AgreeValidator(aq.id(R.id.chk_accept_terms).getCheckBox(), new AgreeValidator.IAgreeValidator() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkEnableRegistrationButton(checkFieldFilling());
			}
		});
		
		mPassValidator = new PasswordValidator(aq.id(R.id.login_pass).getEditText(), aq.id(R.id.login_pass_confirm).getEditText(), new PasswordValidator.IPasswordValidator() {
			
			@Override
			public void onAfterTextChanged(Editable s) {
				checkEnableRegistrationButton(checkFieldFilling());
			}
		});
		
		mEmailValidator = new EmailValidator(aq.id(R.id.login_email).getEditText(), new EmailValidator.InputListener() {
			@Override
			public void onValidValue(Object value, boolean emptyValue) {
				// An empty field triggers no server check.
				if (emptyValue) return;
				
				final String email = (String) value;
				// An address is checked only once until the text changes; it is recorded before the
				// request, and a failed check (null response) clears it so the address is checked again.
				if (mLastEmailTest.equals(email)) return;
				mLastEmailTest = email;
				mEmailCheckProgress.setVisibility(View.VISIBLE);
				mApi.testEmail(email, new AjaxCallback<CheckEmailResponse>() {
					public void callback(String url, CheckEmailResponse cer, com.androidquery.callback.AjaxStatus status) {
						// The spinner is hidden for both a failed and a successful response.
						mEmailCheckProgress.setVisibility(View.INVISIBLE);
						
						if (cer == null) {
							// The record is cleared only if it still holds this address; a newer
							// address typed while the request ran is kept.
							if (mLastEmailTest.equals(email)) mLastEmailTest = "";
							return;
						}
						
						// successfully processed email
						mLastEmailTest = email;
						// A known address switches to sign-in and an unknown one to registration,
						// overriding any mode picked through the title link.
						enableRegistering(!cer.isExists());
					}

				});
			}
			
			@Override
			public void onInvalidValue(Object value, boolean emptyValue) {
			}
			
			@Override
			public void onAfterTextChanged(Editable s) {
				checkEnableRegistrationButton(checkFieldFilling());
			}
		});
		
		mSignButton = aq.id(R.id.login_btn_signin).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Non-short-circuit & makes all three validators run and highlight their fields,
				// even when an earlier one already failed.
				if (mEmailValidator.highlightIfNotValid()
						& mPassValidator.highlightIfNotValid()
						& mAgreeValidator.highlightIfNotValid() ) {
					
					// The spinner cannot be dismissed by back or by an outside touch; it is handed
					// to the Api call together with the request.
					ProgressDialog dlg = new ProgressDialog(getActivity());
					dlg.setCancelable(false);
					dlg.setInverseBackgroundForced(false);
					dlg.setCanceledOnTouchOutside(false);
		            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dlg.setMessage(getString(R.string.authorizing));
		            
					// Registration sends the password and its confirmation; login instead sends
					// the inverse of the guest checkbox.
					if (isRegistering) {
						mApi.register(mEmailValidator.getValue(),
								mPassValidator.getValue(),
								mPassValidator.getPass2(), dlg,
								new AjaxCallback<User>() {
									public void callback(String url, User user,
											com.androidquery.callback.AjaxStatus status) { 
										onAuthResponse(user, status);
									}

								});
					} else {
						mApi.login(mEmailValidator.getValue(),
								mPassValidator.getValue(),
								!mGuestLoginChk.isChecked(), dlg,
								new AjaxCallback<User>() {
									public void callback(String url, User user,
											com.androidquery.callback.AjaxStatus status) {
										onAuthResponse(user, status);
									}

								});
					}
					
				}
			}
		}).getButton();
		
		// Sets the initial button state before the mode is applied further down.
		checkEnableRegistrationButton(checkFieldFilling());

		// Clicking link 1 in the title selects sign-in; any other link index selects registration.
		setLinkTitle(sometext, countLinkWord , new LinkTextView.OnLinkClickListener() {
			@Override
			public void onLinkClickListener(View widget, String link, int linkIndex) {
				if (linkIndex == 1) {
					enableRegistering(false);
				} else {
					checkFieldFilling();
					enableRegistering(true);
				}
				checkEnableRegistrationButton(checkFieldFilling());
			}
		});
		// The terms link opens a TermsDialog, replacing any fragment already tagged
		// "terms_dialog".
		mTerms = aq.id(R.id.login_terms_url).text(Html.fromHtml("<a href=\"http://app.example/pages/privacy_policy\">" + getActivity().getString(R.string.terms) + "</a>"
                 )).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Fragment prev = getFragmentManager().findFragmentByTag("terms_dialog");
						
				        if (prev != null) {
				            ft.remove(prev);
				        }
				        ft.addToBackStack(null);

				        // Create and show the dialog.
				        DialogFragment newFragment = new TermsDialog();
				        newFragment.show(ft, "terms_dialog");
					}
				}).getView();
		
		aq.id(R.id.login_close).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// This must come after mSignButton and mTerms are assigned, because enableRegistering uses
		// both. Its updateLink call does nothing here, because the base class assigns the title
		// view only after this method returns.
		enableRegistering(isRegistering);
		
		return v;
	}
	
	/**
	 * In registration mode the button follows the result of checkFieldFilling; in sign-in mode it
	 * is always enabled.
	 */
	private void checkEnableRegistrationButton(boolean check) {

		if (isRegistering) {

			if (check) {
				mSignButton.setEnabled(true);
			} else {
				mSignButton.setEnabled(false);
			}
		} else {
			// sign in
			mSignButton.setEnabled(true);

		}

	}
	
	/**
	 * True only when the email is non-empty and valid, the password and the confirmation are both
	 * non-empty, checkPassword passes, and the terms box is ticked.
	 */
	private boolean checkFieldFilling() {
		
			return (	mEmailValidator.getValue().length() > 0 && 
					mEmailValidator.checkEmail() &&
					mPassValidator.getValue().length() > 0 && 
					mPassValidator.getPass2().length() > 0 && 
					mPassValidator.checkPassword() &&
					mAgreeValidator.getValue());
}
	
	/**
	 * Switches the whole form between modes: the flag, both validators, the guest checkbox, the
	 * terms link, the button label and the title link.
	 */
	private void enableRegistering(boolean enable) {
		if (enable) {
			updateLink(1);
			isRegistering = true;
			mPassValidator.setRegistering(true);
			mAgreeValidator.setRegistering(true);
			mGuestLoginChk.setVisibility(View.GONE);
			mSignButton.setText(R.string.register);
			// Runs after isRegistering is set to true, so the registration rule is the one
			// applied.
			checkEnableRegistrationButton(checkFieldFilling());
			mTerms.setVisibility(View.VISIBLE);
		} else {
			updateLink(countLinkWord);
			isRegistering = false;
			mPassValidator.setRegistering(false);
			mAgreeValidator.setRegistering(false);
			mGuestLoginChk.setVisibility(View.VISIBLE);
			mSignButton.setText(R.string.sign_in);
			mSignButton.setEnabled(true);
			mTerms.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Read back in OnCreateContentView before the mode is applied.
		outState.putBoolean(SAVE_IS_REGISTERING, isRegistering);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Results that arrive after the dialog has left its activity are dropped.
	 */
	private void onAuthResponse(final User user, final AjaxStatus status) {
		FragmentActivity activity = getActivity();
		
		if (activity == null) return;
		
		if (user != null) {
			// When handleErrorWithToast reports the error as handled, nothing is stored and the
			// dialog stays open.
			if (Api.handleErrorWithToast(activity, status, user.getError())) {
				return;
			}
			
			if (user.getError() != null) {
				onAuthError(user.getError());
			} else {
				// Stores the profile and token, refreshes all widgets with the application
				// context, and only then closes the dialog.
				Prefs.putEmail(activity, user.getEmail());
				Prefs.setUserId(activity, user.getId());
				Prefs.putCurrentBadge(activity, user.getBadge());
				Prefs.setStatus(activity, user.getStatus());
				Prefs.setGender(activity, user.getGender());
				Prefs.setNickname(activity, user.getNickname());
				Prefs.putToken(activity, user.getToken());
				
				Utils.updateAllWidgets(activity.getApplicationContext());
				
				dismiss();
			}
		} else {
			// With no user, only a "network error" status message gives feedback; any other
			// failure is silent.
			if (status.getMessage().equalsIgnoreCase("network error")) {
				Toast.makeText(activity, R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Maps a server error onto the form. Several field errors can be shown at once.
	 */
	private void onAuthError(AuthError error) {
		FragmentActivity activity = getActivity();
		
		if (activity == null) return;
		
		// An error object flagged as invalid gets a generic toast and a bug report, and no field
		// is marked.
		if (error.isInvalid()) {
			Toast.makeText(activity, "Unknown server error", Toast.LENGTH_LONG).show();
			Statistics.trackBug("register", "register error response is invalid", new Exception("register error response is invalid"));
			return;
		}
		
		if (error.getEmail() != null) {
			mEmailValidator.error(error.getEmail().getMessage(activity));
		}
		
		if (error.getPass() != null) {
			mPassValidator.error(error.getPass().getMessage(activity));
		}
		
		if (error.getPass2() != null) {
			mPassValidator.errorPass2(error.getPass2().getMessage(activity));
		}
	}
}

/*
 * Changes the user's password from a dialog. It checks the old, new and confirmation fields
 * locally, then sends them through Api.changePassword together with a spinner dialog. The server's
 * field errors are mapped back onto the inputs. A response without an error shows a toast and
 * dismisses the dialog.
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.apiresponses.ChangePasswordResponse;
import com.ixrinor.pro.data.errors.ChangePasswordError;
import com.ixrinor.pro.validators.MinLenghtValidator;
import com.ixrinor.pro.validators.PasswordValidator;

public class ChangePasswordDialog extends MyBaseDialog {
	
	private Api mApi;
	private PasswordValidator mPassValidator;
	private MinLenghtValidator mOldPassValidator;
	

	/**
	 * Removes any fragment under the same tag in the same transaction that adds the new dialog, so
	 * one instance stays under that tag; the dialog goes on the back stack.
	 */
	public static void show(FragmentActivity a){
		FragmentTransaction mt = a.getSupportFragmentManager().beginTransaction();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("change_password_dialog");
		if(f != null){
			mt.remove(f);
		}
		mt.addToBackStack(null);
		new ChangePasswordDialog().show(mt, "change_password_dialog");
	}
	
	@Override
	public View OnCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setTitle(getString(R.string.change_password));
		
		// With attachToRoot true and a non-null container, inflate returns the container itself,
		// so the view lookups and the returned view go through the container.
		View view = inflater.inflate(R.layout.change_password, container, true);
		mApi = new Api(new AQuery(getActivity()));
		AQuery aq = new AQuery(view);
		mPassValidator = new PasswordValidator(aq.id(R.id.pass_new).getEditText(), aq.id(R.id.pass_new_confirm).getEditText());
		mPassValidator.setRegistering(true);
		mOldPassValidator = new MinLenghtValidator(aq.id(R.id.pass_old).getEditText(), 6);
		aq.id(R.id.password_change).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// non-short-circuit '&' so both validators highlight their fields
				if(mPassValidator.highlightIfNotValid() & mOldPassValidator.highlightIfNotValid()){
					final ProgressDialog dialog  = new ProgressDialog(getActivity());
					dialog.setCancelable(false);
					dialog.setInverseBackgroundForced(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(getString(R.string.changing_password));
					
					// The old value, the new value and the confirmation are sent together; the
					// progress dialog is configured here and handed to the Api call.
					mApi.changePassword(mOldPassValidator.getValue(), mPassValidator.getValue(), mPassValidator.getPass2(), dialog, new AjaxCallback<ChangePasswordResponse>(){
						@Override
						public void callback(String url, ChangePasswordResponse object,
								AjaxStatus status) {
							
							// Transport and general errors are toasted by handleErrorWithToast,
							// and the callback ends when it returns true. A null object past that
							// point does nothing.
							if(Api.handleErrorWithToast(getActivity(), status, (object != null)? object.getError() : null)){
								return;
							}
							if(object != null){
								if(object.getError() != null){
									OnHandleError(object.getError());
								}else{
									Toast.makeText(getActivity(), getString(R.string.pass_changed), Toast.LENGTH_LONG).show();
									dismiss();
								}
							}
						}
					});
					
					
					
				}
				
				
			}
		});
		return view;
	}

	/**
	 * Each error part goes to its own field: pass to the old password, newPass to the new one,
	 * newPass2 to the confirmation. The checks are independent, so several fields can show errors
	 * at once.
	 */
	private void OnHandleError(ChangePasswordError error) {
		if(error.getPass() != null){
			mOldPassValidator.error(error.getPass().getMessage(getActivity()));
		}
		if(error.getNewPass() != null){
			mPassValidator.error(error.getNewPass().getMessage(getActivity()));
			
		}
		if(error.getNewPass2() != null){
			mPassValidator.errorPass2(error.getNewPass2().getMessage(getActivity()));
		}
	}
	
}

/*
 * Shows a dialog that asks for the account password and requests deletion of the account through
 * Api. show replaces any dialog already shown under the same tag and puts the new one on the back
 * stack. The content view wires the delete button. An empty password marks the field with an
 * error. Otherwise a delete call runs with a spinner progress dialog, and its callback either
 * marks the field with the server's password error or reports success, posts an
 * AccountChangedEvent and closes the dialog.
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
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.eventbus.Events;

public class DeleteAccountDialog extends MyBaseDialog {

    private Api mApi;

    public static void show(final FragmentActivity activity) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Removing an earlier instance with the same tag keeps repeated calls from stacking two
        // copies of the dialog.
        final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("delete_account_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets Back pop the dialog.
        ft.addToBackStack(null);

        final DeleteAccountDialog splashScreenDialogF = new DeleteAccountDialog();
        splashScreenDialogF.show(ft, "delete_account_dialog");
    }

    @Override
    public View OnCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.delete_account));
        // With attachToRoot true, inflate returns container itself, so the AQuery below searches
        // the whole container.
        View v = inflater.inflate(R.layout.delete_account, container, true);
        mApi = new Api(new AQuery(getActivity()));
        final AQuery aq = new AQuery(v);
        final EditText pass = aq.id(R.id.pass).getEditText();
        
        aq.id(R.id.btn_delete_account).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pass.length()>0) {
					// запрос на удаление аккаунта
					final ProgressDialog progress = new ProgressDialog(getActivity());
					progress.setCancelable(false);
					progress.setInverseBackgroundForced(false);
					progress.setCanceledOnTouchOutside(false);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setMessage(getString(R.string.deleting));
					mApi.delete(pass.getEditableText().toString(), progress, new AjaxCallback<User>() {
						@Override
						public void callback(String url, User object, AjaxStatus status) {
							// A true result means the failure was already reported with a toast,
							// so the callback stops here.
							if(Api.handleErrorWithToast(getActivity(), status, object == null ? null : object.getError())) return;

	        				if(object.getError()!=null) {
                                // The getActivity checks skip UI work when the request finishes
                                // after the dialog has left its activity.
                                if (getActivity()!=null) {
                                    error(pass, object.getError().getPass().getMessage(getActivity()));
                                }
                            }
                            else {
                                if(getActivity()!=null)
                                	Toast.makeText(getActivity(), getString(R.string.account_is_deleted), Toast.LENGTH_SHORT).show();
                                // The event is posted and the dialog dismissed even when no
                                // activity is attached any more.
                                MyApplication.postEventBus(new Events.AccountChangedEvent());
                                dismiss();
                            }
				        }
					});
				} else {
					error(pass, getString(R.string.not_empty));
				}
			}
		});
        return v;
    }
    
    
    /**
     * Shows the message on the field and switches the field to the error background drawable.
     */
    public void error(EditText et, String error){
    	et.setError(error);
    	et.setBackgroundResource(R.drawable.bg_input_login_error);
	}

}

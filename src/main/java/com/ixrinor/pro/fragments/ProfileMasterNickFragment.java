/*
 * Edits the user's nickname and registers it with the server, listing server-offered suggestions
 * when the name is refused. The agreed flag tracks whether the field holds the nickname already
 * stored: the constructor sets it from preferences, each text change recomputes it, and each send
 * clears it until the server accepts. A send happens when input in the field is finished, when a
 * suggestion is tapped, or when the wizard calls apply(). A successful reply saves the nickname
 * and reports agreement.
 */
package com.ixrinor.pro.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.UpdateNickResponse;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.widget.COREditText;

import java.util.ArrayList;
import java.util.List;

public class ProfileMasterNickFragment extends ProfileMasterFragment {

	private View		mHintSection;
	private ListView	mHints;
	
	private COREditText mEditNick;
	
	private Api			mApi;
	
	private List<String> suggestions;
	
	private boolean		agreed = false;
	
	public ProfileMasterNickFragment () {
		// getActivity() is still null in a constructor, so the application context is used. A
		// non-empty stored nickname lets the step pass without a send.
		agreed = !TextUtils.isEmpty(Prefs.getNickname(MyApplication.getAppContext()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_master_nick, null);
    	mApi = new Api(new AQuery(getActivity()));
		
		mEditNick = (COREditText) v.findViewById(R.id.master_nickname);
		mEditNick.setText(Prefs.getNickname(getActivity()));
		mHintSection = v.findViewById(R.id.master_nickname_hints_section);
		mHints = (ListView) v.findViewById(R.id.master_nickname_hints_list);
		mHints.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Taps are ignored when the list is missing or shorter than the tapped position.
				// Setting the text also runs the watcher below before the nickname is sent.
				if ((suggestions != null)&&(suggestions.size()>position)) {
					mEditNick.setText(suggestions.get(position));
					apply(suggestions.get(position), null);
				}
			}
			
		});
		
		mEditNick.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Next is enabled for any non-empty text. agreed holds only while the text equals
				// the stored nickname, so typing the saved value back lets the step pass without a
				// send.
				somethingSetted(!TextUtils.isEmpty(s));
				agreed = Prefs.getNickname(getActivity()).equals(String.valueOf(s));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mEditNick.setListener(new COREditText.OnInputFinishedListener() {
			
			@Override
			public void onInputFinished(String text) {
				apply(text, null);
			}
			
			@Override
			public void onFocusLost() {
				
			}
			
			@Override
			public void onFocusGot() {
				
			}
		});
		
		return v;
	}

	private void apply(final String nick, View v) {
		mEditNick.showIme(false);
		// Cleared before the request so the step cannot pass while the reply is pending.
		agreed = false;
		mApi.updateNickname(nick, getProgressDialog(), new AjaxCallback<UpdateNickResponse>() {
			
			@Override
			public void callback(String url, UpdateNickResponse object, AjaxStatus status) {
				// A reply with suggestions or an error means the nickname was rejected. The
				// suggestions, if any, are listed, and kept for the tap handler above.
				if ((object != null)&&((object.suggestions != null)||(object.getError() != null))) {
					Toast.makeText(getActivity(), R.string.incorrect_nickname, Toast.LENGTH_LONG).show();
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					        android.R.layout.simple_list_item_1, object.suggestions != null ? object.suggestions : new ArrayList<String>());
					mHints.setAdapter(adapter);
					
					suggestions = object.suggestions;
					
					mHintSection.setVisibility(View.VISIBLE);
					agreed = false;
					agreed(false);					
				} else if (object == null) {
					// With no reply object the failure is shown as a toast, and agreed stays false
					// from the send.
					Api.handleErrorWithToast(getActivity(), status, null);
				} else {
					// Any other reply counts as accepted, and the nickname is saved.
					agreed = true;
					// error is always null here, since a non-null error is caught by the first
					// branch.
					if (object.getError() == null) {
						Prefs.setNickname(getActivity(), nick);
						
						agreed(true);
					}
				}
			}
		});
		
	}

	@Override
	public boolean somethingSetted() {
		// True when the nickname is already agreed or the field has text. The wizard reads this to
		// decide whether Next starts enabled.
		return agreed || ((mEditNick != null) && !TextUtils.isEmpty(mEditNick.getText().toString()));
	}

	@Override
	public boolean agreed() {
		if (agreed) {
			// Hides the keyboard because the wizard is about to move on.
			mEditNick.showIme(false);
		}
		return agreed;
	}

	@Override
	public void apply() {
		apply(mEditNick.getText().toString(), null);
	}

}

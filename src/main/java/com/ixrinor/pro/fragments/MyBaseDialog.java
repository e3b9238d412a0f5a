/*
 * Supplies a dialog fragment with no title bar and a transparent background, built from a shared
 * layout that holds a link-capable title, a content area and a close control. Subclasses fill the
 * content area in OnCreateContentView. That method runs before the title view is read, so setTitle
 * or setLinkTitle called during it still take effect. The title text is saved across recreation,
 * but the link word count and the click listener are not, so subclasses must set them again.
 */
package com.ixrinor.pro.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixrinor.pro.R;
import com.ixrinor.pro.widget.LinkTextView;

public abstract class MyBaseDialog extends DialogFragment {
	private static final String SAVE_TITLE = "save_dialog_title";
	private LinkTextView mTitleTextView;
	private String mTitle;
	private int numberOfWord = -1;
	private LinkTextView.OnLinkClickListener mOnLinkClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVE_TITLE)) {
				mTitle = savedInstanceState.getString(SAVE_TITLE);
			}
		}
		
		// Requested here, before DialogFragment gives the window its content; window features must
		// be requested before content is set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		View v = inflater.inflate(R.layout.dialog_base, container, false);
		// Runs before the title is read on the next lines, so values from setLinkTitle called
		// inside it are used.
		OnCreateContentView(inflater, (LinearLayout) v.findViewById(R.id.dialog_content), savedInstanceState);
		
		mTitleTextView = ((LinkTextView) v.findViewById(R.id.dialog_title));
		mTitleTextView.setLinkText(mTitle, numberOfWord);
		mTitleTextView.setOnLinkClickListener(mOnLinkClickListener);
		
		v.findViewById(R.id.login_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		return v;
	};
	
	public abstract View OnCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	/**
	 * Does nothing until onCreateView has assigned the title view.
	 */
	protected void updateLink(int numberOfWord) {
		if (mTitleTextView != null) {
			mTitleTextView.updateLink(numberOfWord);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (!TextUtils.isEmpty(mTitle)) {
			outState.putString(SAVE_TITLE,  mTitle);
		}
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Stores the given string itself as the title text; the link word count and the listener keep
	 * their earlier values.
	 */
	public void setTitle(String resId) {
		mTitle  = resId;
	}

	public void setLinkTitle(String sometext, int countLinkWord, LinkTextView.OnLinkClickListener listner) {
		mTitle  = sometext;
		numberOfWord = countLinkWord;
		mOnLinkClickListener = listner;
	}
}

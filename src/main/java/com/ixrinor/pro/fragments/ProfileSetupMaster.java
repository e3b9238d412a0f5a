/*
 * Runs a four-step profile setup wizard inside a given view, with the steps nickname,
 * ProfileMasterBadgeFragment, gender and status. index selects the current step; showCurrentStep()
 * puts that fragment in the content area and hooks its listener, and updateControls() sets the
 * buttons and the step counter. Next and Finish move on at once when the step is agreed. Otherwise
 * they call apply(), whose successful reply reports agreement and advances the wizard by itself.
 * After the last step, setup is marked finished in preferences and an account-changed event is
 * posted.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;

import java.util.ArrayList;
import java.util.List;

public class ProfileSetupMaster {

	private Context					mContext;
	private View					mView;
	private View					mContent;
	private View					mNextButton;
	private View					mPrevButton;
	private View					mFinishButton;
	
	private TextView				mStepView;
	
	private int						index;
	
	private FragmentManager			mFragmentManager;
	private List<ProfileMasterFragment> mFragmentList;
	private ProfileMasterFragment	mCurrentFragment;
	
	public ProfileSetupMaster (
			View v,
			Context context,
			FragmentManager manager) {
		mView = v;
		mContext = context;
		mFragmentManager = manager;
	}
	
	/**
	 * Call this before anything else: it finds the controls and builds the step list. index starts
	 * at 0, so the nickname step is shown first.
	 */
	public void start () {
		mView.setVisibility(View.VISIBLE);
		
		mContent = mView.findViewById(R.id.master_content);
		
		mStepView = (TextView) mView.findViewById(R.id.profile_master_step);
		mNextButton = mView.findViewById(R.id.profile_master_next);
		mPrevButton = mView.findViewById(R.id.profile_master_prev);
		mFinishButton= mView.findViewById(R.id.profile_master_finish);

		mFragmentList = new ArrayList<ProfileMasterFragment>();
		
		mFragmentList.add(new ProfileMasterNickFragment());
		mFragmentList.add(new ProfileMasterBadgeFragment());
		mFragmentList.add(new ProfileMasterGenderFragment());
		mFragmentList.add(new ProfileMasterStatusFragment());
		
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev is hidden at index 0, so this button never drives index below zero.
				--index;
				showCurrentStep(false);
				updateControls();
			}
		});
		
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentFragment.agreed()) {
					++index;
					showCurrentStep(false);
					updateControls();
				} else {
					mCurrentFragment.apply();
				}
			}
		});

		mFinishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mCurrentFragment.agreed()) {
					mCurrentFragment.apply();
				} else {
					finishSetup();
				}
			}			
		});
		
		showCurrentStep(true);
		updateControls();		
	}
	
	private void finishSetup () {
		Prefs.profileSetupFinished(mContext, true);
		
		MyApplication.postEventBus(new Events.AccountChangedEvent());
	}
	
	private void showCurrentStep (final boolean next) {
		mCurrentFragment = mFragmentList.get(index);
		// The step sets the initial enabled state of Next and then updates it through
		// somethingSetted().
		mNextButton.setEnabled(mCurrentFragment.somethingSetted());
		
		mCurrentFragment.setListener(new ProfileMasterFragment.StepListener() {
			
			@Override
			public void somethingSetted(boolean is) {
				mNextButton.setEnabled(is);
			}
			
			@Override
			public void agreed(boolean isAgreed) {
				// A failed apply reports false and leaves the wizard on this step. Success on the
				// last step finishes setup; on any other step it advances the same way Next does.
				if (isAgreed) {
					if (index == mFragmentList.size()-1) {
						// Finish master
						finishSetup();
					} else {							
						++index;
						showCurrentStep(next);
						updateControls();
					}
				}
			}
		});
		// replace() swaps the previous step out of the content container, which is found by its
		// view id.
		mFragmentManager
			.beginTransaction()
			.setCustomAnimations(
					android.R.anim.fade_in,
					android.R.anim.fade_out)
			.replace(mContent.getId(), mCurrentFragment)
			.commit();
	}
	
	public void hide () {
		mView.setVisibility(View.GONE);
	}
	
	private void updateControls () {
		
		mFinishButton.setVisibility(View.GONE);
		mNextButton.setVisibility(View.VISIBLE);
		mPrevButton.setVisibility(View.VISIBLE);
		
		if (index == 0) {
			mPrevButton.setVisibility(View.GONE);
		}
		
		if (index == mFragmentList.size()-1) {
			mNextButton.setVisibility(View.GONE);
			mFinishButton.setVisibility(View.VISIBLE);
		}

		// With index 0 and four steps this reads "<step> 1 <of> 4", using the localized strings
		// for the words.
		mStepView.setText(
				mContext.getString(R.string.step) +
				" " +
				(index+1) +
				" " +
				mContext.getString(R.string.of) +
				" " +
				mFragmentList.size());
	}
	
}

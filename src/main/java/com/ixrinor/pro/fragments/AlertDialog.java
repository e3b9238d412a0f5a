/*
 * Builds and shows a dialog fragment with a title, a message and up to three buttons (cancel, ok,
 * no). It also has static helpers that replace or remove dialogs by tag. Callers create an
 * instance, set texts and listeners, then pass it to showMe or showMeNotExecute. onCreateView
 * turns each non-null listener into a visible button and hides the rest. Texts, icon and the
 * layout choice survive recreation through the saved-state bundle, while listeners and autodismiss
 * live only in the instance.
 */
package com.ixrinor.pro.fragments;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.androidquery.AQuery;
import com.ixrinor.pro.R;

public class AlertDialog extends DialogFragment{
	
	
	private String mTitle = null;
	private CharSequence mMessage = null;
	
	
	/**
	 * Resource id drawn beside the title; the default warning icon applies unless setHeaderIcon or
	 * restored state replaces it.
	 */
	private int icon = R.drawable.ic_menu_warning;
	
	protected OnClickListener mOnCancelClickListener;
	protected OnClickListener mOnOkClickListener;
	
	
	private String mOkButtonText;
	
	private OnClickListener mOnNoClickListener;
	
	private String mNoButtonText;
	private String mCancelButtonText;
	/**
	 * Chooses between the two layouts in onCreateView, so it has to be set before the view is
	 * created to have any effect.
	 */
	private boolean mIsLongMessage;

	public static void showHintDialog(FragmentActivity a, CharSequence message, String tag){
		showHintDialog(a,message,tag,false);
	}
	/**
	 * Ok gets an empty listener only so that its button is shown; with autodismiss left true,
	 * tapping it just closes the dialog. The title is always the hint string, whatever the caller
	 * passes.
	 */
	public static void showHintDialog(FragmentActivity a, CharSequence message, String tag, boolean longMessage){
		final AlertDialog d = new AlertDialog();
		d.setHeaderIcon(R.drawable.ic_dialog_warning);
		d.setOnOkClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		d.setTitle(a.getString(R.string.hint));
		d.setMessage(message);
		d.setmIsLongMessage(longMessage);
		showMe(a, d, tag);
	}
	
	/**
	 * Returns whether a fragment existed under the tag. A fragment of any type is removed, but
	 * only AlertDialog instances are dismissed first. An exception from running the pending
	 * transactions is only printed, and the result still reports true.
	 */
	public static boolean checkExistAndRemove(FragmentActivity a, String tag){
		FragmentTransaction mt = a.getSupportFragmentManager().beginTransaction();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		boolean exist = f != null;
		if(exist) {
			if(f instanceof AlertDialog){
				((AlertDialog)f).dismissAllowingStateLoss();
			}
			mt.remove(f).commitAllowingStateLoss();
			try{
				a.getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return exist;
	}
	@Deprecated
	public static void showMe(FragmentActivity a, AlertDialog d, String tag){
		showMe(a.getSupportFragmentManager(), d, tag);
	}
	
	/**
	 * Replaces any dialog already shown under the same tag, then shows d on the back stack. The
	 * cast expects the tag to be used only by AlertDialog instances.
	 */
	public static void showMe(FragmentManager fm, AlertDialog d, String tag){
		
		FragmentTransaction mt = fm.beginTransaction();
		AlertDialog f = (AlertDialog) fm.findFragmentByTag(tag);
		// The transaction begun above is left uncommitted. The old dialog is dismissed and that
		// dismissal run at once, its removal gets its own transaction, and a fresh one is begun to
		// carry the new dialog.
		if(f!=null){
			f.dismiss();
			fm.executePendingTransactions();
			mt = fm.beginTransaction();
			mt.remove(f).commitAllowingStateLoss();
			mt = fm.beginTransaction();
		}
		mt.addToBackStack(null);
		d.show(mt, (tag));
		
		// Runs the commit made by show right away, so the dialog is attached before this method
		// returns.
		fm.executePendingTransactions();
	}

	/**
	 * Same replacement as showMe, but the commit made by show is left pending and runs later on
	 * the main thread.
	 */
	public static void showMeNotExecute(FragmentManager fm, AlertDialog d, String tag){
		FragmentTransaction mt = fm.beginTransaction();
		AlertDialog f = (AlertDialog) fm.findFragmentByTag(tag);
		if(f!=null){
			f.dismiss();
			fm.executePendingTransactions();
			mt = fm.beginTransaction();
			mt.remove(f).commitAllowingStateLoss();
			mt = fm.beginTransaction();
		}
		mt.addToBackStack(null);
		d.show(mt, (tag));
	}
	
	public void setHeaderIcon(int icon){
		this.icon = icon;
		
	}

	public void setOkButtonText(String okButtonText){
		mOkButtonText = okButtonText;
	}
	
	public void setCancelButtonText(String cancelButtonText){
		mCancelButtonText = cancelButtonText;
	}
	
	public void setNoButtonText(String noButtonText){
		mNoButtonText = noButtonText;
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	public void setMessage(CharSequence message){
		mMessage = message;
		
	}
	
	
	public void setOnOkClickListener(OnClickListener onOkClickListener){
		mOnOkClickListener = onOkClickListener;
	}
	
	public void setOnCancelClickListener(OnClickListener onCancelCLickListener){
		mOnCancelClickListener = onCancelCLickListener;
	}
	public void setOnNoClickListener(OnClickListener onNoClickListener){
		mOnNoClickListener = onNoClickListener;
	}
	
	
	/**
	 * Title, message, icon and button texts are kept across recreation. Listeners can't be kept,
	 * so a restored dialog shows a button only where its owner sets the listener again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString("title");
			mMessage = savedInstanceState.getCharSequence("message");
			icon = savedInstanceState.getInt("icon");
			mOkButtonText = savedInstanceState.getString("ok_text");
			mNoButtonText = savedInstanceState.getString("no_text");
			mCancelButtonText = savedInstanceState.getString("cancel_text");
			mIsLongMessage = savedInstanceState.getBoolean("long_message");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", mTitle);
		outState.putCharSequence("message", mMessage);
		outState.putInt("icon", icon);
		outState.putString("ok_text", mOkButtonText);
		outState.putString("no_text", mNoButtonText);
		outState.putString("cancel_text", mCancelButtonText);
		outState.putBoolean("long_message", mIsLongMessage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		// Window features must be requested before the dialog's content is set, which for a
		// DialogFragment happens after onCreateView. The transparent background leaves only the
		// inflated layout visible, and taps outside don't cancel.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(false);
		 View view = mIsLongMessage ? inflater.inflate(R.layout.alert_dialog_long_message, container, false)
		 									: inflater.inflate(R.layout.alert_dialog_base, container, false);
		
		final AQuery aq = new AQuery(view);
		// An empty or null title falls back to the generic alert string; the icon resource is
		// placed at the start of the title text.
		aq.id(R.id.alert_title).text(TextUtils.isEmpty(mTitle) ? getString(R.string.alert) : mTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		
		
		aq.id(R.id.alert_message).text(mMessage);
		
		// Each of the three buttons follows the same rule. A null listener hides the button.
		// Otherwise the button gets the listener and dismisses after it unless autodismiss is
		// false. It shows its custom text, or a default string when that text is empty.
		if(mOnCancelClickListener != null){
			aq.id(R.id.alert_cancel).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnCancelClickListener.onClick(aq.id(R.id.alert_cancel).getView());
					if(autodismiss){
						dismiss();
					}
				}
			}).text(TextUtils.isEmpty(mCancelButtonText) ? getString(R.string.cancel) : mCancelButtonText);
		}else{
			aq.id(R.id.alert_cancel).gone();
		}
		if(mOnOkClickListener != null){
			aq.id(R.id.alert_ok).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnOkClickListener.onClick(aq.id(R.id.alert_ok).getView());
					if(autodismiss){
						dismiss();
					}
				}
			}).text(TextUtils.isEmpty(mOkButtonText) ? getString(R.string.ok) : mOkButtonText);
		}else{
			aq.id(R.id.alert_ok).gone();
		}
		if(mOnNoClickListener != null){
			aq.id(R.id.alert_no).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnNoClickListener.onClick(aq.id(R.id.alert_no).getView());
					if(autodismiss){
						dismiss();
					}
				}
			}).text(TextUtils.isEmpty(mNoButtonText) ? getString(R.string.no) : mNoButtonText);
		}else{
			aq.id(R.id.alert_no).gone();
		}
		// Back runs the cancel listener, if there is one, with the cancel button view, even when
		// that button is hidden. It then dismisses only while the fragment is still attached to a
		// manager, and returning true stops the dialog's own back handling.
		getDialog().setOnKeyListener(new OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	            	if(mOnCancelClickListener != null){
	            		mOnCancelClickListener.onClick(aq.id(R.id.alert_cancel).getView());
	            	}
	            	if(getFragmentManager() != null){
	            		dismiss();
	            	}
	                return true;
	            }
	            return true;
	        }
	    });
		return view;
		
		
	}
	
	/**
	 * Public and not saved in the bundle; set to false, it keeps the dialog open after a button
	 * click, though the back key still dismisses it.
	 */
	public boolean autodismiss = true;
	public void setmIsLongMessage(boolean mIsLongMessage) {
		this.mIsLongMessage = mIsLongMessage;
	}

}

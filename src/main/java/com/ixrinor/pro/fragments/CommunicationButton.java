package com.ixrinor.pro.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.utils.Utils;

/**
 * Base CommunicationButton, Contains at least a TextView (title).
 * <p/>
 * You can inherit it and give it back your layout id to use more views.
 * Resources available : {@link com.ixrinor.pro.fragments.CommunicationButton#mTitleTextView}
 */
public class CommunicationButton extends LinearLayout {

	/**
	 * The title.
	 */
	protected final TextView  mTitleTextView;

	/**
	 * The image.
	 */
	protected final ImageView mIconImageView;

	/**
	 * The progress bar.
	 */
	protected final ProgressBar mProgressBar;
	/**
	 * Inflates the layout and applies the icon and title attributes.
	 *
	 * @param attrs Button attributes defined in the layout.
	 */
	public CommunicationButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating the layout.
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayoutId() runs inside the constructor, before subclass fields are initialised.
		// Overrides must return a constant and not read instance state.
		layoutInflater.inflate(getLayoutId(), this, true);

		// Getting views.
		mTitleTextView =  (TextView) findViewById(R.id.textView_title);
		mIconImageView =  (ImageView) findViewById(R.id.imageView);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CommunicationButton);

		// Getting and setting title and icon (index 0: icon, index 1: text).
        final int size = ta.getIndexCount();
        for (int i = 0; i < size; i++) {
            final int attr = ta.getIndex(i);
            switch (attr) {
                // getIndex returns only attributes actually set in the layout. An unset icon or
                // title leaves the inflated default untouched.
                case 0:
                    mIconImageView.setImageDrawable(ta.getDrawable(attr));
                    break;
                case 1:
                    mTitleTextView.setText(ta.getText(attr));
                    break;
            }
        }
        ta.recycle();

		// Clickable so the whole layout, not just its children, receives presses.
		setClickable(true);

        Utils.hide(mProgressBar);
	}

    public void setLoadingState(boolean isLoading) {
        // While loading, the button ignores taps and the progress bar takes the icon's place. The
        // false branch restores both.
        setClickable(!isLoading);
        setEnabled(!isLoading);
        if(isLoading) {
            Utils.hide(mIconImageView);
            Utils.show(mProgressBar);
        }
        else {
            Utils.show(mIconImageView);
            Utils.hide(mProgressBar);
        }
    }

    private CharSequence mOriginMgs;
    /**
     * The current title is saved before it is replaced. A second call overwrites the saved title
     * with the delay message.
     */
    public void setDelayMessage(int resId) {
        mOriginMgs = mTitleTextView.getText();
        mTitleTextView.setText(resId);
    }

    /**
	 * Get the CommunicationButton layout id.
	 * Making this a method makes it possible for subclasses
	 * to override it and provide their own layout id.
	 *
	 * @return The id of the layout that is to be used.
	 */
	protected int getLayoutId() {
		return (R.layout.poi_communication_button);
	}

}

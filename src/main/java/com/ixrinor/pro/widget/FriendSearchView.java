/*
 * A SearchView that stays expanded, passes submitted queries to an OnInputFinishedListener, and
 * reports focus changes through onFocused. Submitting a query notifies the listener, then drops
 * focus and hides the keyboard. Losing focus for any reason also hides it.
 */
package com.ixrinor.pro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

public class FriendSearchView extends SearchView {
    private OnInputFinishedListener mListener;

    public void setListener(OnInputFinishedListener listener) {
        mListener = listener;
    }

    public FriendSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mListener != null) {
                    mListener.onInputFinished(query);
                }
                FriendSearchView.this.clearFocus();
                FriendSearchView.this.showIme(false);
                // Returning true marks the submit as handled, so SearchView does not run its own
                // default search handling.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's default handling.
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mListener != null) {
                    mListener.onFocused(hasFocus);
                }
                if (!hasFocus)
                    showIme(false);
            }
        });
        // Keeps the query field expanded instead of collapsing it to a search icon.
        setIconifiedByDefault(false);
    }

    private void showIme(final boolean show) {
        // Posting defers the keyboard call until the current focus or submit handling has finished
        // on the UI thread, so it acts on the settled focus state.
        post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (show) {
                    imm.showSoftInput(FriendSearchView.this, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        });
    }

    public interface OnInputFinishedListener {
        void onInputFinished(String input);

        void onFocused(boolean isFocused);
    }
}

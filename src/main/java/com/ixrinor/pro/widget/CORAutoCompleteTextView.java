/*
 * An AutoCompleteTextView that reports finished input and back-key dismissal to one
 * OnInputFinishedListener. Done, Search or Enter passes the current text to onInputFinished, and
 * the back key released while the keyboard is up calls onFocusLost. The cursor shows only while
 * the view has focus, and gaining focus moves it to the end of the text.
 */
package com.ixrinor.pro.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class CORAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Set by setListener; every callback checks it for null, so a listener is optional.
     */
    private OnInputFinishedListener mListener;

    private TextView.OnEditorActionListener mOnEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Enter is matched on ACTION_DOWN only, so one key press triggers onInputFinished once
            // instead of on both down and up.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                if (mListener != null) {
                    String input = getText().toString();
                    mListener.onInputFinished(input);
                }
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the listener.
            return false;
        }
    };
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // unused
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // unused
        }

        @Override
        public void afterTextChanged(Editable s) {
            // unused
        }
    };

    public CORAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addTextChangedListener(mTextWatcher);
        setOnEditorActionListener(mOnEditorAction);

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                CORAutoCompleteTextView.this.setCursorVisible(hasFocus);
                if (hasFocus) {
                    // Setting the selection to the text length places the cursor after the last
                    // character, so typing appends.
                    CORAutoCompleteTextView.this.setSelection(CORAutoCompleteTextView.this.getText().length());
                }
            }
        });

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees keys before the keyboard consumes them, so this catches the back press
        // that closes the keyboard; returning false lets the keyboard still handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null) {
                mListener.onFocusLost();
            }
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public void setListener(OnInputFinishedListener listener) {
        mListener = listener;
    }

    public void requestIme() {
        showIme(true);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // A non-focusable view refuses focus requests without asking the framework.
        return isFocusable() && super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * With show false the keyboard is hidden through this view's window token; inside this class
     * only the show branch is reached, via requestIme.
     */
    private void showIme(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public interface OnInputFinishedListener {
        void onInputFinished(String input);

        void onFocusLost();
    }
}

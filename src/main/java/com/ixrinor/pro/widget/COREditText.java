/*
 * An EditText that reports finished input and focus changes to an OnInputFinishedListener, and
 * hides the keyboard when it gives up focus. Done, Search or Enter sends the text to
 * onInputFinished and then calls clearFocus. clearFocus clears any error, hides the keyboard, and
 * blocks requestFocus while the framework reassigns focus. onFocusChanged forwards both gained and
 * lost focus, and the back key also reports onFocusLost, so one loss of focus can reach
 * onFocusLost more than once.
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
import android.widget.EditText;
import android.widget.TextView;

public class COREditText extends EditText {
    private OnInputFinishedListener mListener;
    private TextView.OnEditorActionListener mOnEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                if (mListener != null) {
                    String input = getText().toString();
                    mListener.onInputFinished(input);
                }
                // The listener runs before focus is cleared, so it sees the view still focused
                // with its current text.
                clearFocus();
            }
            return false;
        }
    };
    private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The blinking cursor is shown only while the view holds focus.
            COREditText.this.setCursorVisible(hasFocus);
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
    /**
     * True only while super.clearFocus runs; during that time requestFocus returns false.
     */
    private boolean clearingFocus = false;

    public COREditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        addTextChangedListener(mTextWatcher);
        setOnEditorActionListener(mOnEditorAction);

        setOnFocusChangeListener(mFocusChangeListener);

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Both callbacks run after super.onFocusChanged, so the view's own focus state is already
        // updated when the listener is called.
        if (!focused && mListener != null) {
            mListener.onFocusLost();
        }
        if (focused && mListener != null) {
            mListener.onFocusGot();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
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
        // When focus is cleared, the framework may hand focus to the first focusable view, which
        // can be this one; the clearingFocus check makes that request fail so the view really
        // loses focus.
        return !clearingFocus && isFocusable() && super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        // Removes any error message set on the field before the keyboard is hidden.
        setError(null);
        clearingFocus = true;
        showIme(false);
        super.clearFocus();
        clearingFocus = false;
        // If the view was focused, super.clearFocus already reported onFocusLost through
        // onFocusChanged, so the listener hears it a second time here.
        if (mListener != null) {
            mListener.onFocusLost();
        }
    }

    public void showIme(boolean show) {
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

        void onFocusGot();
    }
}

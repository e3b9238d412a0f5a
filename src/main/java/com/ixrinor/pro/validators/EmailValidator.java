/*
 * Validates an email field as it is edited: every text change and every loss of focus runs check,
 * updates the field's error text and background, and reports the outcome to the InputListener.
 * Errors are shown only once highlightOnEdit is set, by the first blur or by highlightIfNotValid,
 * while a valid value always clears them. check grades the text as empty, shorter than six
 * characters, failing the pattern, or valid.
 */
package com.ixrinor.pro.validators;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ixrinor.pro.R;

import java.util.regex.Pattern;

public class EmailValidator extends BaseValidator<String> {

    private EditText mEdit;
    private InputListener mInListener;

    public EmailValidator(final EditText edit, final InputListener listener) {
        this.mInListener = listener;
        this.mEdit = edit;
        this.mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();

                // Text changes always report hasFocus as true, whereas the focus path reports
                // false.
                if (checkAndHighLight()) {
                    mInListener.onValidValue(value, true);
                } else {
                    mInListener.onInvalidValue(value, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                mInListener.onAfterTextChanged(s);
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //not used
            }
        });

        this.mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && v instanceof EditText) {
                    // The first blur turns on error display for this and all later edits; nothing
                    // here resets the flag.
                    highlightOnEdit = true;
                    String value = ((EditText) v).getText().toString();

                    if (checkAndHighLight()) {
                        mInListener.onValidValue(value, hasFocus);
                    } else {
                        mInListener.onInvalidValue(value, hasFocus);
                    }
                }
            }
        });
    }

    @Override
    public String getValue() {
        return mEdit.getText().toString();
    }

    @Override
    public boolean checkAndHighLight() {
        CheckCode rezult = check();

        highLight(mEdit, rezult);
        return rezult == CheckCode.VALID;
    }

    /**
     * Uses the same grading as checkAndHighLight but leaves the field's look untouched.
     */
    public boolean checkEmail() {
        CheckCode rezult = check();
        return rezult == CheckCode.VALID;
    }

    @Override
    public void error(String error) {
        mEdit.setError(error);
        mEdit.setBackgroundResource(R.drawable.bg_input_login_error);
    }

    /**
     * Shows no message for failures until highlightOnEdit is set; VALID returns early, so only
     * failing codes reach the shared error background below.
     */
    private void highLight(EditText edit, CheckCode code) {
        switch (code) {
            case EMPTY:
                if (highlightOnEdit) {
                    mEdit.setError(mEdit.getContext().getString(R.string.not_empty));
                }
                break;
            case SHORT:
            case INVALID:
                if (highlightOnEdit) {
                    mEdit.setError(mEdit.getContext().getString(R.string.not_valid_email));
                }
                break;
            case VALID:
                mEdit.setError(null);
                mEdit.setBackgroundResource(R.drawable.bg_input_login);
                return;
        }

        if (highlightOnEdit) {
            mEdit.setBackgroundResource(R.drawable.bg_input_login_error);
        }
    }


    private CheckCode check() {
        String email = mEdit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            return CheckCode.EMPTY;
        }

        if (email.length() < 6) {
            return CheckCode.SHORT;
        }

        if (!isEmailValid(email)) {
            return CheckCode.INVALID;
        }

        return CheckCode.VALID;
    }

    private boolean isEmailValid(String email) {
        // Case-insensitive match of a dot-separated local part, '@', and one or more dot-separated
        // domain labels, with surrounding whitespace allowed; the pattern is compiled on each
        // call.
        return Pattern.compile("^\\s*"
                + "[a-z0-9!#\\$\\%&'*+/=?\\^_`{|}~-]+(?:"
                + "\\.[a-z0-9!#\\$\\%&'*+/=?\\^_`{|}~-]+)*"
                + "@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9]"
                + "(?:[a-z0-9-]*[a-z0-9])?\\s*$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
    }

    private enum CheckCode {
        VALID, EMPTY, SHORT, INVALID
    }

    /**
     * Receives each graded value with the focus flag, plus every afterTextChanged edit.
     */
    public interface InputListener {
        void onValidValue(Object obj, boolean hasFocus);

        void onInvalidValue(Object obj, boolean hasFocus);

        void onAfterTextChanged(Editable s);
    }
}

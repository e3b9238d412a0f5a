/*
 * Checks that a text field is non-empty and at least a set number of characters long. It attaches
 * no listeners, so checks run only through highlightIfNotValid or checkAndHighLight. Failures set
 * an error message and error background only once highlightOnEdit is set, and a pass clears both.
 */
package com.ixrinor.pro.validators;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixrinor.pro.R;

public class MinLenghtValidator extends BaseValidator<String> {

    private EditText mEdit;
    /**
     * Minimum length; e.g. with 8, "abc" is SHORT and "abcdefgh" is VALID.
     */
    private int mCount;

    public MinLenghtValidator(EditText mEdit, int lenght) {
        this.mEdit = mEdit;
        this.mCount = lenght;
    }

    @Override
    public String getValue() {
        return mEdit.getText().toString();
    }

    @Override
    protected boolean checkAndHighLight() {
        CheckCode rezult = check();

        highLight(mEdit, rezult);
        return rezult == CheckCode.VALID;
    }

    /**
     * A true argument hides the field entirely with GONE, and false shows it again.
     */
    public void hide(boolean hide) {
        mEdit.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * VALID returns early, so only EMPTY and SHORT reach the error background at the end.
     */
    private void highLight(EditText edit, CheckCode code) {
        switch (code) {
            case EMPTY:
                if (highlightOnEdit) {
                    mEdit.setError(mEdit.getContext().getString(R.string.not_empty));
                }
                break;
            case SHORT:
                if (highlightOnEdit) {
                    mEdit.setError(edit.getContext().getString(R.string.too_short));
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

    @Override
    public void error(String error) {
        mEdit.setError(error);
        mEdit.setBackgroundResource(R.drawable.bg_input_login_error);
    }

    private CheckCode check() {
        String pass = mEdit.getText().toString();
        // Empty is tested first, so an empty field reports not_empty rather than too_short even
        // when the minimum is positive.
        if (TextUtils.isEmpty(pass)) {
            return CheckCode.EMPTY;
        }

        if (pass.length() < mCount) {
            return CheckCode.SHORT;
        }

        return CheckCode.VALID;
    }

    private enum CheckCode {
        VALID, EMPTY, SHORT
    }


}

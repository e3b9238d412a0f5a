/*
 * Validates a password field and, while registering, a confirmation field. check grades both texts
 * in a fixed order, and highLight turns each code into error text and backgrounds on the field it
 * concerns. Text watchers on both fields re-grade on every edit and pass afterTextChanged on to an
 * optional listener. Errors appear only after highlightOnEdit is set, by editing the confirmation,
 * by the first blur of the relevant field, or by highlightIfNotValid. setRegistering shows or
 * hides the confirmation field and switches check between a single-password rule and a
 * matching-pair rule.
 */
package com.ixrinor.pro.validators;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ixrinor.pro.R;

public class PasswordValidator extends BaseValidator<String> {

    private EditText mPass;
    private EditText mPass2;

    /**
     * When false, check ignores the confirmation field, and a long enough password grades as
     * VALID.
     */
    private boolean isRegistering = false;

    public PasswordValidator(final EditText pass, final EditText pass2) {
        this(pass, pass2, null);
    }

    public PasswordValidator(final EditText pass, final EditText pass2, final IPasswordValidator iPasswordValidator) {
        this.mPass = pass;
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code may concern the confirmation field, e.g. PASS2_EMPTY while registering,
                // so this can mark mPass2 rather than pass.
                highLight(pass, check());

                // Once the password reaches six characters its own error is cleared, whatever code
                // check returned.
                if (pass.getText().toString().length() >= 6) {
                    pass.setError(null);
                    pass.setBackgroundResource(R.drawable.bg_input_login);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (iPasswordValidator != null) {
                    iPasswordValidator.onAfterTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not used
            }
        });

        pass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit of the confirmation turns on error display at once.
                highlightOnEdit = true;
                highLight(pass2, check());

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (iPasswordValidator != null) {
                    iPasswordValidator.onAfterTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not used
            }
        });

        View.OnFocusChangeListener l = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Only the blur of the last field in use enables errors: the confirmation
                    // while registering, the password otherwise.
                    if ((isRegistering && mPass2.equals(v)) || (!isRegistering && mPass.equals(v))) {
                        highlightOnEdit = true;
                    }
                    // The listener detaches from whichever field loses focus, so only each field's
                    // first blur is seen.
                    v.setOnFocusChangeListener(null);
                }
            }
        };

        this.mPass.setOnFocusChangeListener(l);
        this.mPass2 = pass2;
        this.mPass2.setOnFocusChangeListener(l);
    }

    public void setRegistering(boolean isRegistering) {
        this.isRegistering = isRegistering;
        mPass2.setVisibility(isRegistering ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getValue() {
        return mPass.getText().toString();
    }

    public String getPass2() {
        return mPass2.getText().toString();
    }


    @Override
    protected boolean checkAndHighLight() {
        CheckCode rezult = check();

        // VALID clears only the field it is given, so both calls are needed to clear both fields;
        // the other codes pick their own field.
        highLight(mPass, rezult);
        highLight(mPass2, rezult);
        return rezult == CheckCode.VALID || rezult == CheckCode.EQUALS;
    }

    /**
     * Applies the same pass rule as checkAndHighLight without changing either field's look.
     */
    public boolean checkPassword() {
        CheckCode rezult = check();
        return rezult == CheckCode.VALID || rezult == CheckCode.EQUALS;
    }

    @Override
    public void error(String error) {
        mPass.setError(error);

        mPass.setBackgroundResource(R.drawable.bg_input_login_error);
    }

    /**
     * Marks the confirmation field with a message supplied by the caller, the counterpart of error
     * for the password field.
     */
    public void errorPass2(String pass2Error) {
        mPass2.setError(pass2Error);
        mPass2.setBackgroundResource(R.drawable.bg_input_login_error);
    }

    private void highLight(EditText edit, CheckCode code) {
        switch (code) {
            // A matching pair while registering clears both fields, whether or not highlightOnEdit
            // is set.
            case EQUALS:
                mPass.setError(null);
                mPass.setBackgroundResource(R.drawable.bg_input_login);

                mPass2.setError(null);
                mPass2.setBackgroundResource(R.drawable.bg_input_login);
                return;
            case PASS_EMPTY:
                if (highlightOnEdit) {
                    mPass.setError(edit.getContext().getString(R.string.not_empty));
                    mPass.setBackgroundResource(R.drawable.bg_input_login_error);
                }
                break;
            case PASS_SHORT:
                if (highlightOnEdit) {
                    mPass.setError(edit.getContext().getString(R.string.too_short));
                    mPass.setBackgroundResource(R.drawable.bg_input_login_error);
                }
                break;
            case PASS2_SHORT:
                if (highlightOnEdit) {
                    mPass2.setError(edit.getContext().getString(R.string.too_short));
                    mPass2.setBackgroundResource(R.drawable.bg_input_login_error);
                }
                break;
            case PASS2_EMPTY:
                if (highlightOnEdit) {
                    mPass2.setError(edit.getContext().getString(R.string.not_empty));
                    mPass2.setBackgroundResource(R.drawable.bg_input_login_error);
                }
                break;
            case NOT_EQ:
                if (highlightOnEdit) {
                    mPass2.setError(edit.getContext().getString(R.string.not_the_same));
                    mPass2.setBackgroundResource(R.drawable.bg_input_login_error);
                }
                break;
            case VALID:
                edit.setError(null);
                edit.setBackgroundResource(R.drawable.bg_input_login);
                return;
        }
    }

    private CheckCode check() {
        String pass = mPass.getText().toString();
        String pass2 = mPass2.getText().toString();

        // The order sets which error wins: empty fields first, then length, then matching; e.g.
        // registering with "abcdef" and "abcdeg" gives NOT_EQ, and with "abc" and "" gives
        // PASS2_EMPTY.
        if (TextUtils.isEmpty(pass)) {
            return CheckCode.PASS_EMPTY;
        }

        if (isRegistering && TextUtils.isEmpty(pass2)) {
            return CheckCode.PASS2_EMPTY;
        }

        if (pass.length() < 6) {
            return CheckCode.PASS_SHORT;
        }

        if (isRegistering && pass2.length() < 6) {
            return CheckCode.PASS2_SHORT;
        }

        if (isRegistering && !pass.equals(pass2)) {
            return CheckCode.NOT_EQ;
        }

        // Registering yields EQUALS instead of VALID; both count as passing.
        if (isRegistering && pass.equals(pass2)) {
            return CheckCode.EQUALS;
        }

        return CheckCode.VALID;
    }


    private enum CheckCode {
        VALID, EQUALS, PASS_EMPTY, PASS2_EMPTY, PASS_SHORT, PASS2_SHORT, NOT_EQ
    }

    /**
     * Gets afterTextChanged from both fields without knowing which one changed.
     */
    public interface IPasswordValidator {
        void onAfterTextChanged(Editable s);
    }
}

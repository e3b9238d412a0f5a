/*
 * Validates an agreement checkbox that only matters while registering. setRegistering shows or
 * hides the box and decides whether leaving it unchecked fails, and checkAndHighLight swaps the
 * box's left drawable between the normal and error images. Toggling the box restores the normal
 * drawable and passes the change on to an optional listener.
 */
package com.ixrinor.pro.validators;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixrinor.pro.R;

public class AgreeValidator extends BaseValidator<Boolean> {

    private CheckBox mCheckBox;
    /**
     * When false, checkAndHighLight passes even if the box is unchecked.
     */
    private boolean isRegistering;


    public AgreeValidator(final CheckBox mCheckBox) {
        this(mCheckBox, null);
    }

    public AgreeValidator(final CheckBox mCheckBox, final IAgreeValidator iAgreeValidator) {
        this.mCheckBox = mCheckBox;

        this.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle clears an earlier error look before a fresh check runs.
                mCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chbox_login, 0, 0, 0);

                if (iAgreeValidator != null) {
                    iAgreeValidator.onCheckedChanged(buttonView, isChecked);
                }

            }
        });
    }

    public void setRegistering(boolean isRegistering) {
        this.isRegistering = isRegistering;
        mCheckBox.setVisibility(isRegistering ? View.VISIBLE : View.GONE);
    }

    @Override
    public Boolean getValue() {
        return mCheckBox.isChecked();
    }

    @Override
    protected boolean checkAndHighLight() {
        // Registering with the box unchecked is the only failing case; e.g. isRegistering true and
        // unchecked gives false and the error drawable.
        boolean r = getValue() || !isRegistering;
        mCheckBox.setCompoundDrawablesWithIntrinsicBounds(r ? R.drawable.chbox_login : R.drawable.chbox_login_error, 0, 0, 0);
        return r;
    }

    @Override
    public void error(String error) {
        mCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chbox_login_error, 0, 0, 0);
    }

    public interface IAgreeValidator {
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }
}

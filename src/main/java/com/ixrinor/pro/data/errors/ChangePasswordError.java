/*
 * Field errors for a password change: current password, new password and its repeat. Each is
 * mapped from its JSON key and stays null when the key is absent.
 */
package com.ixrinor.pro.data.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChangePasswordError extends BaseError {

    private ErrorCode pass;
    private ErrorCode newPass;
    private ErrorCode newPass2;


    @JsonProperty("password")
    public ErrorCode getPass() {
        return pass;
    }

    @JsonProperty("new_password")
    public ErrorCode getNewPass() {
        return newPass;
    }

    @JsonProperty("new_password2")
    public ErrorCode getNewPass2() {
        return newPass2;
    }
}

/*
 * Field-level errors for an auth request: the email, password and password2 keys each hold an
 * optional ErrorCode.
 */
package com.ixrinor.pro.data.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthError extends BaseError {

    private ErrorCode email;
    private ErrorCode pass;
    private ErrorCode pass2;

    @JsonProperty("email")
    public ErrorCode getEmail() {
        return email;
    }


    @JsonProperty("password")
    public ErrorCode getPass() {
        return pass;
    }

    @JsonProperty("password2")
    public ErrorCode getPass2() {
        return pass2;
    }

    /**
     * True only when none of the three field errors is set.
     */
    public boolean isInvalid() {
        return email == null && pass == null && pass2 == null;
    }
}

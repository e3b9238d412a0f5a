/*
 * Carries the exists flag from an email check reply, plus an inherited error that getErrorClass
 * types as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.AuthError;

public class CheckEmailResponse extends ErrorContainer<AuthError> {

    private boolean exists;

    public boolean isExists() {
        return exists;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

/*
 * Response with no content beyond the inherited error, which getErrorClass types as
 * ChangePasswordError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.ChangePasswordError;

public class ChangePasswordResponse extends ErrorContainer<ChangePasswordError> {
    @Override
    public Class getErrorClass() {
        return ChangePasswordError.class;
    }
}

/*
 * Base for the response types: it holds one error of type T, and each subclass names that error's
 * class through getErrorClass.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.BaseError;

public abstract class ErrorContainer<T extends BaseError> {

    private T error;

    public void setError(T error) {
        this.error = error;
    }

    public T getError() {
        return error;
    }

    public abstract Class getErrorClass();

}

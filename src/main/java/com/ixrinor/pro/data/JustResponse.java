/*
 * Response that carries no data of its own and only declares JustError as its error type.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.JustError;

public class JustResponse extends ErrorContainer<JustError> {

    @Override
    public Class getErrorClass() {
        return JustError.class;
    }
}

/*
 * Base for error bodies. It holds a general ErrorCode, read from the _code key through the
 * annotated setter.
 */
package com.ixrinor.pro.data.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class BaseError {

    private ErrorCode code;

    public ErrorCode getCode() {
        return code;
    }

    @JsonProperty("_code")
    public void setCode(ErrorCode code) {
        this.code = code;
    }
}

/*
 * Declares an unchecked exception type with a code constant for response-parsing failures.
 */
package com.ixrinor.pro.api;

public class ApiException extends RuntimeException {
    public static final int RESPONSE_PARSING_EXCEPTION = 10001;
}

/*
 * Error type that carries only the inherited general code, with no field-level errors.
 */
package com.ixrinor.pro.data.errors;

public class JustError extends BaseError{
}

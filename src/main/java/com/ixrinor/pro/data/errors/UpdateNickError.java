/*
 * Auth field errors with a public nickname field that Jackson can fill directly by its name.
 */
package com.ixrinor.pro.data.errors;

public class UpdateNickError extends AuthError {

    public ErrorCode nickname;
}

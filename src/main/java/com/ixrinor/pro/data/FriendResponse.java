/*
 * API response holding a single Friend, with errors decoded as AuthError through getErrorClass.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.AuthError;

public class FriendResponse extends ErrorContainer<AuthError> {
    private Friend friend;

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    public Friend getFriend() {
        return friend;
    }
}

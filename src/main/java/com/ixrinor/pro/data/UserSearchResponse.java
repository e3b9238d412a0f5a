/*
 * Search response whose users array fills the public friends list. Errors are typed as AuthError.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UserSearchResponse extends ErrorContainer<AuthError> {

    @JsonProperty("users")
    public List<Friend> friends;

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

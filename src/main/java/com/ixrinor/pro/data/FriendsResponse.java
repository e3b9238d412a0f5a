/*
 * API response with friend and request lists, with errors typed as AuthError.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FriendsResponse extends ErrorContainer<AuthError> {
    @JsonProperty("friends")
    public List<Friend> friends;
    @JsonProperty("requests")
    public List<Friend> requests;

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    public boolean isEmpty() {
        // A null friends list counts as empty even if requests has entries; with an empty friends
        // list, requests decides.
        return friends == null || (friends.isEmpty() && (requests == null || requests.isEmpty()));
    }
}

/*
 * Holds the token string from an authentication reply, read through a getter only.
 */
package com.ixrinor.pro.data.apiresponses;

public class AuthResponse {

    private String token;

    public String getToken() {
        return token;
    }
}

/*
 * Auth field errors extended with an optional error for the nickname key.
 */
package com.ixrinor.pro.data.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NicknameError extends AuthError {

    private ErrorCode nickname;

    @JsonProperty("nickname")
    public ErrorCode getNickname(){
        return nickname;
    }

}

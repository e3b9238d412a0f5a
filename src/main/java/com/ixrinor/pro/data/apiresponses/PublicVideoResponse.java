/*
 * Response giving a uuid and a public URL, with the URL mapped to the JSON key public_url, plus an
 * error typed as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PublicVideoResponse extends ErrorContainer<AuthError> {

    private String uuid;
    private String publicUrl;

    public String getUuid() {
        return uuid;
    }

    @JsonProperty("public_url")
    public String getPublicUrl() {
        return publicUrl;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

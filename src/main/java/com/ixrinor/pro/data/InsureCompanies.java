/*
 * API response holding the list of insurance companies under the companies key. Errors are read
 * through ErrorContainer, and getErrorClass names AuthError as their type.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class InsureCompanies extends ErrorContainer<AuthError> {

    private List<InsureCompany> companies;

    @JsonProperty("companies")
    public List<InsureCompany> getCompanies() {
        return companies;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

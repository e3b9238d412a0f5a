/*
 * Response listing InAppAccoutProProduct entries bound to the JSON property products, plus an
 * inherited error that getErrorClass types as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.InAppAccoutProProduct;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ProductAccountProIdsResponse extends ErrorContainer<AuthError> {

    private List<InAppAccoutProProduct> products;

    @JsonProperty("products")
    public List<InAppAccoutProProduct> getProducts() {
        return products;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

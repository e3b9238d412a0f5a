/*
 * Response carrying one product identifier, mapped on the field itself to the JSON key product_id,
 * with an error typed as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProductIdResponse extends ErrorContainer<AuthError> {

    @JsonProperty("product_id")
    private String productId;

    public String getProductId() {
        return productId;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

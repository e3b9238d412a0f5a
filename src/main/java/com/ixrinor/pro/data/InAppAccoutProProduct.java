/*
 * Read-only holder for a product record with an id, a value string and a product id bound to the
 * JSON name product_id.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InAppAccoutProProduct {

    private int id;
    private String productId;
    private String value;

    public int getId() {
        return id;
    }

    @JsonProperty("product_id")
    public String getProductId() {
        return productId;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Product record whose numeric size val is parsed from the leading digits of the JSON value field.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InAppStorageProduct {

    private int id;
    private int val;
    private String productId;

    public int getId() {
        return id;
    }

    @JsonProperty("product_id")
    public String getProductId() {
        return productId;
    }

    public int getVal() {
        return val;
    }

    /**
     * The regex keeps only the leading run of digits, so "50 GB" gives 50. A value that does not
     * start with a digit is left whole, and Integer.valueOf then throws NumberFormatException.
     */
    @JsonProperty("value")
    public void setValFromJson(String value) {
        this.val = Integer.valueOf(value.replaceAll("^([0-9]+).*$", "$1"));
    }

}

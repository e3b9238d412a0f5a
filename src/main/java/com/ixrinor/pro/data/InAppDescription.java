/*
 * Describes one purchasable item: its title, description, type, price text, price in micros and
 * currency code. It is ordered by gbValue, which is set through setGbValue.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InAppDescription implements Comparable<InAppDescription> {

    private int id;
    private String title;
    private String description;
    private String type;
    private int priceAmountMicros;
    private String priceCurrencyCode;
    private String productId;
    private String price;
    private int gbValue;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    /**
     * The amount in micros is held in an int.
     */
    @JsonProperty("price_amount_micros")
    public int getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getDescription() {
        return description;
    }

    public String getProductId() {
        return productId;
    }

    @JsonProperty("price_currency_code")
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setGbValue(int gbValue) {
        this.gbValue = gbValue;
    }

    public int getGbValue() {
        return gbValue;
    }

    /**
     * Sorts ascending by gbValue through subtraction. For example, 5 compared with 20 gives -15,
     * so the 5 item comes first, and equal values give 0.
     */
    @Override
    public int compareTo(InAppDescription o) {
        return this.gbValue - o.gbValue;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

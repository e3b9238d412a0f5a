/*
 * Plain holder of purchase fields kept as strings: order, package, product, time, state, payload
 * and token. It also stores a signature and the raw JSON it was built from.
 */
package com.ixrinor.pro.data;

public class PurchaseInfo {

    private String orderId;
    private String packageName;
    private String productId;
    private String purchaseTime;
    private String purchaseState;
    private String developerPayload;
    private String purchaseToken;
    /**
     * Only signature and sourceJson have setters, so these two are the fields other code fills in
     * after the object is created.
     */
    private String signature;
    private String sourceJson;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSourceJson() {
        return sourceJson;
    }

    public void setSourceJson(String sourceJson) {
        this.sourceJson = sourceJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Prints every field except signature, including the raw sourceJson.
     */
    @Override
    public String toString() {
        return "PurchaseInfo{" +
                "orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime='" + purchaseTime + '\'' +
                ", purchaseState='" + purchaseState + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", sourceJson='" + sourceJson + '\'' +
                '}';
    }
}

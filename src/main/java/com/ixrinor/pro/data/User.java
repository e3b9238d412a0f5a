/*
 * Account profile read from JSON: email, cryptocoin balance, locked amount and price per coin,
 * premium and search flags, storage quota, token, and insurance contract details. Three methods
 * change it after loading.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class User extends AbstractGuy {

    private String email;
    private float balance;
    private float balanceFrozen;
    private float exchangePrice;
    private boolean proVersion;
    private boolean useMyVideo;
    private boolean confirmed;
    private int storageTotal;
    private int storageUsed;
    private boolean cycleRecording;
    private String token;
    private String insuranceCompanyAlias;
    private String insuranceContractId;
    private String insuranceContractSurname;

    @JsonProperty("insurance_company_alias")
    public String getInsuranceCompanyAlias() {
        return insuranceCompanyAlias;
    }

    @JsonProperty("insurance_contract_id")
    public String getInsuranceContractId() {
        return insuranceContractId;
    }

    @JsonProperty("insurance_contract_surname")
    public String getInsuranceContractSurname() {
        return insuranceContractSurname;
    }

    @JsonProperty("cycle_recording")
    public boolean getCycleRecording() {
        return cycleRecording;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The balances and the per-coin price are floats, read from the cryptocoins_* keys.
     */
    @JsonProperty("cryptocoins_balance")
    public float getBalance() {
        return balance;
    }

    @JsonProperty("cryptocoins_locked_for_cashout")
    public float getBalanceFrozen() {
        return balanceFrozen;
    }

    @JsonProperty("cryptocoins_cashout_price_per_coin")
    public float getExchangePrice() {
        return exchangePrice;
    }

    @JsonProperty("is_premium")
    public boolean isProVersion() {
        return proVersion;
    }

    @JsonProperty("allow_search_in_my_videos")
    public boolean isUseMyVideo() {
        return useMyVideo;
    }

    /**
     * No explicit JSON name here, so Jackson uses the default bean name confirmed.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    @JsonProperty("storage_total")
    public int getStorageTotal() {
        return storageTotal;
    }

    @JsonProperty("storage_used")
    public int getStorageUsed() {
        return storageUsed;
    }

    public String getToken() {
        return token;
    }

    /**
     * Copies only total and used from a Storage. The cycle-recording flag on this user keeps its
     * old value.
     */
    public void setStorage(Storage storage) {
        this.storageTotal = storage.getStorageTotal();
        this.storageUsed = storage.getStorageUsed();
    }

    /**
     * Can only switch premium on. This class has no way to clear it.
     */
    public void setProVersion() {
        this.proVersion = true;
    }

    public void setBalanceFrozen(float balanceFrozen) {
        this.balanceFrozen = balanceFrozen;
    }
}

/*
 * Auth field errors extended with company, contract_id and surname errors. Each is an ErrorCode
 * that stays null when its key is absent.
 */
package com.ixrinor.pro.data.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateInsureCompanyError extends AuthError {

    private ErrorCode company;
    private ErrorCode contractId;
    private ErrorCode surname;

    @JsonProperty("company")
    public ErrorCode getCompany() {
        return company;
    }

    @JsonProperty("contract_id")
    public ErrorCode getContractId() {
        return contractId;
    }

    @JsonProperty("surname")
    public ErrorCode getSurname() {
        return surname;
    }

}

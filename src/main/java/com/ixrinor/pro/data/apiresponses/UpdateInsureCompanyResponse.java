/*
 * Response returning the insurance company alias, contract id and contract surname, each bound by
 * its getter to a snake_case JSON key, with an error typed as UpdateInsureCompanyError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.UpdateInsureCompanyError;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateInsureCompanyResponse extends ErrorContainer<UpdateInsureCompanyError>{

    /**
     * These fields have no setters. Only the getters' annotations link them to the reply's keys.
     */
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

    @Override
    public Class getErrorClass() {
        return UpdateInsureCompanyError.class;
    }
}

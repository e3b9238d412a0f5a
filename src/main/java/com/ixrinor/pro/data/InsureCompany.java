/*
 * One insurance company with an id, alias and title. It is bound both to the insure_companies
 * table through ORMLite and to JSON.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "insure_companies")
public class InsureCompany {

    /**
     * The id is the table's primary key, so saving a company with an existing id addresses that
     * same row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String alias;
    @DatabaseField
    private String title;

    @JsonProperty
    public int getId() {
        return id;
    }

    @JsonProperty
    public String getAlias() {
        return alias;
    }

    @JsonProperty
    public String getTitle() {
        return title;
    }

    /**
     * Returns only the title, so anything that prints the object shows the company name.
     */
    @Override
    public String toString() {
        return title;
    }
}

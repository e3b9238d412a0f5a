/*
 * Table row that stores a serialised video info as a JSON string in the info_json column.
 */
package com.ixrinor.pro.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "video_infos")
public class VideoInfoDBTable {

    /**
     * ORMLite assigns this id on insert, so the JSON constructor leaves it unset.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = "info_json")
    private String infoJson;

    /**
     * ORMLite needs this empty constructor to build rows.
     */
    public VideoInfoDBTable() {
    }

    public VideoInfoDBTable(String infoJson) {
        this.infoJson = infoJson;
    }

    public String getInfoJson() {
        return infoJson;
    }
}

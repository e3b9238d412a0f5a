/*
 * Video entry stored in the videos table with id as the primary key. Its guid is read from JSON as
 * uuid and its public URL from public_url, and it turns the inherited timestamp into milliseconds.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.TimeZone;

@DatabaseTable(tableName = "videos")
public class Video extends BaseVideo implements Serializable {

    @DatabaseField(id = true)
    private int id;
    /**
     * guid and publicUrl have no DatabaseField, so ORMLite does not store them as columns.
     */
    private String guid;
    private String publicUrl;

    @Override
    public int getId() {
        return id;
    }

    @JsonProperty("uuid")
    @Override
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Seconds times 1000, minus the raw offset of the video's timezone. For example, timestamp
     * 3600 in a zone at +3h gives 3600000 - 10800000 = -7200000. An unknown zone ID falls back to
     * GMT, which means an offset of 0, and the raw offset ignores daylight saving.
     */
    @Override
    public long getTimestampFormatted() {
        return getTimestamp() * 1000 - TimeZone.getTimeZone(getTimezone()).getRawOffset();  // в миллисекундах в зависимости от таймзоны
    }

    @JsonProperty("public_url")
    public String getPublicUrl() {
        return publicUrl;
    }
}

/*
 * Maps a video row in the ORMLite table videos_sd and adds local flags to the fields inherited
 * from BaseVideo: synced, cloud and subtitles switches, rotation, a speed-unit flag and a frontal
 * flag. The no-argument constructor leaves guid null so ORMLite can build the object and then fill
 * it from the row. The filename constructor gives each new video a fresh random UUID.
 */
package com.ixrinor.pro.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@DatabaseTable(tableName = "videos_sd")
public class VideoSD extends BaseVideo implements Serializable{

    /**
     * ORMLite assigns the id on insert, and setId can overwrite it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column default of 0 and the field initializer of false keep database rows and new
     * objects in step.
     */
    @DatabaseField(columnName = "synced", canBeNull = false, defaultValue = "0")
    private boolean synced = false;

    @DatabaseField(columnName = "cloud_enabled", canBeNull = false, defaultValue = "0")
    private boolean cloudEnabled = false;

    @DatabaseField(columnName = "subtitles_enabled", canBeNull = false, defaultValue = "0")
    private boolean subtitlesEnabled = false;

    @DatabaseField
    private String guid;

    @DatabaseField(columnName = "rotation")
    private int rotation;

    /**
     * Stored as 0 or 1: setConvertToMPH maps true to 1 and false to 0, so getConvertToMPH returns
     * an int, not a boolean.
     */
    @DatabaseField(columnName = "convert_to_mph", canBeNull = false, defaultValue = "0")
    private int convertToMPH;

    /**
     * setFrontal stores any int it is given, unlike setConvertToMPH, and isFrontal returns that
     * int.
     */
    @DatabaseField(columnName = "is_frontal", canBeNull = false, defaultValue = "0")
    private int isFrontal;

    public VideoSD(){
        super();
    }

    public VideoSD(String fileName) {
        super(fileName);
        // Each video made from a file name gets a new random guid. Rows loaded through the
        // no-argument constructor take theirs from the guid column.
        this.guid = UUID.randomUUID().toString();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public long getTimestampFormatted() {
        return getTimestamp();
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isCloudEnabled() {
        return cloudEnabled;
    }

    public void setCloudEnabled(boolean cloudEnabled) {
        this.cloudEnabled = cloudEnabled;
    }

    @Override
    public int getId() {
        return id;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public int getConvertToMPH() {
        return convertToMPH;
    }

    public void setConvertToMPH(boolean convertToMPH) {
        this.convertToMPH = convertToMPH ? 1 : 0;
    }

    public int isFrontal() {
        return isFrontal;
    }

    public void setFrontal(int frontal) {
        isFrontal = frontal;
    }

    public boolean isSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    public void setSubtitlesEnabled(boolean subtitlesEnabled) {
        this.subtitlesEnabled = subtitlesEnabled;
    }

    @Override
    public String toString() {
        // The base class text follows the closing brace, labelled baseVideo.
        return "VideoSD{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", synced=" + synced +
                ", cloudEnabled=" + cloudEnabled +
                ", rotation=" + rotation +
                ", convertToMPH=" + convertToMPH +
                ", isFrontal=" + isFrontal +
                ", subtitlesEnabled=" + subtitlesEnabled +
                '}' + "baseVideo: " +  super.toString();
    }
}

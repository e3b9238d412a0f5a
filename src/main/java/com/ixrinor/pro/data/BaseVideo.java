/*
 * Abstract video record persisted with ORMLite and filled from JSON. It holds capture date, time
 * and timezone, place text, duration, group flag, preview image and video path, plus a protection
 * flag and bad-driving marks. Subclasses supply id and guid, and guid alone drives equals and
 * hashCode. Bad-driving marks come in two forms, a persisted string column and a JSON list, and
 * setBadDrivingReports copies a non-empty list into the string. isProcessing and
 * isLockModeChanging have no column, so they come back false when a record is loaded from the
 * database.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class BaseVideo implements Serializable {

    @DatabaseField
    private String date;
    @DatabaseField
    private String time;
    @DatabaseField
    private String timezone;
    @DatabaseField
    private String location;
    @DatabaseField
    private int duration;
    /**
     * Persisted in column is_group; of the shown code, only the constructor sets it, to false.
     */
    @DatabaseField(columnName = "is_group")
    private boolean isGroup;
    @DatabaseField
    private String image;
    @DatabaseField(columnName = "video")
    private String video;
    @DatabaseField
    private boolean hasGeopoints = false;
    @DatabaseField(columnName = "bad_driving_reports")
    private String bad_driving_reports_str;
    @JsonProperty
    private List<String> bad_driving_reports;
    /**
     * Stored in column not_delete, which cannot be null and defaults to 0 (false); JSON sets it
     * from is_protected through setIsProtected.
     */
    @DatabaseField(canBeNull = false, columnName = "not_delete", defaultValue = "0")
    private boolean protect = false;
    /**
     * Has no column and no JSON mapping; only setLockModeChanging changes it.
     */
    private boolean isLockModeChanging;
    /**
     * Has no column; it is filled only from JSON is_processing.
     */
    private boolean isProcessing = false;
    @DatabaseField
    private long timestamp;

    public BaseVideo() {
    }

    public BaseVideo(String video) {
        // Takes one timestamp snapshot so that date, time and timestamp agree; a locally created
        // video uses the device timezone and starts as not a group.
        FileUtils.MyDate date = FileUtils.timestamp();
        this.date = date.date;
        this.time = date.time;
        timezone = TimeZone.getDefault().getID();
        this.video = video;
        isGroup = false;
        this.timestamp = date.fullDate.getTime();
    }

    public abstract int getId();

    public abstract String getGuid();

    public boolean isProcessing() {
        return isProcessing;
    }

    @JsonProperty("is_processing")
    public void setIsProcessing(boolean processing) {
        isProcessing = processing;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public abstract long getTimestampFormatted();

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLocation() {
        return location;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @JsonProperty("has_geopoints")
    public void setHasGeopoints(boolean hasGeopoints) {
        this.hasGeopoints = hasGeopoints;
    }

    @JsonProperty("date")
    public void setDateFromJson(String date) {
        SimpleDateFormat oldSDF = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat newSDF = new SimpleDateFormat("dd.MM.yyyy");

        try {
            // Converts yyyy-MM-dd from JSON to the dd.MM.yyyy form the date getters parse; a bad
            // value leaves the old date and prints the trace.
            this.date = newSDF.format(oldSDF.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean hasGeopoints() {
        return hasGeopoints;
    }

    public Date getDateFromatted() {
        // Parses time then date in the device zone; falls back to the current time on failure.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.US);
        try {
            return sdf.parse(time + " " + date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public long getDateFormattedWithTimeZone() {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        TimeZone tz = TimeZone.getTimeZone(timezone);
        // Shifts the parsed instant by the zone's raw offset, ignoring DST, so the millis read as
        // UTC give the recorded wall time; an unknown id resolves to GMT.
        sdf.setTimeZone(tz);
        try {
            return sdf.parse(time + " " + date).getTime() + tz.getRawOffset();
        } catch (ParseException e) {
            return new Date().getTime();
        }

    }

    public boolean isProtected() {
        return protect;
    }

    @JsonProperty("is_protected")
    public void setIsProtected(boolean prhotected) {
        this.protect = prhotected;
    }

    public boolean isLockModeChanging() {
        return isLockModeChanging;
    }

    public void setLockModeChanging(boolean isLockModeChanging) {
        this.isLockModeChanging = isLockModeChanging;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BaseVideo) {
            // Equality is by guid across all BaseVideo subclasses; non-videos fall back to
            // identity.
            return ((BaseVideo) o).getGuid().equals(getGuid());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return getGuid().hashCode();
    }

    /**
     * Секунды с начала видео для отметок о плохом вождении.
     *
     * @return строка с отметками в секундах
     */
    public String getSecondsFromVideoStart() {
        return bad_driving_reports_str;
    }

    public void setSecondsFromVideoStart(String bad_driving_reports) {
        this.bad_driving_reports_str = bad_driving_reports;
    }

    public boolean hasReportBadDriving() {
        // Either form counts: the persisted string column, or the list, which has no column.
        if (bad_driving_reports_str != null && !bad_driving_reports_str.isEmpty()) {
            return true;
        }
        if (bad_driving_reports != null && !bad_driving_reports.isEmpty()) {
            return true;
        }
        return false;
    }

    public void setBadDrivingReports(List<String> bad_driving_reports) {
        this.bad_driving_reports = bad_driving_reports;
        // Only a non-empty list is copied into the string via Utils.listToString. A null or empty
        // list leaves any earlier string in place, so hasReportBadDriving can still report marks.
        if (bad_driving_reports != null && !bad_driving_reports.isEmpty()) {
            setSecondsFromVideoStart(Utils.listToString(bad_driving_reports));
        }
    }

    @Override
    public String toString() {
        return "BaseVideo{" +
                "date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", timezone='" + timezone + '\'' +
                ", location='" + location + '\'' +
                ", duration=" + duration +
                ", isGroup=" + isGroup +
                ", image='" + image + '\'' +
                ", video='" + video + '\'' +
                ", hasGeopoints=" + hasGeopoints +
                ", bad_driving_reports=" + bad_driving_reports_str +
                ", protect=" + protect +
                ", timestamp=" + timestamp +
                ", isLockModeChanging=" + isLockModeChanging +
                ", isProcessing=" + isProcessing +
                '}';
    }
}

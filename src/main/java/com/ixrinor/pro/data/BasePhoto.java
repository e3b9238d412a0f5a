/*
 * Abstract photo record persisted with ORMLite and filled from JSON. It stores capture date and
 * time as separate strings plus the timezone id, coordinates, orientation and a millisecond
 * timestamp. Subclasses supply id and guid, and guid alone drives equals and hashCode. The two
 * conversion methods expect date as dd.MM.yyyy and time as HH:mm:ss; setDateFromJson produces that
 * date form.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.utils.FileUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class BasePhoto implements Serializable{
    @DatabaseField
    private String date;
    @DatabaseField
    private String time;
    @DatabaseField
    private String timezone;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private int orientation;
    @DatabaseField(columnName = "photo")
    private String photo;
    @DatabaseField
    private boolean hasGeopoints = false;
    @DatabaseField
    private long timestamp;

    public BasePhoto() {
    }

    public BasePhoto(String photo) {
        // Captures now once, so date, time and timestamp all come from the same instant; the
        // timezone is the device default at creation.
        FileUtils.MyDate date = FileUtils.timestamp();
        this.date = date.date;
        this.time = date.time;
        timezone = TimeZone.getDefault().getID();
        this.photo = photo;
        timestamp = date.fullDate.getTime();
    }


    public abstract int getId();

    public abstract String getGuid();



    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public abstract long getTimestampFormatted();

    public String getTimezone() {
        return timezone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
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
            // Server dates arrive as yyyy-MM-dd and are rewritten as dd.MM.yyyy; on a parse
            // failure the previous date is kept and the trace is printed.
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
        // Parses time then date in the device default zone; any parse failure yields the current
        // time instead of an exception.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.US);
        try {
            return sdf.parse(time + " " + date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public long getDateFormattedWithTimeZone() {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        // Parses the wall-clock time in the stored zone, then adds that zone's raw offset (DST
        // excluded), so the result read as UTC shows the recorded wall time. In a +3h zone, 12:00
        // local parses to 09:00 UTC and comes back as 12:00 UTC. An unknown zone id resolves to
        // GMT.
        TimeZone tz = TimeZone.getTimeZone(timezone);
        sdf.setTimeZone(tz);
        try {
            return sdf.parse(time + " " + date).getTime() + tz.getRawOffset();
        } catch (ParseException e) {
            return new Date().getTime();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BasePhoto) {
            // Any two BasePhoto subclasses with the same guid are equal; other objects fall back
            // to identity.
            return ((BasePhoto) o).getGuid().equals(getGuid());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return getGuid().hashCode();
    }

    @Override
    public String toString() {
        return "BasePhoto{" +
                "date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", timezone='" + timezone + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", photo='" + photo + '\'' +
                ", orientation='" + orientation +
                ", hasGeopoints=" + hasGeopoints +
                ", timestamp=" + timestamp +
                '}';
    }
}

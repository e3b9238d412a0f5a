/*
 * Saved map target stored in table favorite_targets, adding a tag, address text and an icon number
 * to the coordinates handled by LatLngWrapper.
 */
package com.ixrinor.pro.data;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "favorite_targets")
public class FavoriteTarget extends LatLngWrapper {
    @DatabaseField(columnName = "tag")
    private String tag;
    @DatabaseField(columnName = "address")
    private String address;
    @DatabaseField(columnName = "icon")
    private int icon;

    public FavoriteTarget() {
        // Passes -1L to the superclass, the same value isNewObject compares getId() against.
        super(-1L);
    }

    public FavoriteTarget(LatLng location, String tag, String address) {
        super(location);
        this.tag = tag;
        this.address = address;
    }

    public String getTag() {
        return tag;
    }

    public String getAddress() {
        return address;
    }

    public int getIcon() {
        return icon;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Changes the coordinates in place through the superclass setters, leaving tag, address and
     * icon untouched.
     */
    public void updateLatLng(double lat, double lng) {
        setLatitude(lat);
        setLongitude(lng);
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isNewObject() {
        return getId() == -1L;
    }
}

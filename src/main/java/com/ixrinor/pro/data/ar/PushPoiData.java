/*
 * Point-of-interest payload from a push message. Jackson reads and writes it through its fields
 * under short JSON keys, and the class is also Serializable. getProperties turns it into AR dialog
 * properties, using the current user id and a localized message.
 */
package com.ixrinor.pro.data.ar;

import android.content.Context;

import com.ixrinor.pro.R;
import com.ixrinor.pro.layers.ARDialogProperties;
import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.Badge;
import com.ixrinor.pro.preferences.Prefs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Only fields are auto-detected, so the getters below are not treated as JSON properties.
 * Deserialization goes through the no-arg constructor plus direct field access.
 */
@JsonAutoDetect(creatorVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PushPoiData implements Serializable {

    @JsonProperty("s_n")
    private String mSenderNickName;

    @JsonProperty("e_l_n")
    private String mEndLocationsName;

    @JsonProperty("lat")
    private double mLat;

    @JsonProperty("lng")
    private double mLon;

    @JsonProperty("b_d")
    private String mBadgeData;

    @JsonProperty("b_t")
    private String mBadgeType;

    /**
     * Jackson needs this constructor; it fills the fields after construction.
     */
    public PushPoiData() {
    }

    public PushPoiData(String senderNickName, String endLocationName, double lat, double lon, String badgeData, String badgeType) {
        mSenderNickName = senderNickName;
        mEndLocationsName = endLocationName;
        mLat = lat;
        mLon = lon;
        mBadgeData = badgeData;
        mBadgeType = badgeType;
    }

    public String getSenderNickName() {
        return mSenderNickName;
    }

    public String getEndLocationsName() {
        return mEndLocationsName;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public String getBadgeData() {
        return mBadgeData;
    }

    public String getBadgeType() {
        return mBadgeType;
    }

    /**
     * mBadgeType must exactly match a Badge.BadgeType constant name. Enum.valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null. The sender
     * nickname fills the placeholder in the user_send_you_route string.
     */
    public ARDialogProperties getProperties(Context context) {
        return new ARDialogProperties(ARObject.Type.POI,
                String.valueOf((Prefs.getUserId(context))),
                mEndLocationsName,
                new Badge(Badge.BadgeType.valueOf(mBadgeType), mBadgeData),
                mLat, mLon,
                context.getString(R.string.user_send_you_route, mSenderNickName));
    }

}

package com.ixrinor.pro.data.ar;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user near me, as the neighbours reply lists it. The id is the user id as a string.
 */
public class Neighbour {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("lat")
    private double mLatitude;

    @JsonProperty("lng")
    private double mLongitude;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("badge")
    private String mBadge;

    @JsonProperty("message")
    private String mUserMessage;

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }

    public String getBadge() {
        return mBadge;
    }

    public String getUserMessage() {
        return mUserMessage;
    }
}

/*
 * JSON-mapped map marker that turns its fields into a single ARObject, built lazily and then
 * cached. The owning layer's title must be set through setLayerTitle before the first getARObject
 * call, because the title is baked into the cached object.
 */
package com.ixrinor.pro.data.ar;

import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.Badge;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.osmand.util.MapUtils;

public class LayerMarker extends AbstractARObjectProvider {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("lat")
    private double mLat;

    @JsonProperty("lng")
    private double mLng;

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("map_layer_id")
    private int mLayerId;

    @JsonProperty("map_badge_id")
    private int mBadgeId;

    @JsonProperty("badge_name")
    private String mBadgeName;

    @JsonProperty("badge_small")
    private String mBadgeSmall;

    @JsonProperty("badge_big")
    private String mBadgeBig;

    @JsonProperty("group")
    private String mGroup;

    /**
     * Built on the first getARObject call and reused afterwards, so later changes to the title or
     * the fields do not reach it.
     */
    private ARObject mARObject;

    private String mLayerTitle;

    public String getId() {
        return mId;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public int getLayerId() {
        return mLayerId;
    }

    public int getBadgeId() {
        return mBadgeId;
    }

    public String getBadgeName() {
        return mBadgeName;
    }

    public String getBadgeSmall() {
        return mBadgeSmall;
    }

    public String getBadgeBig() {
        return mBadgeBig;
    }

    /**
     * Wraps the raw title in double quotes, so Pump becomes "Pump".
     */
    public String getTitle() {
        return "\"".concat(mTitle).concat("\"");
    }

    @Override
    public ARObject getARObject() {
        if (mARObject == null) {
            // The marker image is the big badge, given as a URL.
            mARObject = ARObject.createMarker(ARObject.Type.POI, new MapUtils.Point(mLat, mLng), new Badge(Badge.BadgeType.URL, mBadgeBig));
            mARObject.setId(mId);
            mARObject.setLayerId(mLayerId);
            // With layer title Fuel and raw title Pump this gives Fuel "Pump". Without a layer
            // title, only the quoted title is used.
            mARObject.setTitle(mLayerTitle != null ? mLayerTitle.concat(" ").concat(getTitle()) : getTitle());
            mARObject.setRawTitle(mTitle);
            // The color pair comes from the group key and falls back to the default pair.
            mARObject.setColorInfo(ColorHelper.getColorBasedOnGroup(mGroup));
        }
        return mARObject;
    }

    public void setLayerTitle(String title) {
        mLayerTitle = title;
    }

    public String getLayerTitle() {
        return mLayerTitle;
    }
}

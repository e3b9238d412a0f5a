/*
 * Models one marker in the AR layer: its type, position, badge, titles, icon, optional message and
 * route templates, plus the screen bounds used for hit-testing. Factory methods build markers, and
 * callers fill in id, title, angle, distance, radius and layer through setters. Visibility
 * combines a hidden zone around the destination for POIs with an optional range limit.
 * getProperties copies the marker's data into an ARDialogProperties.
 */
package com.ixrinor.pro.layers;

import android.graphics.RectF;
import android.text.TextUtils;

import com.ixrinor.pro.data.ar.AbstractARObjectProvider;
import com.ixrinor.pro.data.ar.ColorInfo;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.utils.FavoriteIconsHelper;

import java.io.Serializable;

import net.osmand.util.MapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ARObject extends AbstractARObjectProvider {

    public static final int MIN_DISTANCE_TO_DESTINATION = 100; // m
    private Type mType;
    private final Badge mBadge;
    private MapUtils.Point point;
    private float mAngle;
    private Integer favIcon;
    private String userId;
    private String mTitle;
    private String mRawTitle;
    private final String mMessage;
    private TemplateInfo mTemplateInfo;

    /**
     * Starts empty, so isClicked returns false until setCurrentRect is called.
     */
    private RectF mCurrentRect = new RectF();
    /**
     * -1 means no range limit; any other value is in meters.
     */
    private float visibleRadius = -1f;
    private ColorInfo mTitleBackground = ColorInfo.DEFAULT;
    private int mLayerId;

    private ARObject(Type type, MapUtils.Point point, Badge badge, String message) {
        mType = type;
        this.point = point;
        mBadge = badge;
        mMessage = message;
    }

    public static ARObject createMarker(Type type, MapUtils.Point point, Badge badge) {
        return new ARObject(type, point, badge, null);
    }
    public static ARObject createMarker(Type type, MapUtils.Point point, Badge badge, String message) {
        return new ARObject(type, point, badge, message);
    }

    /**
     * The point's x is read as latitude and its y as longitude.
     */
    public double getLat() {
        return point.getX();
    }

    public double getLng() {
        return point.getY();
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public Type getType() {
        return mType;
    }

    public MapUtils.Point getPoint() {
        return point;
    }

    public String getId() {
        return userId;
    }

    public void setId(String id) {
        this.userId = id;
    }

    public Badge getBadge() {
        return mBadge;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public boolean isVisibleInDistance(@Nullable Point to) {
        // POIs lying close to the given destination are hidden
        if (to != null && mType == Type.POI) {
            // Meters between the destination and this POI: one 80 m away is hidden, while one 120
            // m away goes on to the range check.
            double distance = MapUtils.getDistance(to.getLat(), to.getLon(), getLat(), getLng());

            if (distance < MIN_DISTANCE_TO_DESTINATION) {
                return false;
            }
        }

        // The local from the block above is out of scope here, so this compares the distance
        // stored through setDistance. With a radius of 2000 m, 1500 m is visible and 2500 m is
        // not. An unset radius or a distance of -1 always passes.
        return visibleRadius == -1f || distance == -1f || distance <= visibleRadius;
    }

    public void setVisibleRadius(float visibleRadius) {
        // Takes kilometers and stores meters, e.g. 2 becomes 2000.
        this.visibleRadius = visibleRadius * 1000;
    }

    public void setCurrentRect(RectF currentRect) {
        // Copies the values, so the caller may reuse its RectF.
        this.mCurrentRect.set(currentRect);
    }

    public boolean isClicked(float x, float y) {
        return mCurrentRect.contains(x, y);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Integer getFavIcon() {
        if (favIcon != null) {
            // Maps the stored icon value to a marker resource id; a null icon is returned as null.
            return FavoriteIconsHelper.getMarkerResId(favIcon);
        }
        return favIcon;
    }

    public void setFavIcon(Integer favIcon) {
        this.favIcon = favIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public ARDialogProperties getProperties() {
        // Uses the template constructor, so the dialog gets no subtitle; the message has no
        // constructor slot and is set next.
        ARDialogProperties properties = new ARDialogProperties(getType(), getId(), getTitle(), getBadge(),
                getLat(), getLng(), mTemplateInfo);
        properties.setMessage(mMessage);
        return properties;
    }

    public void setLayerId(int layerId) {
        this.mLayerId = layerId;
    }

    public int getLayerId() {
        return mLayerId;
    }

    public boolean needToDrawTitle() {
        // Passing null skips the destination check, leaving only the range check; getRawTitle
        // falls back to mTitle.
        return getRawTitle() != null && isVisibleInDistance(null);
    }

    public void setColorInfo(ColorInfo colorInfo) {
        this.mTitleBackground = colorInfo;
    }

    public ColorInfo getTitleBackground() {
        return mTitleBackground;
    }

    public String getRawTitle() {
        return mRawTitle != null ? mRawTitle : mTitle;
    }

    public void setRawTitle(String rawTitle) {
        this.mRawTitle = rawTitle;
    }

    /**
     * Creates the template info on the first call and updates it in place after that. The raw
     * title is copied at call time, so later title changes reach it only when this method is
     * called again.
     */
    public void updateTemplates(@NotNull String routeToTemplate, @NotNull String routeViaTemplate) {
        if (mTemplateInfo == null) {
            mTemplateInfo = new TemplateInfo(routeToTemplate, routeViaTemplate, getRawTitle());
        } else {
            mTemplateInfo.setRouteToTemplate(routeToTemplate);
            mTemplateInfo.setRouteViaTemplate(routeViaTemplate);
            mTemplateInfo.setRawTitle(getRawTitle());
        }
    }

    public boolean needToDrawUserMessage() {
        // Requires a non-empty message and a badge whose data equals "car_sos".
        return !TextUtils.isEmpty(mMessage) && mBadge != null && "car_sos".equals(mBadge.getData());
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public ARObject getARObject() {
        return this;
    }

    public enum Type implements Serializable {
        DESTINATION, FRIEND, POI, SPEED_CAM
    }
}

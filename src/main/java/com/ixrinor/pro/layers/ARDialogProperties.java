/*
 * Holds a serializable snapshot of an AR object's type, id, title, badge, position and optional
 * subtitle, template info or message, for passing to a dialog. The constructors chain, each adding
 * fields to the one before it. Type, id and badge are fixed once built, while the message can only
 * be set afterwards through setMessage.
 */
package com.ixrinor.pro.layers;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class ARDialogProperties implements Serializable {

    private final ARObject.Type mType;
    private final String mId;
    private final Badge mBadge;
    /**
     * Stays 0.0, together with mLon, when the four-argument constructor is used.
     */
    private double mLat;
    private double mLon;
    private String mTitle;
    private String mSubtitle;
    /**
     * Only the template constructor sets this, and that constructor sets no subtitle, so
     * construction fills at most one of mSubtitle and mTemplateInfo.
     */
    private TemplateInfo mTemplateInfo;
    private String mMessage;

    public ARDialogProperties(ARObject.Type type, String id, String title, Badge badge) {
        mType = type;
        mId = id;
        mTitle = title;
        mBadge = badge;
    }

    public ARDialogProperties(ARObject.Type type, String id, String title, Badge badge, double lat, double lon) {
        this(type, id, title, badge);
        this.mLat = lat;
        this.mLon = lon;
    }

    public ARDialogProperties(ARObject.Type type, String id, String title, Badge badge, double lat, double lon, String subtitle) {
        this(type, id, title, badge, lat, lon);
        this.mSubtitle = subtitle;
    }

    public ARDialogProperties(ARObject.Type type, String id, String title, Badge badge, double lat, double lon, TemplateInfo templateInfo) {
        this(type, id, title, badge, lat, lon);
        this.mTemplateInfo = templateInfo;
    }

    public ARObject.Type getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Badge getBadge() {
        return mBadge;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    @Nullable
    public TemplateInfo getTemplateInfo() {
        return mTemplateInfo;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * No constructor takes the message, so callers set it after building the object.
     */
    public void setMessage(String message) {
        mMessage = message;
    }
}

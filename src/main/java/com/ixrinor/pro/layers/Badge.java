/*
 * A badge is a type (LOCAL or URL) plus an optional string. The nested factory builds LOCAL badges
 * carrying fixed names. The one-argument constructor leaves the data null, and only code in this
 * package can change it after creation. Badge does not override equals or hashCode, so two badges
 * from the same factory method compare as different objects.
 */
package com.ixrinor.pro.layers;

import java.io.Serializable;

public class Badge implements Serializable {
    private final BadgeType mBadgeType;
    private String data;


    public Badge(BadgeType type) {
        mBadgeType = type;
        data = null;
    }

    public Badge(BadgeType type, String value) {
        data = value;
        mBadgeType = type;
    }

    public enum BadgeType implements Serializable {
        LOCAL,
        URL
    }

    public BadgeType getBadgeType() {
        return mBadgeType;
    }

    public String getData() {
        return data;
    }

    void setData(String value) {
        data = value;
    }

    public static class CommonBadgesCreator {

        /**
         * Each call returns a new instance rather than a shared one.
         */
        public static Badge createDestinationBadge() {
            return new Badge(BadgeType.LOCAL, "route_destination");
        }

        public static Badge createFavoritDestinationBadge() {
            return new Badge(BadgeType.LOCAL, "route_favorit_destination");
        }

        public static Badge getSpeedCamBadge() {
            return new Badge(BadgeType.LOCAL, "sign_speedcam");
        }

        public static Badge createDefaultCORBadge() {
            return new Badge(BadgeType.LOCAL, "car_camonroad");
        }
    }
}

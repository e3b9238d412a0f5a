/*
 * A speed-camera row from the "markers" table, which creates its map marker on first use. It
 * decides when to raise a speed alert while the user approaches at 100, 300 and 500 m. The last
 * threshold alerted for each camera id is kept in a static map shared by all instances, so
 * repeated loads of the same camera do not repeat an alert.
 */
package com.ixrinor.pro.layers;

import android.support.v4.util.LongSparseArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.osmand.util.MapUtils;

@DatabaseTable(tableName = "markers")
public class SpeedCamModel implements IARObjectProvider {

    @DatabaseField
    double lat;
    @DatabaseField
    double lng;
    @DatabaseField
    int direction;
    @DatabaseField
    float speed;
    @DatabaseField
    long id;

    public long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getDirection() {
        return direction;
    }

    public float getSpeed() {
        return speed;
    }

    private ARObject mARObject;

    @Override
    public ARObject getARObject() {
        if (mARObject == null) {
            // Built once and reused, so the distance and angle set on it later stay with this
            // model.
            mARObject = ARObject.createMarker(ARObject.Type.SPEED_CAM, new MapUtils.Point(lat, lng), Badge.CommonBadgesCreator.getSpeedCamBadge());
        }
        return mARObject;
    }

    public float getDistanceToARObject() {
        return getARObject().getDistance();
    }


    private static final Float[] LIMITS = new Float[]{100f, 300f, 500f};
    /**
     * Keyed by camera id and shared by every instance, so it persists across the new model objects
     * that each DB load creates.
     */
    private static LongSparseArray<Float> lastNotifiedDistances = new LongSparseArray<>();

    /**
     * Alerts once per threshold crossed inward. At a 60 limit and 85 km/h, with 450 m left and no
     * entry, 500 is stored and true returned. At 250 m, 300 is stored and true returned. At 280 m
     * after that, no threshold passes.
     */
    public boolean isNeedToAlert(float speed) {
        if (!isSpeedExceed(speed)) {
            return false;
        }

        float distanceToSpeedCam = getDistanceToARObject();
        Float lastNotifiedDistance = lastNotifiedDistances.get(id);
        float lastMarkerDistance = lastNotifiedDistance != null ? lastNotifiedDistance : Float.MAX_VALUE;
        for (float limit : LIMITS) {
            if (check(distanceToSpeedCam, limit, lastMarkerDistance)) {
                return true;
            }
        }

        return false;
    }

    private boolean check(float currentDistance, float limit, float lastNotifiedDistance) {
        if (currentDistance < limit && lastNotifiedDistance > limit) {
            lastNotifiedDistances.put(id, limit);
            return true;
        }
        return false;
    }

    private boolean isSpeedExceed(float speed) {
        // A limit of 0 counts as exceeded at any speed; otherwise the road speed must beat the
        // limit by more than 20, e.g. 81 at a limit of 60.
        return this.speed == 0 || speed > this.speed + 20;
    }

    public void removeFromCache() {
        lastNotifiedDistances.remove(id);
    }

}

/*
 * Describes one layer of AR markers. It is read from JSON, stored as a row of the layers table,
 * and also holds runtime state that has no database column: the markers now shown, an anchor
 * location and an optional custom processor. Location updates reach it in two ways.
 * processUpdatingLocationUpdate judges from the distance travelled whether the markers are
 * obsolete, and updateMarkers installs a fresh set and clears that flag.
 * proccesRegularLocationsUpdate hands each fix to the optional processor.
 * getSpeedCamsPredefinedLayer builds the built-in speed camera layer.
 */
package com.ixrinor.pro.layers;

import android.location.Location;

import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Представляет собой дополнительный слой ARобъектов (например мобильные камеры)
 */

@DatabaseTable(tableName = "layers")
public class LayerModel {

    /**
     * Alias of the built-in speed camera layer; the factory below sets it and
     * LayersDAO.getSpeedCamLayer queries by it.
     */
    public static final String SPEED_CAMS_LAYER_ALIAS = "speed_cams";

    @JsonProperty("id")
    @DatabaseField(columnName = "id", id = true)
    int id;
    @JsonProperty("alias")
    @DatabaseField(columnName = "alias")
    String alias;
    @JsonProperty("is_switchable")
    @DatabaseField(columnName = "is_switchable")
    boolean isSwichable;
    @JsonProperty("markers_in_file")
    @DatabaseField(columnName = "markers_in_file")
    boolean isMarkersInFile;

    @JsonProperty("updated")
    @DatabaseField(columnName = "updated")
    long updated;

    @JsonProperty("radius")
    @DatabaseField(columnName = "radius")
    float radius;

    /**
     * For example, the value 3 used by the speed camera layer means the anchor must be more than
     * 3000 m away before the markers count as obsolete.
     */
    @JsonProperty("update_distance")
    @DatabaseField(columnName = "update_distance")
    float updateDistance; //в методе будет переведено из км в м!

    /**
     * Has no database column, so it starts false on a loaded layer and only the location and
     * marker methods below change it.
     */
    private boolean mIsMarkersAreObsolete; //флаг того, что пора обновить слой

    @JsonProperty("title")
    @DatabaseField(columnName = "title")
    String title;

    @JsonProperty("badge_small")
    @DatabaseField(columnName = "badge_small")
    String badgeSmall;

    @JsonProperty("badge_big")
    @DatabaseField(columnName = "badge_big")
    String badgeBig;

    /**
     * Has no JSON property, so layers parsed from a response arrive unselected;
     * LayersDAO.updateLayers restores the selection by alias when it replaces the table.
     */
    @DatabaseField(columnName = "is_selected")
    boolean isSelected;

    @JsonProperty("icon")
    @DatabaseField(columnName = "icon")
    String icon;

    @JsonProperty("text_go_to")
    @DatabaseField(columnName = "text_go_to")
    private String goToTemplate;

    @JsonProperty("text_go_through")
    @DatabaseField(columnName = "text_go_through")
    private String goViaTemplate;

    /**
     * Copy-on-write, so a processor iterating it sees a snapshot while updateMarkers clears and
     * refills it; getMarkers returns this same list, not a copy.
     */
    private List<IARObjectProvider> mMarkers = new CopyOnWriteArrayList<>(); //стисок активных в данный момент марекров
    private Location mInitialLocation; //точка, от которой вычисляется расстояние для следующего update слоя

    /**
     * Optional; while it is null, proccesRegularLocationsUpdate does nothing.
     */
    private ICustomLocationProcessor mICustomLocationProcessor;

    /**
     * The id stays 0, radius 5 is returned unchanged by getRadius, and updateDistance 3 becomes
     * 3000 m; the templates stay null, so updateMarkers skips the template step for this layer.
     */
    public static LayerModel getSpeedCamsPredefinedLayer() {
        LayerModel layerModel = new LayerModel();
        layerModel.alias        = SPEED_CAMS_LAYER_ALIAS;
        layerModel.isMarkersInFile = true;
        layerModel.updateDistance  = 3;
        layerModel.radius          = 5;
        layerModel.title            = "Камеры фиксации скорости";
        layerModel.isSelected       = true;
        return layerModel;
    }

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isSwichable() {
        return isSwichable;
    }

    public boolean isMarkersInFile() {
        return isMarkersInFile;
    }

    /**
     * For example, 3 becomes 3000.
     */
    public float getUpdateDistanceInMeters() {
        return updateDistance * 1000;
    }

    /**
     * Scales the stored value by 1000, so 1700 gives 1700000.
     */
    public long getUpdatedMillis() {
        return updated * 1000;
    }

    public String getTitle() {
        return title;
    }

    public String getBadgeSmall() {
        return badgeSmall;
    }

    public String getBadgeBig() {
        return badgeBig;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * The first fix only becomes the anchor and marks the markers obsolete so a first load
     * happens. After that, the flag is recomputed on every call, and the anchor moves only when
     * the threshold is exceeded. With 3000 m, a fix 2500 m from the anchor leaves the flag false;
     * one 3100 m away sets it true and becomes the new anchor.
     */
    public void processUpdatingLocationUpdate(@NotNull Location locationUpdate) {
        if (mInitialLocation == null) {
            mInitialLocation = locationUpdate;
            mIsMarkersAreObsolete = true;
            return;
        }

        float distanceFromInitial = mInitialLocation.distanceTo(locationUpdate);
        mIsMarkersAreObsolete = distanceFromInitial > getUpdateDistanceInMeters();

        if (mIsMarkersAreObsolete) {
            mInitialLocation = locationUpdate;
        }

        Utils.log(title + " distance is " + distanceFromInitial + " out of " + getUpdateDistanceInMeters(), this);
    }

    /**
     * Passes the live marker list rather than a copy, so the processor works on the layer's own
     * markers.
     */
    public void proccesRegularLocationsUpdate(@NotNull Location locationUpdate) {
        if (mICustomLocationProcessor  != null) {
            mICustomLocationProcessor.processMarkers(locationUpdate, mMarkers);
        }
    }

    public boolean isMarkersAreObsolete() {
        return mIsMarkersAreObsolete;
    }

    public Location getInitialLocation() {
        return mInitialLocation;
    }

    /**
     * Each new marker gets this layer's go-to and go-via templates, but only when both are
     * non-null. The markers are then installed, badges are filled, and the obsolete flag is
     * cleared so the layer waits for the next distance trigger.
     */
    public void updateMarkers(@NotNull List<? extends IARObjectProvider> newMarkers) {
        mMarkers.clear();

        ARObject arObject;
        for (IARObjectProvider provider : newMarkers) {
            arObject = provider.getARObject();

            if (goToTemplate != null && goViaTemplate != null) {
                arObject.updateTemplates(goToTemplate, goViaTemplate);
            }
        }

        mMarkers.addAll(newMarkers);
        updateMarkersBadges();
        mIsMarkersAreObsolete = false;
    }

    /**
     * Only URL badges that have no data are touched; they get this layer's big badge. Other badge
     * types and URL badges that already have data stay as they are.
     */
    private void updateMarkersBadges() {
        for (IARObjectProvider marker : mMarkers) {
            Badge badge = marker.getARObject().getBadge();
            if (badge.getBadgeType() == Badge.BadgeType.URL && badge.getData() == null) {
                badge.setData(badgeBig);
            }
        }
    }

    public List<IARObjectProvider> getMarkers() {
        return mMarkers;
    }

    public void clearMarkers() {
        mMarkers.clear();
    }

    public void setCustomLocationProcessor(ICustomLocationProcessor iCustomLocationProcessor) {
        this.mICustomLocationProcessor = iCustomLocationProcessor;
    }

    public String getGoToTemplate() {
        return goToTemplate;
    }

    public String getGoViaTemplate() {
        return goViaTemplate;
    }
}

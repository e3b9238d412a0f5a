/*
 * Keeps the list of map layers and fills each selected layer with markers on every location
 * update. Layer markers come from the server API, and the speed-camera layer comes from a local
 * database. Distances and angles to every marker are then recomputed from the new position. Both
 * DAOs are set up on a background thread, which ends by reloading the layers and calling the init
 * notifier. Until then the layer list is empty and every update does nothing. A custom location
 * processor on the speed-camera layer posts speed-camera notifications on the event bus.
 */
package com.ixrinor.pro.layers;

import android.content.Context;
import android.location.Location;
import android.util.SparseArray;

import com.androidquery.AQuery;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.ar.LayerMarker;
import com.ixrinor.pro.data.ar.LayersMarkersResponse;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.utils.IRouteInformer;
import com.ixrinor.pro.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.osmand.util.MapUtils;

import org.jetbrains.annotations.NotNull;

public class MarkersLoader {

    private final Context mContext;
    private final IRouteInformer mRouteInformer;
    private final IInitNotifier mIInitNotifier;
    private final AngleCalculator mAngleCalculator;
    /**
     * Copy-on-write so callers of getLayers can iterate while reloadLayers replaces the contents
     * from the init thread; between clear and addAll a reader sees an empty list.
     */
    private List<LayerModel> mLayers = new CopyOnWriteArrayList<>();
    private final AQuery mAquery;
    private final Api mApi;
    /**
     * Both DAOs stay null until the init thread assigns them, or stay null for good if their
     * helper is missing; each use is null-checked.
     */
    private LayersDAO mLayersDAO;
    private static final String SPEED_CAMS_ALIAS = "speed_cams";
    private SpeedCamsDAO speedCamsDAO;

    public MarkersLoader(final Context context, IRouteInformer informer, IInitNotifier initNotifier, AngleCalculator angleCalculator) {
        mContext = context;
        mRouteInformer = informer;
        mIInitNotifier = initNotifier;
        mAngleCalculator = angleCalculator;
        speedCamsDAO = null;
        mAquery = new AQuery(context);
        mApi = new Api(mAquery);
        // Cleared so the API calls below can use the response they return directly, as
        // updateARLayers does.
        mApi.async = false;
        mLayersDAO = null;
        // Runs last, after every field is assigned, because the started thread reads mContext and
        // mIInitNotifier.
        initDAOs();
    }

    private void initDAOs() {
        // DB helpers are opened off the caller's thread; onMarkersLoaderInitialized is therefore
        // called on this background thread, not on the one that built the loader.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.log("DAOS init started", MarkersLoader.this);
                speedCamsDAO = DBLayersManager.getSpeedCamsDBHelper(mContext) != null ? DBLayersManager.getSpeedCamsDBHelper(mContext).getSpeedCamsDAO() : null;
                mLayersDAO = DBHelperFactory.GetHelper(mContext) != null ? DBHelperFactory.GetHelper(mContext).getLayersDAO() : null;
                // Called here, after both DAOs are assigned; the one in the constructor's thread
                // context would find mLayersDAO still null.
                reloadLayers();
                Utils.log("DAOS init finished", MarkersLoader.this);
                if (mIInitNotifier != null) {
                    mIInitNotifier.onMarkersLoaderInitialized();
                }
            }
        }).start();
    }

    /**
     * Replaces all layer models with fresh ones from the DAO, so speed-camera notifications must
     * be set up again on the new speed-camera model, which the last line does.
     */
    public void reloadLayers() {
        mLayers.clear();
        if (mLayersDAO != null) {
            mLayers.addAll(mLayersDAO.getAllLayers());
        }
        enableSpeedCamsNotifications();
    }

    //speed cams
    private void enableSpeedCamsNotifications() {
        // The processor is attached only if the layer is selected at reload time; selecting it
        // later takes another reloadLayers call.
        final LayerModel speedCamsLayer = findSpeedCamsLayer(mLayers);
        if (speedCamsLayer != null && speedCamsLayer.isSelected()) {
            speedCamsLayer.setCustomLocationProcessor(new ICustomLocationProcessor() {
                private void clearSpeedNotification() {
                    MyApplication.postEventBus(new Events.ShowSpeedCamNotification(false, 0, 0));
                }

                private void notifyListeners(float camSpeed, float roadSpeed) {
                    MyApplication.postEventBus(new Events.ShowSpeedCamNotification(true, camSpeed, roadSpeed));
                }

                @Override
                public void processMarkers(@NotNull Location location, @NotNull List<IARObjectProvider> listObjects) {
                    if (location.hasSpeed() && !listObjects.isEmpty()) {
                        // Location speed is in metres per second; 25 m/s times 3.6 gives 90 km/h,
                        // the unit compared with the camera limit.
                        float roadSpeedKmhPerHour = location.getSpeed() * 3.6f;

                        //Select the closest speed cam
                        IARObjectProvider closestSpeedCam = null;
                        // Only SpeedCamModel entries are ever picked, while the distance test
                        // compares with the current pick, so other marker types in the list are
                        // passed over.
                        for (IARObjectProvider obj : listObjects) {
                            if (closestSpeedCam == null || obj.getARObject().getDistance() < closestSpeedCam.getARObject().getDistance()) {
                                if (obj instanceof SpeedCamModel) {
                                    closestSpeedCam = obj;
                                }
                            }
                        }

                        if (closestSpeedCam == null) {
                            clearSpeedNotification();
                            return;
                        }

                        final float userDirection = MapUtils.unifyAngle(mAngleCalculator.getAngle());
                        float cameraDirection = MapUtils.unifyAngle(closestSpeedCam.getARObject().getAngle());
                        // Plain difference of the two normalised angles; Utils.isAngleVisible
                        // decides whether it counts as in view.
                        float unifiedDiff = userDirection - cameraDirection;

                        final SpeedCamModel model = (SpeedCamModel) closestSpeedCam;

                        if (!Utils.isAngleVisible(unifiedDiff)) {
                            Utils.log("Ignoring speedcam which out of view angle", this);
                            // Clearing this camera's stored alert distance lets it alert again
                            // from the outer threshold once it comes back into view.
                            model.removeFromCache();
                            return;
                        }

                        // When no alert is due, nothing is posted here, neither a show nor a clear
                        // event.
                        if (model.isNeedToAlert(roadSpeedKmhPerHour)) {
                            notifyListeners(model.getSpeed(), roadSpeedKmhPerHour);
                        }
                    } else {
                        clearSpeedNotification();
                    }
                }
            });
        }
    }
    //speed cams -- end

    public List<LayerModel> getLayers() {
        return mLayers;
    }

    /**
     * Builds a new flat list on each call, holding every layer's markers in layer order.
     */
    public ArrayList<IARObjectProvider> getAllAvailableMarkers() {
        ArrayList<IARObjectProvider> list = new ArrayList<>();

        for (LayerModel layer : mLayers) {
            list.addAll(layer.getMarkers());
        }

        return list;
    }

    /**
     * Order matters: network layers, then the speed-camera layer, then the distance and angle
     * pass, so markers loaded in this call get values for this location.
     */
    private void updateObsoleteLayers(@NotNull Location location) {
        updateARLayers(location);
        updateSpeedCamsLayer(location);
        calculateLayersInfo(location);
    }

    /**
     * Only selected, obsolete layers whose markers are not in a file are requested, all in one
     * call centred on the current position.
     */
    private void updateARLayers(@NotNull Location location) {
        List<LayerRequestParams> obsoleteLayersRequestParams = getNetworkObsoleteLayersRequestParams(mLayers);

        if (obsoleteLayersRequestParams.isEmpty()) {
            return;
        }

        LayersMarkersResponse loadResponse = mApi.loadLayersMarkersInRadius(obsoleteLayersRequestParams, location.getLatitude(), location.getLongitude());

        if (loadResponse.getError() != null) {
            Utils.log("AR markers loading error", this);
            return;
        }

        // Keyed by layer id; a layer missing from the response keeps its old markers.
        SparseArray<List<LayerMarker>> markers = loadResponse.getMarkers();
        if (markers == null) {
            return;
        }
        for (LayerModel layer : mLayers) {
            List<LayerMarker> layerMarkers = markers.get(layer.getId());
            if (layerMarkers != null) {
                layer.updateMarkers(layerMarkers);
            }
        }
    }

    public void clearAllMarkers() {
        for (LayerModel layer : mLayers) {
            layer.clearMarkers();
        }
    }

    /**
     * Unselected means the speed-camera markers are dropped; selected and obsolete means they are
     * reloaded from the DB within the layer's radius; selected and still fresh means nothing
     * changes.
     */
    private void updateSpeedCamsLayer(@NotNull Location location) {
        LayerModel speedCamsLayer = findSpeedCamsLayer(mLayers);

        if (speedCamsDAO == null || speedCamsLayer == null)
            return;

        if (speedCamsLayer.isSelected()) {
            if (speedCamsLayer.isMarkersAreObsolete()) {
                Utils.log("Loading speedcams from DB", this);
                float layerRadius = speedCamsLayer.getRadius();
                List<SpeedCamModel> foundCams = speedCamsDAO.getCamsInRadius(location.getLatitude(), location.getLongitude(), layerRadius);
                speedCamsLayer.updateMarkers(foundCams);
            } else {
                Utils.log("There's no need to update speedcams right now", this);
            }
        } else {
            speedCamsLayer.clearMarkers();
        }
    }

    private void calculateLayersInfo(Location location) {
        for (LayerModel layer : mLayers) {
            Utils.calculateDistancesToMarkers(location, layer.getMarkers(), mRouteInformer);
            Utils.calculateAnglesToMarkers(location, layer.getMarkers());
        }
    }

    /**
     * First layer whose alias is "speed_cams", or null if none matches.
     */
    private LayerModel findSpeedCamsLayer(List<LayerModel> layers) {
        for (LayerModel layer : layers) {
            if (SPEED_CAMS_ALIAS.equals(layer.getAlias())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * True as soon as any one layer is selected; false for an empty list.
     */
    public boolean isLayersEnabled() {
        for (LayerModel layer : mLayers) {
            if (layer.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sized to the whole list as an upper bound; only selected, obsolete layers not served from a
     * file are added.
     */
    public ArrayList<LayerRequestParams> getNetworkObsoleteLayersRequestParams(List<LayerModel> layers) {
        ArrayList<LayerRequestParams> result = new ArrayList<>(layers.size());
        for (LayerModel layer : layers) {
            if (layer.isSelected() && layer.isMarkersAreObsolete() && !layer.isMarkersInFile()) {
                result.add(new LayerRequestParams(layer.getId(), layer.getRadius()));
            }
        }
        return result;
    }

    /**
     * Runs each layer's own hook first, then the full refresh, which may call the network and the
     * DB on the calling thread.
     */
    public void processLocationUpdate(@NotNull Location location) {
        for (LayerModel layer : mLayers) {
            layer.processUpdatingLocationUpdate(location);
        }

        updateObsoleteLayers(location);
    }


    /**
     * Lighter path that runs only each layer's regular-update hook; nothing is loaded and no
     * distances are recomputed.
     */
    public void processRegularLocationUpdate(@NotNull Location location) {
        for (LayerModel layer : mLayers) {
            layer.proccesRegularLocationsUpdate(location);
        }
    }

    /**
     * Pairs a layer id with its radius for one entry in the batched network request.
     */
    public static class LayerRequestParams {
        public int id;
        public float radius;

        public LayerRequestParams(int id, float radius) {
            this.id = id;
            this.radius = radius;
        }


    }

    public interface IInitNotifier {
        void onMarkersLoaderInitialized();
    }

}

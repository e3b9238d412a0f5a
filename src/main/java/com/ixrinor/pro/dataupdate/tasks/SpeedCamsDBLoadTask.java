/*
 * Downloads the speed-camera database file when the speed-cam layer reports a newer update time
 * than the last one installed, or when forced. It needs Wi-Fi and a speed-cam layer already in the
 * layers table.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.layers.LayerModel;
import com.ixrinor.pro.layers.LayersDAO;
import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.utils.Utils;

import java.io.File;

public class SpeedCamsDBLoadTask implements Runnable {

    private final boolean mForceUpdate;
    private Context mContext;
    private final LayersDAO mLayersDAO;

    public SpeedCamsDBLoadTask(boolean forceUpdate, Context context) {
        mForceUpdate = forceUpdate;
        mContext = context;
        mLayersDAO = DBHelperFactory.GetHelper(mContext).getLayersDAO();
        Utils.log("construct, force: " + forceUpdate, this);
    }

    @Override
    public void run() {
        Utils.log("started", this);

        // Without Wi-Fi the task returns before any other check, even when forced.
        if (!Utils.isWifiConnected(mContext)) {
            Utils.log("can't load db without wi-fi", this);
            return;
        }

        File dbFile = mContext.getDatabasePath("speed_cams.sqlite");
        LayerModel speedCamLayer = mLayersDAO.getSpeedCamLayer();
        if (speedCamLayer == null) {
            Utils.log("speedcams layer is null", this);
            return;
        }

        long updatedMillis = speedCamLayer.getUpdatedMillis();
        // Example: layer time 5000 and stored time 4000 triggers a download; after success 5000 is
        // stored, so the next run sees 5000 > 5000 as false and skips.
        if (updatedMillis > LayersPrefs.getLastSpeedcamsDbUpdatedDate(mContext) || mForceUpdate) {
            Utils.log("Need to download new speedcams db from server", this);
            int layerId = speedCamLayer.getId();
            Api api = new Api(new AQuery(mContext));
            boolean loadCachedDBStatus = api.loadCachedDB(layerId, dbFile);
            Utils.log("db loading status: " + loadCachedDBStatus, this);
            if (loadCachedDBStatus) {
                // The layer's own time is saved, not the local clock, so comparisons stay on one
                // time source; a failed load leaves it unchanged for a retry.
                LayersPrefs.putLastSpeedcamsDbUpdatedDate(mContext, updatedMillis);
            }
        } else {
            Utils.log("There's no need to update speedcams db from server", this);
        }
    }
}

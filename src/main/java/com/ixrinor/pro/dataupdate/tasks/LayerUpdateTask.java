/*
 * Downloads the layer list and stores it through the layers DAO when the last refresh is more than
 * a day old or when forced.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.dataupdate.executors.MultiTaskExecutor;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.layers.LayerModel;
import com.ixrinor.pro.layers.LayersDAO;
import com.ixrinor.pro.layers.LayersResponse;
import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.utils.Utils;

import java.util.List;

public class LayerUpdateTask implements Runnable {

    private final LayersDAO mLayersDAO;
    private final boolean mForce;
    private Api mApi;
    private Context mContext;

    public LayerUpdateTask(Context context, boolean force) {
        mForce = force;
        // The DAO and Api are created on the thread that builds the task, not on the worker that
        // later runs it.
        mLayersDAO = DBHelperFactory.GetHelper(context).getLayersDAO();
        mApi = new Api(new AQuery(context));
        mApi.async = false;
        mContext = context;
    }

    @Override
    public void run() {
        // This start time, not the finish time, is what gets stored as the last update date.
        long time = System.currentTimeMillis();
        long lastLayersUpdatedDate = LayersPrefs.getLastLayersInfoUpdateDate(mContext);
        boolean need2refresh = time - lastLayersUpdatedDate > MultiTaskExecutor.DAY;
        if (need2refresh || mForce) {
            Utils.log("started", this);
            LayersResponse response = mApi.getARLayers();
            // On a null response or layer list the date is not saved, so the next run tries again.
            if (response != null && response.getLayers() != null) {
                List<LayerModel> layers = response.getLayers();
                mLayersDAO.updateLayers(layers);
                LayersPrefs.putLastLayersInfoUpdateDate(mContext, time);
            } else {
                Utils.log("error", this);
            }
        }
    }

}

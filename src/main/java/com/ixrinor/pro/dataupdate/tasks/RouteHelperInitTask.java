/*
 * Gives the routing helper a text-to-speech command player and then switches it to car mode. Runs
 * on the thread started by SingleTaskExecutor.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;

import com.ixrinor.pro.route.CORApplicationMode;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.route.voice.CORCommandPlayerException;
import com.ixrinor.pro.route.voice.CORTTSCommandPlayerImpl;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

public class RouteHelperInitTask implements Runnable {

    private Context mContext;
    private CORRoutingHelper mRoutingHelper;

    public RouteHelperInitTask(CORRoutingHelper routingHelper, Context context) {
        mRoutingHelper = routingHelper;
        mContext = context;
    }

    @Override
    public void run() {
        try {
            // If building the player throws, setAppMode is skipped too, and the exception is
            // reported through Statistics instead of propagating off the thread.
            mRoutingHelper.setCommandPlayer(new CORTTSCommandPlayerImpl(mContext, null));
            mRoutingHelper.setAppMode(CORApplicationMode.CAR);
            Utils.log("Command player init finished", mContext);
        } catch (CORCommandPlayerException e) {
            Statistics.trackBug(e);
        }
    }
}

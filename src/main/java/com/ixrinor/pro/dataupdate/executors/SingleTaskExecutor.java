/*
 * Runs route-helper initialisation on a newly started thread for each call, so the caller returns
 * at once and the work stays outside any executor queue.
 */
package com.ixrinor.pro.dataupdate.executors;

import android.content.Context;

import com.ixrinor.pro.dataupdate.tasks.RouteHelperInitTask;
import com.ixrinor.pro.route.CORRoutingHelper;

import org.jetbrains.annotations.NotNull;

public class SingleTaskExecutor {

    public void initRouteHelper(@NotNull CORRoutingHelper routingHelper, @NotNull Context context) {
        start(new RouteHelperInitTask(routingHelper, context));
    }

    private void start(final Runnable runnable) {
        new Thread(runnable).start();
    }
}

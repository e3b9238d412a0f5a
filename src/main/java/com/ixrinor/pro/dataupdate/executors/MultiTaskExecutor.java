/*
 * Queues the app's background data-refresh jobs onto a worker thread owned by each instance, so
 * jobs run one after another in the order they are submitted. Each method wraps a task and returns
 * the same instance, so calls can be chained after build(). The session-start batch relies on that
 * order: the language check runs first because it can zero the update timestamps that the later
 * insurer and layer tasks compare against DAY.
 */
package com.ixrinor.pro.dataupdate.executors;

import android.content.Context;

import com.ixrinor.pro.dataupdate.tasks.InsureCompaniesUpdateTask;
import com.ixrinor.pro.dataupdate.tasks.LayerUpdateTask;
import com.ixrinor.pro.dataupdate.tasks.PingTask;
import com.ixrinor.pro.dataupdate.tasks.RetreiveUserIdTask;
import com.ixrinor.pro.dataupdate.tasks.SpeedCamsDBLoadTask;
import com.ixrinor.pro.dataupdate.tasks.UserInfoUpdateTask;
import com.ixrinor.pro.dataupdate.tasks.ValidateLangTask;
import com.ixrinor.pro.dataupdate.tasks.VideoInfosUploadTask;
import com.ixrinor.pro.fragments.camera.CameraFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiTaskExecutor {

    /**
     * One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in int before widening to
     * long. Tasks refresh only when more than this has passed since their stored time.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;

    /**
     * Single-thread executor: submitted tasks never overlap and run in FIFO order.
     */
    private ExecutorService mExecutor;

    private MultiTaskExecutor() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static MultiTaskExecutor build() {
        return new MultiTaskExecutor();
    }

    public MultiTaskExecutor runTasksOnStartSession(Context context) {
        checkLangChangesAndDoResets(context);
        ping(context);
        updateUserData(context);
        updateInsureCompanies(context);
        updateLayers(context);
        uploadVideoInfos(context);
        return this;
    }

    public MultiTaskExecutor checkLangChangesAndDoResets(Context context) {
        mExecutor.submit(new ValidateLangTask(context));
        return this;
    }

    public MultiTaskExecutor ping(Context context) {
        mExecutor.submit(new PingTask(context));
        return this;
    }

    public MultiTaskExecutor retreiveUserId(Context context, CameraFragment cameraFragment) {
        mExecutor.submit(new RetreiveUserIdTask(context, cameraFragment));
        return this;
    }

    public MultiTaskExecutor updateLayers(Context context) {
        // Layers are queued ahead of the speed-cam load, which reads the speed-cam layer's update
        // time from the same layers table that this layer task refreshes.
        mExecutor.submit(new LayerUpdateTask(context, false));
        mExecutor.submit(new SpeedCamsDBLoadTask(false, context));
        return this;
    }

    public MultiTaskExecutor updateLayersForce(Context context) {
        mExecutor.submit(new LayerUpdateTask(context, true));
        return this;
    }

    public MultiTaskExecutor updateSpeedcamsForce(Context context) {
        mExecutor.submit(new SpeedCamsDBLoadTask(true, context));
        return this;
    }

    public MultiTaskExecutor updateInsureCompanies(Context context) {
        mExecutor.submit(new InsureCompaniesUpdateTask(context));
        return this;
    }

    public MultiTaskExecutor uploadVideoInfos(Context context) {
        mExecutor.submit(new VideoInfosUploadTask(context));
        return this;
    }

    public MultiTaskExecutor updateUserData(Context context) {
        mExecutor.submit(new UserInfoUpdateTask(context));
        return this;
    }
}

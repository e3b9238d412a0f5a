package com.ixrinor.pro.services.framesuploader;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.Frame;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.NetworkState;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.OutOfMemoryOException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects frames, geo points and network states and hands them to a background upload thread
 * */
public class FrameUploader {

    private final static String TAG = "FrameUploader";
    /**
     * Static, so one offline flag is shared by every uploader in the process.
     */
    static AtomicBoolean offline = new AtomicBoolean();
    public static boolean DEBUG = false;
    private FramesPackageManager mFramesManager;
    private UploadThread mUploadThread;
    private Api mApi;

    public FrameUploader(Context ctx) {
        mApi = new Api(new AQuery(ctx));
        mFramesManager = new FramesPackageManager();
        // The upload thread starts here and reads from the same package manager that the add
        // methods fill.
        mUploadThread = new UploadThread(ctx, mFramesManager);
        mUploadThread.start();
    }

    public void addNetworkState(NetworkState s) {
        mFramesManager.addNetworkState(s);
    }

    /**
     * The frame manager marks the video finished before the cloud and authorization checks, so
     * local state is updated even when the server call is skipped.
     */
    public void videoFinished(final String videoGuid, int videoSize, String checksum, Context context) {
        mFramesManager.videoFinished(videoGuid);
        if (!Prefs.cloudEnabled(context)) {
            return;
        }
        if(!Prefs.isAuthorized(context)){
            return;
        }
        // The server response is ignored.
        mApi.videoFinished(videoGuid, videoSize, checksum, new AjaxCallback<JustResponse>() {

        });
    }

    public void addGeoPoint(GeoPoint p) {
        mFramesManager.addGeoPoint(p);
    }

    /**
     * The manager may silently drop the frame because of throttling, a full queue or unknown video
     * metadata.
     */
    public void addFrameToSend(byte[] bytes, long timestamp, String videoGuid) throws OutOfMemoryOException {
        mFramesManager.add(new Frame(bytes, timestamp, videoGuid));
    }

    /**
     * Call at most once: the thread reference is cleared, so a second call would fail.
     */
    public void die() {
        mUploadThread.die = true;
        mUploadThread = null;
    }

    public static void setOffline(boolean offlineState) {
        offline.set(offlineState);
    }

    public void newVideoStarted(String videoGuid, int width, int height, int isFrontal, int orientation, int convertToMPH, int hasSubtitles) {
        mFramesManager.newVideoStarted(videoGuid, width, height, isFrontal, orientation, convertToMPH, hasSubtitles);
    }

    public void onLowMemory() {
        mFramesManager.onLowMemory();
    }

    public static void debug(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }
}

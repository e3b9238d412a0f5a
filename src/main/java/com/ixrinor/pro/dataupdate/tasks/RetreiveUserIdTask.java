/*
 * Fetches the user's id for a signed-in user whose stored id is still 0, then saves it and starts
 * the camera fragment's neighbours loader.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.fragments.camera.CameraFragment;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

public class RetreiveUserIdTask implements Runnable {

    private Context mContext;
    private CameraFragment mCameraFragment;


    public RetreiveUserIdTask(Context context, CameraFragment cameraFragment) {
        mContext = context;
        mCameraFragment = cameraFragment;
    }

    @Override
    public void run() {
        // A stored id of 0 means no id yet; once an id is saved, later runs skip the request.
        if (Prefs.isAuthorized(mContext) && Prefs.getUserId(mContext) == 0) {
            Utils.log("Need to load obtain user id", this);
            Api api = new Api(new AQuery(mContext));
            api.async = false;
            api.getUser(new AjaxCallback<User>() {
                @Override
                public void callback(String url, User object, AjaxStatus status) {
                    if (object != null) {
                        // A null user posts nothing, so the id stays 0 and the next run retries.
                        // The result is handed to the main looper because the fragment must be
                        // touched on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new UICallback(object));
                    }
                }
            });
        }
    }

    /**
     * Carries the fetched user to the main thread, where the id is stored before the loader is
     * started.
     */
    private class UICallback implements Runnable{

        private User user;

        private UICallback(User newUser) {
            user = newUser;
        }

        @Override
        public void run() {
            long id = user.getId();
            Utils.log("Users id obtained: " + id, mContext);
            Prefs.setUserId(mContext, id);
            mCameraFragment.initNeighboursLoader();
        }
    }
}

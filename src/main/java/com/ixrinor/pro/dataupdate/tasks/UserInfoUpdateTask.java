/*
 * Pushes the local user profile to the server when the user is signed in and a sync is flagged as
 * pending.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.preferences.Prefs;

public class UserInfoUpdateTask implements Runnable {

    private Context mContext;

    public UserInfoUpdateTask(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        if (Prefs.isAuthorized(mContext) && Prefs.isNeedToSyncUser(mContext)) {
            Api api = new Api(new AQuery(mContext));
            api.async = false;
            api.updateUser(new AjaxCallback<JustResponse>() {
                @Override
                public void callback(String url, JustResponse object, AjaxStatus status) {
                    // The pending flag is cleared only on a response without an error, so a
                    // failure keeps it set and the next session tries again.
                    if (object != null && object.getError() == null) {
                        Prefs.setNeedToSyncUser(mContext, false);
                    }
                }
            });
        }
    }
}

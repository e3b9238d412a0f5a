/*
 * Sends a ping request for signed-in users only; the response is discarded, so a failure has no
 * effect on stored state.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.preferences.Prefs;

public class PingTask implements Runnable {

    private Context mContext;


    public PingTask(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        if (Prefs.isAuthorized(mContext)) {
            Api api = new Api(new AQuery(mContext));
            api.async = false;
            // A callback is still passed because the ping call takes one; nothing is read from its
            // url, object or status.
            api.ping(new AjaxCallback<JustResponse>() {
                @Override
                public void callback(String url, JustResponse object, AjaxStatus status) {
                    // ignoring results
                }
            });
        }
    }
}

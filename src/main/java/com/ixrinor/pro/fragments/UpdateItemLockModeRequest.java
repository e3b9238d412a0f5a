/*
 * RoboSpice request that sets a video's protection flag on the server. It returns the server reply
 * wrapped together with a VideoLockState made from the guid and the requested state. The Api is
 * built with async off, and loadDataFromNetwork uses the value that setVideoProtection returns.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.VideoLockState;
import com.ixrinor.pro.services.VideoResponseHolder;
import com.octo.android.robospice.request.SpiceRequest;

final class UpdateItemLockModeRequest extends SpiceRequest<VideoResponseHolder> {

    private final Api api;
    private final AQuery aQuery;
    private final String guid;

    private final boolean state;

    public UpdateItemLockModeRequest(Context context, String guid, boolean state) {
        super(VideoResponseHolder.class);
        this.guid = guid;
        this.state = state;
        aQuery = new AQuery(context);
        api = new Api(aQuery);
        api.async = false;
    }

    @Override
    public VideoResponseHolder loadDataFromNetwork() throws Exception {
        final JustResponse response = api.setVideoProtection(guid, state, null);
        // The lock state reflects what was requested, not anything read from the response.
        return new VideoResponseHolder(response, new VideoLockState(guid, state));
    }
}

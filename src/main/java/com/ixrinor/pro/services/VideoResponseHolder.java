package com.ixrinor.pro.services;

import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.VideoLockState;

/**
 * Immutable pair of a server response and a lock state passed around together; the constructor
 * accepts nulls for either.
 */
public class VideoResponseHolder {

    private final JustResponse justResponse;
    private final VideoLockState videoLockState;

    public VideoResponseHolder(JustResponse justResponse, VideoLockState videoLockState) {
        this.justResponse = justResponse;
        this.videoLockState = videoLockState;
    }

    public VideoLockState getVideoLockState() {
        return videoLockState;
    }

    public JustResponse getJustResponse() {
        return justResponse;
    }

    @Override
    public String toString() {
        return "VideoResponseHolder{" +
                "justResponse=" + justResponse +
                ", videoLockState=" + videoLockState +
                '}';
    }
}

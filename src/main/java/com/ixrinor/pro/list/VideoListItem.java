/*
 * Wraps one video that may exist on local storage, in the cloud, or both, as two nullable
 * references read by the getters and has* checks. Where both copies are present the local one
 * wins, for getAnyVideo and getId alike, and the item is never a header since the constructor
 * passes false to the base.
 */
package com.ixrinor.pro.list;

import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.VideoSD;

import java.io.Serializable;

public class VideoListItem extends ListItem implements Serializable {

    private VideoSD videoSD;
    private Video videoCloud;

    public VideoListItem(VideoSD videoSD, com.ixrinor.pro.data.Video videoCloud) {
        super(false);
        this.videoSD = videoSD;
        this.videoCloud = videoCloud;
    }

    public BaseVideo getAnyVideo() {
        if (videoSD != null) {
            return videoSD;
        }
        return videoCloud;
    }

    public VideoSD getVideoSD() {
        return videoSD;
    }

    public Video getVideoCloud() {
        return videoCloud;
    }

    public boolean hasLocalCopy() {
        return videoSD != null;
    }

    public boolean hasCloudCopy() {
        return videoCloud != null;
    }

    public boolean hasOnlyCloud() {
        return (hasCloudCopy() && (!hasLocalCopy()));
    }

    public boolean hasOnlyLocal() {
        return (hasLocalCopy() && (!hasCloudCopy()));
    }

    public boolean hasBothVideos() {
        return (videoCloud != null && videoSD != null);
    }

    public void setVideoSD(VideoSD videoSD) {
        this.videoSD = videoSD;
    }

    public void setVideoCloud(Video videoCloud) {
        this.videoCloud = videoCloud;
    }

    /**
     * Local id first, then cloud id; returns 0 when neither copy is set.
     */
    public int getId() {
        if (videoSD != null) {
            return videoSD.getId();
        } else if (videoCloud != null) {
            return videoCloud.getId();
        }
        return 0;
    }

    /**
     * Dropping the cloud copy also clears the local copy's synced flag, so the remaining local
     * copy is reported as not synced.
     */
    public void removeCloudVideo() {
        videoCloud = null;

        if (videoSD != null) {
            videoSD.setSynced(false);
        }
    }

    public void removeLocalVideo() {
        videoSD = null;
    }

    /**
     * True if either copy is protected; a missing copy counts as unprotected.
     */
    public boolean isLocked(){
        return ((videoSD != null && videoSD.isProtected()) || (videoCloud != null && videoCloud.isProtected()));
    }
}

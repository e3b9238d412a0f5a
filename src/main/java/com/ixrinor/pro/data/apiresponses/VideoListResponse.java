/*
 * Response with a list of Video entries and a timestamp kept as a String, neither with a JSON
 * annotation, plus an error typed as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.errors.AuthError;

import java.util.ArrayList;

public class VideoListResponse extends ErrorContainer<AuthError>{

    private ArrayList<Video> videos;

    private String timestamp;


    public ArrayList<Video> getVideos() {
        return videos;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }
}

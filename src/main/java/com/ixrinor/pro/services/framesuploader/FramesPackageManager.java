package com.ixrinor.pro.services.framesuploader;

import android.util.Log;

import com.ixrinor.pro.data.Frame;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.NetworkState;
import com.ixrinor.pro.utils.OutOfMemoryOException;
import com.ixrinor.pro.utils.Statistics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Buffers frames, geo points and network states between the recorder and the upload thread, and
 * holds per-video metadata by GUID.
 */
public class FramesPackageManager {

    private ConcurrentHashMap<String, VideoInfo> videosInfo = new ConcurrentHashMap<>();
    public boolean debug = false;
    private double currentFps = 10;
    /**
     * Bounded queues (30 frames, 5 network states, 30 geo points). offer drops new items when a
     * queue is full.
     */
    private BlockingQueue<Frame> framesToUpload = new LinkedBlockingQueue<>(30);
    private BlockingQueue<NetworkState> networkStates = new LinkedBlockingQueue<>(5);
    private BlockingQueue<GeoPoint> geoPoints = new LinkedBlockingQueue<>(30);
    private GeoPoint mLastKnownGeopoint = null;
    /**
     * Minimum spacing in ms between accepted frames: 1000 / 10 = 100 ms.
     */
    private double timeDelta = 1000 / currentFps;
    private long lastReceivedFrameTime = -1;
    private double uploadFps = currentFps;

    private static final boolean DEBUG = false;

    public void newVideoStarted(String videoGuid, int width, int height, int isFrontal, int orientation, int convertToMPH, int hasSubtitles) {
        videosInfo.put(videoGuid, new VideoInfo(width, height, isFrontal, orientation, convertToMPH, hasSubtitles));
    }

    /**
     * Later frames of this video are dropped in add because their metadata is gone.
     */
    public void videoSent(String videoGuid) {
        videosInfo.remove(videoGuid);
    }

    public double getUploadFps() {
        return uploadFps;
    }

    public int getGeopointsSize() {
        return geoPoints.size();
    }

    public double getCurrentFps() {
        return currentFps;
    }

    /**
     * Per-video metadata registered by newVideoStarted. finished is set only by videoFinished.
     */
    public static class VideoInfo {
        int width;
        private boolean finished;
        int height;
        int isFrontal;
        int orientation;
        int convertToMPH;
        int hasSubtitles;

        public VideoInfo(int width, int height, int isFrontal, int orientation, int convertToMPH, int hasSubtitles) {
            this.width = width;
            this.height = height;
            this.isFrontal = isFrontal;
            this.orientation = orientation;
            this.convertToMPH = convertToMPH;
            this.hasSubtitles = hasSubtitles;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getConvertToMPH() {
            return convertToMPH;
        }

        public int getHasSubtitles() {
            return hasSubtitles;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }

    public int getUploadQueueSize() {
        return framesToUpload.size();
    }

    public void add(Frame f) throws OutOfMemoryOException {

        // A frame closer than timeDelta ms to lastReceivedFrameTime is dropped.
        if (f.getTimestamp() - lastReceivedFrameTime < timeDelta) {
            //too many frames
            return;
        }
        lastReceivedFrameTime = f.getTimestamp();

        // Capacity is checked first, so frames that would be discarded are never processed. The
        // video must have been registered through newVideoStarted; otherwise the bug is tracked
        // and the frame is dropped, as is a frame that fails to convert.
        if (framesToUpload.remainingCapacity() > 0) {
            VideoInfo videoInfo = videosInfo.get(f.getVideoGuid());
            if (videoInfo == null) {
                Statistics.trackBug(new IOException("video info lost on processing"));
                return;
            }
            try {
                f.process(videoInfo.width, videoInfo.height);
            } catch (RuntimeException e) {
                Statistics.trackBug(e);
                return;
            }
            boolean success = framesToUpload.offer(f);
            if (FrameUploader.DEBUG) {
                Log.e("Uploader", "frame added to upload " + success);
            }
        } else if (FrameUploader.DEBUG){
            Log.e("Uploader", "Frames queue is full with size " + framesToUpload.size() + ", lost frame " + f.toString());
        }
    }

    public void addGeoPoint(GeoPoint p) {
        // Keeps at most one point per second, measured from the last accepted point. That point is
        // updated even when the offer fails on a full queue.
        if (mLastKnownGeopoint == null || p.getTimestamp() - mLastKnownGeopoint.getTimestamp() >= 1000) {
            mLastKnownGeopoint = p;
            geoPoints.offer(p);
        }
    }

    /**
     * Removes up to i points from the queue. Returns an empty string when the queue is empty or
     * serialization fails.
     */
    public String getGeoPointsAsJson(int i, long s) {
        if (geoPoints.isEmpty()) {
            return "";
        }
        ObjectMapper om = new ObjectMapper();
        List<GeoPoint> toSave = new ArrayList<>();
        for (int k = 0; k < i; k++) {
            GeoPoint l = geoPoints.poll();
            if (l == null) {
                break;
            }
            toSave.add(l);
        }
        try {
            return om.writeValueAsString(toSave);
        } catch (IOException e) {

        }
        return "";
    }

    public void addNetworkState(NetworkState s) {
        networkStates.offer(s);
    }

    public int getNetwroksCount() {
        return networkStates.size();
    }

    public String getNetworksAsJson(int i) {
        if (networkStates.isEmpty()) {
            return "";
        }
        // Works on a copy and leaves the queue untouched; pollNetworks removes sent states
        // afterwards.
        Queue<NetworkState> copy = new LinkedList<>(networkStates);

        ObjectMapper om = new ObjectMapper();
        List<NetworkState> toSave = new ArrayList<>();
        for (int k = 0; k < i; k++) {
            NetworkState state = copy.poll();
            if (state == null) {
                break;
            }
            toSave.add(state);
        }
        try {
            String result = om.writeValueAsString(toSave);
            return result;
        } catch (IOException e) {

        }
        return "";
    }

    public void pollNetworks(int count) {
        for (int i = 0; i < count; i++) {
            networkStates.poll();
        }
    }

    public void onLowMemory() {
        // Integer truncation: 10 becomes 6. timeDelta keeps its old value until setUploadFps
        // recomputes it, and that call also overwrites currentFps.
        this.currentFps = (int) (this.currentFps / 1.5);
        System.gc();
    }

    public List<Frame> poll(int count, String videoGuid, boolean forceUpload) {
        List<Frame> frames = new ArrayList<>();
        // Unless forced, nothing is returned until at least count frames are queued. A frame of
        // another video stops the loop and stays at the head of the queue.
        if (!forceUpload && framesToUpload.size() < count) {
            return frames;
        }
        while (frames.size() < count) {
            Frame f = framesToUpload.peek();
            if (f == null || !videoGuid.equals(f.getVideoGuid())) {
                //queue is empty or the frame is from another video
                break;
            }
            framesToUpload.poll();
            frames.add(f);
        }
        return frames;
    }

    public void setUploadFps(double fps) {
        // Clamps the input to the range 0.1 to 15.
        if (fps > 15) {
            fps = 15;
        } else if (fps <= 0) {
            fps = 0.1;
        }
        // Smoothing with 60% new and 40% old. Example: 10 and 5 give 4 + 3 = 7, so timeDelta
        // becomes about 142.9 ms.
        uploadFps = uploadFps * 0.4 + fps * 0.6;
        currentFps = uploadFps;
        timeDelta = 1000 / currentFps;
    }

    public String getLastVideoGuid() {
        // Returns the guid of the head, which is the oldest queued frame, or an empty string if
        // the queue is empty.
        Frame f = framesToUpload.peek();
        if (f == null) {
            return "";
        }
        return f.getVideoGuid();
    }

    public VideoInfo getVideoInfo(String videoGuid) {
        return videosInfo.get(videoGuid);
    }

    public void videoFinished(String videoGuid) {
        VideoInfo videoInfo = videosInfo.get(videoGuid);
        // Unknown GUIDs are ignored.
        if (videoInfo == null) {
            return;
        }
        videoInfo.setFinished(true);
    }
}

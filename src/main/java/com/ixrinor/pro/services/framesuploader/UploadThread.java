/*
 * Runs a background loop that takes batches of up to four frames for the most recent video from
 * the package manager and sends each batch through the API, together with geopoints and network
 * data. While FrameUploader.offline is set it sleeps one second per check, and when no frames are
 * ready it sleeps 50 ms. When the latest video guid changes, the previous guid is reported to the
 * manager as sent. Setting die ends the loop after the current pass.
 */
package com.ixrinor.pro.services.framesuploader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.Frame;
import com.ixrinor.pro.utils.Utils;

import java.util.List;

public class UploadThread extends Thread {

	private FramesPackageManager mFramesManager;
    private Api mApi;
    private String lastSentGuid = "";

    private static final int GEOPOINTS_TO_SEND = 4;
	private static final int COUNT_TO_SEND = 4;
	private static final int NETWORKS_TO_SEND = 4;

    /**
     * Volatile, so a write from another thread is seen at the next loop check; the batch in
     * progress is still finished first.
     */
    public volatile boolean die = false;

	public UploadThread(Context context, FramesPackageManager framesManager) {
		mFramesManager = framesManager;
		mApi = new Api(new AQuery(context));
        mApi.async = false;
		setPriority(Thread.MAX_PRIORITY);
	}


    @Override
    public void run() {
		// Any exception in a pass is printed and the loop goes on, so a single failing batch does
		// not stop the thread.
		while (!die) {
			try {
                if (FrameUploader.offline.get()) {
                    FrameUploader.debug("offline, uploader thread is sleeping");
                    sleep(1000);
                    continue;
                }


                String guid = mFramesManager.getLastVideoGuid();
                FramesPackageManager.VideoInfo videoInfo = mFramesManager.getVideoInfo(guid);

                // The finished flag is true only when video info exists and reports finished; a
                // null videoInfo counts as not finished.
                List<Frame> frames = mFramesManager.poll(COUNT_TO_SEND, guid, videoInfo != null && videoInfo.isFinished());;
                // Called before the empty check, so a guid change is recorded even when the new
                // video has no frames yet.
                setPrevVideoSentIfNewGuid(guid);
                if (!notEmpty(frames)) {
                    try {
                        Thread.sleep(50); // No Frames - Take a break
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // The start time is taken just before the send, and the batch's last frame
                // supplies the timestamp used to pick geopoints.
                sendFrames(guid, videoInfo, frames, frames.size(), Utils.getTimeStampDouble(), frames.get(frames.size() - 1));
            } catch (Exception e) {
                e.printStackTrace();
			}

		}
        FrameUploader.debug("upload thread is dead");
	}

    private void sendFrames(String guid, FramesPackageManager.VideoInfo latestVideoInfo, List<Frame> frames,
                            int size, double timestamp, Frame lastFrame) {
        try {
            mApi.saveFrameSocket(frames, Utils.getTimeZone(), mFramesManager.getGeoPointsAsJson(GEOPOINTS_TO_SEND, lastFrame.getTimestamp()), mFramesManager.getNetworksAsJson(NETWORKS_TO_SEND), guid, latestVideoInfo);
            // Runs only when saveFrameSocket returns without throwing; after a failure the
            // exception is caught below and this step is skipped.
            mFramesManager.pollNetworks(NETWORKS_TO_SEND);
            calculateSendFps(frames, size, timestamp);
        } catch (Exception e) {
            if (FrameUploader.DEBUG)  {
                Log.e("Uploader", "error while  upload frames ");
                e.printStackTrace();
            }
        }
    }

    private void calculateSendFps(List<Frame> frames, int size, double timestamp) {
        // Only full batches of four update the rate: four frames over a timestamp difference of
        // 0.5 give 4 / 0.5 = 8.
        if (size == COUNT_TO_SEND) {
            timestamp = Utils.getTimeStampDouble() - timestamp;
            mFramesManager.setUploadFps(((double) frames.size()) / timestamp);
        }
    }

    private boolean notEmpty(List<Frame> framesFromGuid) {
        return framesFromGuid != null && !framesFromGuid.isEmpty();
    }

    /**
     * lastSentGuid starts empty, so the first guid seen is only stored, and later changes call
     * videoSent for the previous guid. An empty guid leaves the state unchanged.
     */
    private void setPrevVideoSentIfNewGuid(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            if (!this.lastSentGuid.equals(guid)) {
                if (FrameUploader.DEBUG) {
                    FrameUploader.debug("video info removing " + this.lastSentGuid + " current guid " + guid);
                }
                if (!TextUtils.isEmpty(lastSentGuid)) {
                    mFramesManager.videoSent(lastSentGuid);
                }
                this.lastSentGuid = guid;
            }
        }
    }
}

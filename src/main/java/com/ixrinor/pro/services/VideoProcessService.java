package com.ixrinor.pro.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.VideoInfo;
import com.ixrinor.pro.data.VideoInfoDBTable;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.utils.Crypt;
import com.ixrinor.pro.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IntentService that hands each video to a two-thread pool, which sends its encrypted info and
 * stores it in the database if sending fails.
 */
public class VideoProcessService extends IntentService {

    public static final String EXTRA_VIDEO = "video";
    /**
     * A GUID counts as busy only while its task is still strongly reachable, for example held by
     * the executor. Entries are never removed, so only the weak reference being cleared frees a
     * GUID.
     */
    private static Map<String,WeakReference<Runnable>> processTasks;
    private static ExecutorService mThreadPoolExecutor;

    public VideoProcessService() {
        super("VideoProcessService");
        // processTasks is touched only from onHandleIntent, which IntentService runs on one worker
        // thread, so it is never accessed concurrently.
        if (mThreadPoolExecutor == null) {
            mThreadPoolExecutor = Executors.newFixedThreadPool(2);
            processTasks = new HashMap<>();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            // A missing extra leaves video null, and the getGuid call below then throws the
            // NullPointerException caught at the end.
            VideoSD video = (VideoSD) intent.getSerializableExtra(EXTRA_VIDEO);
            if(isVideoAlreadyProcessing(video)){
               return;
            }
            VideoProcessTask processVideoTask = new VideoProcessTask(this,video);
            processTasks.put(video.getGuid(),new WeakReference<Runnable>(processVideoTask));
            mThreadPoolExecutor.submit(processVideoTask);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    private boolean isVideoAlreadyProcessing(VideoSD video){
        WeakReference<Runnable> videoTaskWeakRef = processTasks.get(video.getGuid());
        if(videoTaskWeakRef!=null && videoTaskWeakRef.get()!=null){
            return true;
        }
        return false;
    }

    private static class VideoProcessTask implements Runnable{

        private Context mContext;
        private VideoSD mVideo;
        private Api mSyncApi;

        private VideoProcessTask(Context context, VideoSD video){
            mContext = context;
            mVideo = video;
            mSyncApi = new Api(new AQuery(mContext));
            // Synchronous mode lets run() use the response of sendVideoEncryptyedInfo directly;
            // the task already runs on a pool thread.
            mSyncApi.async = false;
        }

        @Override
        public void run() {
            VideoInfo videoInfo = getVideoInfo();
            if(videoInfo==null){
                return;
            }
            Crypt encryptionService = new Crypt(mContext);
            String videoEncryptedInfo = encryptionService.getEncryptedAndFormattedData(videoInfo);
            JustResponse response = mSyncApi.sendVideoEncryptyedInfo(videoEncryptedInfo);
            // A null response or an error response stores the encrypted payload locally. On
            // success nothing is stored.
            if(response==null||response.getError()!=null){
                saveInfoToDB(videoEncryptedInfo);
            }
        }

        private VideoInfo getVideoInfo(){
            File videoFile = new File(mVideo.getVideo());

            // If the file is missing, nothing is sent or stored.
            if (!videoFile.exists()) {
                return null;
            }

            // This value is the file length in bytes; the content hash is the md5 value.
            long checksum = videoFile.length();
            String md5 = Utils.md5(videoFile);

            GeoPoint lastGeopoint = null;

            // If the query fails, the info is still built with a null geo point.
            try {
                lastGeopoint = DBHelperFactory.GetHelper(mContext).getGeoPointDAO()
                        .queryLast(mVideo.getGuid());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return new VideoInfo(
                    mVideo.getGuid(),
                    md5,
                    checksum,
                    mVideo.getTimestamp(),
                    lastGeopoint,
                    mVideo.getDuration());
        }

        private void saveInfoToDB(String videoInfoBase64){
            VideoInfoDBTable infoDBTable = new VideoInfoDBTable(videoInfoBase64);
            try {
                DBHelperFactory.GetHelper(mContext).getVideoInfoWithChecksums().create(infoDBTable);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}

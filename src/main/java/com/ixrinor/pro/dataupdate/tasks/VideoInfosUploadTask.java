/*
 * Uploads every queued video-info row in one request and deletes those rows only when the server
 * replies without an error; otherwise they stay for the next run.
 */
package com.ixrinor.pro.dataupdate.tasks;

import android.content.Context;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.VideoInfoDBTable;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.VideoInfosWithChecksumsDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VideoInfosUploadTask implements Runnable {

    private final Api mSyncApi;
    private Context mContext;

    public VideoInfosUploadTask(Context context) {
        mContext = context;
        mSyncApi = new Api(new AQuery(mContext));
        mSyncApi.async = false;
    }

    @Override
    public void run() {
        // An SQLException from the query or the delete is printed and swallowed, leaving the rows
        // in place.
        VideoInfosWithChecksumsDAO dao = DBHelperFactory.GetHelper(mContext).getVideoInfoWithChecksums();
        try {
            List<VideoInfoDBTable> videoInfos = dao.queryForAll();
            if (videoInfos != null && !videoInfos.isEmpty()) {
                List<String> encryptedInfos = extractJsons(videoInfos);
                JustResponse response = mSyncApi.sendVideoEncryptyedInfoList(encryptedInfos);
                if (response != null && response.getError() == null){
                    // Deletes the list that was sent, so rows added after the query stay queued.
                    dao.delete(videoInfos);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private List<String> extractJsons(List<VideoInfoDBTable> videoInfos) {
        // One string per row, in query order; the list is sized to the row count.
        List<String> encryptedInfos = new ArrayList<>(videoInfos.size());
        for (VideoInfoDBTable dbInfo : videoInfos) {
            encryptedInfos.add(dbInfo.getInfoJson());
        }
        return encryptedInfos;
    }
}

package com.ixrinor.pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.data.Friend;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.HistoryPoint;
import com.ixrinor.pro.data.InsureCompany;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.VideoInfoDBTable;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.layers.LayerModel;
import com.ixrinor.pro.layers.LayersDAO;
import com.ixrinor.pro.utils.Statistics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Database adapter.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Database file name and schema version; raising DATABASE_VERSION makes onUpgrade run once on
     * existing installs, with their old version number.
     */
    private static final String TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "cache.db";
    private static final int DATABASE_VERSION = 18;

    // the DAO object we use to access the GeoPoint table
    private GeoPointDAO geoPointDAO = null;
    private VideoSDDAO videoSDDAO = null;
    private PhotoDAO photoDAO = null;
    private FriendDAO friendDAO = null;
    private InsureCompanyDAO mInsureCompanyDAO = null;

    private LayersDAO mLayerModels;
    private HistoryPointsDAO mHistoryPointsDAO;
    private FavoriteTargetDAO mFavoriteTargetDAO;

    private VideoInfosWithChecksumsDAO mVideoInfoWithChecksums;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only on a fresh install, so it must build the full current schema by itself; any table
     * added in onUpgrade must also be added here.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, GeoPoint.class);
            TableUtils.createTable(connectionSource, VideoSD.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, Friend.class);
            LayersDAO.initializeTable(connectionSource, this);
            TableUtils.createTable(connectionSource, FavoriteTarget.class);
            TableUtils.createTable(connectionSource, HistoryPoint.class);
            TableUtils.createTable(connectionSource, VideoInfoDBTable.class);
            TableUtils.createTable(connectionSource, InsureCompany.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failure is wrapped and aborts opening the
            // database.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each step is guarded by oldVersion < N and the steps run in ascending order, so a device on
     * any older version applies every later step once; only the version 6 row backfill runs last,
     * after every column exists. New steps go before that backfill with the next number, together
     * with a DATABASE_VERSION bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The first SQLException skips all remaining steps. It is reported and rethrown, as in
        // onCreate, so the upgrade is rolled back and the version is not bumped.
        try {
            if(oldVersion < 2){
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN not_delete BOOLEAN DEFAULT 1;");
            }
            if(oldVersion < 4) {
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN synced BOOLEAN DEFAULT 0;");
            }
            if(oldVersion < 4){
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN rotation INTEGER DEFAULT NULL;");
            }
            if(oldVersion < 4){
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN cloud_enabled BOOLEAN DEFAULT 0;");
            }
            if(oldVersion < 4) {
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN is_uploading BOOLEAN DEFAULT 0;");
            }
            if(oldVersion < 5){
                getVideoSDDAO().executeRaw("ALTER TABLE `video_geos` ADD COLUMN seconds_from_video_start INTEGER DEFAULT 0;");
            }
            if(oldVersion < 5) {
                getVideoSDDAO().executeRaw("ALTER TABLE `video_geos` ADD COLUMN gps_time INTEGER DEFAULT 0;");
            }
            // The timestamp column is added here; its row backfill runs after the last step.
            if(oldVersion < 6){
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN timestamp INTEGER DEFAULT 0;");
            }
            // Tables added after version 1 are created here for older installs, and also in
            // onCreate for new ones.
            if(oldVersion < 7) {
                LayersDAO.initializeTable(connectionSource, this);
                TableUtils.createTable(connectionSource, Friend.class);
            }
            if(oldVersion < 8) {
                TableUtils.createTable(connectionSource, FavoriteTarget.class);
                TableUtils.createTable(connectionSource, HistoryPoint.class);
            }
            if(oldVersion < 9) {
                TableUtils.createTable(connectionSource, VideoInfoDBTable.class);
                TableUtils.createTable(connectionSource, InsureCompany.class);
            }
            // Tables that a step above creates get every current column at once; columns added to
            // them later are added here only to tables that already existed.
            if(oldVersion >= 8 && oldVersion < 10) {
                getVideoSDDAO().executeRaw("ALTER TABLE `favorite_targets` ADD COLUMN icon INTEGER DEFAULT 0;");
            }
            if(oldVersion >= 7 && oldVersion < 11) {
                getLayersDAO().executeRaw("ALTER TABLE `layers` ADD COLUMN text_go_to TEXT DEFAULT null;");
            }
            if(oldVersion >= 7 && oldVersion < 11) {
                getLayersDAO().executeRaw("ALTER TABLE `layers` ADD COLUMN text_go_through TEXT DEFAULT null;");
            }
            if(oldVersion < 12) {
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN convert_to_mph INTEGER DEFAULT 0;");
            }
            if(oldVersion >= 7 && oldVersion < 13) {
                getLayersDAO().executeRaw("ALTER TABLE `layers` ADD COLUMN badge_small TEXT DEFAULT null;");
            }
            if(oldVersion >= 7 && oldVersion < 13) {
                getLayersDAO().executeRaw("ALTER TABLE `layers` ADD COLUMN is_switchable BOOLEAN DEFAULT 0;");
            }
            if(oldVersion < 14) {
                getLayersDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN is_frontal BOOLEAN DEFAULT 0;");
            }
            if(oldVersion < 15) {
                TableUtils.createTable(connectionSource, Photo.class);
            }
            if(oldVersion < 16) {
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN bad_driving_reports TEXT DEFAULT null;");
            }
            // Existing layer rows are removed before initializeTable runs again.
            if(oldVersion < 17) {
                TableUtils.clearTable(getConnectionSource(), LayerModel.class);
                LayersDAO.initializeTable(connectionSource, this);
            }
            if(oldVersion < 18) {
                getVideoSDDAO().executeRaw("ALTER TABLE `videos_sd` ADD COLUMN subtitles_enabled BOOLEAN DEFAULT 0;");
            }
            // The column is added in the version 6 step because update() writes timestamp; this
            // loop runs last because the entity maps every current column. Each row is backfilled
            // from its formatted date, and its protected flag is inverted once as part of it.
            if(oldVersion < 6){
                List<VideoSD> sdList = getVideoSDDAO().queryForAll();
                VideoSDDAO dao = getVideoSDDAO();
                for (VideoSD videoSD : sdList) {
                    videoSD.setTimestamp(videoSD.getDateFromatted().getTime());
                    videoSD.setIsProtected(!videoSD.isProtected());
                    dao.update(videoSD);
                }
            }
        } catch (SQLException e) {
            Statistics.trackBug(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our GeoPoint class.
     * It will create it or just give the cached value.
     */
    public GeoPointDAO getGeoPointDAO() {
        if (geoPointDAO == null) {
            try {
                geoPointDAO = new GeoPointDAO(getConnectionSource());
            } catch (SQLException e) {
                Statistics.trackBug(e);
                e.printStackTrace();
            }
        }
        return geoPointDAO;
    }

    /**
     * Returns the Database Access Object (DAO) for our {@link VideoSD} class.
     * It will create it or just give the cached value.
     */
    public VideoSDDAO getVideoSDDAO() throws SQLException {
        if (videoSDDAO == null) {
            videoSDDAO = new VideoSDDAO(getConnectionSource());
        }
        return videoSDDAO;
    }

    /**
     * Returns the Database Access Object (DAO) for our {@link com.ixrinor.pro.data.Photo} class.
     * It will create it or just give the cached value.
     */
    public PhotoDAO getPhotoDAO() throws SQLException {
        if (photoDAO == null) {
            photoDAO = new PhotoDAO(getConnectionSource());
        }
        return photoDAO;
    }

    /**
     * Returns the Database Access Object (DAO) for our {@link Friend} class.
     * It will create it or just give the cached value.
     */
    public FriendDAO getFriendDAO() throws SQLException {
        if (friendDAO == null) {
            friendDAO = new FriendDAO(getConnectionSource());
        }
        return friendDAO;
    }

    /**
     * Returns null on failure after reporting it, unlike the getters that throw SQLException.
     */
    public LayersDAO getLayersDAO() {
        try {
            if (mLayerModels == null) {
                mLayerModels = new LayersDAO(getConnectionSource());
            }
            return mLayerModels;
        } catch (SQLException e) {
            Statistics.trackBug("layers_dao", null, e);
            return null;
        }
    }

    /**
     * Any construction error is swallowed and null is returned, with nothing reported.
     */
    public InsureCompanyDAO getInsureCompanyDAO() {
        if (mInsureCompanyDAO == null){
            try {
                mInsureCompanyDAO = new InsureCompanyDAO(getConnectionSource());
            } catch (SQLException e) {
            }
        }
        return mInsureCompanyDAO;
    }

    /**
     * Returns null on failure after reporting it.
     */
    public HistoryPointsDAO getHistoryPointsDAO() {
        try {
            if (mHistoryPointsDAO == null) {
                mHistoryPointsDAO = new HistoryPointsDAO(getConnectionSource());
            }
            return mHistoryPointsDAO;
        } catch (SQLException e) {
            Statistics.trackBug("history_dao", null, e);
            return null;
        }
    }

    public FavoriteTargetDAO getFavoriteTargetDAO() throws SQLException {
        if (mFavoriteTargetDAO == null) {
            mFavoriteTargetDAO = new FavoriteTargetDAO(getConnectionSource());
        }
        return mFavoriteTargetDAO;
    }

    /**
     * Returns null on failure; the error is only printed.
     */
    public VideoInfosWithChecksumsDAO getVideoInfoWithChecksums() {
        if (mVideoInfoWithChecksums == null) {
            try {
                mVideoInfoWithChecksums = new VideoInfosWithChecksumsDAO(getConnectionSource());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mVideoInfoWithChecksums;
    }

    /**
     * Dropping the cached DAOs makes each getter build a new one against the current connection
     * source after a reopen.
     */
    @Override
    public void close() {
        super.close();
        geoPointDAO = null;
        videoSDDAO = null;
        photoDAO = null;
        friendDAO = null;
        mInsureCompanyDAO = null;
        mLayerModels = null;
        mFavoriteTargetDAO = null;
        mHistoryPointsDAO = null;
        mVideoInfoWithChecksums = null;
    }

}

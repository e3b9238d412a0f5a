/*
 * Opens the speed-camera SQLite file named by the caller at schema version 1 and hands out one
 * cached SpeedCamsDAO. onCreate and onUpgrade do nothing, so the markers table must already exist
 * in the file. A failure to build the DAO is reported to Statistics and returns null, which
 * callers check.
 */
package com.ixrinor.pro.layers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixrinor.pro.utils.Statistics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SpeedCamsDBHelper extends OrmLiteSqliteOpenHelper {
    static final int DATABASE_VERSION = 1;

    private SpeedCamsDAO speedCamModels = null;

    public SpeedCamsDBHelper(Context context, String filename) {
        super(context, filename, null, DATABASE_VERSION);
    }

    public SpeedCamsDAO getSpeedCamsDAO() {
        try {
            if (speedCamModels == null)
                speedCamModels = new SpeedCamsDAO(getConnectionSource());

            return speedCamModels;
        } catch (SQLException e) {
            Statistics.trackBug("speed_cams_dao", null, e);
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {

    }
}

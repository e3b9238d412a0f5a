/*
 * Gives plain ORMLite access to VideoInfoDBTable rows keyed by an Integer id, adding no queries of
 * its own.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.VideoInfoDBTable;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class VideoInfosWithChecksumsDAO extends BaseDaoImpl<VideoInfoDBTable, Integer>{
    protected VideoInfosWithChecksumsDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, VideoInfoDBTable.class);
    }
}

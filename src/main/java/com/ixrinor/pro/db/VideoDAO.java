/*
 * Pages through video rows by id and can empty the video table.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.Video;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class VideoDAO extends BaseDaoImpl<Video, Integer>{

	protected VideoDAO(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, Video.class);

	}

    public List<Video> query(int offset, int limit) throws SQLException {
        final QueryBuilder<Video, Integer> queryBuilder = queryBuilder();
        queryBuilder.limit((long)limit);
        Where<Video, Integer> w = queryBuilder.where();
        // offset is compared with the id column, not used as a row position: offset 50 and limit
        // 10 return up to 10 unordered rows with id 50 or more.
        w.ge("id", offset);
        return query(queryBuilder.prepare());
    }

    /**
     * Deletes all rows but keeps the table.
     */
    public void clearTable() throws SQLException{
        TableUtils.clearTable(getConnectionSource(), Video.class);
    }

}

/*
 * Reads and deletes GPS points grouped by guid: the points for one guid come back ordered by
 * gps_time, and points from any guid can be selected by a timestamp range.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.GeoPoint;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class GeoPointDAO extends BaseDaoImpl<GeoPoint, Integer>{

	protected GeoPointDAO(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, GeoPoint.class);

	}

    /**
     * Deletes every row but keeps the table.
     */
    public void clearTable() throws SQLException{
        TableUtils.clearTable(getConnectionSource(), GeoPoint.class);
    }

    public int delete(String guid) throws SQLException{
        DeleteBuilder<GeoPoint, Integer> builder = deleteBuilder();
        builder.where().eq("guid", guid);
        // Returns the number of rows removed, which is 0 when no point has this guid.
        return builder.delete();
    }

    public List<GeoPoint> query(String guid) throws SQLException {
        final QueryBuilder<GeoPoint, Integer> queryBuilder = queryBuilder();
        queryBuilder.orderBy("gps_time", true).where().eq("guid", guid);
        return query(queryBuilder.prepare());
    }

    public GeoPoint queryLast(String guid) throws SQLException {
        final QueryBuilder<GeoPoint, Integer> queryBuilder = queryBuilder();
        // Sorting by gps_time descending makes the first row the latest point; the result is null
        // when the guid has none.
        queryBuilder.orderBy("gps_time", false).where().eq("guid", guid);
        return queryForFirst(queryBuilder.prepare());
    }

    public List<GeoPoint> queryBetween(long from, long to){
        final QueryBuilder<GeoPoint, Integer> queryBuilder = queryBuilder();
        try {
            // Both bounds are inclusive. A from greater than to matches nothing, and a failed
            // query yields an empty list.
            queryBuilder.where().ge("timestamp", from).and().le("timestamp", to);
            return query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

}

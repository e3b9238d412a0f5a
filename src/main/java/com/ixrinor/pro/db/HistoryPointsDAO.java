/*
 * Looks up stored history points by location, using the same box search as the favourite targets,
 * or returns a single stored point.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.HistoryPoint;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class HistoryPointsDAO extends BaseDaoImpl<HistoryPoint, Integer> {


    protected HistoryPointsDAO(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, HistoryPoint.class);

    }


    /**
     * Searches a box reaching precision kilometres each way and returns the first row inside it,
     * which need not be the closest. Returns null when nothing matches or on SQLException.
     */
    public HistoryPoint getPointInRadius(double lat, double lng, float precision) {
        try {
            final QueryBuilder<HistoryPoint, Integer> queryBuilder = queryBuilder();
            final Where<HistoryPoint, Integer> where = queryBuilder.where();
            // degrees of latitude per kilometre
            final double t = 0.008983 * precision;
            where.between("lat",lat - t,lat + t).and();
            // degrees of longitude per kilometre at this latitude
            final double p = Math.abs(360.0 / (Math.cos(Math.toRadians(lat)) * 40075.0)) * precision;
            where.between("lng",lng - p, lng + p);
            final PreparedQuery<HistoryPoint> preparedQuery = queryBuilder.prepare();
            return queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public HistoryPoint queryForFirst() throws SQLException{
        // With no where or order clause, the row returned is whichever one the database yields
        // first; the result is null when the table is empty.
        return queryForFirst(queryBuilder().prepare());
    }
}

/*
 * Stores and looks up saved favourite targets by building ORMLite queries on location, tag or
 * address, returning either the first match or a list. getPointInRadius and getAllFavoriteTargets
 * catch SQLException and return null or an empty list. queryForTags, queryForTag and queryLike
 * pass it to the caller.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.utils.Statistics;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FavoriteTargetDAO extends BaseDaoImpl<FavoriteTarget, Integer>{


    protected FavoriteTargetDAO(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, FavoriteTarget.class);

    }


    /**
     * Returns the first target inside a latitude/longitude box reaching precision kilometres each
     * way from the point, which need not be the nearest one, or null when none matches or the
     * query fails. For example, with precision 1 at latitude 60, cos is 0.5, so the box spans
     * 0.008983 degrees of latitude and about 0.017966 degrees of longitude on each side.
     */
    public FavoriteTarget getPointInRadius(double lat, double lng, float precision) {
        try {
            final QueryBuilder<FavoriteTarget, Integer> queryBuilder = queryBuilder();
            final Where<FavoriteTarget, Integer> where = queryBuilder.where();
            // degrees of latitude per kilometre
            final double t = 0.008983 * precision;
            where.between("lat",lat - t,lat + t).and();
            // degrees of longitude per kilometre at this latitude
            final double p = Math.abs(360.0 / (Math.cos(Math.toRadians(lat)) * 40075.0)) * precision;
            where.between("lng",lng - p, lng + p);
            final PreparedQuery<FavoriteTarget> preparedQuery = queryBuilder.prepare();
            return queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<String> queryForTags() throws SQLException {
        final QueryBuilder<FavoriteTarget, Integer> builder = queryBuilder();
        // Only the tag column is loaded, so the other fields of each returned object stay unset.
        // There is one tag per row, duplicates included.
        builder.selectColumns("tag");
        final List<FavoriteTarget> targets = query(builder.prepare());
        final List<String> tags = new ArrayList<String>(targets.size());
        for (FavoriteTarget target : targets){
            tags.add(target.getTag());
        }
        return tags;
    }

    public FavoriteTarget queryForTag(String tag) throws SQLException{
        final QueryBuilder<FavoriteTarget, Integer> builder = queryBuilder();
        // This LIKE adds no wildcards, so the tag itself acts as the pattern and any % or _ in it
        // matches other text.
        builder.where().like("tag", tag);
        return queryForFirst(builder.prepare());
    }

    public List<FavoriteTarget> queryLike(String query) throws SQLException {
        final QueryBuilder<FavoriteTarget, Integer> builder = queryBuilder();
        // Tags must start with the query, while addresses may contain it anywhere; an empty query
        // matches every row with a non-null tag or address.
        builder.where().like("tag", query + "%").or().like("address", "%" + query + "%");
        return query(builder.prepare());
    }

    public List<FavoriteTarget> getAllFavoriteTargets() {
        List<FavoriteTarget> targets = new ArrayList<FavoriteTarget>();
        try {
            targets.addAll(queryForAll());
        } catch (SQLException e) {
            Statistics.trackBug(e);
        }
        return targets;
    }

}

package com.ixrinor.pro.layers;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Read access to speed-camera rows through ORMLite, keyed as Integer. SQL errors are printed and
 * an empty list is returned instead of throwing. getCamsInRadius selects by a latitude and
 * longitude box and not by true distance.
 */
public class SpeedCamsDAO extends BaseDaoImpl<SpeedCamModel, Integer> {
    protected SpeedCamsDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SpeedCamModel.class);
    }

    @NotNull
    public List<SpeedCamModel> query() {
        try {
            QueryBuilder<SpeedCamModel, Integer> queryBuilder = queryBuilder();
            // Returns only the first 100 rows, in the order the database gives them.
            queryBuilder.limit(100l);
            PreparedQuery<SpeedCamModel> preparedQuery = queryBuilder.prepare();
            return query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    @NotNull
    public List<SpeedCamModel> getCamsInRadius(double latitude, double longitude, float radiusInMeters) {
        int osmandRadius = 4;  //multiple factor
        // The box is widened by a factor of 4; e.g. a 100 radius gives 400.
        final float radius = radiusInMeters * osmandRadius;

        QueryBuilder<SpeedCamModel, Integer> queryBuilder;
        try {
            queryBuilder = queryBuilder();

            Where where = queryBuilder.where();

            // With that 400, latDiff is 400 * 0.008983 = 3.5932 degrees on each side of the
            // latitude.
            double latDiff = ((double) radius) * 0.008983;    //0.008983 degrees of latitude per kilometre

            where.between("lat", latitude - latDiff, latitude + latDiff)
                    .and();

            // Degrees of longitude per kilometre at this latitude: equal to about 0.008983 at the
            // equator and doubling at 60 degrees, where cos is 0.5.
            double lngDiff = ((double) radius) * Math.abs(360.0 / (40075.0 * Math.cos(Math.toRadians(latitude))));
            where.between("lng", longitude - lngDiff, longitude + lngDiff);

            List<SpeedCamModel> list = query(queryBuilder.prepare());

            for (SpeedCamModel speedCamModel : list) {
                // The marker keeps the unscaled radius passed in, not the widened one used for the
                // box.
                speedCamModel.getARObject().setVisibleRadius(radiusInMeters);   //real roughly calculated radius, otherwise it will be multiplied above.
            }

            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

}

/*
 * ORMLite DAO for the layers table, keyed by layer id. It seeds the table with the built-in speed
 * camera layer, looks that layer up by alias, and swaps the whole table for a new layer list while
 * keeping which aliases were selected. Except in the constructor and initializeTable, SQL failures
 * are printed or reported and become an empty list, null or false instead of being thrown.
 */
package com.ixrinor.pro.layers;

import com.ixrinor.pro.db.DatabaseHelper;
import com.ixrinor.pro.utils.Statistics;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class LayersDAO extends BaseDaoImpl<LayerModel, Integer> {

    public LayersDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, LayerModel.class);
    }

    /**
     * Returns the unmodifiable empty list on failure, so callers cannot tell an error from an
     * empty table.
     */
    public List<LayerModel> getAllLayers() {
        try {
            return query(queryBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    /**
     * Wipes every stored layer, including selection flags, and then inserts only the predefined
     * speed camera layer; if the helper returns no DAO, the table is left empty.
     */
    public static void initializeTable(ConnectionSource connectionSource, DatabaseHelper helper) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, LayerModel.class);
        TableUtils.clearTable(connectionSource, LayerModel.class);

        LayersDAO layersDAO = helper.getLayersDAO();

        if (layersDAO != null) {
            layersDAO.create(LayerModel.getSpeedCamsPredefinedLayer());
        }
    }

    /**
     * Returns the first row with the speed camera alias, or null when there is none or the query
     * fails.
     */
    @Nullable
    public LayerModel getSpeedCamLayer() {
        try {
            List<LayerModel> query = query(queryBuilder().where().eq("alias", LayerModel.SPEED_CAMS_LAYER_ALIAS).prepare());

            if (query == null || query.size() == 0) {
                return null;
            }

            return query.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True when the table was emptied; false after an SQL error.
     */
    public boolean clearTable() {
        try {
            TableUtils.clearTable(getConnectionSource(), LayerModel.class);
            return true;
        } catch (SQLException ignored) {
            ignored.printStackTrace();
            //todo; handle error + logging
        }

        return false;
    }

    //заменяет слои в БД новыми, сохраняя отметку выбранных слоев
    public void updateLayers(List<LayerModel> layers) {

        // Selection is remembered by alias, not id, so a layer keeps its selection even if the
        // server gives it a new id.
        List<LayerModel> currentLayers = getAllLayers();
        HashSet<String> selectedLayers = new HashSet<>(currentLayers.size());

        for (LayerModel layerModel : currentLayers) {
            if (layerModel.isSelected()) {
                selectedLayers.add(layerModel.getAlias());
            }
        }

        clearTable();

        // Only ever sets selection to true. For example, stored selected speed_cams plus new list
        // [speed_cams, other] gives speed_cams selected and other unselected. A layer whose insert
        // fails is printed and skipped, and the loop goes on.
        for (LayerModel layerModel : layers) {
            try {
                if (selectedLayers.contains(layerModel.getAlias())) {
                    layerModel.setSelected(true);
                }

                create(layerModel);
            } catch (SQLException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * True only when at least one row with this id changed; false when no row matches or on error,
     * which is reported to Statistics.
     */
    public boolean updateLayer(LayerModel layerModel) {
        try {
            return update(layerModel) != 0;
        } catch (SQLException e) {
            Statistics.trackBug(e);
        }

        return false;
    }
}

/*
 * Reads photo rows in several forms: a raw Android cursor over the whole table, pages of older
 * photos, a check of which guids are stored, and the row with the largest id.
 */
package com.ixrinor.pro.db;

import android.database.Cursor;

import com.ixrinor.pro.data.Photo;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhotoDAO extends BaseDaoImpl<Photo, Integer> {

    protected PhotoDAO(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Photo.class);
    }

    public Cursor queryForCursor() throws SQLException {
        // The cursor comes from the iterator's underlying results, so the caller must close the
        // returned cursor to release the query. If the cast or the lookup throws, the iterator is
        // closed before the exception is rethrown.
        CloseableIterator<Photo> iterator = this.iterator(this.queryBuilder().prepare());
        try {
            AndroidDatabaseResults rawResults = (AndroidDatabaseResults)iterator.getRawResults();
            return rawResults.getRawCursor();
        } catch (RuntimeException e) {
            iterator.closeQuietly();
            throw e;
        }
    }

    public void clearTable() throws SQLException{
        TableUtils.clearTable(getConnectionSource(), Photo.class);
    }

    public List<Photo> queryBetween(long start, long offset) throws SQLException {
        // offset is used as the row limit, so this returns up to offset photos with a timestamp
        // before start, highest id first.
        return query(
                queryBuilder()
                        .limit(offset)
                        .orderBy("id", false)
                        .where()
                        .lt("timestamp", start)
                        .prepare()
        );
    }

    public List<String> check(List<String> guids) throws SQLException {
        // Only the guid column is loaded; the result lists which of the given guids have a stored
        // photo, once per matching row.
        List<Photo> photos = query(
                queryBuilder()
                        .selectColumns("guid")
                        .where()
                        .in("guid", guids)
                        .prepare()
        );
        List<String> available = new ArrayList<String>(photos.size());
        for(Photo photo : photos) {
            available.add(photo.getGuid());
        }
        return available;
    }

    public Photo queryForLast() throws SQLException{
        // Sorting by id descending returns the row with the largest id, or null when the table is
        // empty.
        return queryForFirst(queryBuilder().orderBy("id", false).prepare());
    }
}

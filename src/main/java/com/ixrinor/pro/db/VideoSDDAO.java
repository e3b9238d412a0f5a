/*
 * Gives ORMLite access to the VideoSD table, keyed by an Integer id. Its helpers build queries on
 * the guid, synced, not_delete, cloud_enabled, rotation, timestamp and id columns. The three sync
 * queries and check load only the guid column and return plain guid strings. setToUpload flips the
 * synced flag that those sync queries filter on.
 */
package com.ixrinor.pro.db;

import android.database.Cursor;

import com.ixrinor.pro.data.VideoSD;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VideoSDDAO extends BaseDaoImpl<VideoSD, Integer> {

	protected VideoSDDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, VideoSD.class);
	}

	/**
	 * Opens an iterator over every row and returns the Android cursor behind it. The iterator is
	 * not closed on success, so the cursor stays usable and the caller must close it. If
	 * unwrapping throws, the iterator is closed before the exception is rethrown.
	 */
	public Cursor queryForCursor() throws SQLException {
        PreparedQuery<VideoSD> preparedQuery = this.queryBuilder().prepare();
        CloseableIterator<VideoSD> iterator = iterator(preparedQuery);
        try {
            AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
            return results.getRawCursor();
        } catch (RuntimeException e) {
            iterator.closeQuietly();
            throw e;
        }
    }
	
	public void clearTable() throws SQLException
	{
		TableUtils.clearTable(getConnectionSource(), VideoSD.class);
	}

	/**
	 * No ordering is applied, so this returns whichever row the database yields first, or null
	 * when the table is empty.
	 */
	public VideoSD queryForOldest() throws SQLException {
		return this.queryForFirst(
				this.queryBuilder().prepare()
				);
	}

	/**
	 * Same as queryForOldest, but only rows whose not_delete flag is false can be returned.
	 */
	public VideoSD queryForOldestToDelete() throws SQLException {
		return this.queryForFirst(
				this.queryBuilder().where()
				.eq("not_delete", false)
				.prepare()
				);
	}

	/**
	 * Only guid is selected, so the VideoSD objects read here carry no other fields. Returns at
	 * most limit guids that are not in ignore, are unsynced and have a rotation value.
	 */
	public List<String> querySyncAll(long limit, List<String> ignore) throws SQLException
	{
		List<VideoSD> rows = this.query(this.queryBuilder()
				.selectColumns("guid")
				.limit(limit)
				.where()
				.notIn("guid", ignore)
				.and()
				.eq("synced", false)
				.and()
				.isNotNull("rotation")
				.prepare()
				);
		List<String> result = new ArrayList<>(rows.size());
		for (VideoSD row:rows)
		{
			result.add(row.getGuid());
		}
		return result;
	}

	/**
	 * Same filters as querySyncAll, plus not_delete must be true.
	 */
	public List<String> querySyncImportant(long limit, List<String> ignore) throws SQLException{
		List<VideoSD> rows = this.query(this.queryBuilder()
				.selectColumns("guid")
				.limit(limit)
				.where()
				.notIn("guid", ignore)
				.and()
				.eq("synced", false)
				.and()
				.eq("not_delete", true)
				.and()
				.isNotNull("rotation")
				.prepare()
				);
		List<String> result = new ArrayList<String>(rows.size());
		for (VideoSD row:rows)
		{
			result.add(row.getGuid());
		}
		return result;
	}

	/**
	 * Same filters as querySyncAll, plus cloud_enabled must be true.
	 */
	public List<String> querySyncLowQuality(long limit, List<String> ignore) throws SQLException{
		List<VideoSD> rows = this.query(this.queryBuilder()
				.selectColumns("guid")
				.limit(limit)
				.where()
				.notIn("guid", ignore)
				.and()
				.eq("synced", false)
				.and()
				.eq("cloud_enabled", true)
				.and()
				.isNotNull("rotation")
				.prepare()
				);
		List<String> result = new ArrayList<String>(rows.size());
		for (VideoSD row:rows)
		{
			result.add(row.getGuid());
		}
		return result;
	}

	/**
	 * With after > 0, returns every row with after < timestamp < before, unordered, and limit is
	 * ignored. Otherwise it returns the highest-id rows with timestamp < before. For example,
	 * after = 0 and limit = 20 gives up to 20 such rows, newest id first.
	 */
	public List<VideoSD> queryBetween(long before, long after, long limit) throws SQLException {
		if (after > 0) {
			return this.query(this.queryBuilder()
					.where()
					.lt("timestamp", before)
					.and()
					.gt("timestamp", after)
					.prepare());
		} else {
			return this.query(this.queryBuilder()
				.limit(limit)
				.orderBy("id", false)
				.where()
				.lt("timestamp", before)
				.prepare());
		}
			
	}

	public void setToUpload(String guid, boolean toUpload){
		UpdateBuilder<VideoSD, Integer> ub = this.updateBuilder();
		try {
			// synced is stored as the inverse of toUpload, so toUpload = true makes the row
			// eligible for the sync queries again.
			ub.updateColumnValue("synced", !toUpload).where().eq("guid", guid);
			ub.update();
		} catch (SQLException e) {
			// The failure is only printed, so callers cannot tell whether the row changed.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first row with this guid, or null if none matches.
	 */
	public VideoSD queryforGuid(String guid) throws SQLException {
		return this.queryForFirst(
				this.queryBuilder().where()
				.eq("guid", guid)
				.prepare()
				);		
	}

	// return list of existing videos
	public List<String> check(List<String> guids) throws SQLException{
		// Of the given guids, returns those that have a row here. Result order follows the
		// database, not the input list.
		List<VideoSD> rows = this.query(this.queryBuilder().selectColumns("guid")
				.where()
				.in("guid", guids).prepare());
		List<String> result = new ArrayList<String>(rows.size());
		for (VideoSD row:rows)
		{
			result.add(row.getGuid());
		}
		return result;
	}

	public VideoSD queryForLast() throws SQLException {
		// Descending id order makes the first row the one with the highest id.
		return this.queryForFirst(
				this.queryBuilder().orderBy("id", false).prepare()
				);
	}

}

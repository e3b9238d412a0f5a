/*
 * A background loader that reads a page of up to 20 photos from the local database, starting from
 * lastLocalTimestamp. It returns them as a flat list where a date header precedes each run of
 * photos that share a date. A database failure yields an empty list.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.PhotoDAO;
import com.ixrinor.pro.list.HeaderListItem;
import com.ixrinor.pro.list.ListItem;
import com.ixrinor.pro.list.PhotoListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class LoadPhotoRequest extends AsyncTaskLoader<LoadPhotoRequest.PhotoContainer> {

	private final long offset;
	private final long lastLocalTimestamp;
	private final Api api;

	/**
	 * Stays null if getting the DAO throws in the constructor.
	 */
	private PhotoDAO vDao;

	LoadPhotoRequest(Context context, long lastTimestamp, long lastLocalTimestamp) {
		super(context);
		this.lastLocalTimestamp = lastLocalTimestamp;
		api = new Api(new AQuery(context));
		api.async = false;

		offset = lastTimestamp;
		try {
			vDao = DBHelperFactory.GetHelper(context).getPhotoDAO();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public PhotoContainer loadInBackground() {
		ArrayList<ListItem> photoList = new ArrayList<ListItem>();
		try {
			List<Photo> data = vDao.queryBetween(lastLocalTimestamp, 20);

			// A header is added whenever the date's hashCode differs from the previous photo's.
			// The -1 start gives the first photo a header. Dates A, A, B yield header A, photo,
			// photo, header B, photo, and a date that recurs non-adjacently gets a second header.
			long lastHash = -1;
			for (Photo photo : data) {
				long currentHash = photo.getDate().hashCode();
				if (currentHash != lastHash) {
					photoList.add(new HeaderListItem(photo.getDate()));
					lastHash = currentHash;
				}
				photoList.add(new PhotoListItem(photo));
			}
			return new PhotoContainer(photoList);
		} catch (SQLException e) {
			return new PhotoContainer(new ArrayList<ListItem>());
		}
	}

	public static class PhotoContainer {
		public ArrayList<ListItem> photo;

		public PhotoContainer(ArrayList<ListItem> photo) {
			this.photo = photo;
		}
	}
}

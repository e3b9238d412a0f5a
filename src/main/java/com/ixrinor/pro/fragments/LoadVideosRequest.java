/*
 * A background loader for one page of the video list that combines cloud and SD-card videos. It
 * fetches up to 20 cloud videos after offset, then up to 20 local videos bounded by
 * lastLocalTimestamp and the last cloud timestamp. convertData merges and deduplicates the two
 * lists, sorts them, inserts date headers, and attaches each local record to the list item with
 * the same guid. While doing so it copies the cloud protected flag into the database.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.data.Video;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.data.apiresponses.VideoListResponse;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.list.HeaderListItem;
import com.ixrinor.pro.list.ListItem;
import com.ixrinor.pro.list.VideoListItem;
import com.ixrinor.pro.preferences.Prefs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class LoadVideosRequest extends AsyncTaskLoader<LoadVideosRequest.VideosContainer> {

	private final long offset;
	private final Api api;
	private final Context context;

	private VideoSDDAO vDao;
	private final long lastLocalTimestamp;

	public static class VideosContainer {
		public ArrayList<ListItem> videos;

		public VideosContainer(ArrayList<ListItem> videos) {
			this.videos = videos;
		}
	}

	LoadVideosRequest(Context context, long lastTimestamp, long lastLocalTimestamp) {
		super(context);
		this.lastLocalTimestamp = lastLocalTimestamp;
		api = new Api(new AQuery(context));
		api.async = false;
		this.context = context;

		offset = lastTimestamp;
		try {
			vDao = DBHelperFactory.GetHelper(context).getVideoSDDAO();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public VideosContainer loadInBackground() {
		// The response is taken from the return value; api.async is cleared in the constructor.
		// The callback only raises error toasts, and only while the user is authorized.
		VideoListResponse data = api.videos(offset, 20,
				new AjaxCallback<VideoListResponse>() {
					@Override
					public void callback(String url, VideoListResponse object, AjaxStatus status) {
						if (Prefs.isAuthorized(context)) {
							if (Api.handleErrorWithToast(context, status, object == null ? null : object.getError())) return;
						}
					}
				});

		//SD Card data must be included from last loaded cloud timestamp
		long lastVideoTimestamp = 0;

		if (data != null && data.getVideos() != null && !data.getVideos().isEmpty()) {
			ArrayList<Video> videos = data.getVideos();

			if (!videos.isEmpty()) {
				// The timestamp of the last cloud video in the page becomes the upper bound of the
				// local query.
				lastVideoTimestamp = videos.get(videos.size() - 1).getTimestampFormatted();
			}

			List<VideoSD> localVideos = null;
			try {
				// On SQLException localVideos stays null, and convertData builds the list from
				// cloud videos only.
				localVideos = vDao.queryBetween(lastLocalTimestamp, lastVideoTimestamp, 20);
			} catch (SQLException ignored) {
			}

			return convertData(data.getVideos(), localVideos);
		} else {
			try {
				// With no cloud page, 0 is passed as the second bound. A failure here falls
				// through to the empty container below.
				List<VideoSD> localVideos = vDao.queryBetween(lastLocalTimestamp, 0, 20);
				return convertData(null, localVideos);
			} catch (SQLException ignore) {
			}
		}
		return new VideosContainer(new ArrayList<ListItem>());
	}

	public VideosContainer convertData(List<Video> cloudVideos, List<VideoSD> localVideos) {
		ArrayList<ListItem> videoList = new ArrayList<ListItem>();

		long lastHash = -1;

		// Same header grouping as the photo loader: a new header each time the date's hashCode
		// changes between consecutive sorted videos. Cloud videos fill the cloud slot of an item
		// and local ones fill the SD slot.
		for (BaseVideo video : mergeUniquesAndSort(cloudVideos, localVideos)) {
			long currentHash = video.getDate().hashCode();
			if (currentHash != lastHash) {
				videoList.add(new HeaderListItem(video.getDate()));
				lastHash = currentHash;
			}
			if (video instanceof Video) {
				videoList.add(new VideoListItem(null, (Video) video));
			} else {
				videoList.add(new VideoListItem(((VideoSD) video), null));
			}
		}

		//merge SD and cloud videos
		if (localVideos != null) {
			// Every local video is compared by guid against every non-header item, so an item
			// whose cloud entry matches a local one ends up holding both. If the flags differ, the
			// cloud protected flag wins and is written back through vDao. An update failure is
			// only printed, and the record is still attached.
			for (VideoSD videoSD : localVideos) {
				for (ListItem listItem : videoList) {
					if (!listItem.isHeader()) {
						VideoListItem videoListItem = ((VideoListItem) listItem);
						if (videoListItem.getAnyVideo().getGuid().equals(videoSD.getGuid())) {
							//update changes after comparing
							if (videoListItem.getVideoCloud() != null) {
								if (videoSD.isProtected() != videoListItem.getVideoCloud().isProtected()) {
									videoSD.setIsProtected(videoListItem.getVideoCloud().isProtected());
									try {
										vDao.update(videoSD);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
							}
							videoListItem.setVideoSD(videoSD);
						}
					}
				}

			}
		}
		return new VideosContainer(videoList);
	}

	private List<BaseVideo> mergeUniquesAndSort(List<Video> videos, List<VideoSD> localVideos) {
		ArrayList<BaseVideo> videosAll = new ArrayList<>();

		if (videos != null) {
			videosAll.addAll(videos);
		}
		if (localVideos != null) {
			videosAll.addAll(localVideos);
		}
		//remove duplicates
		videosAll = new ArrayList<>(new HashSet<BaseVideo>(videosAll));

		// The HashSet above drops entries that BaseVideo's equals and hashCode treat as equal and
		// discards order, so the final order comes from this VideoComparator sort.
		Collections.sort(videosAll, new VideoComparator());
		return videosAll;
	}
}

/*
 * Configures a RoboSpice service whose cache manager holds a single in-memory LRU persister for
 * VideoResponseHolder objects, so requests for that type are cached in memory only.
 */
package com.ixrinor.pro.services;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

public class CachingSpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new VideoResponseHolderPersister());
		return cacheManager;
	}

	private static class VideoResponseHolderPersister extends LruCacheObjectPersister<VideoResponseHolder> {

		/**
		 * Capacity passed to LruCache; once it is reached, the least recently used entries are
		 * evicted.
		 */
		private static final int MAX_CACHE_SIZE = 200;

		public VideoResponseHolderPersister() {
			super(VideoResponseHolder.class, new LruCache(MAX_CACHE_SIZE));
		}
	}
}

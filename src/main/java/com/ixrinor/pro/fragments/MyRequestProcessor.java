/*
 * Extends the RoboSpice RequestProcessor without adding behaviour; the constructor passes the
 * cache manager, the progress manager and the request runner straight to the parent.
 */
package com.ixrinor.pro.fragments;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.request.RequestProcessor;
import com.octo.android.robospice.request.RequestProgressManager;
import com.octo.android.robospice.request.RequestRunner;

public class MyRequestProcessor extends RequestProcessor {

	public MyRequestProcessor(CacheManager cacheManager, RequestProgressManager requestProgressManager, RequestRunner requestRunner) {
		super(cacheManager, requestProgressManager, requestRunner);
	}

}

/*
 * Runs a background thread with its own Looper that keeps reporting the user's last fixed location
 * to the server and rebuilds the list of nearby users from the reply. Each reply becomes FRIEND
 * markers with angles and distances computed, and the marker manager is then told to refresh. The
 * next update is scheduled sooner the closer the nearest user is. startUpdates and
 * cancelAllUpdates lock on the loader and track the worker thread by identity, so a thread that
 * was replaced before it got going exits without work. A friends-only mode keeps just the users
 * whose ids are in the local friends table.
 */
package com.ixrinor.pro.layers;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.androidquery.AQuery;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.ar.Neighbour;
import com.ixrinor.pro.data.ar.Neighbours;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.osmand.util.MapUtils;

public class NeighboursLoader {

	private static final String TAG = NeighboursLoader.class.getCanonicalName();

	private static final int DEFAULT_UPDATE_DELAY_MILLIS = 5000;

	/**
	 * Maps the nearest user's distance to a polling delay: 1200 gives 5000 ms, 350 gives 2000 ms
	 * and 50 gives 500 ms. Exactly 0, which getClosestMarkerDistance returns for no users, gives
	 * the 5000 ms default rather than 500.
	 */
	public static class UpdateRateCalculator {
		public static int getUpdateRateMillis(float distance) {
			if (distance >= 1000) {
				return 5000;
			} else if (distance >= 500) {
				return 3000;
			} else if (distance >= 200) {
				return 2000;
			} else if (distance >= 100) {
				return 1000;
			} else if (distance == 0) {
				return DEFAULT_UPDATE_DELAY_MILLIS;
			} else {
				return 500;
			}
		}
	}

    private final long mUserId;
    private final String mUserName;
	/**
	 * Copy-on-write because updateNeighbours fills it on the worker thread while
	 * getNeighboursARObjects hands the same list to other threads.
	 */
	private List<ARObject> mNeighboursARObjects = new CopyOnWriteArrayList<>();
	private final MarkerManager mMarkerManager;
	private final Context mContext;
	private Thread mWorkingThread;
	private Handler mHandler;
	private boolean isRunning;
    private FriendsMode mFriendsMode;
    private Api mApi;
    /**
     * Filled once in the constructor; if that load fails it stays empty, and friends-only mode
     * then removes every user.
     */
    private List<Long> mFriendsIds = new CopyOnWriteArrayList<>();


    public NeighboursLoader(MarkerManager markerManager, Context context, long userId, String userName) {
        log("NeighboursLoader()");
        mMarkerManager = markerManager;
        mContext = context;
        mUserId = userId;
        // A null or empty name falls back to the id as text, e.g. 42 becomes "42".
        if(userName == null || userName.equals("")) {
            mUserName = String.valueOf(userId);
        } else {
            mUserName = userName;
        }
        mApi = new Api(new AQuery(mContext));
        // Short timeout because each report call blocks the worker thread and so delays the next
        // scheduled update.
        mApi.setConnectTimeout(1500);
        mApi.async = false;
        initFriendsIds();
    }

    private void initFriendsIds() {
        try {
            mFriendsIds.addAll(DBHelperFactory.GetHelper(mContext).getFriendDAO().queryForIds());
        } catch (Throwable e) {
            Statistics.trackBug(e);
        }
    }

    public List<ARObject> getNeighboursARObjects() {
		return mNeighboursARObjects;
	}

    public void setFriendsMode(FriendsMode friendsMode) {
        mFriendsMode = friendsMode;
    }

    class Loader implements Runnable {

		@Override
		public void run() {
			try {
				// Prepare must come before the handler is built so that the handler attaches to
				// this thread's Looper, which Looper.loop then runs until a cancel message quits
				// it.
				Looper.prepare();

				Handler handler = new NeighboursHandler();

				synchronized (NeighboursLoader.this) {
					// A cancel or restart before this point leaves this thread unused.
					if (mWorkingThread != Thread.currentThread()) {
						return;
					}
					mHandler = handler;
					// Posted while holding the lock, so a cancel in progress cannot slip in
					// between publishing mHandler and the first post.
					scheduleNextUpdate(DEFAULT_UPDATE_DELAY_MILLIS);
				}

				Looper.loop();
			} catch (Exception e) {
				Log.i(TAG, "run error", e);
			}
		}

		class NeighboursHandler extends Handler {

			static final int WHAT_UPDATE = 1;
			static final int WHAT_CANCEL = 2;

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case WHAT_UPDATE:
						// Runs on the worker thread, so the blocking network report does not hold
						// up other threads.
						updateNeighbours();
						break;
					case WHAT_CANCEL:
						Looper myLooper = Looper.myLooper();
						// Quitting drops pending messages, including a queued update, and ends
						// Looper.loop in run, which ends the thread.
						myLooper.quit();
						break;
					default:
						super.handleMessage(msg);
				}
			}

		}

	}

	private void updateNeighbours() {
		log("Loading started");
		long start = System.currentTimeMillis();

		List<Neighbour> neighbours = loadListFromNetwork();
		// Null covers no location, no reply and a reply without a list; each one retries after the
		// default delay.
		if (neighbours == null) {
			log("Loading error");
			scheduleNextUpdate(DEFAULT_UPDATE_DELAY_MILLIS);
			return;
		}
		log("Loading finished; count: " + neighbours.size());

        if (mFriendsMode == FriendsMode.FRIENDS_ONLY) {
            filterFriends(neighbours);
        }

		// Cleared and refilled in place, so a reader between these steps can see a partly built
		// list.
		mNeighboursARObjects.clear();
        for (Neighbour neighbour : neighbours) {
			MapUtils.Point point = new MapUtils.Point(neighbour.getLatitude(), neighbour.getLongitude());
            Badge badge = new Badge(Badge.BadgeType.LOCAL, neighbour.getBadge());
            ARObject obj = ARObject.createMarker(ARObject.Type.FRIEND, point, badge, neighbour.getUserMessage());
			obj.setId(neighbour.getId());
			obj.setTitle(neighbour.getName());
			mNeighboursARObjects.add(obj);
		}
		// Angles and distances use the route informer's last fixed location, the same one just
		// reported to the server.
		Utils.calculateAnglesToMarkers(mMarkerManager.getRouteInformer().getLastFixedLocation(), mNeighboursARObjects);
		Utils.calculateDistancesToMarkers(mMarkerManager.getRouteInformer().getLastFixedLocation(), mNeighboursARObjects, mMarkerManager.getRouteInformer());
		mMarkerManager.invalidateMarkersList();

		long timeSpent = System.currentTimeMillis() - start;
		log("update time: " + timeSpent + " millis");

		scheduleNextUpdate(getNextUpdateDelay());
	}

    private void filterFriends(List<Neighbour> list) {
        int originalSize = list.size();
        Iterator<Neighbour> iterator = list.iterator();
        while (iterator.hasNext()) {
            Neighbour neighbour = iterator.next();
            boolean isFriend = false;
            try {
                // Server ids arrive as strings; one that is not a valid long is logged and treated
                // as not a friend, so it is removed.
                isFriend = mFriendsIds.contains(Long.parseLong(neighbour.getId()));
            } catch (NumberFormatException e) {
                Utils.log("Incorrect user id: " + neighbour.getId(), this);
            }
            if (!isFriend) {
                iterator.remove();
            }
        }
        Utils.log("Friends list filtered: " + list.size() + " out of " + originalSize, this);
    }

    private int getNextUpdateDelay() {
		if (mNeighboursARObjects.size() == 0) {
			return DEFAULT_UPDATE_DELAY_MILLIS;
		} else {
			return UpdateRateCalculator.getUpdateRateMillis(getClosestMarkerDistance());
		}
	}

	/**
	 * Smallest distance among the built markers; with users at 800 m and 150 m it returns 150,
	 * which gives a 1000 ms delay.
	 */
	private float getClosestMarkerDistance() {
		if (mNeighboursARObjects.size() == 0) {
			return 0f;
		} else {
			float distance = Float.MAX_VALUE;
			for (ARObject obj : mNeighboursARObjects) {
				distance = Math.min(distance, obj.getDistance());
			}
			return distance;
		}
	}

    private Neighbours reportCurrentPosition() {
        Location curLocation = mMarkerManager.getRouteInformer().getLastFixedLocation();
        if (curLocation == null) {
            log("current location is null, mocking...");
            return null;
        }
        log("reporting current location: " + curLocation);
        // SOS mode overrides the chosen badge; otherwise the current badge with ".png" removed is
        // sent, e.g. "star.png" becomes "star".
        String badge = Prefs.isSosMode(mContext) ? "car_sos" : Prefs.getCurrentBadge(mContext).replace(".png", "");
        Neighbours neighbours = mApi.reportGeoPosition(mUserId, curLocation.getLatitude(), curLocation.getLongitude(), mUserName, badge, Prefs.getUserMessage(mContext));
        log("current location reported; neighbours: " + neighbours);
        return neighbours;
    }

	private void log(String msg) {
		Utils.log(msg, this);
	}

    private List<Neighbour> loadListFromNetwork() {
        Neighbours neighbours = reportCurrentPosition();
        return neighbours == null || neighbours.getNeighbours() == null ? null : neighbours.getNeighbours();
    }

	private void scheduleNextUpdate(int delayInMillis) {
		// Relies on mHandler already set by Loader.run, so it is called only from run and from
		// work on the handler's thread.
		mHandler.sendEmptyMessageDelayed(Loader.NeighboursHandler.WHAT_UPDATE, delayInMillis);
		log("Next update scheduled in " + delayInMillis + " millis");
	}

	public void startUpdates() {
		log("startUpdates()");
		synchronized (this) {
			if (!isRunning) {
				// Cleared so that cancelAllUpdates, until the new Loader publishes its handler,
				// does not post to the previous thread's handler.
				mHandler = null;
				mWorkingThread = new Thread(new Loader());
				mWorkingThread.start();
				this.isRunning = true;
			}
		}
	}

	public void cancelAllUpdates() {
		log("cancelAllUpdates()");
		synchronized (this) {
			if (mHandler != null && mWorkingThread != null && mWorkingThread.isAlive()) {
				// Sent only once the worker has a handler and is alive; before that, clearing
				// mWorkingThread below makes the Loader return at its identity check.
				mHandler.sendEmptyMessage(Loader.NeighboursHandler.WHAT_CANCEL);
			}
			mWorkingThread = null;
			this.isRunning = false;
		}
		// Done outside the lock so the marker manager refresh is not called while holding the
		// loader's monitor.
		mNeighboursARObjects.clear();
		mMarkerManager.invalidateMarkersList();
	}

	public boolean isRunning() {
		return this.isRunning;
	}
}

package com.ixrinor.pro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.VideoSD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The tables on SQLite and the queries whose rules the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper helper;

    @Before
    public void open() {
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void favoriteIsFoundInsideTheRectangleOfThePrecision() throws Exception {
        FavoriteTargetDAO dao = helper.getFavoriteTargetDAO();
        dao.create(new FavoriteTarget(new LatLng(60.0, 30.0), "home", "1 Shore Rd"));

        // 1 km: ±0.008983° of latitude, ±0.01797° of longitude at 60°
        assertNotNull(dao.getPointInRadius(60.008, 30.017, 1));
        assertNull(dao.getPointInRadius(60.0095, 30.0, 1));
        assertNull(dao.getPointInRadius(60.0, 30.0185, 1));
        assertNotNull(dao.getPointInRadius(60.0, 30.17, 10));
    }

    @Test
    public void geoPointsOfOneDayAreQueriedWithBothBounds() throws Exception {
        GeoPointDAO dao = helper.getGeoPointDAO();
        long day = 1500000000000L;
        long[] times = {day - 1, day, day + 86400000L - 1, day + 86400000L, day + 86400000L + 1};
        for (long t : times) {
            GeoPoint p = new GeoPoint(30.0, 60.0, "g");
            p.setLongTimestamp(t);
            dao.create(p);
        }
        List<Long> found = new ArrayList<>();
        for (GeoPoint p : dao.queryBetween(day, day + 86400000L)) {
            found.add(p.getTimestamp());
        }
        assertEquals(3, found.size());
        assertTrue(found.contains(day) && found.contains(day + 86400000L));
    }

    @Test
    public void videosAreDeletedAndPagedOldestFirst() throws Exception {
        VideoSDDAO dao = helper.getVideoSDDAO();
        VideoSD[] videos = new VideoSD[4];
        for (int i = 0; i < videos.length; i++) {
            videos[i] = new VideoSD("/sdcard/v" + i + ".mp4");
            videos[i].setTimestamp(1000 * (i + 1));
            videos[i].setIsProtected(i == 0);
            dao.create(videos[i]);
        }
        // the cyclic delete skips protected videos and takes the oldest of the rest
        assertEquals(videos[1].getGuid(), dao.queryForOldestToDelete().getGuid());

        // the local list pages back from the newest; with a lower bound it takes the rows between
        List<VideoSD> page = dao.queryBetween(4000, 0, 2);
        assertEquals(videos[2].getGuid(), page.get(0).getGuid());
        assertEquals(videos[1].getGuid(), page.get(1).getGuid());
        assertEquals(2, page.size());
        List<VideoSD> between = dao.queryBetween(4000, 1000, 20);
        assertEquals(2, between.size());
    }

    @Test
    public void upgradeFromVersion16AddsTheSubtitlesColumn() throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        // a version-16 install: is_frontal exists (version 14), subtitles_enabled not yet
        db.execSQL("ALTER TABLE `videos_sd` RENAME COLUMN subtitles_enabled TO old_unused");

        helper.onUpgrade(db, helper.getConnectionSource(), 16, 18);

        Cursor c = db.rawQuery("SELECT * FROM `videos_sd`", null);
        try {
            assertTrue(c.getColumnIndex("subtitles_enabled") >= 0);
        } finally {
            c.close();
        }
        assertNotNull(helper.getLayersDAO().getSpeedCamLayer());
    }

    @Test
    public void upgradeFromVersion5KeepsTheVideosAndAddsTheLaterSchema() throws Exception {
        VideoSD video = new VideoSD("/sdcard/v.mp4");
        helper.getVideoSDDAO().create(video);
        SQLiteDatabase db = helper.getWritableDatabase();
        // a version-5 install: the videos table without the columns of version 6 on, and none of
        // the tables added since
        for (String column : new String[] {"timestamp", "convert_to_mph", "is_frontal", "bad_driving_reports", "subtitles_enabled"})
            db.execSQL("ALTER TABLE `videos_sd` DROP COLUMN " + column);
        for (String table : new String[] {"layers", "friends", "favorite_targets", "history_points", "video_infos", "insure_companies", "photo"})
            db.execSQL("DROP TABLE `" + table + "`");

        helper.onUpgrade(db, helper.getConnectionSource(), 5, 18);

        VideoSD upgraded = helper.getVideoSDDAO().queryForAll().get(0);
        assertEquals(video.getDateFromatted().getTime(), upgraded.getTimestamp());
        assertEquals(!video.isProtected(), upgraded.isProtected());
        assertNotNull(helper.getLayersDAO().getSpeedCamLayer());
        assertEquals(0, helper.getPhotoDAO().countOf());
    }
}

package com.ixrinor.pro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.VideosAndSettingsActivity;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The promo banner (the cloud's feature flags, kept in the preferences, shown above the video list) and analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class BannerJobsTest {

    @Test
    public void featureFlagsShowTheBannerInTheVideoList() throws Exception {
        long start = System.currentTimeMillis();
        Host host = Cam.start();
        host.run(1000);
        assertTrue(Prefs.isBannerEnabled(host.top()));
        assertTrue(Prefs.getBannerData(host.top()).contains(StandIn.server().getUrl() + "/media/banner.png"));

        host.tap("main_menu");
        host.run(1500);
        BannerView banner = (BannerView) host.view("banner");
        assertNotNull(banner.getDrawable());
        assertTrue(banner.isShown());
        host.tap("banner"); // the promo page opens in the browser, outside the app
        host.run(300);
        assertEquals(VideosAndSettingsActivity.class, host.top().getClass());
        // Analytics: the banner click waits in Google Analytics' queue of hits to send.
        String hits = "";
        for (int i = 0; i < 50 && !hits.contains("ec=banner_video_list"); i++) {
            host.run(100);
            hits = analyticsHits(start);
        }
        assertTrue(hits, hits.contains("ea=clicked") && hits.contains("ec=banner_video_list"));
    }

    /**
     * The hits since {@code since} waiting in Google Analytics' local stores. Its one instance per
     * process keeps the store of the test that started it first, so every store is read.
     */
    private static String analyticsHits(long since) throws Exception {
        StringBuilder hits = new StringBuilder();
        File[] roots = new File(System.getProperty("java.io.tmpdir")).listFiles();
        for (File root : roots == null ? new File[0] : roots) {
            File store = new File(root, "com.ixrinor.pro-dataDir/databases/google_analytics_v4.db");
            if (!root.getName().startsWith("robolectric") || store.lastModified() < since)
                continue;
            SQLiteDatabase d = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = d.rawQuery("select hit_string from hits2 where hit_time >= ?", new String[] {"" + since})) {
                while (c.moveToNext())
                    hits.append(c.getString(0)).append('\n');
            } catch (RuntimeException notYetMade) {
                // a store whose tables are not made yet
            } finally {
                d.close();
            }
        }
        return hits.toString();
    }
}

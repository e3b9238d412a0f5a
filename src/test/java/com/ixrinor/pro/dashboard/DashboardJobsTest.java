package com.ixrinor.pro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.DatabaseHelper;
import com.ixrinor.pro.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The trip dashboard from the camera screen, over the day's stored geopoints. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class DashboardJobsTest {

    /** A clip recorded today with its fixes: 36 km/h, then 72 km/h. */
    private static void recordedToday() throws Exception {
        DatabaseHelper db = DBHelperFactory.GetHelper(RuntimeEnvironment.getApplication());
        VideoSD clip = new VideoSD("clip.mp4");
        db.getVideoSDDAO().create(clip);
        for (int i = 0; i < 20; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(55.75 + i * 0.001);
            l.setLongitude(37.61);
            l.setSpeed(i < 10 ? 10f : 20f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            db.getGeoPointDAO().create(new GeoPoint(l, "Europe/Moscow", clip.getGuid(), 0));
            Thread.sleep(5);
        }
    }

    /** Fixes stored under {@code guid}, {@code minutes} after now, at {@code speed} m/s. */
    private static void fixes(String guid, int count, int minutes, float speed) throws Exception {
        DatabaseHelper db = DBHelperFactory.GetHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(55.75 + i * 0.001);
            l.setLongitude(37.61);
            l.setSpeed(speed);
            l.setTime(System.currentTimeMillis() + minutes * 60_000L);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            db.getGeoPointDAO().create(new GeoPoint(l, "Europe/Moscow", guid, 0));
            Thread.sleep(5);
        }
    }

    @Test
    public void averageLeavesOutFixesOfADeletedClip() throws Exception {
        Host host = Cam.start();
        recordedToday();
        VideoSD later = new VideoSD("later.mp4");
        DBHelperFactory.GetHelper(RuntimeEnvironment.getApplication()).getVideoSDDAO().create(later);
        fixes(later.getGuid(), 10, 10, 15f); // a second trip ten minutes on, at 54 km/h
        fixes("deleted-clip", 10, 0, 0f); // standing, in a clip deleted since
        host.tap("imageViewDashboard");
        host.run(1500);
        assertEquals("Max: 72.0 km/h", ((TextView) host.view("max_speed")).getText().toString());
        assertEquals("Avg: 54.0 km/h", ((TextView) host.view("av_speed")).getText().toString());
    }

    @Test
    public void dashboardShowsTheDaysTrip() throws Exception {
        Host host = Cam.start();
        recordedToday();
        host.tap("imageViewDashboard");
        host.run(1500);
        assertTrue(host.view("graph_speed").isShown());
        assertTrue(host.view("graph_distance").isShown());
        assertEquals("Max: 72.0 km/h", ((TextView) host.view("max_speed")).getText().toString());
        assertEquals("Avg: 54.0 km/h", ((TextView) host.view("av_speed")).getText().toString());
        assertEquals("Trip 1: 2.1 km", ((TextView) host.view("Trip 1: 2.1 km")).getText().toString());
    }
}

package com.ixrinor.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.fragments.VideoSeed;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** Playing a clip from the list, and a clip's track or a photo's place on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class VideoPlayerJobsTest {

    private Host host;

    @After
    public void leave() throws Exception {
        VideoSeed.leave(host);
    }

    private static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void playerShowsSpeedAndTimeAndStepsToTheNextClip() throws Exception {
        VideoSeed.login();
        VideoSD first = VideoSeed.clip(1000, 0, 10);
        VideoSD second = VideoSeed.clip(1100, 0, 0);
        host = VideoSeed.openList();
        host.tap("video_play");
        host.run(50);
        // paused, the controls stay on screen
        host.tap("btn_play");
        host.run(1000);

        assertEquals(VideoPlayerActivity.class, host.top().getClass());
        assertTrue(text(host, "player_title"), new File(first.getVideo()).getName().endsWith(
                text(host, "player_title").replace("...", "")));
        assertEquals(new SimpleDateFormat("HH:mm:ss  dd-MM-yyyy", Locale.US).format(first.getDateFromatted()),
                text(host, "camera_time"));
        // 10 % of the one-minute clip is 6 s in, where the car went 10 m/s
        ((SeekBar) host.view("mediacontroller_progress")).setProgress(10);
        host.run(100);
        assertEquals("36 " + VideoSeed.app().getString(R.string.km_in_h), text(host, "speed_value"));
        assertFalse(host.view("btn_prev").isEnabled());

        host.tap("btn_next");
        host.run(500);
        assertTrue(new File(second.getVideo()).getName().endsWith(text(host, "player_title").replace("...", "")));
        assertTrue(host.view("btn_prev").isEnabled());
        assertFalse(host.view("btn_next").isEnabled());
    }

    private static GoogleMap map(Host host) {
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void mapDrawsTheTrackOfALocalThenACloudClip() throws Exception {
        VideoSeed.login();
        VideoSD local = VideoSeed.clip(1000, 0, 3);
        VideoSeed.toCloud(VideoSeed.clip(1100, 0, 4), false);
        host = VideoSeed.openList();
        host.tap("video_item_front");
        host.tap("video_map");
        host.run(500);

        assertEquals(RouteMapActivity.class, host.top().getClass());
        List<LatLng> track = map(host).getPolylines().get(0).getPoints();
        assertEquals(3, track.size());
        assertEquals(55.70, track.get(0).latitude, 1e-6);

        host.tap("map_prev");
        host.run(1500);
        assertEquals(1, map(host).getPolylines().size());
        assertEquals(4, map(host).getPolylines().get(0).getPoints().size());
    }
}

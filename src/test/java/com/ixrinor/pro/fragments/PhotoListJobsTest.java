package com.ixrinor.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.RouteMapActivity;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.launcher.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The photos tab: open, share, show on the map and delete a snapshot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class PhotoListJobsTest {

    private Host host;

    @After
    public void leave() throws Exception {
        VideoSeed.leave(host);
    }

    @Test
    public void photoOpensSharesShowsItsPlaceAndIsDeleted() throws Exception {
        VideoSeed.login();
        Photo photo = VideoSeed.photo(55.75, 37.62);
        Uri file = Uri.fromFile(new File(photo.getPhoto()));
        host = VideoSeed.openList();
        host.tap(VideoSeed.app().getString(R.string.photos));
        // the tab loads its photos two seconds after it was made
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        host.run(1000);

        host.tap("photo_preview");
        host.run(200);
        assertEquals(Intent.ACTION_VIEW, host.left().get(0).getAction());
        assertEquals(file, host.left().get(0).getData());

        host.tap("photo_item_front");
        host.tap("photo_share");
        host.run(200);
        Intent shared = host.left().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertEquals(file, shared.getParcelableExtra(Intent.EXTRA_STREAM));

        host.tap("photo_map");
        host.run(500);
        assertEquals(RouteMapActivity.class, host.top().getClass());
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(new LatLng(55.75, 37.62), map[0].getMarkers().get(0).getPosition());
        host.tap("map_fragment");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.run(200);
        assertEquals(file, host.left().get(2).getData());
        host.back();
        host.run(300);

        host.tap("photo_item_front");
        host.tap("photo_trash");
        host.run(500);
        assertFalse(new File(photo.getPhoto()).exists());
        assertTrue(VideoSeed.photos().isEmpty());
    }
}

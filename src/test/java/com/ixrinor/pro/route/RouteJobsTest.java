package com.ixrinor.pro.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixrinor.pro.R;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.data.FavoriteTarget;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.LayersPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.GeoHandler;

/** Location service, destination search, route, guidance and voice, favourites, speed cams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class RouteJobsTest {

    private static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** A typed address, a route from the routing stand-in, turns on the camera screen, voice, finish. */
    @Test
    public void typedAddressGivesRouteTurnsVoiceAndFinish() throws Exception {
        Host host = Drive.start();
        double[] car = {59.9340, 30.3200};
        Drive.fix(host, car[0], car[1], 10);
        Drive.openRouteScreen(host);
        Drive.pick(host, "Nevsky");
        Drive.until(host, () -> Drive.routing().isRouteCalculated() && text(host, "imageButtonSearchPlace").equals("Start"));
        assertEquals("Nevsky Prospekt, 28, Saint Petersburg, Russia", text(host, "autoCompleteTextViewAddress"));

        host.tap("imageButtonSearchPlace");
        Drive.until(host, () -> host.top() instanceof Main && host.screen().contains("textViewDistance"));
        // north 170 m to the corner of Nevsky Prospekt, then right 330 m
        int toTurn = Integer.parseInt(text(host, "textViewDistance").replace(" m", ""));
        assertTrue(String.valueOf(toTurn), toTurn > 150 && toTurn < 190);
        Drive.to(host, car, 59.9355, 30.3200);
        assertEquals("22 m", text(host, "textViewDistance"));
        assertEquals("Nevsky Prospekt", text(host, "textViewNextStreetName"));
        Drive.to(host, car, 59.9357, 30.3230);
        Drive.to(host, car, 59.9357, 30.3259);

        List<String> spoken = Drive.spoken();
        assertTrue(spoken.toString(), spoken.get(0).startsWith("The route is 520 meters long"));
        assertTrue(spoken.toString(), spoken.contains("After 160 meters turn right") && spoken.contains("Turn right"));
        assertEquals("You have reached your destination", spoken.get(spoken.size() - 1));
        assertEquals("You have arrived", Drive.lastToast());
        assertFalse(Drive.routing().isRouteCalculated());
        assertTrue(host.top() instanceof Main && !host.screen().contains("textViewDistance"));
    }

    /** The location service passes plausible fixes on, drops a jump, derives a missing speed. */
    @Test
    public void locationServiceFiltersFixesAndDerivesSpeed() throws Exception {
        Host host = Drive.start();
        Drive.fix(host, 59.9300, 30.3200, 10);
        assertEquals("36 km/h", text(host, "speed_value"));
        // 1.1 km in a second
        Drive.fix(host, 59.9400, 30.3200, 10);
        assertEquals(59.9300, Drive.routing().getLastFixedLocation().getLatitude(), 1e-9);
        // a fix without speed, 30 m on from the last good one two seconds before: 15 m/s
        Drive.idle(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93027);
        fix.setLongitude(30.3200);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        host.run(50);
        assertEquals("54 km/h", text(host, "speed_value"));
        assertEquals(59.93027, Drive.routing().getLastFixedLocation().getLatitude(), 1e-9);
        // creeping at 1.5 m/s counts as standing
        Drive.fix(host, 59.93028, 30.3200, 1.5f);
        assertEquals("0 km/h", text(host, "speed_value"));
    }

    /** West of Greenwich: a jump is dropped and a missing speed derived there too. */
    @Test
    public void locationServiceFiltersFixesWestOfGreenwich() throws Exception {
        Host host = Drive.start();
        Drive.fix(host, 40.7500, -73.9900, 10);
        assertEquals("36 km/h", text(host, "speed_value"));
        // 1.1 km in a second
        Drive.fix(host, 40.7600, -73.9900, 10);
        assertEquals(40.7500, Drive.routing().getLastFixedLocation().getLatitude(), 1e-9);
        // a fix without speed, 30 m on from the last good one two seconds before: 15 m/s
        Drive.fix(host, 40.75027, -73.9900, Float.NaN);
        assertEquals("54 km/h", text(host, "speed_value"));
    }

    /** The routing server finds no route once; asked again it gives one; back cancels it; a started one is cancelled on the route screen. */
    @Test
    public void routeFailsOnceThenIsBuiltAndBackCancelsIt() throws Exception {
        Host host = Drive.start();
        Drive.fix(host, 59.9340, 30.3200, 10);
        Drive.openRouteScreen(host);
        GeoHandler.failRoutes(1);
        Drive.pick(host, "Ligovsky");
        Drive.until(host, () -> "No route could be found.".equals(Drive.lastToast()));
        assertFalse(Drive.routing().isRouteCalculated());

        Drive.pick(host, "Ligovsky");
        Drive.until(host, () -> Drive.routing().isRouteCalculated());
        assertEquals(59.9268, Drive.routing().getEndLocation().getLat(), 1e-4);
        host.back();
        host.run(300);
        assertTrue(host.top() instanceof Main);
        assertFalse(Drive.routing().isRouteCalculated());

        Drive.openRouteScreen(host);
        Drive.pick(host, "Ligovsky");
        Drive.until(host, () -> Drive.routing().isRouteCalculated() && text(host, "imageButtonSearchPlace").equals("Start"));
        host.tap("imageButtonSearchPlace");
        Drive.until(host, () -> host.top() instanceof Main && host.screen().contains("textViewDistance"));
        Drive.openRouteScreen(host);
        assertEquals("Cancel", text(host, "imageButtonSearchPlace"));
        host.tap("imageButtonSearchPlace");
        host.back();
        host.run(300);
        assertFalse(Drive.routing().isRouteCalculated());
        assertTrue(host.top() instanceof Main && !host.screen().contains("textViewDistance"));
    }

    /** A long press on the route screen's map takes the pressed place as the destination. */
    @Test
    public void mapLongPressSetsDestination() throws Exception {
        Host host = Drive.start();
        Drive.fix(host, 59.9340, 30.3200, 10);
        Drive.openRouteScreen(host);
        host.longTap("frameLayoutMapContainer");
        Drive.until(host, () -> Drive.routing().isRouteCalculated());
        // the map follows the car, and the press was near the map's middle
        assertEquals(59.9340, Drive.routing().getEndLocation().getLat(), 0.002);
        assertEquals(30.3200, Drive.routing().getEndLocation().getLon(), 0.002);
    }

    /** On the route screen with a route drawn, a tap on a turn's marker takes that turn as the destination. */
    @Test
    public void markerTapSetsDestination() throws Exception {
        Host host = Drive.start();
        Drive.fix(host, 59.9340, 30.3200, 10);
        Drive.openRouteScreen(host);
        Drive.pick(host, "Kamennoostrovsky");
        Drive.until(host, () -> Drive.routing().isRouteCalculated());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((RouteActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutMapContainer)).getMapAsync(m -> map[0] = m);
        host.run(500);
        Marker turn = map[0].getMarkers().stream().filter(m -> m.getTitle() != null).findFirst().get();
        PointF at = map[0].toScreenLocation(turn.getPosition());
        host.tapAt("frameLayoutMapContainer", at.x, at.y);
        Drive.until(host, () -> Drive.routing().getEndLocation() != null
                && Drive.routing().getEndLocation().getLat() == turn.getPosition().latitude);
        assertEquals(turn.getPosition().longitude, Drive.routing().getEndLocation().getLon(), 1e-9);
    }

    /** The add-to-favourites hint on a repeated search, a new favourite with a geocoded address, delete, pick. */
    @Test
    public void favouritesHintAddDeleteAndPick() throws Exception {
        Host host = Drive.start();
        Drive.fix(host, 59.9340, 30.3200, 10);
        Drive.openRouteScreen(host);
        Drive.pick(host, "Kamennoostrovsky");
        Drive.until(host, () -> Drive.routing().isRouteCalculated() && host.screen().contains("autoCompleteTextViewAddress"));
        Drive.pick(host, "Kamennoostrovsky");
        Drive.until(host, () -> host.screen().contains("add_to_fav_header"));
        String hint = text(host, "tag_edit");
        assertTrue(hint, Arrays.asList("Home", "Work", "Country house").contains(hint));
        Drive.tapPast(host, "btn_add_to_fav");

        Drive.tapPast(host, "btn_fav");
        host.tap("btn_accept");
        host.type("editText_tagName", "Gym");
        host.type("editText_address", "Moskovsky"); // typed, not picked: the place is chosen on the map
        Drive.tapPast(host, "btn_accept");
        assertEquals("Choose a location on the map.", Drive.lastToast());
        host.longTap("frameLayout_map");
        Drive.until(host, () -> !text(host, "editText_address").equals("Moskovsky"));
        Drive.pick(host, "editText_address", "Moskovsky");
        host.run(1500);
        Drive.tapPast(host, "btn_accept");
        Drive.until(host, () -> host.screen().contains("fav_tag TextView \"Gym\""));
        List<FavoriteTarget> saved = DBHelperFactory.GetHelper(RuntimeEnvironment.getApplication())
                .getFavoriteTargetDAO().getAllFavoriteTargets();
        assertEquals(2, saved.size());

        host.longTap(hint);
        host.tap("Delete");
        host.run(300);
        assertFalse(host.screen().contains(hint));
        host.tap("Gym");
        Drive.until(host, () -> host.top() instanceof Main);
        assertEquals(59.8517, Drive.routing().getEndLocation().getLat(), 1e-4);
        assertEquals(30.3218, Drive.routing().getEndLocation().getLon(), 1e-4);

        // the favourite is the first suggestion for its address and routes straight away
        long id = Drive.routing().getRoute().getRouteId();
        Drive.openRouteScreen(host);
        Drive.pick(host, "Moskovsky");
        Drive.until(host, () -> host.top() instanceof Main && Drive.routing().getRoute().getRouteId() != id);
        assertEquals(30.3218, Drive.routing().getEndLocation().getLon(), 1e-4);
    }

    /** Driving above the limit toward a camera of the speed_cams database gives an alert. */
    @Test
    public void speedCamAlertWhileDrivingTowardCamera() throws Exception {
        Host host = Drive.start();
        // camera 4 of the database stands at 59.92, 30.32 with a 60 km/h limit; the car goes north at 90 km/h
        double[] car = {59.9130, 30.3200};
        Drive.fix(host, car[0], car[1], 25);
        Drive.to(host, car, 59.9175, 30.3200);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && Drive.lastToast() == null; ) {
            Drive.fix(host, car[0], car[1], 25);
            host.run(500);
        }
        assertEquals("90 / 60 km/h", Drive.lastToast());
    }

    /** On Wi-Fi the session start downloads the speed-cam database of the newer layer. */
    @Test
    public void speedCamDatabaseDownloadedOnWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        File db = app.getDatabasePath("speed_cams.sqlite");
        new FileOutputStream(db).close();
        assertEquals(0, LayersPrefs.getLastSpeedcamsDbUpdatedDate(app));

        Host host = Drive.start();
        Drive.until(host, () -> LayersPrefs.getLastSpeedcamsDbUpdatedDate(app) > 0);
        SQLiteDatabase downloaded = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(5, DatabaseUtils.queryNumEntries(downloaded, "markers"));
        } finally {
            downloaded.close();
        }
    }
}

package com.ixrinor.pro.push;

import static com.ixrinor.pro.camera.Cam.start;
import static com.ixrinor.pro.settings.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.activities.Main;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.LayersPrefs;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.CORRoutingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** Each push channel of PushReceiver; the POI dialog a route push opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void routePushOpensThePoiDialogThatRoutesThere() throws Exception {
        Host host = signedIn(newEmail(), "me" + System.nanoTime() % 100000);
        String bob = "bob" + System.nanoTime() % 100000;
        String bobToken = StandIn.register(newEmail(), bob).getToken();
        String me = String.valueOf(Prefs.getUserId(app));
        host.back();

        cloud("/api/friends/route", "token", bobToken, "user_id", me, "lat", "55.76", "lng", "37.64",
                "end_name", "Red Square", "sender_name", bob);
        deliverLastPush(host, Prefs.getUserId(app));
        assertTrue(((TextView) host.view("textView_poi_title")).getText().toString().contains(bob));
        host.tap("view_btn_communication_route_to"); // before the first fix: the fix builds the route, once
        host.location(55.75, 37.62, 0);
        host.run(5000);
        CORRoutingHelper routing = ((MyApplication) app).getRoutingHelper();
        assertTrue(routing.isRouteCalculated());
        long id = routing.getRoute().getRouteId();
        host.location(55.7501, 37.6201, 0);
        host.run(3000);
        assertEquals(id, routing.getRoute().getRouteId());
    }

    @Test
    public void routeToWaitingForAFixIsDroppedWhenTheDialogIsClosed() throws Exception {
        Host host = signedIn(newEmail(), "me" + System.nanoTime() % 100000);
        String bobToken = StandIn.register(newEmail(), "bob" + System.nanoTime() % 100000).getToken();
        host.back();
        cloud("/api/friends/route", "token", bobToken, "user_id", String.valueOf(Prefs.getUserId(app)),
                "lat", "55.76", "lng", "37.64", "end_name", "Red Square", "sender_name", "bob");
        deliverLastPush(host, Prefs.getUserId(app));
        host.tap("view_btn_communication_route_to"); // before the first fix, then the dialog is closed
        host.back();
        assertFalse(host.screen().contains("view_btn_communication_route_to"));
        host.location(55.75, 37.62, 0);
        host.run(5000);
        assertFalse(((MyApplication) app).getRoutingHelper().isRouteCalculated());
    }

    @Test
    public void routePushElsewhereBecomesANotificationThatOpensTheDialog() throws Exception {
        Host host = signedIn(newEmail(), "me" + System.nanoTime() % 100000);
        String bobToken = StandIn.register(newEmail(), "bob" + System.nanoTime() % 100000).getToken();
        cloud("/api/friends/route", "token", bobToken, "user_id", String.valueOf(Prefs.getUserId(app)),
                "lat", "55.76", "lng", "37.64", "end_name", "Red Square", "sender_name", "bob");
        deliverLastPush(host, Prefs.getUserId(app)); // the account tab is shown, not the camera
        assertEquals(1, notifications());
        host.notification(0, -1);
        host.run(500);
        assertEquals(Main.class, host.top().getClass());
        assertTrue(((TextView) host.view("textView_poi_title")).getText().toString().contains("bob"));
    }

    @Test
    public void acceptedRequestShowsAToastAndAWinkIsDropped() throws Exception {
        Host host = signedIn(newEmail(), "me" + System.nanoTime() % 100000);
        String bob = "bob" + System.nanoTime() % 100000;
        String bobToken = StandIn.register(newEmail(), bob).getToken();
        host.back();
        String bobId = new org.json.JSONObject(cloud("/api/user", "token", bobToken)).getString("id");
        cloud("/api/friends/request", "token", Prefs.getToken(app), "user_id", bobId);
        String requests = cloud("/api/friends", "token", bobToken);
        String friendship = new org.json.JSONObject(requests).getJSONArray("requests").getJSONObject(0).getString("friendship_id");
        cloud("/api/friends/accept", "token", bobToken, "friendship_id", friendship);
        host.screen();
        deliverLastPush(host, Prefs.getUserId(app));
        String screen = host.screen();
        assertTrue(screen, screen.contains(bob + " accepted your friend request"));

        cloud("/api/friends/wink", "token", bobToken, "user_id", String.valueOf(Prefs.getUserId(app)));
        deliverLastPush(host, Prefs.getUserId(app));
        assertEquals(Main.class, host.top().getClass());
        assertEquals(0, notifications());
    }

    @Test
    public void speedCamsPushForcesTheDatabaseDownload() throws Exception {
        Host host = start();
        host.run(2000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        File db = app.getDatabasePath("speed_cams.sqlite");
        db.delete();
        host.broadcast(new android.content.Intent("com.ixrinor.pro.UPDATE_STATUS")
                .putExtra("com.parse.Channel", "updateSpeedCams").putExtra("com.parse.Data", "{}"));
        host.run(3000);
        assertTrue(db.length() > 0);
        assertTrue(LayersPrefs.getLastSpeedcamsDbUpdatedDate(app) > 0);
    }
}

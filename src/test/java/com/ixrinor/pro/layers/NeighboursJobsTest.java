package com.ixrinor.pro.layers;

import static com.ixrinor.pro.camera.Cam.start;
import static com.ixrinor.pro.settings.AccountSteps.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.data.ar.LayerMarker;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.preferences.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Neighbours on the AR overlay in the three modes, SOS, AR layers, the friend dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class NeighboursJobsTest {

    /** Each test drives in its own town, far from the people of the other tests. */
    private final double lat = 40 + (System.nanoTime() % 300) * 0.1, lon = 37.62;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String me = "me" + System.nanoTime() % 100000;

    private MarkerManager markers() {
        return ((MyApplication) app).getMarkerManager();
    }

    /** Signed in, back on the camera screen with a GPS fix, the neighbours settings open. */
    private Host neighboursSettings() throws Exception {
        return neighboursSettings(signedIn(newEmail(), me));
    }

    private Host neighboursSettings(Host host) throws Exception {
        host.back();
        host.location(lat, lon, 0);
        host.tap("imageViewNeighbours");
        host.tap("alert_ok"); // the friends intro, once
        host.run(500);
        return host;
    }

    /** Someone 100 m north reports their position; returns whom they see under that name, or null. */
    private JSONObject seenNearby(String token, String as, String name) throws Exception {
        JSONArray near = new JSONObject(cloud("/api/neighbours", "token", token, "lat", String.valueOf(lat + 0.001),
                "lng", String.valueOf(lon), "name", as, "badge", "car_1")).getJSONArray("neighbours");
        for (int i = 0; i < near.length(); i++)
            if (name.equals(near.getJSONObject(i).getString("name")))
                return near.getJSONObject(i);
        return null;
    }

    /** Lets time pass, with GPS fixes, until the condition holds (at most 60 s, as a busy machine is slow). */
    private void until(Host host, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++) {
            host.location(lat, lon, 0);
            host.run(1000);
        }
        assertTrue(host.screen(), condition.call());
    }

    private ARObject friendMarker(String title) {
        for (IARObjectProvider o : markers().getArARObjects())
            if (o.getARObject().getType() == ARObject.Type.FRIEND && title.equals(o.getARObject().getTitle()))
                return o.getARObject();
        return null;
    }

    @Test
    public void everyoneModeShowsAndSendsPositionsFriendsOnlyAndNobodyDoNot() throws Exception {
        String eve = "eve" + System.nanoTime() % 100000;
        String token = StandIn.register(newEmail(), eve).getToken();
        seenNearby(token, eve, "");
        Host host = neighboursSettings();
        host.tap("radioButtonShowAll");
        host.tap("close_btn");
        until(host, () -> seenNearby(token, eve, me) != null && friendMarker(eve) != null);
        assertEquals(FriendsMode.ALL, Prefs.isNeighboursEnabled(app));
        // opened again, the settings keep the mode, and SOS sent there goes out with its badge
        host.tap("imageViewNeighbours");
        host.tap("buttonSosOn");
        host.tap("sos_btn");
        host.tap("close_btn");
        until(host, () -> "car_sos".equals(seenNearby(token, eve, me).getString("badge")));

        host.tap("imageViewNeighbours");
        host.tap("radioButtonShowFriends"); // eve is no friend: her marker goes
        host.tap("close_btn");
        until(host, () -> friendMarker(eve) == null);
        assertEquals(FriendsMode.FRIENDS_ONLY, Prefs.isNeighboursEnabled(app));

        host.tap("imageViewNeighbours");
        host.tap("radioButtonShowNobody");
        host.tap("close_btn");
        host.run(500);
        assertEquals(FriendsMode.DISABLED, Prefs.isNeighboursEnabled(app));
    }

    @Test
    public void sosSendsTheSosBadgeAndMessageUntilTurnedOff() throws Exception {
        String token = StandIn.register(newEmail(), "eve" + System.nanoTime() % 100000).getToken();
        Host host = neighboursSettings(); // from "Show nobody", the default
        host.tap("buttonSosOn");
        host.type("sos_message", "flat tyre");
        host.tap("sos_btn");
        host.tap("close_btn");
        until(host, () -> seenNearby(token, "eve", me) != null);
        assertTrue(Prefs.isSosMode(app));
        JSONObject seen = seenNearby(token, "eve", me);
        assertEquals("car_sos", seen.getString("badge"));
        assertEquals("flat tyre", seen.getString("message"));

        host.tap("imageViewNeighbours");
        host.tap("buttonSosOn");
        host.run(500);
        assertFalse(Prefs.isSosMode(app));
        assertEquals(FriendsMode.DISABLED, Prefs.isNeighboursEnabled(app));
    }

    @Test
    public void aChosenLayerBringsItsMarkersNearby() throws Exception {
        Host host = neighboursSettings();
        host.item("gridViewUserMarker", 1); // fuel stations
        host.tap("close_btn");
        until(host, () -> {
            for (IARObjectProvider marker : markers().getArARObjects())
                if (marker instanceof LayerMarker && ((LayerMarker) marker).getLayerId() == 3)
                    return true;
            return false;
        });
    }

    /**
     * A finger on the middle of that marker as the AR overlay drew it, once it is drawn: a
     * neighbours update that came with the last fixes brings new markers, not yet drawn.
     */
    private void tapMarker(Host host, String title) throws Exception {
        until(host, () -> friendMarker(title) != null && !friendMarker(title).isClicked(-1, -1)
                && ((RectF) ReflectionHelpers.getField(friendMarker(title), "mCurrentRect")).width() > 0);
        RectF r = ReflectionHelpers.getField(friendMarker(title), "mCurrentRect");
        ARView ar = (ARView) ((ViewGroup) host.view("frameLayoutARContainer")).getChildAt(0);
        int[] at = new int[2];
        ar.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            ar.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + r.centerX(), at[1] + r.centerY(), 0));
        host.run(500);
    }

    @Test
    public void aNeighbourMarkerOpensTheDialogToWinkAndAddAFriend() throws Exception {
        String eve = "eve" + System.nanoTime() % 100000;
        String token = StandIn.register(newEmail(), eve).getToken();
        seenNearby(token, eve, "");
        Host host = neighboursSettings();
        host.tap("radioButtonShowAll");
        host.tap("close_btn");
        tapMarker(host, eve);
        host.tap("view_btn_communication_like");
        until(host, () -> !host.screen().contains("view_btn_communication")); // closed on the cloud's answer
        tapMarker(host, eve);
        host.tap("view_btn_communication_add_friend");
        until(host, () -> !host.screen().contains("view_btn_communication"));
        long eveId = new JSONObject(cloud("/api/user", "token", token)).getLong("id");
        String pushes = String.valueOf(StandIn.server().getCloud().pushes.get(eveId));
        assertTrue(pushes, pushes.contains("channel=wink"));
        assertTrue(pushes, pushes.contains("action_type=request"));
    }

    @Test
    public void aFriendsMarkerSharesTheRouteEnd() throws Exception {
        String eve = "eve" + System.nanoTime() % 100000;
        String eveToken = StandIn.register(newEmail(), eve).getToken();
        String email = newEmail();
        String myToken = StandIn.register(email, me).getToken();
        String myId = new JSONObject(cloud("/api/user", "token", myToken)).getString("id");
        JSONObject request = new JSONObject(cloud("/api/friends/request", "token", eveToken, "user_id", myId));
        cloud("/api/friends/accept", "token", myToken, "friendship_id",
                request.getJSONObject("friend").getString("friendship_id"));
        seenNearby(eveToken, eve, "");
        Host host = start();
        openAccount(host);
        host.tap("settings_login");
        fillLogin(host, email, "secret1", false);
        neighboursSettings(host);
        host.tap("radioButtonShowAll");
        host.tap("close_btn");
        // eve sends a route; the driver takes it
        cloud("/api/friends/route", "token", eveToken, "user_id", myId, "lat", String.valueOf(lat + 0.01),
                "lng", String.valueOf(lon + 0.01), "end_name", "Lake", "sender_name", eve);
        deliverLastPush(host, Long.parseLong(myId));
        host.tap("view_btn_communication_route_to");
        until(host, () -> ((MyApplication) app).getRoutingHelper().isRouteCalculated());

        tapMarker(host, eve);
        host.tap("view_btn_communication_share_route");
        host.run(1000);
        long eveId = new JSONObject(cloud("/api/user", "token", eveToken)).getLong("id");
        String pushes = String.valueOf(StandIn.server().getCloud().pushes.get(eveId));
        assertTrue(pushes, pushes.contains("channel=route"));
    }
}

package com.ixrinor.pro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.data.Friend;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.launcher.Host;
import com.ixrinor.pro.layers.ARObject;
import com.ixrinor.pro.layers.IARObjectProvider;
import com.ixrinor.pro.layers.MarkerManager;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.IRouteInformer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Friendship request and accept, and the neighbours' positions, between two accounts on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class FriendsNeighboursTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.freshProcess();
    }

    /** Another user asks for friendship; its push opens the request dialog, and accepting makes them friends. */
    @Test
    public void friendshipRequestPushIsAcceptedFromTheDialog() throws Exception {
        User me = Cloud.register("me");
        User other = Cloud.register("other");
        Cloud.signIn(other);
        Cloud.api().updateNickname("Wanderer", null, null);
        Cloud.api().sendFriendRequest(me.getId(), null);
        Cloud.signIn(me);
        Prefs.camTutorialFinished(ctx);
        Host host = new Host();
        host.launch();
        host.run(300);

        List<Map<String, Object>> pushes = StandIn.server().getCloud().pushes.get(me.getId());
        Map<String, Object> push = pushes.get(pushes.size() - 1);
        host.broadcast(new Intent("com.ixrinor.pro.UPDATE_STATUS")
                .putExtra("com.parse.Channel", (String) push.get("channel"))
                .putExtra("com.parse.Data", new ObjectMapper().writeValueAsString(push.get("data"))));
        host.run(300);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        host.notification(nm.getActiveNotifications().length - 1, -1);
        host.run(300);
        host.tap("btn_accept");
        host.run(1500);

        Cloud.signIn(other);
        List<Friend> friends = Cloud.api().getFriends(null).friends;
        assertEquals(1, friends.size());
        assertEquals(me.getId(), friends.get(0).getId());
        assertEquals(Friend.Relation.FRIEND, friends.get(0).getRelation());
    }

    /** My reported position comes back with the other user's last one, as a marker on the AR view. */
    @Test
    public void neighboursLoaderShowsAnotherUsersPosition() throws Exception {
        User other = Cloud.register("near");
        Cloud.signIn(other);
        Cloud.api().reportGeoPosition(other.getId(), 59.9400, 30.3300, "Neighbour", "car_red", "hi");
        User me = Cloud.register("here");
        Cloud.signIn(me);

        final Location here = new Location("gps");
        here.setLatitude(59.9350);
        here.setLongitude(30.3270);
        MarkerManager markers = new MarkerManager((MyApplication) ctx, new IRouteInformer() {
            @Override
            public Location getLastFixedLocation() {
                return here;
            }

            @Override
            public int getRouteLeftDistance() {
                return 0;
            }
        });
        markers.initNeighboursLoader(me.getId(), me.getEmail());
        markers.turnNeighbourLoaderOn();
        ARObject found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            for (IARObjectProvider p : markers.getArARObjects())
                if (p.getARObject().getType() == ARObject.Type.FRIEND
                        && String.valueOf(other.getId()).equals(p.getARObject().getId()))
                    found = p.getARObject();
        }
        markers.turnNeighbourLoaderOff();

        assertNotNull("no neighbour", found);
        assertEquals("Neighbour", found.getTitle());
        assertEquals(59.94, found.getLat(), 1e-6);
        assertEquals(30.33, found.getLng(), 1e-6);
    }
}

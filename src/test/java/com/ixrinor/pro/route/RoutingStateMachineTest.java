package com.ixrinor.pro.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.eventbus.Events.RouteUpdateEvent.State;
import com.ixrinor.pro.route.voice.CORTTSCommandPlayerImpl;
import com.squareup.otto.Subscribe;

import net.osmand.data.LatLon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The routing state machine's branches, with routes from the routing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoutingStateMachineTest {

    private final List<State> states = new ArrayList<>();
    private MyApplication app;
    private CORRoutingHelper helper;
    private CORRoutingHelper.RoutingStateMachine machine;
    private TextToSpeech tts;

    @Subscribe
    public void onRouteUpdated(Events.RouteUpdateEvent e) {
        states.add(e.getState());
    }

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        StandIn.freshProcess();
        ShadowGeocoder.setIsPresent(false);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        helper = new CORRoutingHelper(app);
        machine = helper.getRoutingStateMachine();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        CORTTSCommandPlayerImpl player = new CORTTSCommandPlayerImpl(app, null);
        helper.setCommandPlayer(player);
        tts = ReflectionHelpers.getField(player, "mTts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MyApplication.registerEventBus(this);
    }

    @After
    public void tearDown() {
        MyApplication.unregisterEventBus(this);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** Runs the main looper until the state is reported (the route comes from another thread). */
    private void await(State state) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !states.contains(state); Thread.sleep(20)) {
            assertTrue("no " + state + " in " + states, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void destinationWaitsForStartThenIntermediateKeepsTheEnd() throws Exception {
        machine.onDestinationLocationReceived(59.9357, 30.3259);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(State.WAITING_FOR_START_LOCATION), states);

        machine.onCurrentLocationReceived(at(59.9340, 30.3200));
        await(State.CREATED);
        assertEquals(Arrays.asList(State.WAITING_FOR_START_LOCATION, State.CREATING, State.CREATED), states);
        assertEquals("Nevsky Prospekt, 28, Saint Petersburg, Russia", helper.getEndLocationsName());
        assertEquals(59.9357, helper.getEndLocation().getLat(), 1e-6);
        assertEquals(30.3259, helper.getEndLocation().getLon(), 1e-6);
        long id = helper.getRoute().getRouteId();

        states.clear();
        machine.onIntermediateLocationAdded(59.9350, 30.3220);
        await(State.CREATED);
        assertEquals(Arrays.asList(State.CANCELED, State.CREATING, State.CREATED), states);
        assertEquals(Arrays.asList(new LatLon(59.9350, 30.3220)).toString(), helper.getRoute().getIntermediatePoints().toString());
        assertEquals(30.3259, helper.getEndLocation().getLon(), 1e-6);
        assertTrue(helper.getRoute().getRouteId() > id);
    }

    @Test
    public void cancelDropsTheRouteAndIsSilentWithoutOne() throws Exception {
        machine.onCancel();
        machine.onCurrentLocationReceived(at(59.9340, 30.3200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(State.WAITING_FOR_END_LOCATION), states);

        machine.onIntermediateLocationAdded(59.9357, 30.3259);
        await(State.CREATED);
        assertTrue(helper.isRouteCalculated());
        machine.onCancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.CANCELED, states.get(states.size() - 1));
        assertFalse(helper.isRouteCalculated());
    }

    @Test
    public void offTheRouteRecalculatesAndNearTheEndFinishes() throws Exception {
        machine.onCurrentLocationReceived(at(59.9340, 30.3200));
        machine.onDestinationLocationReceived(59.9357, 30.3259);
        await(State.CREATED);
        long id = helper.getRoute().getRouteId();
        helper.setFollowingMode(true);

        // 300 m west of the route
        states.clear();
        machine.onCurrentLocationReceived(at(59.9345, 30.3146));
        await(State.CREATED);
        assertEquals(Arrays.asList(State.CREATED), states);
        assertEquals(id, helper.getRoute().getRouteId());
        assertEquals(30.3146, helper.getRoute().getLocations().get(0).getLongitude(), 1e-6);

        machine.onCurrentLocationReceived(at(59.9357, 30.3255));
        await(State.FINISHED);
        assertFalse(helper.isRouteCalculated());
        assertEquals("You have reached your destination", spoken().get(spoken().size() - 1));
    }
}

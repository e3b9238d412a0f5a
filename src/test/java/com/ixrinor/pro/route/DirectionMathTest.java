package com.ixrinor.pro.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Turns found from the bearings of a route's points, and the distances along it. */
@RunWith(RobolectricTestRunner.class)
public class DirectionMathTest {

    /** A route through the given lat/lon pairs, with a point every ~10 m on each straight stretch. */
    private static CORRouteCalculationResult route(double... corners) {
        List<Location> list = new ArrayList<>();
        for (int c = 0; c + 3 < corners.length; c += 2) {
            for (int i = c == 0 ? 0 : 1; i <= 10; i++) {
                Location l = new Location("test");
                l.setLatitude(corners[c] + (corners[c + 2] - corners[c]) * i / 10);
                l.setLongitude(corners[c + 1] + (corners[c + 3] - corners[c + 1]) * i / 10);
                list.add(l);
            }
        }
        CORRouteCalculationParams params = new CORRouteCalculationParams();
        params.mode = CORApplicationMode.CAR;
        return new CORRouteCalculationResult(list, null, params, null, null, "end", null);
    }

    private static String turns(CORRouteCalculationResult r) {
        StringBuilder b = new StringBuilder();
        for (CORRouteDirectionInfo d : r.getDirections()) {
            b.append(b.length() > 0 ? " " : "").append(d.getTurnType().getValue());
        }
        return b.toString();
    }

    @Test
    public void turnTypesFollowTheChangeOfHeading() {
        // north, then east / west / north-east / north-west / back south-east
        assertEquals("C TR C", turns(route(59.930, 30.320, 59.931, 30.320, 59.931, 30.322)));
        assertEquals("C TL C", turns(route(59.930, 30.320, 59.931, 30.320, 59.931, 30.318)));
        assertEquals("C TSLR C", turns(route(59.930, 30.320, 59.931, 30.320, 59.932, 30.322)));
        assertEquals("C TSLL C", turns(route(59.930, 30.320, 59.931, 30.320, 59.932, 30.318)));
        assertEquals("C TSHR C", turns(route(59.930, 30.320, 59.931, 30.320, 59.930, 30.322)));
        assertEquals("C TRU C", turns(route(59.930, 30.320, 59.931, 30.320, 59.930, 30.3202)));
        // a bend of less than 30 degrees is no turn
        assertEquals("C C", turns(route(59.930, 30.320, 59.931, 30.320, 59.932, 30.3205)));
    }

    @Test
    public void distancesAlongTheRoute() {
        // 111 m north, then 111 m east (at 60 degrees north a degree of longitude is half as long)
        CORRouteCalculationResult r = route(60.000, 30.000, 60.001, 30.000, 60.001, 30.002);
        List<CORRouteDirectionInfo> dirs = r.getDirections();
        assertEquals(111, dirs.get(0).distance);
        assertEquals(111, dirs.get(1).distance);
        assertEquals(222, r.getWholeDistance());
        assertEquals(Math.round(222 / CORApplicationMode.CAR.getDefaultSpeed()), r.getWholeTime(), 1);

        // half way up the first stretch: 55 m to the turn, 166 m to the end
        Location car = new Location("test");
        car.setLatitude(60.0005);
        car.setLongitude(30.000);
        assertEquals(0, r.updateCurrentRoute(car), 0.5);
        CORRouteCalculationResult.NextDirectionInfo next =
                r.getNextRouteDirectionInfo(new CORRouteCalculationResult.NextDirectionInfo(), car, true);
        assertEquals(1, next.directionInfoInd);
        assertEquals(55, next.distanceTo, 1);
        assertEquals(166, r.getDistanceToEnd(car), 1);

        // 30 m beside the route
        car.setLongitude(30.00054);
        assertEquals(30, r.updateCurrentRoute(car), 1);
    }

    @Test
    public void noDirectionsWithoutARoute() {
        CORRouteCalculationResult failed = new CORRouteCalculationResult("No route could be found.");
        assertNull(failed.getNextRouteDirectionInfo(new CORRouteCalculationResult.NextDirectionInfo(), null, false));
        assertEquals(0, failed.getDistanceToEnd(null));
    }
}

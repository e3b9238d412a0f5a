package com.ixrinor.pro.route;

import android.location.Location;

import net.osmand.router.TurnType;

/**
 * One maneuver of a route: the turn made at route point routePointOffset and the stretch that
 * follows it (distance metres long, driven at averageSpeed m/s).
 */
public class CORRouteDirectionInfo {

    /**
     * Length in metres of the stretch after this turn, up to the next one.
     */
    public int distance;

    /**
     * Index of the route point where this turn is made.
     */
    public int routePointOffset;

    private final float averageSpeed;

    private final TurnType turnType;

    private String streetName;

    private String prevStreetName;

    private Location lastLocation;

    public CORRouteDirectionInfo(float averageSpeed, TurnType turnType) {
        this.averageSpeed = averageSpeed;
        this.turnType = turnType;
    }

    public TurnType getTurnType() {
        return turnType;
    }

    /**
     * The street taken after the turn; null while unknown.
     */
    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    /**
     * The street driven before the turn; null while unknown.
     */
    public String getPrevStreetName() {
        return prevStreetName;
    }

    public void setPrevStreetName(String prevStreetName) {
        this.prevStreetName = prevStreetName;
    }

    /**
     * The location where the turn is made.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * Seconds needed for the stretch after this turn.
     */
    public int getExpectedTime() {
        return Math.round(distance / averageSpeed);
    }
}

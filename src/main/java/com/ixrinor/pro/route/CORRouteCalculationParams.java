package com.ixrinor.pro.route;

import android.location.Location;

import net.osmand.data.LatLon;

import java.util.List;

/**
 * What one route calculation is asked for.
 */
public class CORRouteCalculationParams {
    public Location start;
    public LatLon end;
    public List<LatLon> intermediates;
    public CORClientContext ctx;
    public CORApplicationMode mode;
}

/*
 * Single-method interface supplying an OsmAnd Location from getPointOnStreet.
 */
package com.ixrinor.pro.route;

import net.osmand.Location;

public interface StreetLocationProvider {

    Location getPointOnStreet();

}

/*
 * Gives callers the last fixed location and the distance left on the current route.
 */
package com.ixrinor.pro.utils;

import android.location.Location;

public interface IRouteInformer {
	
	Location getLastFixedLocation();
	
	int getRouteLeftDistance();
}

/*
 * Callback for positions from MyMapView; use_force is true when the user dragged the map and false
 * for a location fix.
 */
package com.alvoria.mili.activities.map;

import location.LocationData;

public interface MyMapViewListener {
	public void LocationChanged(LocationData coordinate, boolean use_force);
}

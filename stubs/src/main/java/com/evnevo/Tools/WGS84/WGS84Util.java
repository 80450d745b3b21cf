// Stand-in for the maker's tool library (not served by any registry): great-circle distance on
// the WGS84 mean radius.
package com.evnevo.Tools.WGS84;

import com.google.android.maps.GeoPoint;

public class WGS84Util {
	public static final double EARTH_RADIUS_KM = 6371.0088;

	/** Distance between two points in km (haversine). */
	public static double distanceCalculator(GeoPoint from, GeoPoint to) {
		double lat1 = Math.toRadians(from.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(to.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((to.getLongitudeE6() - from.getLongitudeE6()) / 1E6);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}

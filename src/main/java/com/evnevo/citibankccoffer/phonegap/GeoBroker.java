/*
 * Answers the page with one location. getCurrentLocation reuses the first enabled provider's last
 * known fix; otherwise it asks the network provider for one update, which reaches
 * onLocationChanged on the main looper. onLocationChanged posts gotLocation(latitude, longitude)
 * via PhoneGap.answer.
 */
package com.evnevo.citibankccoffer.phonegap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

/**
 * JavaScript bridge "Geo": Geo.getCurrentLocation() answers the page with
 * gotLocation(latitude, longitude), from the last known fix or else from the next one.
 */
public class GeoBroker implements LocationListener {
	private WebView mAppView;
	private LocationManager mLocationManager;

	public GeoBroker(WebView appView, Context ctx) {
		mAppView = appView;
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	public void getCurrentLocation() {
		// getProviders(true) lists only enabled providers, and the loop stops at the first one
		// that has a fix.
		for (String strProvider : mLocationManager.getProviders(true)) {
			Location loc = mLocationManager.getLastKnownLocation(strProvider);
			if (loc != null) {
				onLocationChanged(loc);
				return;
			}
		}
		// A single update, so this listener does not stay registered after it has answered.
		mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
	}

	public void onLocationChanged(Location loc) {
		PhoneGap.answer(mAppView, "gotLocation(" + loc.getLatitude() + ", " + loc.getLongitude() + ")");
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

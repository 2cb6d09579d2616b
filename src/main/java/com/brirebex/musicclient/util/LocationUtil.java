package com.brirebex.musicclient.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Where the phone is, as the location service last knew it (a discovery is claimed with it). */
public class LocationUtil {

	private static LocationUtil instance;
	private final LocationManager mLocationManager;

	private LocationUtil(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationUtil getInstance(Context context) {
		if (instance == null) {
			instance = new LocationUtil(context);
		}
		return instance;
	}

	/** The newest last-known fix of the enabled providers, or null when there is none or no permission. */
	public Location getLocation() {
		if (mLocationManager == null) {
			return null;
		}
		Location best = null;
		for (String provider : mLocationManager.getProviders(true)) {
			try {
				Location l = mLocationManager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Logger.e("LocationUtil", "no location permission: " + e);
			}
		}
		return best;
	}
}

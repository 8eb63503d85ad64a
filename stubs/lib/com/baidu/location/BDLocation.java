// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (the SDK is not served by any
// registry): one location result, made from an Android location.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {

	/** Result types: a fix from the GPS, or from another provider (network or passive). */
	private static final int GPS_FIX = 61;
	private static final int OTHER_FIX = 161;

	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public int getLocType() {
		return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? GPS_FIX : OTHER_FIX;
	}

	public String getLocTypeDescription() {
		return "last known location from the " + location.getProvider() + " provider";
	}

	/** No address lookup is done, so the city is not known. */
	public String getCity() {
		return null;
	}

	/** Degrees, as Android gives them (WGS-84): no conversion to the coordinate type asked for is done. */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}

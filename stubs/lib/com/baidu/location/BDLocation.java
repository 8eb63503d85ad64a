// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (the SDK is not served by any
// registry): one location result, made from an Android location.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {

	/** Result types of a good fix: from the GPS, from another provider (network or passive), or cached. */
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeCacheLocation = 65;

	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public int getLocType() {
		return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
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

// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (the SDK is not
// served by any registry): the settings of a LocationClient. The stand-in client uses the scan span
// and whether the GPS may be used; the other settings are only kept.
package com.baidu.location;

public class LocationClientOption {

	String coorType;
	int scanSpan;
	boolean openGps;
	boolean locationNotify;
	boolean ignoreKillProcess;
	boolean ignoreCacheException;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between two reports; below 1000, one report per start. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationNotify(boolean locationNotify) {
		this.locationNotify = locationNotify;
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
		this.ignoreKillProcess = ignoreKillProcess;
	}

	public void SetIgnoreCacheException(boolean ignoreCacheException) {
		this.ignoreCacheException = ignoreCacheException;
	}
}

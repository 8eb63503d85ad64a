// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener (the SDK is not served
// by any registry): receives the locations a LocationClient reports.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	/** Hot-spot (Wi-Fi tethering) news; this stand-in has none to tell. */
	void onConnectHotSpotMessage(String message, int type);
}

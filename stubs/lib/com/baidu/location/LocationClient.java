// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (the SDK is not served by
// any registry): reports Android's last known location (LocationManager) to the registered
// listeners on the main thread, at start() and then every scan span. Nothing is reported while no
// location is known or the app may not read it.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			Location location = lastKnownLocation();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
					listener.onReceiveLocation(new BDLocation(location));
			}
			if (option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(report);
	}

	/** The newest last known fix of the providers allowed (GPS only when the option opens it). */
	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return null;
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) && !option.openGps)
				continue;
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (SecurityException e) {
				// No location permission: nothing to report.
			}
		}
		return best;
	}
}

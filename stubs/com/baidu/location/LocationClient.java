package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's location client (location device, a plain stand-in: there is no positioning
 * here). The position is the one the run sets with the system properties location.latitude and
 * location.longitude (and location.province, .city, .district, .street for the address). While
 * started, the client delivers it to every registered listener on the main thread at once and then
 * every scan span; with no latitude/longitude set there is no fix and nothing is delivered.
 */
public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = currentFix();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored here, whereas the real LocationClient uses it to reach Baidu's
	 * location service.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	/**
	 * Builds a fix from system properties instead of positioning, so an unparsable latitude or
	 * longitude throws NumberFormatException inside the scan.
	 */
	private static BDLocation currentFix() {
		String latitude = System.getProperty("location.latitude");
		String longitude = System.getProperty("location.longitude");
		if (latitude == null || longitude == null) {
			return null;
		}
		return new BDLocation(Double.parseDouble(latitude), Double.parseDouble(longitude),
				System.getProperty("location.province", ""), System.getProperty("location.city", ""),
				System.getProperty("location.district", ""), System.getProperty("location.street", ""));
	}
}

// Stand-in for the location SDK's client (a device and a server the app cannot have here): it takes fixes
// from Android's own LocationManager, finds their address with Android's Geocoder, and hands them on.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class LocationClient implements LocationListener {
	private final Context context;
	private final LocationManager manager;
	private LocationClientOption option = new LocationClientOption();
	private BDLocationListener listener;

	public LocationClient(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void start() {
		// The coordinate type in the options is ignored, so fixes stay in Android's WGS84, which
		// the SDK would convert to the requested type.
		String provider = option.priority == LocationClientOption.NetWorkFirst ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		try {
			// The scan span goes to Android as the minimum time between updates, so 0 keeps
			// updating, whereas the SDK locates once for spans under 1000 ms.
			manager.requestLocationUpdates(provider, option.scanSpan, 0, this);
		} catch (RuntimeException e) {
			// no such provider or no permission: no fixes
		}
	}

	public void stop() {
		manager.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
		String address = "";
		try {
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					sb.append(a.getAddressLine(i));
				}
				address = sb.toString();
			}
		} catch (Exception e) {
			// no geocoder here: coordinates only
		}
		if (listener != null) {
			listener.onReceiveLocation(new BDLocation(location.getLatitude(), location.getLongitude(), address));
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}

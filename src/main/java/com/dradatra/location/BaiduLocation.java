/*
 * Wraps a LocationClient: the constructor applies the given options and registers a listener that
 * copies each result's address, latitude and longitude into the static strings, which other code
 * reads at any time. start and stop only forward to the client.
 */
package com.dradatra.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位，每次定位结果保存在静态变量中，新建任务时读取
 */
public class BaiduLocation {
	/**
	 * These stay empty until the first result arrives.
	 */
	public static String LOCATION_ADDRESS = "";
	public static String LOCATION_LATITUDE = "";
	public static String LOCATION_LONGITUDE = "";
	private LocationClient mLocationClient;

	public BaiduLocation(Context ctx, LocationClientOption option) {
		mLocationClient = new LocationClient(ctx);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				LOCATION_ADDRESS = location.getAddrStr();
				LOCATION_LATITUDE = String.valueOf(location.getLatitude());
				LOCATION_LONGITUDE = String.valueOf(location.getLongitude());
			}
		});
	}

	public void start() {
		mLocationClient.start();
	}

	public void stop() {
		mLocationClient.stop();
	}
}

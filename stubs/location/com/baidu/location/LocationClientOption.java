// Stand-in for the location SDK's option class (the SDK is not served by any registry): only what the app calls.
package com.baidu.location;

public class LocationClientOption {
	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;
	int scanSpan;
	int priority = GpsFirst;
	String coorType;

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/**
	 * This stub stores the coordinate type but never reads it.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}

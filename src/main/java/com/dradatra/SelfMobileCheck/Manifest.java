/*
 * Holds one permission name string as a constant.
 */
package com.dradatra.SelfMobileCheck;

public final class Manifest {
	public final static class permission{
		public final static String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}

}

/*
 * Holds the permission string for the Baidu location service.
 */
package com.lorvivex.dorneto;

public final class Manifest {
    public static final class permission {
 
		/** 百度定位服务权限 */
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}

/*
 * Reports the active network as wifi, mobile or none through the application's
 * ConnectivityManager, so UserApp.onCreate must have run first.
 */
package com.pdragon.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BaseActivityHelper {

	/**
	 * 获取当前网络类型
	 * @return "wifi"、"mobile"或没有网络时的"none"
	 */
	public static String getNetworkTypeStatic() {
		ConnectivityManager cm = (ConnectivityManager) UserApp.curApp()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, such as ethernet, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}

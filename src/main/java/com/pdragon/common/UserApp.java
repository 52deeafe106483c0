package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用的Application,提供日志、版本、渠道、线程池和SP参数
 */
public class UserApp extends Application {

	private static UserApp app;

	private ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}

	public static UserApp curApp() {
		return app;
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * 获取应用版本号
	 */
	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogD("UserApp", "获取版本号失败：" + e.getMessage());
			return 0;
		}
	}

	public static String getAppPkgName(Context ctx) {
		return ctx.getPackageName();
	}

	/**
	 * 获取Manifest中配置的渠道号CHANNEL
	 */
	public static String getAppChannelStatic() {
		try {
			return app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("CHANNEL");
		} catch (Exception e) {
			LogD("UserApp", "获取渠道号失败：" + e.getMessage());
			return "";
		}
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	private SharedPreferences getSharePref() {
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	}

	public String getSharePrefParamValue(String key, String defValue) {
		return getSharePref().getString(key, defValue);
	}

	public void setSharePrefParamValue(String key, String value) {
		getSharePref().edit().putString(key, value).apply();
	}

	public int getSharePrefParamIntValue(String key, int defValue) {
		return getSharePref().getInt(key, defValue);
	}

	public void setSharePrefParamIntValue(String key, int value) {
		getSharePref().edit().putInt(key, value).apply();
	}
}

/*
 * Application subclass that stores itself in a static field during onCreate so static helpers can
 * reach a Context without one being passed. Logging, version, package-name and channel lookups are
 * static; only the cached thread pool belongs to the instance.
 */
package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用的Application,提供日志、版本、渠道和线程池
 */
public class UserApp extends Application {

	private static UserApp app;

	private ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, curApp returns null and getAppChannelStatic falls into its catch.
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
			// 0 stands for an unreadable version.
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
			// A null app or missing meta-data bundle throws and is logged, giving an empty string;
			// a bundle without CHANNEL gives null.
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
}

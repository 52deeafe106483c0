/*
 * Decides whether to show an upgrade dialog for a downloaded APK, and fetches the server's upgrade
 * config. updateServerConfig requests the config over Volley and parses it with Gson. When an
 * update is offered, it starts DownloadService for the APK, caches the dialog image, serializes
 * the bean to a file and replaces the in-memory bean. The constructor reads that file back.
 * showUpdateInfo and showUpdateInfo2 first require a newer vercode and a matching MD5, then apply
 * per-day and day-count limits. Both keep their counters in a SharedPreferences file named after
 * the installed version code.
 */
package com.tallara.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.UserApp;
import com.pdragon.common.utils.EncryptUtil;
import com.pdragon.common.utils.TypeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

/**
 * Holds one Context and the current UpdateBean. The show methods and canShowUpdateInfo cast ctx to
 * Activity, so they need an Activity context.
 */
public class UpdateConfig {

	/**
	 * Stays null until a stored bean is read or a server response with update 1 is accepted.
	 */
	private UpdateBean bean ; 

	private Context ctx;

	public static String TAG = "DBT-Update";

	public static String TAG_TEST = "DBT-UpdateTest";
	/**
	 * 每天弹出对话框次数的键值
	 */
	public final static String SHOW_UPDATE_DIALOG_COUNT = "SHOW_UPDATE_DIALOG_COUNT";

	/**
	 * 弹出对话框天数的键值
	 */
	public final static String SHOW_UPDATE_DIALOG_DAY_COUNT = "SHOW_UPDATE_DIALOG_DAY_COUNT";

	/**
	 * 对话框弹出时间
	 */
	public final static String LAST_SHOW_UPDATE_DIALOG_TIME = "LAST_SHOW_UPDATE_DIALOG_TIME";

	/**
	 * Number of separate days on which the dialog has been shown; it is compared against
	 * bean.getShow_days().
	 */
	public static final String SP_KEY_SHOW_DAY_COUNT = "sp_key_show_day_count";

	/**
	 * Epoch milliseconds of the last shown dialog, stored as a string and parsed with
	 * Long.valueOf.
	 */
	public static final String SP_KEY_SHOW_LAST_TIME = "sp_key_show_last_time";

	/**
	 * Written only after the dialog image has been saved; it holds the local PNG path.
	 */
	public static final String SP_KEY_DIALOG_PATH = "sp_key_dialog_path";

	public UpdateConfig(Context ctx) {
		this.ctx = ctx;
		// Reads the bean stored for the current version code; a missing or unreadable file leaves
		// bean null.
		bean = loadLocalUpdateBean(ctx);
		if (bean!=null) {
			UserApp.LogD(TAG_TEST, "本地升级策略数据:"+bean.toString());
		}else {
			UserApp.LogD(TAG_TEST, "没有本地升级策略数据");
		}
	}
	
	/**
	 * 校验升级信息
	 * @return true可以显示;false不能显示;
	 */
	private boolean canShowUpdateInfo() {
		UserApp.LogD(TAG, "校验弹框弹出");
		if (bean!=null && ctx != null && !((Activity) ctx).isFinishing()) {
			int versionCode = TypeUtil.ObjectToIntDef(
					UserApp.getVersionCode(ctx), 100);
			int fileVercode = bean.getVercode();
			// Only a strictly newer server vercode passes: installed 5 with bean 6 passes, 6 with
			// 6 does not. The APK file must then exist and match its MD5.
			if (versionCode < fileVercode) {
				if (checkUpdateFileExits(bean)) {
					UserApp.LogD(TAG_TEST, "版本号和MD5比较成功允许升级");
					return true;
				}
				UserApp.LogD(TAG, "MD5校验失败");
			}
		}

		UserApp.LogD(TAG_TEST, "校验失败不允许升级");
		return false;
	}

	/**
	 * 检查服务器上配置的升级天数
	 */
	private boolean checkShowDayCount() {
		int localDayCount = getSPInt(SP_KEY_SHOW_DAY_COUNT, 0);
		int canShowDays = bean.getShow_days();
		UserApp.LogD(TAG, "检查弹出天数已弹天数：" + localDayCount);
		UserApp.LogD(TAG, "检查弹出天数配置能弹框几天：" + canShowDays);
		String lastTime = getSPString(SP_KEY_SHOW_LAST_TIME, "");
		UserApp.LogD(TAG, "上次弹出时间：" + lastTime);
		if (!TextUtils.isEmpty(lastTime)) {
			int dayNum = 0;
			try {
				// If lastTime fails to parse, dayNum stays 0 and the cross-day check below is
				// skipped.
				dayNum = getDayBetween(Long.valueOf(lastTime));
				UserApp.LogD(TAG, "上次弹与今天的间隔天数：" + dayNum);
			} catch (Exception e) {
				UserApp.LogD(TAG, "计算出错：" + e.getMessage());
			}

			// A 24-hour gap with every configured day used blocks the dialog: show_days 3, counter
			// 3 and last shown 30 hours ago gives false.
			if (dayNum >= 1) {
				if (localDayCount == canShowDays) {
					UserApp.LogD(TAG, "检查弹出天数已弹天数跨天了");
					UserApp.LogD(TAG_TEST, "弹出天数比较是否允许：" + false);
					return false;
				}
			}
		}
		UserApp.LogD(TAG_TEST, "弹出天数比较是否允许：" + (localDayCount <= canShowDays));
		// On the same day an exhausted counter still passes, so the rest of that day's shows go
		// ahead: counter 3, show_days 3 and last shown 2 hours ago gives true.
		return localDayCount <= canShowDays;
	}

	/**
	 * 尝试显示升级提示框
	 */
	public void showUpdateInfo() {
		UserApp.LogD(TAG_TEST, "开始尝试调起升级弹框");
		// canShowUpdateInfo runs first, so checkShowDayCount never reads a null bean.
		if (!canShowUpdateInfo() || !checkShowDayCount()) {
			UserApp.LogD(TAG, "不需要升级或者没有升级文件。");
			return;
		}

		// This call also writes the stored count back to 0 once a day has passed.
		int todayShowCount = getTodayShowCount();
		UserApp.LogD(
				TAG,
				String.format("今天弹框%d次，最多弹%d次。", todayShowCount,
						bean.getShow_count()));
		UserApp.LogD(
				TAG_TEST,
				String.format("今天弹框已经弹了%d次，服务器要求最多弹%d次。", todayShowCount,
						bean.getShow_count()));
		// A show_count of 0 or less blocks every dialog.
		if (todayShowCount >= bean.getShow_count()) {
			return;
		}
		UserApp.LogD(TAG, "开始弹出升级框");
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UpdateAct.showUpdateDialog(ctx, bean, false);
			}
		});
		String lastTime = getSPString(SP_KEY_SHOW_LAST_TIME, "");
		UserApp.LogD(TAG, "上次弹出时间：" + lastTime);
		// 没有记录过显示时间 设置为1天
		if (TextUtils.isEmpty(lastTime)) {
			setSPInt(SP_KEY_SHOW_DAY_COUNT, 1);
		} else {
			try {
				int dayNum = getDayBetween(Long.valueOf(lastTime));
				UserApp.LogD(TAG, "上次弹与今天的间隔天数：" + dayNum);
				// The day counter grows at most once per 24-hour gap, measured from the last show
				// and not from midnight.
				if (dayNum >= 1) {
					int localDayCount = getSPInt(SP_KEY_SHOW_DAY_COUNT, 0) + 1;
					setSPInt(SP_KEY_SHOW_DAY_COUNT, localDayCount);
					UserApp.LogD(TAG, "间隔天数大于一天，累加一次后弹框天数:"+localDayCount);
				}
			} catch (Exception e) {
				UserApp.LogD(TAG, "计算出错：" + e.getMessage());
			}
		}
		setSPInt(SHOW_UPDATE_DIALOG_COUNT, todayShowCount + 1);
		// The timestamp is written last, so the day checks above compare against the previous
		// show.
		setSPString(SP_KEY_SHOW_LAST_TIME, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * 请求升级配置文件
	 * 
	 * @param url
	 */
	public void updateServerConfig(String url) {
		if (!"wifi".endsWith(BaseActivityHelper.getNetworkTypeStatic())) {
			UserApp.LogD(TAG_TEST, "升级功能只在wifi下处理");
			return;
		}
		VolleySingleton volley = VolleySingleton.getInstance(ctx
				.getApplicationContext());
		// The URL carries the vercode of a verified downloaded APK when one exists, otherwise the
		// installed vercode.
		String updateUrl = getUpdateUrl(ctx, url);
		UserApp.LogD(TAG, "开始请求升级配置文件:" + updateUrl);
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				UserApp.LogD(TAG, "配置文件返回值:" + response);
				try {
					// Parse errors and any exception below are only logged, and the previous bean
					// is kept.
					UpdateBean bean = new Gson().fromJson(response,
							UpdateBean.class);
					// Code 0 with update 1 starts the downloads, update 0 is only logged, and any
					// other reply is ignored.
					if (bean != null && bean.getCode() == 0
							&& bean.getUpdate() == 1) {
						UserApp.LogD(TAG_TEST, "服务器返回是否需要下载升级包：需要");
						if (TextUtils.isEmpty(bean.getFile_md5())) {
							UserApp.LogD(TAG, "更新缺少md5");
							return;
						}
						if (TextUtils.isEmpty(bean.getApk_url())) {
							UserApp.LogD(TAG, "更新缺少文件的URL");
							return;
						}
						// The name joins the package and the vercode: package com.x with vercode 7
						// gives com.x_7.apk in the cache directory.
						String localPath = getExternalCacheDirPath(ctx)
								+ File.separator
								+ UserApp.getAppPkgName(ctx)
								+ "_"
								+ bean.getVercode() + ".apk";
						UserApp.LogD(
								TAG,
								String.format("开始下载%s,下载后存放%s", bean.getApk_url(),
										localPath));
						// 下载service
						UserApp.LogD(TAG_TEST, "更新包开始下载");
						// The service receives the source and target as the extras url and
						// localPath.
						Bundle bundle = new Bundle();
						bundle.putString("url", bean.getApk_url());
						bundle.putString("localPath", localPath);
						Intent intent = new Intent()
								.setClass(ctx, DownloadService.class).putExtras(
										bundle);
						ctx.startService(intent);

						// 下载图片
						String dialogImgPath = getExternalCacheDirPath(ctx)
								+ File.separator
								+ UserApp.getAppPkgName(ctx)
								+ "_"
								+ bean.getVercode() + "_dialog.png";
						// The image downloads separately from the APK; its saved path goes to
						// SP_KEY_DIALOG_PATH.
						loadImage(bean.getDialog_url(), dialogImgPath);
						// The stored path lets checkUpdateFileExits find the APK later. Checks
						// fail until the file exists and its MD5 matches.
						bean.setFile_path(localPath);
						saveLocalUpdateBean(ctx, bean);
						// This assignment is qualified because the local bean shadows the field.
						UpdateConfig.this.bean = bean;

					} else if (bean != null && bean.getCode() == 0
							&& bean.getUpdate() == 0) {
						UserApp.LogD(TAG_TEST, "服务器没有配置升级数据");
					}
				} catch (Exception e) {
					UserApp.LogD(TAG, "配置文件解析失败");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(TAG, "服务器连接失败更新配置文件失败:" + error.getMessage());
			}
		};
		StringRequest request = new StringRequest(updateUrl, listener,
				errorListener);
		volley.addToRequestQueue(request);

	}

	/**
	 * 下载图片并且缓存本地
	 * 
	 * @param url
	 * @param localPath
	 */
	private void loadImage(String url, final String localPath) {
		UserApp.LogD(TAG, "开始下载弹框图片缓存到本地localPath："+localPath);
		Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(final Bitmap response) {
				if (response == null) {
					UserApp.LogD(TAG, "下载弹框图片缓存到本地response == null");
					return;
				}
				// PNG encoding and the file write run on the app thread pool, away from the
				// response callback.
				UserApp.curApp().getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							FileOutputStream out = new FileOutputStream(
									localPath);
							// PNG is lossless, so the quality value of 100 has no effect.
							response.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							if (!response.isRecycled()) {
								response.recycle();// 回收图片所占的内存
							}
							// The path is saved only after a successful write, so a failed write
							// keeps the previous value.
							setSPString(SP_KEY_DIALOG_PATH, localPath);
							UserApp.LogD(TAG, "下载弹框图片缓存到本地完成保存路径到SP");
						} catch (Exception e) {
							UserApp.LogD(TAG, "下载弹框图片写入失败：" + e.getMessage());
						}
					}
				});
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(TAG, "下载弹框图片网络连接请求失败");
			}
		};
		// A width and height of 0 decode the image at full size; RGB_565 drops alpha and uses 2
		// bytes per pixel.
		ImageRequest request = new ImageRequest(url, listener, 0, 0,
				ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565, errorListener);
		VolleySingleton.getInstance(ctx.getApplicationContext())
				.addToRequestQueue(request);
	}

	/**
	 * 获取更新的接口地址
	 * 
	 * @param ctx
	 * @param baseUrl
	 */
	private String getUpdateUrl(Context ctx, String baseUrl) {
		int vercode;
		// The bean's vercode is used only when its APK passes the file and MD5 check.
		if (bean != null && checkUpdateFileExits(bean)) {
			vercode = bean.getVercode();
		} else {
			vercode = UserApp.getVersionCode(ctx);
		}
		StringBuffer buf = new StringBuffer(baseUrl + "?");
		buf.append("pkg=" + UserApp.getAppPkgName(ctx) + "&");
		buf.append("chnl=" + UserApp.getAppChannelStatic() + "&");
		buf.append("vercode=" + vercode + "&");
		// With base b, the result reads b?pkg=P&chnl=C&vercode=5&pver=2.0, where the double 2.0
		// prints as 2.0.
		buf.append("pver=" + 2.0);
		return buf.toString();
	}

	/**
	 * 检测本地包是否存在
	 * 
	 * @param bean
	 */
	public static boolean checkUpdateFileExits(UpdateBean bean) {
		// 检测文件是否存在
		boolean isExits = false;
		// Returns false at the first failing step: no path or file, empty expected MD5, a hashing
		// exception or empty hash, or a mismatch.
		String path = bean.getFile_path();
		if (path != null && new File(path).exists()) {
			isExits = true;
		} else {
			UserApp.LogD(TAG, "本地下载包路径为空，也许正在下载");
			return false;
		}
		// 检测文件的MD5
		String md5 = bean.getFile_md5();
		if (TextUtils.isEmpty(md5)) {
			UserApp.LogD(TAG, "本地配置文件md5为空");
			return false;
		}
		isExits = false;
		try {
			// From here md5 holds the computed hash of the file and no longer the expected value.
			md5 = EncryptUtil.getFileMD5String(path);
		} catch (Exception e) {
			return false;
		}
		if (!TextUtils.isEmpty(md5)) {
			isExits = true;
		} else {
			return false;
		}
		UserApp.LogD(TAG, "服务器MD5:" + bean.getFile_md5() + "，本地MD5:" + md5);
		// The comparison is exact and case-sensitive.
		if (!bean.getFile_md5().equals(md5)) {
			isExits = false;
		}

		return isExits;
	}

	/**
	 * 得到升级配置文件路径
	 * 
	 * @param ctx
	 */
	private String getUpdateConfigFilePath(Context ctx) {
		// Because the file name includes the version code, a new version code starts with no
		// stored bean.
		String path = ctx.getFilesDir().getAbsolutePath()
				+ "/dobest_update_bean" + UserApp.getVersionCode(ctx) + ".config";
		return path;
	}

	/**
	 * 获取本地更新的配置文件
	 * 
	 * @param ctx
	 *            Context
	 * @return UpdateBean实体
	 */
	private UpdateBean loadLocalUpdateBean(Context ctx) {
		UpdateBean bean = null;
		ObjectInputStream ois;
		String path = getUpdateConfigFilePath(ctx);
		try {
			// An IOException, including a missing file, or an unknown class returns null.
			ois = new ObjectInputStream(new FileInputStream(path));
			bean = (UpdateBean) ois.readObject();
			ois.close();
		} catch (IOException e) {
			UserApp.LogD(TAG, path+"文件不存在");
		} catch (ClassNotFoundException e) {
			UserApp.LogD(TAG, "本地更新的配置文件不存在");
		}
		return bean;
	}

	/**
	 * 保存更新的配置文件
	 * 
	 * @param ctx
	 *            Context
	 * @param bean
	 */
	private void saveLocalUpdateBean(Context ctx, UpdateBean bean) {
		ObjectOutputStream oos;
		String path = getUpdateConfigFilePath(ctx);
		try {
			// Overwrites any earlier file; write errors are only printed.
			oos = new ObjectOutputStream(new FileOutputStream(path));
			oos.writeObject(bean);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到SD缓存目录的路径
	 * 
	 * @param context
	 */
	private String getExternalCacheDirPath(Context context) {
		// Defaults to the internal cache. The external cache is used when storage is mounted or
		// not removable, with a fallback to internal if getting it throws.
		String path = context.getCacheDir().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			try {
				path = context.getExternalCacheDir().getPath();
			} catch (Exception e) {
				path = context.getCacheDir().getPath();
			}
		}
		return path;
	}

	/**
	 * 获取今天（准确的说是从最后一次弹框开始算起,不是从0点开始算起）弹框的次数;
	 * 
	 * @return int 今天弹框的次数;
	 */
	private int getTodayShowCount() {
		int showCount = 0;
		String lastTime = getSPString(SP_KEY_SHOW_LAST_TIME, "");
		long time;
		// A missing or unparsable timestamp counts as now, which gives dayNum 0 and reads the
		// stored count.
		if (TextUtils.isEmpty(lastTime)) {
			time = System.currentTimeMillis();
		} else {
			try {
				time = Long.valueOf(lastTime);
			} catch (Exception e) {
				time = System.currentTimeMillis();
			}
		}
		long dayNum = getDayBetween(time);
		// After 24 hours since the last show, the count is reset to 0 and also written back.
		if (dayNum >= 1) {
			setSPInt(SHOW_UPDATE_DIALOG_COUNT, 0);
		} else {
			showCount = getSPInt(SHOW_UPDATE_DIALOG_COUNT, 0);
		}
		return showCount;
	}

	/**
	 * 获取之前间隔天数
	 * 
	 * @param time
	 */
	private int getDayBetween(long time) {
		// Counts whole days, truncated and made positive, so a future timestamp counts too: 47
		// hours gives 1.
		return Math.abs((int) ((System.currentTimeMillis() - time) / DateUtils.DAY_IN_MILLIS));

	}

	/**
	 * The static helpers use UserApp.curApp() and not the instance ctx, so they also work from
	 * static code.
	 */
	public static int getSPInt(String key, int defValue) {
		return getSharePref(UserApp.curApp()).getInt(key, defValue);
	}

	public static void setSPInt(String key, int value) {
		getSharePref(UserApp.curApp()).edit().putInt(key, value)
				.apply();
	}

	public static long getSPLong(String key, long defValue) {
		return getSharePref(UserApp.curApp()).getLong(key, defValue);
	}

	public static void setSPLong(String key, long value) {
		getSharePref(UserApp.curApp()).edit().putLong(key, value)
				.apply();
	}

	public static String getSPString(String key, String defValue) {
		return getSharePref(UserApp.curApp())
				.getString(key, defValue);
	}

	/**
	 * apply writes asynchronously; later reads in the same process still see the new value.
	 */
	public static void setSPString(String key, String value) {
		getSharePref(UserApp.curApp()).edit().putString(key, value)
				.apply();
	}

	/**
	 * One preferences file per version code, so all counters start again when the version code
	 * changes.
	 */
	private static SharedPreferences getSharePref(Context ctx) {
		return ctx.getSharedPreferences(
				"UPDATE" + UserApp.getVersionCode(ctx), Context.MODE_PRIVATE);
	}

	/**********************
	 * 以下代码保存 每天弹出次数是根据 SP_KEY_SHOW_DAY_COUNT次数 情况来进行控制
	 * 如果多天没弹出次数清零SHOW_UPDATE_DIALOG_COUNT
	 */

	/**
	 * 尝试显示升级提示框
	 */
	public int  showUpdateInfo2() {

		// Returns 2 when a dialog may be shown and 0 otherwise; it does not show the dialog
		// itself.
		int rtnstatus = 0;
		if (!canShowUpdateInfo()) {
			UserApp.LogD(TAG, "不需要升级或者没有升级文件。");
			return rtnstatus;
		}

		if (!checkShowDayCount()) {
			return rtnstatus;
		}

		int todayShowCount = getTodayShowCount();

		UserApp.LogD(TAG,
				String.format("今天弹框%d次，最多弹%d次。", todayShowCount,
						bean.getShow_count()));
		if (todayShowCount < bean.getShow_count()) {
			// 可以弹
			UserApp.LogD(TAG, "能提示升级");
			rtnstatus = 2;
			// The count is increased as soon as the show is approved, before the caller shows
			// anything.
			setSPInt(SHOW_UPDATE_DIALOG_COUNT, todayShowCount + 1);
		} else {
			return rtnstatus;
		}

		// 统计一共显示几天的对话框
		int daycount = getSPInt(SP_KEY_SHOW_DAY_COUNT, 0);
		String lastTimeS2 = getSPString(SP_KEY_SHOW_LAST_TIME, "");
		if (TextUtils.isEmpty(lastTimeS2)) {
			// 天数累加,没有上次记录的时间
			setSPInt(SP_KEY_SHOW_DAY_COUNT, daycount + 1);
		} else {
			Long lastTimeL = 0L;
			try {
				lastTimeL = Long.valueOf(lastTimeS2);
				// Unlike showUpdateInfo, this counts calendar days by comparing year and day of
				// year: a show at 23:50 followed by one at 00:10 adds a day.
				Calendar cald = Calendar.getInstance();
				cald.setTimeInMillis(lastTimeL);
				int lastyear = cald.get(Calendar.YEAR);
				int lastday = cald.get(Calendar.DAY_OF_YEAR);

				cald.setTimeInMillis(System.currentTimeMillis());
				// 跨天了
				if (lastyear != cald.get(Calendar.YEAR)
						|| lastday != cald.get(Calendar.DAY_OF_YEAR)) {
					setSPInt(SP_KEY_SHOW_DAY_COUNT, daycount + 1);
				}
			} catch (Exception e) {
				// If parsing fails, the day counter stays unchanged, but the timestamp is still
				// updated below.
				UserApp.LogD(TAG, "SP_KEY_SHOW_LAST_TIME 转换失败");
			}
		}

		setSPString(SP_KEY_SHOW_LAST_TIME, String.valueOf(System.currentTimeMillis()));

		return rtnstatus;
	}


}

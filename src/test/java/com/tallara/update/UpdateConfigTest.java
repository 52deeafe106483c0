/*
 * Robolectric tests of the update flow against a local UpdateServer on port 8090, whose folder
 * holds a version 2 package named after the app and a blue dialog picture, with show_days 3 and
 * show_count 2. Each test sets the network type on the ConnectivityManager shadow, launches
 * MainAct, waits for background work by idling the main looper, then checks started services and
 * activities, stored preferences and captured log lines. Together they cover downloading,
 * prompting, the digest check and the daily and total prompt limits.
 */
package com.tallara.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File apk;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		// Also prints captured log output to stdout; logged() still reads ShadowLog's own list.
		ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		File dir = tmp.newFolder();
		// The server offers a pkg_N.apk only when N beats the requested vercode, here version 2.
		apk = new File(dir, app.getPackageName() + "_2.apk");
		Files.write(apk.toPath(), "package 2".getBytes());
		writePicture(new File(dir, "dialog.png"), Color.BLUE);
		// Arguments are port, served folder, show_days and show_count.
		server = new UpdateServer(8090, dir, 3, 2);
	}

	@After
	public void tearDown() {
		// Stopping frees port 8090 for the next test's server.
		server.stop();
	}

	@Test
	public void firstLaunchDownloadsAndSecondLaunchPrompts() throws Exception {
		Intent download = downloadUpdate();
		assertEquals(server.url() + "/files/" + apk.getName(), download.getStringExtra("url"));
		File local = new File(download.getStringExtra("localPath"));
		assertTrue(local.getName().endsWith("_2.apk"));
		// The dialog picture was fetched and its stored path names a non-empty file.
		assertTrue(new File(UpdateConfig.getSPString(UpdateConfig.SP_KEY_DIALOG_PATH, "")).length() > 0);

		// With stored settings and a downloaded package, a second launch is expected to start
		// UpdateAct at once.
		MainAct second = Robolectric.buildActivity(MainAct.class).setup().get();
		Intent prompt = shadowOf(second).getNextStartedActivity();
		assertEquals(UpdateAct.class.getName(), prompt.getComponent().getClassName());
		UpdateBean bean = (UpdateBean) prompt.getSerializableExtra("bean");
		assertEquals(2, bean.getVercode());
		// The prompted bean must point at the file the download service wrote.
		assertEquals(local.getPath(), bean.getFile_path());
	}

	@Test
	public void noRequestWithoutWifi() {
		// On mobile data the test expects neither a download service nor the request log line.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(MainAct.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(logged("开始请求升级配置文件"));
	}

	@Test
	public void noNewerPackageDownloadsAndSavesNothing() throws Exception {
		// Without the package no version beats the app's, so the server answers update 0.
		assertTrue(apk.delete());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(MainAct.class).setup();
		// Waits for the log line reporting that the server has no update data.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logged("服务器没有配置升级数据");
			}
		});
		assertNull(shadowOf(app).getNextStartedService());
		// Clearing the log isolates the second launch, which must report that no local update data
		// is stored.
		ShadowLog.clear();
		Robolectric.buildActivity(MainAct.class).setup();
		assertTrue(logged("没有本地升级策略数据"));
	}

	@Test
	public void promptsOnlyForMatchingPackageAndUpToShowCountADay() throws Exception {
		Intent download = downloadUpdate();
		// Built without setup, so MainAct.onCreate does not run and only the calls below can
		// prompt.
		MainAct main = Robolectric.buildActivity(MainAct.class).get();
		UpdateConfig config = new UpdateConfig(main);
		File local = new File(download.getStringExtra("localPath"));
		// Corrupting the package breaks its digest, so no prompt is expected.
		Files.write(local.toPath(), "broken".getBytes());
		config.showUpdateInfo();
		assertEquals(0, prompts(main));

		// Rerunning the download restores the right bytes; three calls then give two prompts,
		// since show_count is 2.
		Robolectric.buildIntentService(DownloadService.class, download).handleIntent();
		for (int i = 0; i < 3; i++) {
			config.showUpdateInfo();
		}
		assertEquals(2, prompts(main));
	}

	@Test
	public void showUpdateInfo2StopsAtShowCountAndShowDays() throws Exception {
		downloadUpdate();
		UpdateConfig config = new UpdateConfig(Robolectric.buildActivity(MainAct.class).get());
		// Two calls in one day return 2, the third 0 once show_count is used up.
		assertEquals(2, config.showUpdateInfo2());
		assertEquals(2, config.showUpdateInfo2());
		assertEquals(0, config.showUpdateInfo2());
		// 上次弹框移到一天前，模拟第二、三、四天：show_days为3，第四天不再提示
		for (int day = 2; day <= 4; day++) {
			// The extra second keeps the gap strictly over one day.
			UpdateConfig.setSPString(UpdateConfig.SP_KEY_SHOW_LAST_TIME,
					String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - 1000));
			assertEquals(day <= 3 ? 2 : 0, config.showUpdateInfo2());
		}
	}

	@Test
	public void checkUpdateFileExitsComparesMd5() throws Exception {
		File file = tmp.newFile("p.apk");
		Files.write(file.toPath(), "abc".getBytes());
		// One expected digest matches the three-byte file, one differs and one bean names a
		// missing file; only the first passes.
		UpdateBean match = bean("900150983cd24fb0d6963f7d28e17f72", file);
		UpdateBean mismatch = bean("00000000000000000000000000000000", file);
		UpdateBean missing = bean("900150983cd24fb0d6963f7d28e17f72", new File(file.getParent(), "none.apk"));
		assertTrue(UpdateConfig.checkUpdateFileExits(match));
		assertFalse(UpdateConfig.checkUpdateFileExits(mismatch));
		assertFalse(UpdateConfig.checkUpdateFileExits(missing));
	}

	/** 首次启动：请求服务器、缓存图片，再执行下载服务，返回下载的Intent */
	private Intent downloadUpdate() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(MainAct.class).setup();
		// A stored picture path signals that the server reply was handled.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !UpdateConfig.getSPString(UpdateConfig.SP_KEY_DIALOG_PATH, "").isEmpty();
			}
		});
		// Running the queued service synchronously on the test thread writes the package before
		// the test goes on.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildIntentService(DownloadService.class, download).handleIntent();
		return download;
	}

	/**
	 * Drains every queued started activity and counts only UpdateAct starts, so each call sees
	 * only new starts.
	 */
	private int prompts(Activity act) {
		int count = 0;
		Intent started;
		while ((started = shadowOf(act).getNextStartedActivity()) != null) {
			if (UpdateAct.class.getName().equals(started.getComponent().getClassName())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * An 8 by 8 PNG in one colour is enough for a single-pixel check.
	 */
	static void writePicture(File file, int color) throws Exception {
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Parses through Gson like server JSON, because UpdateBean has no setters for vercode or
	 * file_md5.
	 */
	static UpdateBean bean(String md5, File file) {
		UpdateBean bean = new Gson().fromJson("{\"vercode\":2,\"file_md5\":\"" + md5 + "\"}", UpdateBean.class);
		bean.setFile_path(file.getPath());
		return bean;
	}

	/**
	 * Replaces the shadow's active network with a connected one of the given type, which
	 * BaseActivityHelper then reads.
	 */
	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * True when any captured log message contains the text.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each round
	 * so posted callbacks run; the final assert fails if the condition never holds.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}
}

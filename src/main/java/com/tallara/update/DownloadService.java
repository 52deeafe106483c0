/*
 * IntentService that copies the body found at the url extra into the file at localPath on its
 * worker thread, 8 KB at a time. Intents queue and run one by one; any exception is only logged,
 * so success shows only in the file and the log.
 */
package com.tallara.update;

import android.app.IntentService;
import android.content.Intent;

import com.pdragon.common.UserApp;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载升级包,Intent参数url为下载地址,localPath为保存路径
 */
public class DownloadService extends IntentService {

	private static final String TAG = UpdateConfig.TAG;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		String localPath = intent.getStringExtra("localPath");
		UserApp.LogD(TAG, "下载服务开始下载：" + url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// HttpURLConnection throws here for error statuses such as 404, which lands in the
			// catch below.
			InputStream in = conn.getInputStream();
			// An existing file at localPath is truncated and overwritten.
			OutputStream out = new FileOutputStream(localPath);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
			UserApp.LogD(TAG, "下载完成：" + localPath);
		} catch (Exception e) {
			UserApp.LogD(TAG, "下载出错：" + e.getMessage());
		}
	}
}

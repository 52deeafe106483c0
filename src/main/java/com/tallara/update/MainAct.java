/*
 * On each creation, builds an UpdateConfig and calls showUpdateInfo before updateServerConfig with
 * the update_url string resource.
 */
package com.tallara.update;

import android.app.Activity;
import android.os.Bundle;

/**
 * 启动页,按接入方式检查并提示升级
 */
public class MainAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateConfig config = new UpdateConfig(this);
		config.showUpdateInfo();
		config.updateServerConfig(getString(R.string.update_url));
	}
}

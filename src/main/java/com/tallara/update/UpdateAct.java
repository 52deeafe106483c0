/*
 * Update dialog activity opened through showUpdateDialog, which packs the bean and force flag into
 * the intent that onCreate reads back. It shows the picture whose path is stored under
 * SP_KEY_DIALOG_PATH when that file exists. Install opens the bean's file_path with the
 * package-archive MIME type through ACTION_VIEW and finishes; later only finishes and is hidden
 * for a forced update.
 */
package com.tallara.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * 升级提示对话框
 */
public class UpdateAct extends Activity {

	private UpdateBean bean;

	/**
	 * 弹出升级对话框
	 * @param isForce 强制升级时不显示"以后再说"
	 */
	public static void showUpdateDialog(Context ctx, UpdateBean bean, boolean isForce) {
		Intent intent = new Intent(ctx, UpdateAct.class);
		intent.putExtra("bean", bean);
		intent.putExtra("isForce", isForce);
		// ctx should be an Activity: no FLAG_ACTIVITY_NEW_TASK is added, which Android requires
		// when starting from other Contexts.
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.update_title);
		setContentView(R.layout.update_dialog);
		bean = (UpdateBean) getIntent().getSerializableExtra("bean");
		String imgPath = UpdateConfig.getSPString(UpdateConfig.SP_KEY_DIALOG_PATH, "");
		if (new File(imgPath).exists()) {
			((ImageView) findViewById(R.id.update_image))
					.setImageBitmap(BitmapFactory.decodeFile(imgPath));
		}
		findViewById(R.id.update_install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(bean.getFile_path())),
						"application/vnd.android.package-archive");
				startActivity(intent);
				finish();
			}
		});
		View later = findViewById(R.id.update_later);
		// A missing isForce extra counts as false, so the later button shows.
		later.setVisibility(getIntent().getBooleanExtra("isForce", false) ? View.GONE : View.VISIBLE);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

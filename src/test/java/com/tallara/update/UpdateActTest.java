/*
 * Drives UpdateAct through showUpdateDialog as the app would: it stores a red picture's path,
 * opens the dialog, then checks the shown picture, that install starts an ACTION_VIEW intent for
 * the package file with the package-archive type and finishes, and that a second dialog's later
 * button finishes it.
 */
package com.tallara.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateActTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dialogShowsPictureInstallsAndCloses() throws Exception {
		File picture = tmp.newFile("dialog.png");
		UpdateConfigTest.writePicture(picture, Color.RED);
		UpdateConfig.setSPString(UpdateConfig.SP_KEY_DIALOG_PATH, picture.getPath());
		File apk = tmp.newFile("p_2.apk");
		// UpdateAct reads only file_path from the bean, so the digest passed is not checked here.
		UpdateBean bean = UpdateConfigTest.bean("", apk);

		UpdateAct install = open(bean);
		ImageView image = install.findViewById(R.id.update_image);
		// A red top-left pixel shows the stored picture file, not a layout default, was decoded
		// into the view.
		assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
		install.findViewById(R.id.update_install).performClick();
		Intent installer = shadowOf(install).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(install.isFinishing());

		UpdateAct later = open(bean);
		later.findViewById(R.id.update_later).performClick();
		assertTrue(later.isFinishing());
	}

	private static UpdateAct open(UpdateBean bean) {
		// MainAct is only a starting Context; showUpdateDialog queues its intent on MainAct's
		// shadow.
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		UpdateAct.showUpdateDialog(main, bean, false);
		// Building UpdateAct from the queued intent carries the bean and isForce extras exactly as
		// in the app.
		return Robolectric.buildActivity(UpdateAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}

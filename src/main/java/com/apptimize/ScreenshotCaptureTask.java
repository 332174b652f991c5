/*
 * Hands a captured bitmap and its activity to the ImageListener's processScreenshot, passing null
 * as the third argument and true as the fourth.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotCaptureTask extends BaseTask {

	final ImageListener parent;
	final Activity activity;
	final Bitmap shotBitmap;

	ScreenshotCaptureTask(ImageListener parent, Activity activity, Bitmap shot) {
		this.parent=parent;
		this.activity=activity;
		this.shotBitmap=shot;
	}

	@Override
	public void run() {
		parent.processScreenshot(activity, shotBitmap, null, true);
	}

}

/*
 * Keeps the running Application in a static field, and once the host calls onCreate it starts
 * logging into a log folder under the app's private files directory.
 */
package com.game.preview.coc;

import com.qihoo.appstore.dllib.util.MyLogger;
import com.qihoo.appstore.dllib.util.Utils;

import java.io.File;

/**
 * The app's Application: the host creates it from the manifest. It keeps the instance for the
 * library's static callers and starts the logger, which also starts the download engine.
 */
public class Application extends android.app.Application {

	private static Application sInstance;

	public static Application getInstance() {
		// Null until onCreate has run.
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		MyLogger.Init(this, new File(getFilesDir(), "log").getPath(), Utils.isUseLog(this),
				Utils.getVersionName(this));
	}
}

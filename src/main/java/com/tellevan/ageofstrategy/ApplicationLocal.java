/*
 * Starts the app process: the library's application setup runs first, then the crash reporter
 * singleton is created so it exists before any screen opens.
 */
package com.tellevan.ageofstrategy;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;

/**
 * The app's Application: a ZTSApplication, so the library reaches the application context
 * anywhere. The settings and data are loaded by the library itself, through Reinitializer.
 */
public class ApplicationLocal extends ZTSApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// the crash reporter that the menus install and read (ToolsForAndroid.ErrorReporterInitAndShow)
		ZTSPacket.ErrorReporter.getInstance();
	}
}

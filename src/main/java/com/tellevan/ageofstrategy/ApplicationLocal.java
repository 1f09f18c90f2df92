package com.tellevan.ageofstrategy;

import com.library.zts.ZTSApplication;

/**
 * The app's Application: a ZTSApplication, so the library reaches the application context
 * anywhere. The settings and data are loaded by the library itself, through Reinitializer.
 */
public class ApplicationLocal extends ZTSApplication {
}

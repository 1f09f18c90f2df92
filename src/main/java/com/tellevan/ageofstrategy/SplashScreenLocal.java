package com.tellevan.ageofstrategy;

import com.tellevan.strategylibrary.SplashScreen;

/**
 * The app's launcher (Defines.splashScreenClass): the library's splash, which loads the settings
 * and data through Reinitializer and then opens the main menu.
 */
public class SplashScreenLocal extends SplashScreen {
}

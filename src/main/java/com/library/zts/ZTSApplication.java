/*
 * Keeps a static reference to the running Application so code without a Context can still reach
 * one, and passes memory trims and activity creation on to registered hooks. The instance is
 * stored in the constructor. Until the system has created the application, getContext gives null
 * and getVersion gives -1.
 */
package com.library.zts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * Application base class of the library: keeps the one instance, so the code reaches the
 * application context anywhere through {@link #getContext()}.
 */
public class ZTSApplication extends Application {

	/**
	 * Set by the constructor; if more than one instance is made, the last one wins.
	 */
	private static ZTSApplication instance;

	/** called on every onTrimMemory, when set */
	public static IOnTrimMemoryListener onTrimMemoryListener;

	private EarlyActivityCallback earlyCallback;

	public interface IOnTrimMemoryListener {
		void onTrimMemory(int level);
	}

	/** Runs as each activity is being created, before its own onCreate code. */
	public interface EarlyActivityCallback {
		void onEarlyActivityCreated(Object activity);
	}

	public ZTSApplication() {
		instance = this;
	}

	public static ZTSApplication getInstance() {
		return instance;
	}

	/** the application itself, as a Context; null before the application is made */
	public static Context getContext() {
		return instance;
	}

	/** @return the versionCode of the app, -1 when unknown */
	@SuppressWarnings("deprecation")
	public static int getVersion() {
		try {
			Context c = getContext();
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// From API 28 on, the long version code is narrowed to int, dropping its upper 32
			// bits; older devices read the int field instead.
			return Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
		} catch (Exception e) {
			// Any failure, including a null context before the application exists, gives -1.
			return -1;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The listener is a public static field read at each trim, so it can be swapped or cleared
		// at any time.
		if (onTrimMemoryListener != null) onTrimMemoryListener.onTrimMemory(level);
	}

	public boolean hasEarlyCallbackRegistered() {
		return earlyCallback != null;
	}

	/** the callback sees every activity created from now on */
	public void registerEarlyCallback(final EarlyActivityCallback callback) {
		// Each call adds another lifecycle callback. Earlier ones stay registered and keep
		// reporting, while the field only records the latest.
		earlyCallback = callback;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
				// The system calls this only from API 29 on, before the activity's own onCreate
				// runs.
				callback.onEarlyActivityCreated(activity);
			}
			// From API 29 on this path is skipped, so each activity is reported exactly once.
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// before Android 10 there is no pre-create step
				if (Build.VERSION.SDK_INT < 29) callback.onEarlyActivityCreated(activity);
			}
			@Override
			public void onActivityStarted(Activity activity) { }
			@Override
			public void onActivityResumed(Activity activity) { }
			@Override
			public void onActivityPaused(Activity activity) { }
			@Override
			public void onActivityStopped(Activity activity) { }
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override
			public void onActivityDestroyed(Activity activity) { }
		});
	}
}

/*
 * Runs on a background thread and walks the given installed packages, skipping any whose name
 * starts with "com.android", this app's own package and disabled apps, and opens each remaining
 * APK as a zip. The first entry that ZTSIconPackSelect.isAssetImage accepts adds one AppBinding
 * (APK path plus label) to the activity's shared iconPacks list. The activity's handler gets -1
 * after every package and -3 after the list is sorted, so it can advance a progress bar and then
 * show the list.
 */
package com.library.zts;

import android.content.pm.PackageInfo;

import com.library.zts.ZTSIcon.ZTSIconPackHandleActivity;
import com.library.zts.ZTSIcon.ZTSIconPackHandleActivity.AppBinding;
import com.library.zts.ZTSIcon.ZTSIconPackSelect;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scan thread for getting all the APK files that contain asset images
 */
class ZTSIconPackHandleActivityScanThread extends Thread {
	final ZTSIconPackHandleActivity outer;
	private final List installedPackages;
	ZTSIconPackHandleActivityScanThread(ZTSIconPackHandleActivity outer, List installedPackages)
	{
		this.outer = outer;
		this.installedPackages = installedPackages;
	}
	@Override
	public void run() {
		// do -1 when each package get checked
		// and put -3 at the end
		String abcPackageName = outer.getPackageName();
		// Elements are raw objects and are cast to PackageInfo, so the list must hold only
		// PackageInfo.
		for(Object o:installedPackages)
		{
			PackageInfo pi = (PackageInfo)o;
			String packageName = pi.packageName;
			if(packageName.startsWith("com.android") || abcPackageName.equals(packageName) || !pi.applicationInfo.enabled)
			{}
			else
			{
                // open apk file
                String dir = pi.applicationInfo.publicSourceDir;
                ZipFile z = null;
                try {
                    z = new ZipFile(dir);
                    Enumeration<? extends ZipEntry> entries = z.entries();
                    while(entries.hasMoreElements())
                    {
                        ZipEntry zipEntry = entries.nextElement();
                        if(ZTSIconPackSelect.isAssetImage(zipEntry.getName()))
                        {
                            AppBinding appBinding = new AppBinding(dir, pi.applicationInfo.loadLabel(outer.getPackageManager()));
                            // The break keeps each APK to one entry even when it holds many
                            // images.
                            outer.iconPacks.add(appBinding);
                            break;
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    if (z != null)
                        try {
							z.close();
						} catch (IOException e) {
						}
                }
			}
			// Sent for skipped packages as well, so the number of -1 messages equals the package
			// count.
			outer.handler.sendEmptyMessage(-1);
		}
		// Sorted before -3 so the handler builds the adapter from the final order.
		Collections.sort(outer.iconPacks);
		outer.handler.sendEmptyMessage(-3);
	}
	
}

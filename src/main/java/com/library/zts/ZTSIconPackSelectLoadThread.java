/*
 * On a background thread, reads every image that filterImages picks from the APK at outer.apkName
 * into outer.mIcons, telling the handler the image count first, then -1 per entry and -3 at the
 * end.
 */
package com.library.zts;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.library.zts.ZTSIcon.ZTSIconPackSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class ZTSIconPackSelectLoadThread extends Thread {
	final ZTSIconPackSelect outer;
	ZTSIconPackSelectLoadThread(ZTSIconPackSelect outer)
	{
		this.outer = outer;
	}
	@Override
	public void run() {
		final List<Drawable> drawables = new ArrayList<Drawable>();
		ZipFile zip = null;
		try {
			zip = new ZipFile(outer.apkName);
			ArrayList<ZipEntry> images = outer.filterImages(zip);
			outer.handler.sendEmptyMessage(images.size());
			// load bitmaps
			for (ZipEntry image : images) {
				Bitmap b = outer.loadBitmap(zip, image);
				if (b != null) {
					// A null bitmap is dropped, so mIcons can be shorter than the count, while -1
					// is still sent for it and the progress still reaches its maximum.
					drawables.add(new BitmapDrawable(b));
				}
				outer.handler.sendEmptyMessage(-1);
			}				
		} catch (ZipException e) {
		} catch (IOException e) {
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Runs even when the zip could not be read, giving an empty array; it is set before -3 so
		// the handler's adapter sees it.
		outer.mIcons = drawables.toArray(new Drawable[drawables.size()]);
		outer.handler.sendEmptyMessage(-3);
	}
};

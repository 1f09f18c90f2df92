/*
 * Finds the topmost bitmap row that holds any pixel with nonzero alpha, and caches that row index
 * per unit type.
 */
package com.tellevan.strategylibrary.gfx;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

public class BitmapSizesCache {
	private static volatile SparseArrayToGson<BitmapSize> unitTypeBitmapSize = new SparseArrayToGson<BitmapSize>();	

	static class BitmapSize {
		int firstNonTransparentPixel;

		public BitmapSize(int firstNonTransparentPixel) {
			this.firstNonTransparentPixel = firstNonTransparentPixel;
		}
	}
	
	/**
	 * The cache is keyed by unit type alone, so later calls ignore the bitmap passed in. Rows are
	 * scanned top-down, and a fully transparent bitmap yields 0. Example: rows 0 to 4 are empty
	 * and row 5 holds a visible pixel, so the result is 5.
	 */
	public static int getBitmapFirstVisiblePixel(int unitType, Bitmap chatPhrasePicture) {
		BitmapSize size = unitTypeBitmapSize.get(unitType);
		if(size == null) {
			int firstNonTransparentPixel = 0;
			for(int y = 0; y < chatPhrasePicture.getHeight(); y++) {
				boolean found = false;
				for(int x = 0; x < chatPhrasePicture.getWidth(); x++) {
					if(Color.alpha(chatPhrasePicture.getPixel(x, y)) != 0) {
						firstNonTransparentPixel = y;
						found = true;
						break;
					}
				}
				if(found)
					break;
			}
			
			size = new BitmapSize(firstNonTransparentPixel);
			unitTypeBitmapSize.append(unitType, size);
		}
		
		return size.firstNonTransparentPixel;
	}	
}
